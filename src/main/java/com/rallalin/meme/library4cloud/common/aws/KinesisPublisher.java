/*
 * Sends string records to an Amazon Kinesis stream through the asynchronous AWS client and exposes
 * the outcome as a Bolts Task. The constructor builds the client once, with session or plain
 * credentials and a fixed region. putRecords turns a map of partition key to record strings into
 * gzip-compressed entries and hands them to sendRecords. sendRecords bridges the client's callback
 * to the returned Task.
 */
package com.rallalin.meme.library4cloud.common.aws;

import bolts.Task;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.handlers.AsyncHandler;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.kinesis.AmazonKinesisAsyncClient;
import com.amazonaws.services.kinesis.model.PutRecordsRequest;
import com.amazonaws.services.kinesis.model.PutRecordsRequestEntry;
import com.amazonaws.services.kinesis.model.PutRecordsResult;
import com.amazonaws.services.kinesis.model.PutRecordsResultEntry;
import com.rallalin.meme.library4cloud.common.CommonLogger;
import com.rallalin.meme.library4cloud.common.util.GzipUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Kinesisへの配信処理を実装したクラス。
 *
 */
public class KinesisPublisher {
    /** Kinesisへのクライアント */
    private AmazonKinesisAsyncClient kinesisClient;

    /**
     * コンストラクタ。
     * @param accessKeyId アクセスキーID。
     * @param secretAccessKey アクセスのためのシークレットキー。
     * @param sessionToken API実行に必要なセッショントークン。NULLの場合はセッショントークンは不要。
     */
    public KinesisPublisher(String accessKeyId, String secretAccessKey, String sessionToken){
        // KinesisのAPIを利用するための認証情報付きClientの生成。
        if (sessionToken != null) {
            // A non-null token selects temporary session credentials; otherwise the key pair alone
            // is used.
            kinesisClient = new AmazonKinesisAsyncClient(
                    new BasicSessionCredentials(accessKeyId,secretAccessKey, sessionToken));
        }
        else {
            kinesisClient = new AmazonKinesisAsyncClient(
                    new BasicAWSCredentials(accessKeyId,secretAccessKey));
        }

        // Kinesisのエンドポイントのセット。
        kinesisClient.setRegion(Region.getRegion(Regions.AP_NORTHEAST_1));

        // 秘密情報はマスクして出力する
        CommonLogger.debug("Kinesis accessKeyId = %s, secretAccessKey = %s, sessionToken = %s", accessKeyId,
                secretAccessKey == null ? null : "****", sessionToken == null ? null : "****");
    }

    /**
     * 配信処理。
     * @param streamName ストリーム名。
     * @param records 配信対象のデータ（パーティションキーごとのレコード）。
     * @return Kinesisレスポンス情報。
     */
    public Task<PutRecordsResult> putRecords(String streamName, Map<String,List<String>> records){
        // Records are flattened in map iteration order, one entry per string, each tagged with its
        // map key as partition key. An empty map still produces a request with no entries.
        List<PutRecordsRequestEntry> putRecordsRequestEntryList  = new ArrayList<PutRecordsRequestEntry>();

        // 引数の情報より、APIへの引数を作成する。
        try {
            for(String partitionKey : records.keySet()) {
                for(String record : records.get(partitionKey)) {
                    PutRecordsRequestEntry entry  = new PutRecordsRequestEntry();
                    // Each record is UTF-8 encoded and gzip-compressed on its own, so a consumer
                    // must decompress each record's data separately.
                    ByteBuffer buffer = ByteBuffer.wrap(GzipUtil.compress(record.getBytes("UTF-8")));
                    entry.withPartitionKey(partitionKey)
                         .withData(buffer);
                    putRecordsRequestEntryList.add(entry);
                }
            }

            // APIに投げるパラメータの作成。
            PutRecordsRequest putRecordsRequest  = new PutRecordsRequest();
            putRecordsRequest.setStreamName(streamName);
            putRecordsRequest.setRecords(putRecordsRequestEntryList);
            return sendRecords(putRecordsRequest);
        }catch (IOException e) {
            // 検査例外を宣言せずにそのまま再送出する
            throw sneakyThrow(e);
        }
    }

    /**
     * 配信処理。
     * @param request Kinesis配信リクエスト。
     * @return Kinesisレスポンス。
     */
    public Task<PutRecordsResult> sendRecords(PutRecordsRequest request) {

        // The completion source turns the client's callback into a Task and is completed once,
        // from onSuccess or onError.
        final Task<PutRecordsResult>.TaskCompletionSource tcs = Task.create();

        kinesisClient.putRecordsAsync(request, new AsyncHandler<PutRecordsRequest, PutRecordsResult>(){
            @Override
            public void onSuccess(PutRecordsRequest request, PutRecordsResult results) {
                // 処理能力超過で失敗したレコードがあるかチェックする
                if (results.getFailedRecordCount() > 0) {
                    List<PutRecordsResultEntry> putResults = results.getRecords();
                    for (int i = 0; i < putResults.size(); i++) {
                        // Only throughput-exceeded entries fail the whole Task, and the first one
                        // found ends the scan with a generic AmazonServiceException. A result
                        // whose failed entries carry other error codes still completes
                        // successfully, so callers must check getFailedRecordCount themselves.
                        if ("ProvisionedThroughputExceededException".equals(putResults.get(i).getErrorCode())) {
                            AmazonServiceException e = new AmazonServiceException("一時的にCLOUDの処理能力の限界を超えました。");
                            tcs.setError(e);
                            return;
                        }
                    }
                }

                tcs.setResult(results);
            }
            @Override
            public void onError(Exception e) {
                tcs.setError(e);
            }
        });

        // The Task is returned at once, before the request completes, and finishes when the
        // callback fires.
        return tcs.getTask();
    }

    /**
     * 検査例外を宣言なしで送出します。
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
