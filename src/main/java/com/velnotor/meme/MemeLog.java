package com.velnotor.meme;

import android.util.Log;

/**
 * デバッグログを出力する。
 * ログの出力の有効化・無効化は{@link MemeState#setLoggingEnabled(boolean)}で設定する。
 */
class MemeLog {

    /**
     * 情報ログを出力する
     *
     * @param msg ログの本文
     */
    public static void info(String msg) {
        // The flag is checked on every call, so setLoggingEnabled takes effect at once. Both
        // levels use the "MemeLib" tag.
        if (!MemeState.isLoggingEnabled()) {
            return;
        }
        Log.i("MemeLib", msg);
    }

    /**
     * デバッグログを出力する
     *
     * @param msg ログの本文
     */
    public static void debug(String msg) {
        if (!MemeState.isLoggingEnabled()) {
            return;
        }
        Log.d("MemeLib", msg);
    }
}
