/*
 * Uploads buffered log batches to AWS Kinesis for each subclass's log type, and turns the outcome
 * into a result code for the Puree output. A batch passed to emit runs through a chain of Bolts
 * continuations. Expired records are dropped and the rest are grouped by decrypted id. The remote
 * config and access token are refreshed when the interval has passed, and the records are
 * serialized and put to Kinesis. The result maps to "0" (sent), "1" (non-recoverable failure) or
 * "2" (retry). The fields config, lastConfigTime and configInterval are shared with the
 * continuations, so applyConfig must run before configure or emit, since both read config.
 */
package com.rallalin.meme.library4cloud.log.output;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import bolts.Task;

import com.amazonaws.services.kinesis.model.PutRecordsResult;
import com.cookpad.puree.Puree;
import com.cookpad.puree.async.AsyncResult;
import com.cookpad.puree.outputs.OutputConfiguration;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.util.ISO8601Utils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.rallalin.meme.library4cloud.LogUploader;
import com.rallalin.meme.library4cloud.common.CommonLogger;
import com.rallalin.meme.library4cloud.common.constant.CodeMessages;
import com.rallalin.meme.library4cloud.common.encrypt.AesCipher;
import com.rallalin.meme.library4cloud.common.util.ElapsedTimer;
import com.rallalin.meme.library4cloud.common.util.PlistConfigReader;
import com.rallalin.meme.library4cloud.config.PureeLogConfig;
import com.rallalin.meme.library4cloud.config.RemoteConfig;
import com.rallalin.meme.library4cloud.dao.AccessToken;
import com.rallalin.meme.library4cloud.dao.AccessTokenDao;
import com.rallalin.meme.library4cloud.dao.DaoMaster;
import com.rallalin.meme.library4cloud.dao.SDKSQLiteOpenHelper;
import com.rallalin.meme.library4cloud.log.data.EncryptedSimpleLog;
import com.rallalin.meme.library4cloud.rest.RestClient;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * SDKからクラウドサービスへログを送信する処理のスーパークラスです。
 *
 */
public abstract class AbstractCloudOutput extends BufferedLogOutput {

    /**
     * Log buffer size per log type, shared by all instances. applyConfig writes the entry for its
     * own type(), and getLogSize reads it.
     */
    private static Map<String,Integer> logSizes = new HashMap<String,Integer>();

    /**
     * Current remote config, replaced by applyConfig. configure, filterExpired, groupById,
     * fetchConfig, buildErrorLog and the Kinesis continuation all read it.
     */
    RemoteConfig config;
    /**
     * Epoch millis of the last applyConfig. fetchConfig refetches once configInterval seconds have
     * passed since this time. handleSendResult may move it far into the past to force a refetch.
     */
    long lastConfigTime;
    /**
     * Seconds between config fetches, taken from this type's log config in applyConfig and added
     * to lastConfigTime in fetchConfig.
     */
    int configInterval;

    // サブクラスの実装
    abstract String dataType();
    /**
     * Builds the Kinesis record maps for one id group. The Kinesis continuation passes the
     * decrypted id as userId, the versions and AES key from config, and the group's records, then
     * serializes each returned map with Jackson.
     */
    abstract List<Map<String,Object>> buildRecords(String userId, String appId, String appVersion, String sdkVersion, String lib4cloudVersion, JsonArray jsonArray, String encryptionKey);

    /**
     * クラス変数（ログタイプと上位SDKのログバッファサイズのマップ）から指定したログタイプのログバッファサイズ設定を取得します。
     *
     * @param type ログタイプ
     * @return 指定したログタイプのログバッファサイズ
     */
    public static int getLogSize(String type) {
        // The map holds Integer values, so asking for a type that no applyConfig has stored
        // unboxes null and throws NullPointerException.
        return logSizes.get(type);
    }

    /**
     * 指定された{@link RemoteConfig}をこのクラスインスタンスのインスタンス変数値とクラス変数（ログタイプと上位SDKのログバッファサイズのマップ）へ同期させる。
     * また、設定を適用した日時を記録します。
     *
     * @param config {@link RemoteConfig}
     */
    public synchronized void applyConfig(RemoteConfig config) {
        // This also restarts the fetch interval: lastConfigTime becomes now, so the next
        // fetchConfig waits a full configInterval again.
        this.config = config;

        // The size stored here under type() is what getLogSize later returns for this type, for
        // every instance.
        logSizes.put(type(), config.findLogConfig(type()).getLogSize());
        this.configInterval = config.findLogConfig(type()).getConfigAcquisitionInterval();
        this.lastConfigTime = System.currentTimeMillis();
    }

    @Override
    public OutputConfiguration configure(OutputConfiguration conf) {
        // Copies the flush interval, logs per request and max retry count from this type's log
        // config into Puree's configuration. config must already be set by applyConfig, or this
        // throws NullPointerException.
        PureeLogConfig pureeLogConfig = this.config.findLogConfig(type());
        conf.setFlushIntervalMillis(pureeLogConfig.getFlushInterval());
        conf.setLogsPerRequest(pureeLogConfig.getLogLimit());
        conf.setMaxRetryCount(pureeLogConfig.getMaxRetryCount());
        return conf;
    }

    /**
     * The chain ends in a plain continueWith, so SendResultContinuation runs whether the send
     * succeeded or failed and always reports back to the AsyncResult from Puree.
     */
    @Override
    public void emit(JsonArray jsonArray, final AsyncResult result) {
        // ログ送信処理の結果を上位SDKへ通知する。
        sendLogs(jsonArray).continueWith(new SendResultContinuation(this, jsonArray, result));
    }

    /**
     * Builds the send chain. The preparation step yields a result code or an error.
     * ErrorHandlingContinuation turns errors into "1" or "2" and runs the write hooks.
     * FinishLogContinuation then logs the count, status and elapsed time.
     */
    protected Task<String> sendLogs(JsonArray logArray) {
        CommonLogger.info(String.format("%sのクラウド送信処理を開始します。", getOutputLabel()));
        final ElapsedTimer stopwatch = new ElapsedTimer();

        // A completed seed task starts the chain, so that preparation runs as an onSuccessTask
        // continuation and anything it throws becomes the task's error for the error handler.
        Task<Void> seed = Task.forResult(null);
        // 前処理
        Task<String> task = seed.onSuccessTask(new UploadPreparationContinuation(this, logArray));

        // 前処理結果を受けて、クラウド送信またはエラー処理
        task = task.continueWithTask(new ErrorHandlingContinuation(this, logArray));

        // ログ処理の終了処理(処理時間を出力)
        task = task.continueWithTask(new FinishLogContinuation(this, logArray, stopwatch));

        return task;
    }

    /**
     * 必要に応じて{@link RemoteConfig}を再取得したうえで、指定されたログをAWS Kinesisへ送信します。
     *
     * @param logsById AWS Kinesisへ送信する、IDごとに分類されたログレコード
     * @return {@link Task}
     */
    Task<String> sendToKinesis(Map<String, JsonArray> logsById) {
        // kinesisへのsendToKinesis処理
        Task<Void> task = Task.forResult(null);
        // The upload step refreshes the config if it is due and puts the records.
        // MarkSuccessContinuation runs only when that step ends without error, so upload failures
        // reach handleSendResult as errors.
        Task<PutRecordsResult> uploaded = task.onSuccessTask(new KinesisUploadContinuation(this, logsById));

        // return 0
        return uploaded.onSuccess(new MarkSuccessContinuation(this));
    }

    /**
     * Maps the chain's outcome to a result code. Errors that ErrorInfo marks recoverable give "2".
     * Other errors give "1", after the error is logged, a system log is sent and writeEntries is
     * tried. A result of "0" tries writeBatch. Any other result, such as "2" for offline, passes
     * through with no write.
     */
    Task<String> handleSendResult(Task<String> task, JsonArray finalLogArray) {

        if (task.getError() != null) {
            // 例外発生時
            ErrorInfo errorInfo = new ErrorInfo(task.getError());
            if (errorInfo.isRecoverable()) {
                if (errorInfo.isTokenExpired()) {
                    // 次回送信時に設定を再取得させるため、最終取得時刻を過去の日時にリセットする。
                    Calendar calendar = Calendar.getInstance();
                    // Setting a 1970 date puts lastConfigTime decades in the past, so the next
                    // fetchConfig finds its interval elapsed and fetches again.
                    calendar.set(1970, 1, 1);
                    this.lastConfigTime = calendar.getTimeInMillis();
                }
                // リトライ発生を通知する。
                CommonLogger.warn(errorInfo.getMessage(), errorInfo.getCause());
                // SendResultContinuation treats "2" as an invalid code, so Puree is told this
                // batch failed.
                return Task.forResult("2");
            } else {
                // リトライ不可能エラーを通知する。
                CommonLogger.error(errorInfo.getMessage(), errorInfo.getCause());
                // システムログを送信する。
                logError(finalLogArray, task.getError());
                // 送信失敗時の書き込みを試行する。
                tryWriteEntries(finalLogArray);
                // SendResultContinuation treats "1" as a valid code, so the batch is reported to
                // Puree as success even though sending failed.
                return Task.forResult("1");
            }
        } else {
            // 処理成功
            if (task.getResult().equals("0")) {
                // 送信成功時の書き込みを試行する。
                tryWriteBatch(finalLogArray);
            }
            // Returns the incoming task unchanged, keeping its result code for the later steps.
            return task;
        }
    }

    /**
     * Runs the success hook. Any exception is logged and sent as a system log instead of
     * propagating, so a failing hook never changes the result code.
     */
    private boolean tryWriteBatch(JsonArray finalLogArray) {
        try {
            writeBatch(finalLogArray);
            return true;
        } catch (Exception e) {
            logError(finalLogArray, e);
            return false;
        }
    }

    /**
     * Same guard for the failure hook: an exception is logged and turned into a system log, and
     * the "1" result stays in place.
     */
    private boolean tryWriteEntries(JsonArray finalLogArray) {
        try {
            writeEntries(finalLogArray);
            return true;
        } catch (Exception e) {
            logError(finalLogArray, e);
            return false;
        }
    }

    /**
     * 送信成功時の書き込みを行う。
     *
     * @param finalLogArray 送信対象全レコード
     */
    protected abstract void writeBatch(JsonArray finalLogArray);

    /**
     * 送信失敗時の書き込みを行う。
     *
     * @param finalLogArray 送信対象全レコード
     */
    protected abstract void writeEntries(JsonArray finalLogArray);

    /**
     * 送信対象の個々のログ単位で保存期限切れか否かを判定し、保存期限切れでないログのみを出力用の{@link JsonArray}に格納する。
     * 同メソッドでは、指定した{@link JsonArray}のログレコードを走査し、{@code created_at}と{@link PureeLogConfig#getRetentionPeriod()}から
     * 現在時刻に対する保存期限切れ判定を行い、保存期限切れログを{@link JsonArray}から除外する。
     *
     * @param jsonArray クラウドへ送信対象となる{@link JsonArray}形式のログレコード
     * @return 保存期限が切れないログレコード
     */
    protected JsonArray filterExpired(JsonArray jsonArray) {
        // Builds a new array and leaves the input unchanged. Every element must be a JSON object
        // with created_at readable as a long, or the cast or lookup throws.
        JsonArray finalLogArray = new JsonArray();
        for (JsonElement jsonElement : jsonArray) {
            JsonObject record = (JsonObject) jsonElement;
            // 保存期限切れのログは送信しない。
            long createdAt = record.getAsJsonPrimitive("created_at").getAsLong();
            // Example: with a retention period of 7, a record created at time T is kept until T
            // plus 7 calendar days. Calendar.DATE adds days in local time rather than a fixed
            // number of milliseconds.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(createdAt);
            // 検査中のログの作成時刻にプロジェクト設定から読み込んだ保存期間を加算し、保存期限を算出する。
            calendar.add(Calendar.DATE, this.config.findLogConfig(type()).getRetentionPeriod());
            // 比較演算に渡しやすい値型へ変換する。
            long ceilingAt = calendar.getTimeInMillis();
            long nowDate = System.currentTimeMillis();
            if (CommonLogger.isLogEnabled()) {
                String formattedNow = ISO8601Utils.format(new Date(nowDate));
                String formattedCreatedAt = ISO8601Utils.format(new Date(createdAt));
                String formattedCeilingAt = ISO8601Utils.format(new Date(ceilingAt));
                CommonLogger.debug("現在日時 = %s, ログ作成日時 = %s, 保存期間 = %d, 保存期限 = %s",
                        formattedNow, formattedCreatedAt, this.config.findLogConfig(type()).getRetentionPeriod(), formattedCeilingAt);
            }
            // Only a current time strictly later than the deadline drops a record, so a record
            // exactly at its deadline is still sent.
            if (nowDate > ceilingAt) {
                // 現在時刻が保存期限を過ぎている場合、ログを送信対象から除外する。
                CommonLogger.debug(String.format("保存期間切れによりログを削除します。%s", describeRecord(record)));
            } else {
                finalLogArray.add(record);
            }
        }
        return finalLogArray;
    }

    /**
     * Returns a text for one record; filterExpired puts it in the debug line when an expired
     * record is dropped.
     */
    protected abstract String describeRecord(JsonObject record);

    /**
     * レコードの{@code id}を復号した値ごとにレコードをグループ化する。
     *
     * @param jsonArray 送信対象のレコード
     * @return 復号した{@code id}ごとに分類されたレコード
     */
    @SneakyThrows
    protected Map<String,JsonArray> groupById(JsonArray jsonArray) {
        // Records keep their input order within each group, and an empty input gives an empty map.
        // A decryption failure escapes unchecked through SneakyThrows.
        Map<String, JsonArray> logsById = new HashMap<String, JsonArray>();
        AesCipher cipher = new AesCipher(this.config.getAesKey());
        for (JsonElement jsonElement : jsonArray) {
            JsonObject record = (JsonObject) jsonElement;
            // Grouping uses the decrypted value, so records whose encrypted ids decrypt to the
            // same text land in one group.
            String key =     cipher.decryptFromHex(record.getAsJsonPrimitive("id").getAsString());
            JsonArray array = logsById.get(key);
            if (array == null) {
                array = new JsonArray();
            }
            array.add(record);
            logsById.put(key, array);
        }
        return logsById;
    }

    /**
     * Returns null when the fetch interval has not elapsed, and callers then keep the current
     * config. Example: configInterval 600 allows a refetch only 10 minutes after lastConfigTime.
     * Network and parse errors propagate unchecked.
     */
    @SneakyThrows
    public synchronized RemoteConfig fetchConfig(RemoteConfig config, long lastConfigTime, int configInterval) {
        RestClient client = new RestClient();
        boolean isGetConfig = false;
        String domain = "";
        String host = "";
        String latestAuthtype = null;
        String latestAccessToken = null;
        RemoteConfig returnConfig = null;
        // Declared outside the try so that the finally block can close the database whether the
        // fetch succeeds or throws.
        SQLiteDatabase db = null;
        try {
            // 設定取得間隔の経過チェック
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(lastConfigTime);
            calendar.add(Calendar.SECOND, configInterval);
            // The deadline must be strictly passed; at exactly lastConfigTime + configInterval no
            // fetch happens.
            if(calendar.getTimeInMillis() < System.currentTimeMillis()) {
                isGetConfig = true;
            }
            // When the interval has not passed, nothing below runs and the method returns null.
            if(isGetConfig) {
                // トークンDBにアクセスする。

                AesCipher cipher = new AesCipher(this.config.getAesKey());
                Context context = LogUploader.getContext();
                SDKSQLiteOpenHelper openHelper = new SDKSQLiteOpenHelper(context);
                db = openHelper.getWritableDatabase();
                AccessTokenDao accessTokenDao = new DaoMaster(db).newSession().getAccessTokenDao();
                // Token rows are keyed by the encrypted app id. The lookup encrypts the passed
                // config's app id with the current config's AES key.
                String encryptedAppId = cipher.encryptToHex(config.getAppId());
                AccessToken accessToken = accessTokenDao.load(encryptedAppId);

                Date nowDate = new Date();
                boolean requiresNewToken = true;
                if(accessToken != null) {
                    // トークンレコードが存在する時、トークンの変更要否を有効期限の5分前をもとに判定する。
                    long updateAt = accessToken.getUpdateDate().getTime();
                    Calendar updated = Calendar.getInstance();
                    updated.setTimeInMillis(updateAt);
                    // Example: a token updated at time T with expires 3600 seconds is renewed once
                    // the current time passes T plus 55 minutes.
                    updated.add(Calendar.SECOND, accessToken.getExpires());
                    updated.add(Calendar.MINUTE, -5);
                    long addUpdate = updated.getTimeInMillis();
                    long nowLong = System.currentTimeMillis();
                    CommonLogger.debug("nowDate = %s, updateAt = %s, addUpdate = %s", new Date(nowLong), new Date(updateAt), new Date(addUpdate));
                    // When the stored token is still fresh, its type and value are decrypted here
                    // and reused for the configuration request.
                    requiresNewToken = addUpdate < nowLong;
                    latestAuthtype = cipher.decryptFromHex(accessToken.getTokenType());
                    latestAccessToken = cipher.decryptFromHex(accessToken.getAccessToken());
                }
                CommonLogger.debug("isGetToken = %b", requiresNewToken);
                if(requiresNewToken) {
                    // トークンを取得する。

                    String token = "";
                    String tokenType = "";
                    long expires = -1;
                    // The server host is the plist value decrypted with the AES key. The token
                    // endpoint is that host plus the v1 oauth/token path.
                    domain = PlistConfigReader.getValue("domain");
                    AesCipher authCipher = new AesCipher(this.config.getAesKey());
                    host = authCipher.decryptFromHex(domain);
                    String url = host + "/" + "v1" + "/" + "oauth/token";
                    String contentType = "application/x-www-form-urlencoded";
                    String format = "grant_type=%s&client_id=%s&client_secret=%s";
                    String grantType = "client_credentials";
                    // The client-credentials form body carries the app id and secret of the passed
                    // config.
                    String query = String.format(format, grantType, config.getAppId(), config.getAppSecret());

                    HttpPost request = new HttpPost(url);
                    StringEntity entity = new StringEntity(query, "UTF-8");
                    request.setEntity(entity);
                    request.setHeader("Accept", "application/json");
                    request.setHeader("Accept-Language", "ja");
                    request.setHeader("Content-Type", contentType);

                    // A failed request, or a response missing access_token, token_type or
                    // expires_in, throws out of fetchConfig and fails the Kinesis upload step.
                    String jsonString = client.execute(request).getBody();


                    JSONObject jsonObject = new JSONObject(jsonString);
                    token = jsonObject.getString("access_token");
                    tokenType = jsonObject.getString("token_type");
                    expires = jsonObject.getInt("expires_in");
                    // トークンレコードがまだ存在しない場合に新しくレコードを構築する。
                    if(accessToken == null) {
                        // A new row gets the encrypted app id as its key and the current time as
                        // its creation date. An existing row keeps both.
                        accessToken = new AccessToken();
                        encryptedAppId = cipher.encryptToHex(config.getAppId());
                        accessToken.setAppId(encryptedAppId);
                        accessToken.setCreateDate(nowDate);
                    }
                    accessToken.setAccessToken(cipher.encryptToHex(token));
                    accessToken.setTokenType(cipher.encryptToHex(tokenType));
                    accessToken.setExpires((int) expires);
                    accessToken.setUpdateDate(nowDate);
                    // Token, type and expiry are stored encrypted with the update date set to now,
                    // which restarts the five-minutes-early renewal clock. insertOrReplace
                    // overwrites any row with the same key.
                    accessTokenDao.insertOrReplace(accessToken);

                    latestAuthtype = tokenType;
                    latestAccessToken = token;

                }

                String jsonString = null;
                // Both paths above set latestAccessToken, from the stored token or the fetched
                // one, before this check.
                if(latestAccessToken != null) {
                    domain = PlistConfigReader.getValue("domain");
                    String version = "v1";
                    host = new AesCipher(this.config.getAesKey()).decryptFromHex(domain);
                    String url = host + "/" + version + "/" + "configurations/lib4cloud";
                    String contentType = "application/json";
                    String format = "%s %s";
                    // The Authorization header joins the token type and the token with one space.
                    String authProperty = String.format(format, latestAuthtype, latestAccessToken);

                    HttpUriRequest request = new HttpGet(url);
                    request.setHeader("Accept", "application/json");
                    request.setHeader("Accept-Language", "ja");
                    request.setHeader("Content-Type", contentType);
                    request.setHeader("Authorization", authProperty);

                    jsonString = client.execute(request).getBody();
                }

                if(jsonString != null) {
                    CommonLogger.debug("LIB4CLOUDの設定 = %s", jsonString);
                    // Credentials, app version and SDK version carry over from the passed config.
                    // Only the fetched JSON is new.
                    returnConfig = new RemoteConfig(config.getAppId(), config.getAppSecret(), config.getAppVersion(), config.getSdkVersion(), jsonString);
                }
            }
        } finally {

            if(db != null) {
                db.close();
            }
        }
        return returnConfig;
    }

    /**
     * Builds the fields shared by the records of one upload. platform is fixed to "1" and
     * data_type comes from the subclass.
     */
    protected Map<String,Object> buildCommonParams
            (String userId, String appId, String appVersion, String sdkVersion, String lib4cloudVersion) {
        Map<String, Object> finalLog = new HashMap<String, Object>();
        finalLog.put("user_id", userId);
        finalLog.put("application_id", appId);
        finalLog.put("application_version", appVersion);
        finalLog.put("platform", "1");
        finalLog.put("lib4meme_version", sdkVersion);
        finalLog.put("lib4cloud_version", lib4cloudVersion);
        // 送信日時をスキーマに付与する。
        Date nowAt = new Date();
        // sent_at is the time of this call, formatted as ISO 8601 in UTC with milliseconds.
        String sentAt = ISO8601Utils.format(nowAt, true);
        finalLog.put("sent_at", sentAt);
        finalLog.put("data_type", dataType());
        return finalLog;
    }

    /**
     * Collects the five device fields of one record, decrypted. Absent or JSON-null fields map to
     * null, and empty strings stay empty.
     */
    protected Map<String,Object> buildDeviceParams(JsonObject jsonElement, AesCipher cipher) {
        Map<String,Object> e = new HashMap<String,Object>();
        this.putDecryptedString(jsonElement, e, "os_version", cipher);
        this.putDecryptedString(jsonElement, e, "mac_address", cipher);
        this.putDecryptedString(jsonElement, e, "device_uuid", cipher);
        this.putDecryptedString(jsonElement, e, "device_fw_version", cipher);
        this.putDecryptedString(jsonElement, e, "device_hw_version", cipher);
        return e;
    }

    @SneakyThrows
    protected void putDecryptedString
            (JsonObject jsonElement, Map<String,Object> e, String field, AesCipher cipher) {
        // A missing or JSON-null field still puts the key into the map with a null value.
        String value = null;
        if(jsonElement.get(field) != null && ! jsonElement.get(field).isJsonNull()) {
            value = jsonElement.getAsJsonPrimitive(field).getAsString();
            // Empty strings are stored as they are, since there is nothing to decrypt.
            if(! value.isEmpty()) {
                value = cipher.decryptFromHex(value);
            }
        }
        e.put(field, value);
    }

    @SneakyThrows
    protected void putDecryptedInt
            (JsonObject jsonElement, Map<String,Object> e, String field, AesCipher cipher) {
        // Same rules as putDecryptedString, except that an empty string gives null. The decrypted
        // text must parse as a decimal Integer, or NumberFormatException is thrown.
        Integer value = null;
        if(jsonElement.get(field) != null && ! jsonElement.get(field).isJsonNull()) {
            String encStr = jsonElement.getAsJsonPrimitive(field).getAsString();
            if(! encStr.isEmpty()) {
                String decKey = cipher.decryptFromHex(encStr);
                value = Integer.valueOf(decKey);
            }
        }
        e.put(field, value);
    }

    /**
     * Writes the stack trace to the SDK log. Unless the data type is "2", it also sends a system
     * log built from the batch through Puree.
     */
    protected void logError(JsonArray jsonArray, Exception exception) {
        CommonLogger.errorFormatted(stackTraceOf(exception));
        // データ種別が"2"の場合はシステムログを送信しない。
        if(! dataType().equals("2")) {
            // buildErrorLog returns null when the batch cannot be read, and then no system log is
            // sent.
            EncryptedSimpleLog systemLog = buildErrorLog(jsonArray, exception);
            if(systemLog != null) {
                Puree.send(systemLog);
            }
        }
    }

    /**
     * The device fields come from the first record. The payload holds the log level, the time, the
     * class name, all records as maps and the stack trace. Any failure, including an empty batch,
     * is logged and gives null.
     */
    protected EncryptedSimpleLog buildErrorLog(JsonArray jsonArray, Exception exception) {
        EncryptedSimpleLog systemLog = null;
        try {
            AesCipher cipher = new AesCipher(this.config.getAesKey());
            // id and os_version are decrypted without a presence check, so a record missing either
            // one throws and the method returns null.
            JsonObject deviceRecord = (JsonObject) jsonArray.get(0);
            String id =         cipher.decryptFromHex(deviceRecord.getAsJsonPrimitive("id").getAsString());
            String osVersion =  cipher.decryptFromHex(deviceRecord.getAsJsonPrimitive("os_version").getAsString());
            String macAddress =       this.readEncrypted("mac_address",         deviceRecord, cipher);
            String deviceUuid =       this.readEncrypted("device_uuid",         deviceRecord, cipher);
            String deviceFwVersion =  this.readEncrypted("device_fw_version",   deviceRecord, cipher);
            String deviceHwVersion =  this.readEncrypted("device_hw_version",   deviceRecord, cipher);

            // systemデータ
            String log = stackTraceOf(exception);
            // スタックトレースが10240バイトを超える場合は、先頭の10240バイトに切り詰める。
            byte[] utf8Bytes = log.getBytes("UTF-8");
            // Example: a 12000-byte trace keeps its first 10240 bytes, and shorter traces are
            // unchanged.
            if(utf8Bytes.length > 10240) {
                log = new String(utf8Bytes, 0, 10240, "UTF-8");
            }
            Map<String,Object> innerLog = new HashMap<String,Object>();
            innerLog.put("log_level", "ERROR");
            Date happenedAt = new Date();
            String happenedAtStr = ISO8601Utils.format(happenedAt, true);
            innerLog.put("happened_at", happenedAtStr);
            // happened_feature holds the concrete subclass name, so the system log shows which
            // output failed.
            String feature = this.getClass().getName();
            innerLog.put("happened_feature", feature);
            // The subclass converts the whole batch, using the cipher, into maps stored under
            // parameter.
            List<Map<String,Object>> finalLogArray = toRecordMaps(jsonArray, cipher);
            innerLog.put("parameter", finalLogArray);
            innerLog.put("log", log);
            ObjectMapper mapper = new ObjectMapper();
            String systemLogStr = mapper.writeValueAsString(innerLog);
            CommonLogger.debug(String.format("systemLog = %s", systemLogStr));
            // The payload and the device fields are passed to EncryptedSimpleLog together with the
            // AES key.
            systemLog = new EncryptedSimpleLog(osVersion, macAddress, deviceUuid, deviceFwVersion, deviceHwVersion, systemLogStr, id, config.getAesKey());
        } catch (Exception ignoredException) {
            // Failures here are only logged, so reporting an error never throws out of logError.
            CommonLogger.errorFormatted(stackTraceOf(ignoredException));
        }
        return systemLog;
    }

    /**
     * Returns the full printed stack trace as text, including any causes.
     */
    private String stackTraceOf(Exception exception) {
        // exception.printStackTrace(PrintWriter)では例外の発生モジュール名や行数まで出る。
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        exception.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    /**
     * Same decoding rules as putDecryptedString, but the value is returned instead of stored.
     */
    private String readEncrypted(String key, JsonObject deviceRecord, AesCipher cipher) {
        String value = null;
        if(deviceRecord.get(key) != null && ! deviceRecord.get(key).isJsonNull()) {
            value = deviceRecord.getAsJsonPrimitive(key).getAsString();
            if(! value.isEmpty()) {
                value = cipher.decryptFromHex(value);
            }
        }
        return value;
    }

    /**
     * Converts a whole batch into plain maps; buildErrorLog stores the result under parameter.
     */
    protected abstract List<Map<String,Object>> toRecordMaps(JsonArray allLogArray, AesCipher cipher);

    @SneakyThrows({JsonParseException.class, JsonMappingException.class, IOException.class})
    protected void putJsonMap(Map<String,Object> parent, String value, String key) {
        Object jsonMap;
        // Example: an empty value, or one over 10240 bytes in the platform charset, is stored as
        // an empty string instead of a parsed map.
        if(value.isEmpty() || 10240 < value.getBytes().length) {
            jsonMap = "";
        } else {
            ObjectMapper mapper = new ObjectMapper();
            // MapTypeReference makes Jackson build a HashMap<String,Object>. Invalid JSON throws
            // unchecked through SneakyThrows.
            jsonMap = mapper.readValue(value, new MapTypeReference(this));
        }
        parent.put(key, jsonMap);
    }

    /**
     * Readable name of this output's log type, logged at the start and end of each send.
     */
    final String getOutputLabel() {
        return CodeMessages.getLogName(type());
    }

    /**
     * 送信処理の結果コードが成功("0")または失敗("1")であるかを判定する。
     *
     * @param resultCode 結果コード
     * @return 結果コードが"0"または"1"の場合はtrue
     */
    boolean isValidResultCode(String resultCode) {
        // "2" and every other code are invalid, so SendResultContinuation reports them as
        // failures.
        return "0".equals(resultCode) || "1".equals(resultCode);
    }

    public RemoteConfig getConfig() {
        return config;
    }

}
