/*
 * Enumerates message types, each with its own code, which is separate from the packet identifiers
 * in MemeCommand. For example, ADN_GET_DEV_INFO is 0x05 here but 0x21 in MemeCommand, so the two
 * code sets must not be mixed. Some single commands split into several types here:
 * ADN_START_STOP_SEND becomes four start and stop variants, and the one mode report becomes four
 * types, one per mode.
 */
package com.velnotor.meme;

enum MemeMessageType {
    /**
     * No other constant uses 0x00.
     */
    UNKNOWN(0x00),

    // MEME_START_STOP_SEND
    // データレポートの送信を要求する

    // 標準データの送信を開始する
    ADN_START_STOP_SEND_STD_START(0x01),

    // リアルタイムデータの送信を開始する
    ADN_START_STOP_SEND_RT_START(0x02),

    // 標準データの送信を停止する
    ADN_START_STOP_SEND_STD_STOP(0x03),

    // リアルタイムデータの送信を停止する
    ADN_START_STOP_SEND_RT_STOP(0x04),

    // MEME_DEV_INFO
    // デバイス情報について
    // デバイス情報の送信を要求する
    ADN_GET_DEV_INFO(0x05),

    // デバイス情報のレポートパケット
    AUP_REPORT_DEV_INFO(0x06),

    // MEME_RTC_TIME
    // デバイスの内部時刻について
    // デバイスの内部時刻を指定した値に更新する
    ADN_SET_TIME(0x07),

    // MEME_GET_MODE
    // デバイスのステートについて
    // デバイスのステートを要求する
    ADN_GET_MODE(0x08),

    // MEME_SET_MODE
    // デバイスのステートを設定する
    ADN_SET_MODE(0x09),

    // ステート変化レポートパケット
    AUP_REPORT_MODE_UNKNOWN(0x0A),
    AUP_REPORT_MODE_STD(0x0B),
    AUP_REPORT_MODE_RT(0x0C),
    AUP_REPORT_MODE_CALIB(0x0D),

    // MEME_START_STOP_CALIB
    // キャリブレーションに関するステートを要求する

    ADN_START_CALIB(0x30),
    ADN_STOP_CALIB(0x31),

    // MEME_PER_INFO
    // デバイスのパーミッション情報について
    ADN_GET_PER_INFO(0x0F),
    ADN_SET_PER_INFO(0x10),
    AUP_REPORT_PER_INFO(0x11),

    // MEME_CLR_PARAMS
    // デバイスのパラメータをクリアする
    ADN_CLR_PARAMS(0x12),

    // イベントレスポンス
    AUP_REPORT_RESP(0x13),

    // MEME_GET_SAVED
    // 保存済みデータの送信について
    // 保存済みデータの送信を要求する
    ADN_GET_SAVED(0x14),

    // MEME_SET_SAVED
    // 保存済みデータの送信を開始する
    ADN_SET_SAVED1(0x15),
    ADN_SET_SAVED2(0x16),
    ADN_SET_SAVED3(0x17),
    ADN_SET_SAVED4(0x18),

    // 保存済みデータのレポートパケット
    AUP_REPORT_SAVED1(0x19),
    AUP_REPORT_SAVED2(0x1A),
    AUP_REPORT_SAVED3(0x1B),
    AUP_REPORT_SAVED4(0x1C),

    ADN_REPORT_RESP(0x1D),

    // 標準データのレポートパケット
    AUP_REPORT_STD1(0x1E),
    AUP_REPORT_STD2(0x1F),
    AUP_REPORT_STD3(0x20),
    AUP_REPORT_STD4(0x21),

    // リアルタイムデータのレポートパケット
    AUP_REPORT_RT(0x22);

    /**
     * Assigned only by the constructor and not changed afterwards in the shown code.
     */
    private int code;

    MemeMessageType(int code) {
        this.code = code;
    }

    int getCode() {
        return code;
    }

    /**
     * The calibration types take 0x30 and 0x31, outside the run from 0x00 to 0x22 that the other
     * constants fill, so a code range check alone cannot identify a type.
     */
    boolean matchesCode(int code) {
        return this.code == code;
    }
}
