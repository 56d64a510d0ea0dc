/*
 * Output for the "memelog" type that turns stored encrypted log JSON into request maps. Each
 * stored element carries hex-encrypted fields such as log_data and model_type. buildRecords wraps
 * each element's device data with the common parameters under a "data" key. toRecordMaps returns
 * only the device data maps. Both decrypt log_data, store the parsed JSON under "json_log" and add
 * the decrypted model_type. describeRecord makes a one-line summary of a record, and the two write
 * hooks do nothing.
 */
package com.rallalin.meme.library4cloud.log.output;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.rallalin.meme.library4cloud.common.encrypt.AesCipher;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.json.JSONObject;

/**
 * MEME情報送信の出力クラス。
 */
public class MemeLogOutput extends AbstractCloudOutput {

    /**
     * 【必須】タイプ指定の実装。"memelog" とする。
     *
     * @return タイプ（"memelog"）
     */
    @Override
    public String type() {
        // BufferedLogOutput uses this value to insert and select this output's records in storage.
        return "memelog";
    }

    /**
     * 固定値を返す。
     *
     * @return "0"
     */
    @Override
    public String dataType() {
        return "0";
    }

    /**
     * 本クラスでは何もしない。
     *
     * @param jsons 送信ログ
     */
    @Override
    protected void writeEntries(JsonArray jsons) {
        // empty
    }

    /**
     * 本クラスでは何もしない。
     *
     * @param jsons 送信ログ
     */
    @Override
    protected void writeBatch(JsonArray jsons) {
        // empty
    }

    /**
     * 共通パラメータとデータを含むリクエスト用レコード一覧を構築する。
     *
     * @param userId ユーザーID
     * @param appId アプリID
     * @param appVersion アプリのバージョン
     * @param sdkVersion 上位SDKのバージョン
     * @param lib4cloudVersion ライブラリのバージョン
     * @param jsonLogs Jsonログデータ
     * @param key 暗号用キー
     * @return レコード一覧
     */
    @Override
    @SneakyThrows
    public List<Map<String, Object>> buildRecords(String userId, String appId, String appVersion,
            String sdkVersion, String lib4cloudVersion, JsonArray jsonLogs, String key) {
        // The list has one entry per element of jsonLogs, so an empty array gives an empty list.
        List<Map<String, Object>> request = new ArrayList<>();

        // One cipher decrypts every element. The key must be the one used to encrypt the stored
        // fields, or decryption fails and @SneakyThrows rethrows the checked exception undeclared.
        AesCipher encryptor = new AesCipher(key);
        for (JsonElement elem : jsonLogs) {
            // common params
            Map<String, Object> map = buildCommonParams(userId, appId, appVersion, sdkVersion, lib4cloudVersion);

            // data
            Map<String, Object> data = buildDeviceParams((JsonObject) elem, encryptor);

            // add memelog special feed (tagged by 'json_log')
            String workingString = encryptor.decryptFromHex(((JsonObject) elem).getAsJsonPrimitive("log_data").getAsString());
            // Reading into a HashMap means the decrypted log_data must be a JSON object, not an
            // array or a scalar.
            ObjectMapper jsonMapper = new ObjectMapper();
            Map<String, Object> feed = jsonMapper.readValue(workingString, new TypeReference<HashMap<String, Object>>() {
            });
            // The log is stored as a nested map rather than a string, so it serializes as a JSON
            // object.
            data.put("json_log", feed);
            // add device_type
            putDecryptedInt((JsonObject) elem, data, "model_type", encryptor);

            // Each request entry holds the common parameters plus this element's data under
            // "data".
            map.put("data", data);
            request.add(map);
        }

        return request;
    }

    /**
     * 通常ログアップロード用、1件のレコード文字列にする。<br/>
     * 共通パラメータ付きのレコードは別のbuildRecordsメソッドで構築する。
     *
     * @param jsonLogs 全レコード
     * @param encryptor 暗号
     * @return 整形済みレコードリスト
     */
    @Override
    @SneakyThrows
    protected List<Map<String, Object>> toRecordMaps(JsonArray jsonLogs, AesCipher encryptor) {
        // Same decoding as buildRecords, but the common parameters are left out.
        List<Map<String, Object>> records = new ArrayList<>();

        for (JsonElement elem : jsonLogs) {
            Map<String, Object> data = buildDeviceParams((JsonObject) elem, encryptor);
            // add memelog special feed (tagged by 'json_log')
            String workingString = encryptor
                    .decryptFromHex(((JsonObject) elem).getAsJsonPrimitive("log_data").getAsString());
            // Decryption happens here, and turning the text into a map is left to putJsonMap.
            putJsonMap(data, workingString, "json_log");
            // add device_type
            putDecryptedInt((JsonObject) elem, data, "model_type", encryptor);

            // The result holds bare data maps; buildRecords is the path that adds the common
            // parameters.
            records.add(data);
        }

        return records;
    }

    /**
     * 1レコード文字列を定義する。MEMELog用に独自定義。
     *
     * @param json ログ情報
     * @return レコード文字列
     */
    @Override
    @SneakyThrows
    protected String describeRecord(JsonObject json) {
        // A new cipher is built from the configured AES key on every call.
        AesCipher encryptor = new AesCipher(getConfig().getAesKey());
        String jsonLog = encryptor.decryptFromHex(json.getAsJsonPrimitive("log_data").getAsString());
        // org.json parsing requires a JSON object with a string capturedAt, or getString throws.
        JSONObject memeLog = new JSONObject(jsonLog);
        long createdAt = json.getAsJsonPrimitive("created_at").getAsLong();
        // created_at is formatted as a Date, so it is taken as epoch milliseconds.
        return String.format("capturedAt = %s(作成日時 = %s)", memeLog.getString("capturedAt"), new Date(createdAt));
    }
}
