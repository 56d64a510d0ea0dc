/*
 * A plain record that StandardDataBuilder fills through package-private setters and that apps read
 * through getters. Each field name gives the part and byte index the value came from. realData
 * drives the time helpers, and the blink getters read STD4 fields back under eog column names.
 * sleepyResult keeps MEME_SLP_NO_DATA until the build variant that takes a tree and a history sets
 * it.
 */
package com.velnotor.meme;

import java.sql.Timestamp;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

/**
 * One standard record, merged by StandardDataBuilder from the four parts STD1 to STD4.
 */
@Getter
@Setter(AccessLevel.PACKAGE)
public class MemeStandardData {
    private int shortField;
    private int firstNibble;
    /**
     * STD1 bytes 3..7: the capture time in epoch seconds, as Command.createReport writes it.
     */
    private long realData;
    private byte std1Byte8;
    private byte std1Byte9;
    private byte std1Byte10;
    private byte std1Byte11;
    private byte std1Byte12;
    private int accHead1;
    private int[] axes;
    private int gyro;

    private byte std2Byte2;
    private byte std2Byte3;
    private byte std2Byte4;
    private byte std2Byte5;
    private byte std2Byte6;
    private byte std2Byte7;
    private byte std2Byte8;
    private byte std2Byte9;
    private byte std2Byte10;
    private byte std2Byte11;
    private byte std2Byte12;
    private byte std2Byte13;
    private byte std2Byte14;
    private byte std2Byte15;
    private byte std2Byte16;
    private byte std2Byte17;
    private byte std2Byte18;

    private byte std3Byte2;
    private byte std3Byte3;
    private byte std3Byte4;
    private byte std3Byte5;
    private byte std3Byte6;
    private byte std3Byte7;
    private byte std3Byte8;
    private float std3Scaled9;
    private float std3Scaled11;
    private float std3Scaled13;
    private float std3Scaled15;
    private byte std3Byte17;
    private byte std3Byte18;

    private byte std4Byte2;
    private byte std4Byte3;
    private int std4Word4;
    private int std4Word6;
    private int std4Word8;
    private int std4Word10;
    private int std4Word12;
    private int std4Word14;
    private int std4Word16;
    private byte std4Byte18;

    /**
     * This default remains only when the plain build() creates the record.
     */
    private MemeSleepyResult sleepyResult = MemeSleepyResult.MEME_SLP_NO_DATA;

    public Timestamp getCapturedAt() {
        // Seconds times 1000 give the epoch milliseconds that Timestamp expects; realData 0 gives
        // the epoch itself, which isTimeValid reports as invalid.
        return new Timestamp(realData * 1000);
    }

    public boolean isTimeValid() {
        return realData > 0;
    }

    /**
     * Captured within the last minute.
     */
    public boolean isCurrent() {
        // A capture time in the future gives a negative difference, so it also counts as current.
        return System.currentTimeMillis() - getCapturedAt().getTime() < 60000;
    }

    // The blink values, read from STD4 in the order of the eog columns.
    public int getNumBlinks() {
        // Masking with 255 reads the byte as unsigned, so a stored -1 gives 255.
        return std4Byte2 & 255;
    }

    public int getNumBlinkBurst() {
        return std4Byte3 & 255;
    }

    public int getBlinkSpeed() {
        return std4Word4;
    }

    public int getBlinkStrength() {
        return std4Word6;
    }

    public int getBlinkSpeedStd() {
        return std4Word16;
    }
}
