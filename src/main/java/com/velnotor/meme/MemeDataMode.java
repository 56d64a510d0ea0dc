package com.velnotor.meme;

/**
 * The data mode of the device.
 */
public enum MemeDataMode {
    MEME_COM_UNKNOWN,
    MEME_COM_STANDARD,
    MEME_COM_REALTIME,
    MEME_COM_CALIBRATION
}
