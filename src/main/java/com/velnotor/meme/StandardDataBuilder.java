/*
 * Assembles one MemeStandardData record from four responses with the event codes AUP_STD1 to
 * AUP_STD4. accept and add file each response into its slot by code. A later response replaces an
 * earlier one with the same code, and any other code is ignored. Once isComplete reports that all
 * four slots are filled, build decodes every response into the record, because it reads from each
 * one. The three-argument build also clears the slots and updates a history list that the caller
 * owns.
 */
package com.velnotor.meme;

import com.velnotor.meme.tree.TreeEnsemble;

import java.util.LinkedList;

class StandardDataBuilder {

    /**
     * One slot per STD part, each null until that part arrives.
     */
    private MemeResponse std1;
    private MemeResponse std2;
    private MemeResponse std3;
    private MemeResponse std4;

    void accept(MemeResponse response) {
        if (isStd1(response)) {
            std1 = response;
        } else if (isStd2(response)) {
            std2 = response;
        } else if (isStd3(response)) {
            std3 = response;
        } else if (isStd4(response)) {
            std4 = response;
        }
    }

    void add(MemePacket packet) {
        accept(new MemeResponse(packet.getCommand(), packet.getPacket()));
    }

    boolean isComplete() {
        return std1 != null && std2 != null && std3 != null && std4 != null;
    }

    MemeStandardData build() {
        MemeStandardData std = new MemeStandardData();
        populateFirst(std);
        populateSecond(std);
        populateThird(std);
        populateFourth(std);
        return std;
    }

    void clear() {
        std1 = std2 = std3 = std4 = null;
    }

    /**
     * Builds the record, clears the parts for the next set, and keeps the last five records in
     * history, oldest first, from which the record's sleepiness result is classified.
     */
    MemeStandardData build(TreeEnsemble tree, LinkedList<MemeStandardData> history, String firmwareVersion) {
        // history is changed in place, so the caller's list carries the rolling window from one
        // call to the next; clearing first means the next set starts empty.
        MemeStandardData std = build();
        clear();
        history.addLast(std);
        // When five entries are already present, adding a sixth removes the oldest and leaves
        // five.
        while (history.size() > 5) {
            history.removeFirst();
        }
        std.setSleepyResult(SleepClassifier.classify(tree, history));
        return std;
    }

    private boolean isStd1(MemeResponse response) {
        return MemeEvent.AUP_STD1.matchesCode(response.getEventCode());
    }

    private boolean isStd2(MemeResponse response) {
        return MemeEvent.AUP_STD2.matchesCode(response.getEventCode());
    }

    private boolean isStd3(MemeResponse response) {
        return MemeEvent.AUP_STD3.matchesCode(response.getEventCode());
    }

    private boolean isStd4(MemeResponse response) {
        return MemeEvent.AUP_STD4.matchesCode(response.getEventCode());
    }

    private void populateFirst(MemeStandardData std) {
        // data must hold at least 19 bytes, because indexes up to 18 are read.
        byte[] data = std1.getData();
        String byte3 = BleUtils.toBinaryString(data[2]);
        std.setShortField(parseShortField(byte3));
        std.setFirstNibble(parseFirstNibble(byte3));

        // multi-byte values are little-endian, so the bytes are passed high first
        byte[] realData = new byte[]{
                data[7], data[6], data[5], data[4], data[3]
        };
        // The five bytes data[3] to data[7] form one long value.
        std.setRealData(BleUtils.bytesToLong(realData));
        std.setStd1Byte8(data[8]);
        std.setStd1Byte9(data[9]);
        std.setStd1Byte10(data[10]);
        std.setStd1Byte11(data[11]);
        std.setStd1Byte12(data[12]);

        byte[] accHead1 = new byte[]{ data[14], data[13] };
        std.setAccHead1(BleUtils.bytesToInt(accHead1));

        // The bits of data[16] come before those of data[15], and parseAxes reads characters up to
        // index 15, so the joined string must hold at least 16 characters.
        String axisBits = BleUtils.toBinaryString(data[16]) + BleUtils.toBinaryString(data[15]);
        std.setAxes(parseAxes(axisBits));

        byte[] gyro = new byte[] { data[18], data[17] };
        std.setGyro(BleUtils.bytesToInt(gyro));
    }

    private void populateSecond(MemeStandardData std) {
        byte[] data = std2.getData();

        std.setStd2Byte2(data[2]);
        std.setStd2Byte3(data[3]);
        std.setStd2Byte4(data[4]);
        std.setStd2Byte5(data[5]);
        std.setStd2Byte6(data[6]);
        std.setStd2Byte7(data[7]);
        std.setStd2Byte8(data[8]);
        std.setStd2Byte9(data[9]);
        std.setStd2Byte10(data[10]);
        std.setStd2Byte11(data[11]);
        std.setStd2Byte12(data[12]);
        std.setStd2Byte13(data[13]);
        std.setStd2Byte14(data[14]);
        std.setStd2Byte15(data[15]);
        std.setStd2Byte16(data[16]);
        std.setStd2Byte17(data[17]);
        std.setStd2Byte18(data[18]);
    }

    private void populateThird(MemeStandardData std) {
        byte[] data = std3.getData();

        std.setStd3Byte2(data[2]);
        std.setStd3Byte3(data[3]);
        std.setStd3Byte4(data[4]);
        std.setStd3Byte5(data[5]);
        std.setStd3Byte6(data[6]);

        std.setStd3Byte7(data[7]);
        std.setStd3Byte8(data[8]);
        // Dividing by 100.f keeps the fraction, so a raw word of 1234 becomes 12.34, unlike the
        // integer division in the realtime decoder.
        std.setStd3Scaled9(BleUtils.bytesToInt(new byte[]{data[10], data[9]}) / 100.f);
        std.setStd3Scaled11(BleUtils.bytesToInt(new byte[]{data[12], data[11]}) / 100.f);
        std.setStd3Scaled13(BleUtils.bytesToInt(new byte[]{data[14], data[13]}) / 100.f);
        std.setStd3Scaled15(BleUtils.bytesToInt(new byte[]{data[16], data[15]}) / 100.f);

        std.setStd3Byte17(data[17]);
        std.setStd3Byte18(data[18]);
    }

    private void populateFourth(MemeStandardData std) {
        byte[] data = std4.getData();
        std.setStd4Byte2(data[2]);
        std.setStd4Byte3(data[3]);

        // Seven consecutive two-byte words at offsets 4 to 17, each pair passed with the higher
        // index first.
        std.setStd4Word4(BleUtils.bytesToInt(new byte[]{ data[5], data[4] }));
        std.setStd4Word6(BleUtils.bytesToInt(new byte[]{ data[7], data[6] }));
        std.setStd4Word8(BleUtils.bytesToInt(new byte[]{ data[9], data[8] }));
        std.setStd4Word10(BleUtils.bytesToInt(new byte[]{ data[11], data[10] }));
        std.setStd4Word12(BleUtils.bytesToInt(new byte[]{ data[13], data[12] }));
        std.setStd4Word14(BleUtils.bytesToInt(new byte[]{ data[15], data[14] }));
        std.setStd4Word16(BleUtils.bytesToInt(new byte[]{ data[17], data[16] }));
        std.setStd4Byte18(data[18]);
    }

    /**
     * Characters 0 to 3 give a value from 0 to 15.
     */
    private int parseFirstNibble(String byte3) {
        String binary4 = byte3.substring(0, 4);
        return Integer.parseInt(binary4, 2);
    }

    /**
     * Characters 6 and 7 give a value from 0 to 3.
     */
    private int parseShortField(String s) {
        return Integer.parseInt(s.substring(6, 8), 2);
    }

    /**
     * The array is ordered Z, Y, X. Character 0 is not read, and X spans characters 1 to 5, Y 6 to
     * 10 and Z 11 to 15. Each axis has five bits and so ranges from 0 to 31.
     */
    private int[] parseAxes(String axisBits) {
        return new int[]{
                parseAxisZ(axisBits),
                parseAxisY(axisBits),
                parseAxisX(axisBits)
        };
    }

    private int parseAxisZ(String s) {
        return Integer.parseInt(s.substring(11, 16), 2);
    }

    private int parseAxisY(String s) {
        return Integer.parseInt(s.substring(6, 11), 2);
    }

    private int parseAxisX(String s) {
        return Integer.parseInt(s.substring(1, 6), 2);
    }
}
