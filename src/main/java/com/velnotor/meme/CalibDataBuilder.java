package com.velnotor.meme;

/**
 * Collects the saved-data reports AUP_REPORT_SAVED1 and SAVED2 and reads the calibration status
 * from them.
 */
class CalibDataBuilder {

    private MemePacket saved1;
    private MemePacket saved2;

    /**
     * A later report of the same kind replaces the earlier one, and other packets are ignored.
     */
    void add(MemePacket packet) {
        if (packet.isSaved1()) {
            saved1 = packet;
        } else if (packet.isSaved2()) {
            saved2 = packet;
        }
    }

    boolean isComplete() {
        return saved1 != null && saved2 != null;
    }

    /**
     * Call only when isComplete() is true. SAVED2 holds the calibration status in byte 18, mapped
     * as in the device info report. The reports are cleared for the next set.
     */
    MemeCalibStatus build() {
        MemeCalibStatus status = new DeviceInfoPacket(saved2).getCalibStatus();
        saved1 = null;
        saved2 = null;
        return status;
    }
}
