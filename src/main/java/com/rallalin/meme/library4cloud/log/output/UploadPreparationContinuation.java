/*
 * First step of the send chain: drops expired records, groups the rest by decrypted id, and
 * uploads them unless the device is offline. It yields "0" when nothing is left to send, "2" when
 * offline, and otherwise the task from sendToKinesis.
 */
package com.rallalin.meme.library4cloud.log.output;

import bolts.Continuation;
import bolts.Task;

import com.google.gson.JsonArray;
import com.rallalin.meme.library4cloud.LogUploader;
import com.rallalin.meme.library4cloud.common.CommonLogger;
import com.path.android.jobqueue.network.NetworkUtil;
import com.path.android.jobqueue.network.NetworkUtilImpl;

import java.util.Map;

class UploadPreparationContinuation implements Continuation<Void,Task<String>> {

    final AbstractCloudOutput owner;
    final JsonArray logArray;

    UploadPreparationContinuation(AbstractCloudOutput owner, JsonArray logArray) {
        this.owner = owner;
        this.logArray = logArray;
    }

    @Override
    public Task<String> then(Task<Void> task) throws Exception {
        // 保存期間切れレコードの除去
        JsonArray finalLogArray = owner.filterExpired(logArray);
        // An all-expired batch counts as sent, so handleSendResult then calls writeBatch with the
        // original batch.
        if(finalLogArray.size() == 0) {
            //  何も処理しなかった場合は、SUCCESSを返す。
            return Task.forResult("0");
        }

        // IDごとにグループ化
        Map<String, JsonArray> logsById = owner.groupById(finalLogArray);

        // オフライン時はリトライとする。
        NetworkUtil networkUtil = new NetworkUtilImpl(LogUploader.getContext());
        // Grouping runs before this check, so a decryption failure surfaces as an error even when
        // the device is offline.
        if(! networkUtil.isConnected(LogUploader.getContext())) {
            CommonLogger.debug("インターネット接続がオフラインのようです。");
            return Task.forResult("2");
        }

        return owner.sendToKinesis(logsById);
    }

}
