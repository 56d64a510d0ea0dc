/*
 * A plain holder: package-private setters let only com.velnotor.meme classes fill it, and apps
 * read it through public getters. RealtimeDataBuilder sets every field from bytes 2 to 16 of one
 * AUP_RT response.
 */
package com.velnotor.meme;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

/**
 * One realtime record, read by RealtimeDataBuilder from an RT packet.
 */
@Getter
@Setter(AccessLevel.PACKAGE)
public class MemeRealtimeData {
    private int statusBits;
    private boolean flag;
    private int highNibble;
    private byte byte3;
    private int eyeMoveUp;
    private int eyeMoveDown;
    private int eyeMoveLeft;
    private int eyeMoveRight;
    private byte byte5;
    private int word6;
    private int scaledWord8;
    private int scaledWord10;
    private int scaledWord12;
    private int signed14;
    private int signed15;
    private int signed16;
}
