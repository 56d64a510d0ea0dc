/*
 * Holds two fixed lookup tables built once at class initialization, one from status codes to
 * messages and one from log type keys to log names. Each is exposed as an unmodifiable map with a
 * getter that returns null for an unknown key.
 */
package com.rallalin.meme.library4cloud.common.constant;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * ステータス変換のマップを保持したクラスです.
 *
 */
public final class CodeMessages {

    public static final Map<String, String> statusMessages;
    static {
        final Map<String, String> map = new HashMap<>();
        map.put("0", "\u6210\u529f");
        map.put("1", "\u30a8\u30e9\u30fc");
        map.put("2", "\u30a8\u30e9\u30fc\uff08\u30ea\u30c8\u30e9\u30a4\uff09");
        // Wrapping makes any later put on the shared map throw UnsupportedOperationException.
        statusMessages = Collections.unmodifiableMap(map);
    }

    /**
     * ステータスコードからステータスメッセージを取得します.
     *
     * @param status ステータスコード（"0","1","2"）
     * @return ステータスコードに対応するステータスメッセージ（対象外のコードの場合はnull）
     */
    public static String getStatusMessage(final String status) {
        return statusMessages.get(status);
    }

    public static Map<String, String> logNames;
    static {
        // This local shadows the static field, which is why the assignment below names the class
        // explicitly.
        final Map<String, String> logNames = new HashMap<>();
        logNames.put("memelog", "\u30b9\u30bf\u30f3\u30c0\u30fc\u30c9\u30e2\u30fc\u30c9\u30ed\u30b0");
        logNames.put("calcdata", "APP\u6f14\u7b97\u30c7\u30fc\u30bf");
        logNames.put("syslog", "\u30b7\u30b9\u30c6\u30e0\u30ed\u30b0");
        CodeMessages.logNames = Collections.unmodifiableMap(logNames);
    }

    /**
     * ログ種別からログ名へ変換します.
     *
     * @param logType ログ種別
     * @return ログ種別に対応するログ名（対象外のログ種別の場合はnull）
     */
    public static String getLogName(final String logType) {
        return logNames.get(logType);
    }
}
