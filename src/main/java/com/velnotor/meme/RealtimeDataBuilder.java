/*
 * Decodes a realtime response into a MemeRealtimeData record. offer and add keep only the latest
 * response whose event code is AUP_RT and ignore all others. build splits that response's bytes
 * into bit fields, signed fields and scaled words, and clear drops the stored response. Call build
 * only after hasResponse returns true, because it reads the stored response.
 */
package com.velnotor.meme;

class RealtimeDataBuilder {

    private MemeResponse realtime;

    public RealtimeDataBuilder() {
    }

    void offer(MemeResponse response) {
        if (isRealtimeResponse(response)) {
            realtime = response;
        }
    }

    void add(MemePacket packet) {
        offer(new MemeResponse(packet.getCommand(), packet.getPacket()));
    }

    boolean hasResponse() {
        return realtime != null;
    }

    MemeRealtimeData build() {
        MemeRealtimeData rtd = new MemeRealtimeData();
        populateData(rtd);
        return rtd;
    }

    void clear() {
        realtime = null;
    }

    /**
     * The firmware version is ignored, and the result is the same as build().
     */
    MemeRealtimeData build(String firmwareVersion) {
        return build();
    }

    private boolean isRealtimeResponse(MemeResponse response) {
        return MemeEvent.AUP_RT.matchesCode(response.getEventCode());
    }

    private void populateData(MemeRealtimeData rtd) {
        // data must hold at least 17 bytes, because indexes up to 16 are read.
        byte[] data = realtime.getData();
        String byte3 = BleUtils.toBinaryString(data[2]);
        rtd.setStatusBits(parseStatusBits(byte3));
        rtd.setFlag(parseFlag(byte3));
        rtd.setHighNibble(parseHighNibble(byte3));

        rtd.setByte3(data[3]);

        String byte5 = BleUtils.toBinaryString(data[4]);
        rtd.setEyeMoveUp(parseEyeMoveUp(byte5));
        rtd.setEyeMoveDown(parseEyeMoveDown(byte5));
        rtd.setEyeMoveLeft(parseEyeMoveLeft(byte5));
        rtd.setEyeMoveRight(parseEyeMoveRight(byte5));

        rtd.setByte5(data[5]);
        // multi-byte values are little-endian, so the high byte is passed first
        rtd.setWord6(BleUtils.bytesToInt(new byte[]{data[7], data[6]}));
        // Integer division truncates, so a raw word of 1234 becomes 12.
        rtd.setScaledWord8(BleUtils.bytesToInt(new byte[]{data[9], data[8]}) / 100);
        rtd.setScaledWord10(BleUtils.bytesToInt(new byte[]{data[11], data[10]}) / 100);
        rtd.setScaledWord12(BleUtils.bytesToInt(new byte[]{data[13], data[12]}) / 100);

        rtd.setSigned14(parseSignedBits(BleUtils.toBinaryString(data[14])));
        rtd.setSigned15(parseSignedBits(BleUtils.toBinaryString(data[15])));
        rtd.setSigned16(parseSignedBits(BleUtils.toBinaryString(data[16])));
    }

    private int parseHighNibble(String byte3) {
        return parseBitRange(byte3, 0, 4);
    }

    private boolean parseFlag(String byte3) {
        return parseBitRange(byte3, 4, 6) == 1;
    }

    private int parseStatusBits(String byte3) {
        return parseBitRange(byte3, 6, 8);
    }

    private int parseEyeMoveUp(String byte5) {
        return parseBitRange(byte5, 6, 8);
    }

    private int parseEyeMoveDown(String byte5) {
        return parseBitRange(byte5, 4, 6);
    }

    private int parseEyeMoveLeft(String byte5) {
        return parseBitRange(byte5, 2, 4);
    }

    private int parseEyeMoveRight(String byte5) {
        return parseBitRange(byte5, 0, 2);
    }

    // sign-magnitude: the first bit is the sign, the other seven the value
    private int parseSignedBits(String string) {
        // Example: 10000101 reads 0000101 as 5 and, because the first bit is 1, returns -5; with a
        // first bit of 0 it would return 5.
        int value = parseBitRange(string, 1, 8);
        if ("0".equals(string.substring(0, 1))) {
            return value;
        }
        return -1 * value;
    }

    // reads the bits [left, right) of a binary string as an unsigned number
    private int parseBitRange(String string, int left, int right) {
        // Character 0 is the leftmost, and the zero padding only restores the length without
        // changing the value. Example: for 10110100 with left 4 and right 6 the slice is 01, which
        // is padded to 000001 and gives 1.
        String padding = "";
        for (int i = 0; i < left; i++) {
            padding += "0";
        }
        String binaried = padding + string.substring(left, right);
        return Integer.parseInt(binaried, 2);
    }
}
