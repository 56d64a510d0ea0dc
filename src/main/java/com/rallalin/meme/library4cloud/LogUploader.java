/*
 * Validates standard-mode log requests and passes accepted ones to Puree as EncryptedModelLog
 * entries, returning a Bolts Task. initialize must run first: it stores the application context
 * and member ID, builds a MemeLogOutput from the plist "config" value, and registers that output
 * with Puree. sendLog checks isInitialized only after validation passes, so a malformed request
 * reports invalid_param even before setup. Validation collects field-to-message pairs in a map,
 * and any entries become one LibraryException. Other exceptions are logged and replaced by
 * system_error, and each call ends with an info log of the outcome and elapsed time.
 */
package com.rallalin.meme.library4cloud;

import android.content.Context;

import bolts.Continuation;
import bolts.Task;

import com.cookpad.puree.Puree;
import com.rallalin.meme.library4cloud.common.CommonLogger;
import com.rallalin.meme.library4cloud.common.exception.LibraryException;
import com.rallalin.meme.library4cloud.common.util.ElapsedTimer;
import com.rallalin.meme.library4cloud.common.util.LogParameterFormatter;
import com.rallalin.meme.library4cloud.common.util.PlistConfigReader;
import com.rallalin.meme.library4cloud.config.RemoteConfig;
import com.rallalin.meme.library4cloud.log.AppCalculationDataRequest;
import com.rallalin.meme.library4cloud.log.Library4CloudRequest;
import com.rallalin.meme.library4cloud.log.MemeJsonLogRequest;
import com.rallalin.meme.library4cloud.log.MemeJsonLogResult;
import com.rallalin.meme.library4cloud.log.data.EncryptedModelLog;
import com.rallalin.meme.library4cloud.log.output.MemeLogOutput;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MEMEデータ送信APIの内部実装クラス。<br>
 * スタンダードモードログの検証と送信を行う。
 */
public final class LogUploader {
    /** コンテキスト */
    private static Context context;

    /** 初期化済みフラグ */
    private static boolean initialized = false;

    /** 会員ID */
    static String memberId = null;

    /** セッションID */
    static String sessionId = null;

    /** 最大ボディサイズ（バイト） */
    private static long maxBodyBytes = 0;

    /**
     * 処理結果のログ出力用文言を作成します。
     * @param e 送信処理に失敗した場合はその例外クラス
     * @param timer 処理時間のカウンタ
     * @return ログ出力文字列
     */
    static String describeResult(Exception e, ElapsedTimer timer) {
        // Only the presence of an exception decides the wording: a null error with a timer reading
        // of 42 gives "処理結果: 成功, 処理時間: 42ms".
        String description = e == null ? "成功" : "失敗";
        return String.format("処理結果: %s, 処理時間: %dms",
                             description,
                             timer.getElapsedMillis());
    }

    /**
     * <b>スタンダードモードログ</b>を送信する。
     *
     * @param request
     *            送信パラメータのクラス
     * @return 結果クラス
     */
    public static Task<MemeJsonLogResult> sendLog(final MemeJsonLogRequest request) {
        final ElapsedTimer timer = new ElapsedTimer();
        // Starting from an already completed Task moves the work into a continuation. Exceptions
        // thrown during validation or sending then become a faulted Task for the later steps,
        // instead of propagating to the caller.
        return Task.<Void>forResult(null)
                // 検証してログを送信する。
                .onSuccessTask(new Continuation<Void, Task<MemeJsonLogResult>>() {
                    @Override
                    public Task<MemeJsonLogResult> then(Task<Void> task) throws Exception {
                        // 引数ログ出力
                        CommonLogger.debug(LogParameterFormatter.formatParameter(request));

                        // バリデーションを実行する。
                        Map<String, String> result = validateLog(request);

                        // バリデーションNGの場合
                        if (result.size() > 0) {
                            // Validation failures take precedence over the uninitialized check.
                            // The error is a LibraryException, so the next step passes it through
                            // unchanged.
                            return Task.forError(invalidParamError(result));
                        }

                        // 初期化されていない場合
                        if (!isInitialized()) {
                            // This is reached only when every field passed validation.
                            return Task.forError(uninitializedError());
                        }

                        // 処理対象のログを取得
                        String logType = Integer.toString(request.getModelType());

                        // Pureeでログを送信する。
                        Puree.send(new EncryptedModelLog(request.getOsVersion(),
                                                         request.getMacAddress(),
                                                         request.getDeviceUuid(),
                                                         request.getDeviceFwVersion(),
                                                         request.getDeviceHwVersion(),
                                                         request.getJsonLog(),
                                                         logType,
                                                         memberId,
                                                         sessionId));

                        // 処理結果を返す。
                        MemeJsonLogResult log = new MemeJsonLogResult();
                        // The status is the constant "0" for every request that reaches this
                        // point.
                        log.setStatus("0");
                        return Task.forResult(log);
                    }
                })
                // 想定外の例外をハンドリング
                .continueWithTask(new Continuation<MemeJsonLogResult, Task<MemeJsonLogResult>>() {
                    @Override
                    public Task<MemeJsonLogResult> then(Task<MemeJsonLogResult> task) {
                        // This step runs whether or not the previous one failed. LibraryException
                        // errors such as invalid_param and uninitialized_error pass through as
                        // they are. Any other exception, for example one thrown by Puree.send, is
                        // logged with its stack trace and replaced by system_error.
                        if (task.getError() != null && !(task.getError() instanceof LibraryException)) {
                            CommonLogger.error("スタンダードモードログのL4C登録処理でエラーが発生しました。", task.getError());
                            return Task.forError(systemError());
                        }

                        return task;
                    }
                })
                // 終了ログ
                .continueWithTask(new Continuation<MemeJsonLogResult, Task<MemeJsonLogResult>>() {
                    @Override
                    public Task<MemeJsonLogResult> then(Task<MemeJsonLogResult> task) {
                        // This runs for success and failure alike, so each sendLog call logs one
                        // completion line; the task is returned unchanged so its result or error
                        // reaches the caller.
                        String description = describeResult(task.getError(), timer);
                        CommonLogger.info(String.format("スタンダードモードログのL4C登録処理を終了します。 %s", description));
                        return task;
                    }
                });
    }

    /**
     * 初期化します。<br>
     * plistの初期設定からログ出力を構成してPureeへ登録し、ログをその設定のAESキーで暗号化させます。
     *
     * @param context コンテキスト
     * @param appId アプリID
     * @param appSecret アプリシークレット
     * @param appVersion アプリのバージョン
     * @param sdkVersion 上位SDKのバージョン
     * @param memberId 会員ID
     */
    public static synchronized void initialize(Context context, String appId, String appSecret,
                                               String appVersion, String sdkVersion, String memberId) {
        // Keeping the application context rather than the passed one avoids holding an Activity or
        // other short-lived context in a static field.
        LogUploader.context = context.getApplicationContext();
        RemoteConfig config = new RemoteConfig(appId, appSecret, appVersion, sdkVersion, PlistConfigReader.getValue("config"));
        MemeLogOutput output = new MemeLogOutput();
        output.applyConfig(config);
        LogUploader.memberId = memberId;
        LogUploader.sessionId = config.getAesKey();
        // initialize and isInitialized both synchronize on the class, so a caller of isInitialized
        // waits until this method, including Puree.initialize below, has returned. Repeated calls
        // overwrite the static fields.
        LogUploader.initialized = true;
        Puree.initialize(LogUploader.context, EncryptedModelLog.class, output);
    }

    /**
     * コンテキストを取得します。
     */
    public static Context getContext() {
        return context;
    }

    /**
     * 初期化済みの場合はtrueを返します。
     * @return 初期化済みの場合はtrue
     */
    synchronized static boolean isInitialized() {
        return LogUploader.initialized;
    }

    /**
     * 未初期化エラー。
     * @return 未初期化エラーの例外クラス
     */
    static LibraryException uninitializedError() {
        return new LibraryException("uninitialized_error", "initializeメソッドを実行してください。");
    }

    /**
     * MEME JSON形式のログとして検証します。<br>
     * <b>スタンダードモードログ</b>の検証もこのメソッドで行います。<br>
     *
     * <pre>
     * 以下をチェックします。
     *  ・null チェック(未設定の検証)
     *  ・JSON整合性
     *  ・リクエストの最大サイズ
     * </pre>
     *
     * @param request
     *            リクエストパラメータ
     *
     * @return NGの場合はエラー項目とメッセージの連想配列<br>
     *         OKの場合は空のMap<br>
     *         <code>{"引数名", "エラーメッセージ"}</code>
     */
    static Map<String, String> validateLog(MemeJsonLogRequest request) {
        // 戻り値
        Map<String, String> map = new HashMap<String, String>();

        // A null request yields a single error and skips every other check.
        if (request == null) {
            map.put("MEME JSON形式ログデータ送信リクエスト", "未設定です。");
            return map;
        }

        // System-info errors are collected first and the JSON log is still checked afterwards, so
        // one call reports every missing field together.
        checkSystemInfo(request, map);

        // JSONログ本体のチェック
        if (!checkRequired(request.getJsonLog(), "JSONログ", map) && initialized) {
            // null でない場合、サイズチェック
            int maxByteSize = MemeLogOutput.getLogSize("memelog");
            // Size and JSON format are checked only when the log is present and initialize has
            // run, because the limit is read from MemeLogOutput's "memelog" setting. Before
            // initialization only the required checks apply. Each field holds one message, so an
            // oversized log reports only the size error.
            checkSize(request.getJsonLog(), "JSONログ", maxByteSize, false, map);
        }

        return map;
    }

    /**
     * システム情報のチェックを行います。<br>
     * 以下の項目をチェックします。
     * <ul>
     * <li>OSバージョン</li>
     * <li>デバイスFWバージョン</li>
     * <li>デバイスHWバージョン</li>
     * </ul>
     *
     * @param request JSONログを含むリクエスト
     * @param errors エラーメッセージを格納するマップ
     */
    private static void checkSystemInfo(Library4CloudRequest request, Map<String, String> errors) {
        checkRequired(request.getOsVersion(), "OSバージョン", errors);

        // アプリ計算用のリクエストは、必須ではないため除外
        if (request instanceof AppCalculationDataRequest) {
            return;
        }

        checkRequired(request.getDeviceFwVersion(), "デバイスFWバージョン", errors);
        checkRequired(request.getDeviceHwVersion(), "デバイスHWバージョン", errors);
    }

    /**
     * 必須チェック
     * @param value 値
     * @param key キー
     * @param map 連想配列
     * @return バリデーションNGの場合はtrue
     */
    private static boolean checkRequired(String value, String key, Map<String, String> map) {
        // Null and the empty string both count as unset, while " " is not empty and passes. The
        // true-on-failure return lets validateLog go on only for present values.
        if (value == null || value.isEmpty()) {
            map.put(key, "未設定です。");
            return true;
        } else {
            return false;
        }
    }

    /**
     * サイズ上限チェック。
     *
     * @param value
     *            JSONログ本体
     * @param key
     *            キー名
     * @param maxSize
     *            最大バイトサイズ
     * @param body
     *            ボディサイズとしてチェックする場合はtrue<br>
     *            JSONログ単体でチェックする場合はfalse
     * @param map
     *            エラーの連想配列
     * @return バリデーションNGの場合はtrue
     */
    private static boolean checkSize(String value,
                                     String key,
                                     int maxSize,
                                     boolean body,
                                     Map<String, String> map) {
        // Length is measured in UTF-8 bytes, so a three-character Japanese string counts as 9
        // bytes against maxSize. The JSON parse runs only when the size check did not fail. UTF-8
        // is always supported by the Java platform, so the encoding exception is practically
        // unreachable.
        try {
            // UTF-8でバイト化してサイズを比較
            if ((initialized && !body && value.getBytes("UTF-8").length > maxSize)
                || (initialized && body && value.getBytes("UTF-8").length > maxBodyBytes)) {
                map.put(key, "サイズが上限を超えています。");
                return true;
            } else {
                // 形式（JSON整合性）のチェック
                new JSONObject(value);
            }
        } catch (UnsupportedEncodingException e) {
            // 検査例外を宣言せずにそのまま再送出する
            throw sneakyThrow(e);
        } catch (JSONException e) {
            // JSONObject accepts only a JSON object, so valid JSON such as the array "[1]" is also
            // reported as invalid.
            map.put(key, "不正です。");
            return true;
        }

        return false;
    }

    /**
     * 入力値が不正
     *
     * @param result エラーの連想配列
     * @return 入力値不正の例外クラス
     */
    static LibraryException invalidParamError(Map<String, String> result) {
        StringBuffer sb = new StringBuffer();

        // エラーを文字列化
        for (String key : result.keySet()) {
            // Entries are joined with ", " in HashMap iteration order, which is unspecified. Two
            // errors may come out as "OSバージョン:未設定です。, JSONログ:未設定です。" or in the reverse order.
            if (sb.length() > 0) {
                sb.append(", ");
            }

            sb.append(String.format("%s:%s", key, result.get(key)));
        }

        return new LibraryException("invalid_param", sb.toString());
    }

    /**
     * システムエラー
     *
     * @return システムエラーの例外クラス
     */
    static LibraryException systemError() {
        return new LibraryException("system_error", "システムエラーが発生しました。");
    }

    /**
     * 検査例外を宣言なしで送出します。
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at run time, so the original checked exception is thrown as is.
        // Callers write "throw sneakyThrow(e)" so the compiler sees the branch end; the method
        // never returns normally.
        throw (T) thrown;
    }
}
