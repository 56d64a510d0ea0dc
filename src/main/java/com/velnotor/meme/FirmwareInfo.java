package com.velnotor.meme;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The device info that MemeState saves for a reconnect.
 */
@Getter
@AllArgsConstructor
class FirmwareInfo {
    private String firmwareVersion;
    private int hwVersion;
    private int modelNo;
    private int subCategory;
    private MemeCalibStatus calibStatus;
}
