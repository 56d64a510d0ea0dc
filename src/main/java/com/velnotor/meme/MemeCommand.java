/*
 * Gives each device command the numeric identifier carried in byte 1 of a decrypted packet.
 * MemePacket's classification methods compare that byte with these codes through matchesCode, so
 * the codes must stay distinct for each check to pick out a single command.
 */
package com.velnotor.meme;

/**
 * MEMEのコマンドを表す
 */
enum MemeCommand {
    ADN_GET_DEV_INFO(0x21),
    AUP_REPORT_DEV_INFO(0x01),

    ADN_GET_MODE(0x23),
    AUP_REPORT_MODE(0x03),

    ADN_START_STOP_SEND(0x20),

    AUP_REPORT_STD1(0x10),
    AUP_REPORT_STD2(0x11),
    AUP_REPORT_STD3(0x12),
    AUP_REPORT_STD4(0x13),

    AUP_REPORT_RT(0x18),

    ADN_START_STOP_CALIB(0x25),

    ADN_SET_MODE(0x24),
    ADN_SET_TIME(0x22),

    ADN_SET_SAVED1(0x39),
    ADN_SET_SAVED2(0x3A),
    ADN_GET_SAVED(0x38),

    AUP_REPORT_SAVED1(0x19),
    AUP_REPORT_SAVED2(0x1A),

    ADN_CLR_PARAMS(0x28),

    ADN_REPORT_RESP(0x3F),
    AUP_REPORT_RESP(0x0F);

    private final int code;

    /**
     * コマンドを一意に表す数値を指定してコンストラクト
     *
     * @param code コマンドの識別番号
     */
    MemeCommand(int code) {
        this.code = code;
    }

    int getCode() {
        return code;
    }

    /**
     * コマンドの識別番号が等しいかチェックする
     *
     * @param code 比較する識別番号
     * @return 同じコマンドの場合、trueを返す
     */
    boolean matchesCode(int code) {
        // Every code here is below 0x80, so it also matches a packet byte that was widened to int
        // from a signed byte.
        return getCode() == code;
    }
}
