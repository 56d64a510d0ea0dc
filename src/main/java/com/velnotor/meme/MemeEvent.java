/*
 * Names the numeric event codes used by responses and commands; matchesCode compares a raw code,
 * such as a response's event code, with the constant's own code.
 */
package com.velnotor.meme;

enum MemeEvent {

    AUP_DEV_INFO(0x01),
    AUP_MODE(0x03),
    AUP_RESP(0x0f),
    AUP_STD1(0x10),
    AUP_STD2(0x11),
    AUP_STD3(0x12),
    AUP_STD4(0x13),
    AUP_RT(0x18),
    ADN_STD_ACK(0x3F),
    ADN_START_STOP_SEND(0x20),
    ADN_GET_DEV_INFO(0x21),
    ADN_SET_TIME(0x22),
    ADN_GET_MODE(0x23),
    ADN_SET_MODE(0x24);

    private final int code;

    MemeEvent(int code) {
        this.code = code;
    }

    int getCode() { return code; }

    boolean matchesCode(int code) {
        return getCode() == code;
    }
}
