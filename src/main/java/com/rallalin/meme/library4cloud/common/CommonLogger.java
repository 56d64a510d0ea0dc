package com.rallalin.meme.library4cloud.common;

import android.util.Log;

/**
 * ロガークラス。<br>
 * Logcatへログを出力する。
 */
public class CommonLogger {

    /** デバッグログ出力可否のフラグ */
    private static boolean debugEnabled = false;

    /** ロギング状態 */
    private static boolean logEnabled = false;

    /**
     * DEBUGログを出力する。<br>
     * 指定されたフォーマットに基づいて渡された引数を出力します。
     *
     * @param format
     *            フォーマット指定子を含んだ文字列
     * @param args
     *            フォーマット指定子に対応する引数
     */
    public static void debug(String format, Object... args) {
        logFormatted(LogLevel.DEBUG, format, args, null);
    }

    /**
     * INFOログを出力する。<br>
     * 指定されたフォーマットに基づいて渡された引数を出力します。
     *
     * @param format
     *            フォーマット指定子を含んだ文字列
     * @param args
     *            フォーマット指定子に対応する引数
     */
    public static void info(String format, Object... args) {
        logFormatted(LogLevel.INFO, format, args, null);
    }

    /**
     * WARNログを出力します。
     *
     * @param format
     *            メッセージ
     * @param e
     *            例外インスタンス
     */
    public static void warn(String format, Throwable e) {
        logFormatted(LogLevel.WARN, format, null, e);
    }

    /**
     * フォーマットされたERRORログを出力します。
     *
     * @param format
     *            メッセージフォーマット
     * @param args
     *            可変長引数。{@code format}の書式に適用されます。
     */
    public static void errorFormatted(String format, Object... args) {
        logFormatted(LogLevel.ERROR, format, args, null);
    }

    /**
     * ERRORログを出力します。
     * <p>
     * フォーマットされていないメッセージを出力する場合に利用します。
     *
     * @param message
     *            メッセージ
     * @param e
     *            例外インスタンス
     */
    public static void error(String message, Throwable e) {
        logFormatted(LogLevel.ERROR, message, null, e);
    }

    /**
     * 指定されたフォーマットでログを出力します。<br>
     * {@code args} に何か設定されている場合はフォーマットを適用し、
     * それ以外の場合は、{@code format} をフォーマットせずに出力します。
     *
     * @param level
     *            ログレベル
     * @param format
     *            フォーマット文字列
     * @param args
     *            {@code format}に適用する引数。
     *            渡されなかった場合はフォーマットせずに{@code format}を出力する。
     * @param e
     *            例外（スタックトレースを出力するために使用）
     */
    private static void logFormatted(LogLevel level,
                                     String format,
                                     Object[] args,
                                     Throwable e) {

        String message = null;
        // Without arguments the text is used as is, so a '%' in a preformatted message, such as
        // the parameter dump or error(), is printed literally instead of being parsed as a format
        // specifier.
        if (args == null || args.length == 0) {
            // そのまま引数を利用
            message = format;
        } else {
            // String.formatでフォーマットする
            message = String.format(format, args);
        }

        write(level, message, e);
    }

    /**
     * 書き込みを行います。
     *
     * @param level
     *            ログレベル
     * @param message
     *            ログメッセージ
     * @param e
     *            例外インスタンス
     */
    private static void write(LogLevel level, String message, Throwable e) {
        // ログ元情報を取得
        StackTraceElement caller = Thread.currentThread().getStackTrace()[5];
        // The fixed stack index assumes the exact depth write ← logFormatted ← public logging
        // method ← caller. Adding or removing a wrapper layer shifts which frame is reported as
        // the log origin.
        String className = caller.getClassName();
        String methodName = caller.getMethodName();
        String fileName = caller.getFileName();
        int line = caller.getLineNumber();

        // ログメッセージ
        String body = String.format("%s.%s(%s:%s) %s",
                                    className,
                                    methodName,
                                    fileName,
                                    line,
                                    message);

        switch (level) {
            case DEBUG:
                // DEBUGの場合は設定によって出力しない
                if (!debugEnabled || !logEnabled) {
                    // DEBUG output needs both flags to be true. INFO, WARN and ERROR below ignore
                    // both flags and are always written.
                    break;
                }
                // e is null for debug, info and errorFormatted, and Log then writes only the
                // message without a stack trace.
                Log.d("Library4Cloud", body, e);
                break;

            case INFO:
                Log.i("Library4Cloud", body, e);
                break;

            case WARN:
                Log.w("Library4Cloud", body, e);
                break;

            case ERROR:
                Log.e("Library4Cloud", body, e);
                break;

            default:
                // 処理なし
                break;
        }
    }

    /**
     * ロギング状態の取得
     */
    public static boolean isLogEnabled() {
        return logEnabled;
    }
}
