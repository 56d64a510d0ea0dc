package com.velnotor.meme;

/**
 * The calibration status that the device reports.
 */
public enum MemeCalibStatus {
    CALIB_NOT_FINISHED,
    CALIB_BODY_FINISHED,
    CALIB_EYE_FINISHED,
    CALIB_BOTH_FINISHED
}
