package com.rallalin.meme.library4cloud.common;

/**
 * ログレベル
 *
 */
enum LogLevel {
    /** デバッグログ */
    DEBUG,
    /** 情報ログ */
    INFO,
    /** 警告ログ */
    WARN,
    /** エラーログ */
    ERROR
}
