/*
 * Decrypts a raw 20-byte packet from the device and classifies it. The constructor copies the
 * first two bytes as they are and decrypts the rest with the shared key from MemeState. After
 * that, byte 1 is the command identifier that the is-methods check against MemeCommand codes, and
 * byte 19 is a checksum over bytes 2 to 18. toResponse turns response, device-info and mode
 * packets into a MemeResponse.
 */
package com.velnotor.meme;

/**
 * MEMEのパケットを表す。
 * 暗号化されたパケットを復元する。
 */
final class MemePacket {
    /**
     * Always 20 bytes whatever the input length; a shorter input leaves the remaining bytes zero,
     * so index 19 and the checksum loop stay in range.
     */
    private byte[] packet = new byte[20];

    /**
     * 暗号化された生のパケットを復号する
     * @param packet 暗号化された生のパケット
     */
    MemePacket(byte[] packet) {
        // パケットの暗号を復号
        Byte[] keyBytes = MemeState.getKeyBytes();
        for (int i = 0; i < packet.length; ++i) {
            if (i < 2) {
                this.packet[i] = packet[i];
            } else {
                // Each byte from index 2 on first has the offset i - 2 subtracted, then is XORed
                // with key byte i - 2 and masked to 8 bits. For example, a received 0x05 at i = 4
                // becomes 0x03 XOR key[2]. The 18 key entries cover packet bytes 2 to 19.
                int dec = ((packet[i] - (i - 2)) ^ keyBytes[i - 2]) & 0xFF;
                this.packet[i] = (byte) dec;
            }
        }
    }

    /**
     * パケットのチェックサムが一致するかチェックする
     *
     * @return チェックサムが一致する場合、trueを返す
     */
    boolean isChecksumValid() {
        // Both sides are signed bytes, so this holds exactly when the low 8 bits of the sum equal
        // byte 19.
        return packet[19] == computeChecksum();
    }

    /**
     * 復元したパケットを取得
     *
     * @return 復元したパケット
     */
    byte[] getPacket() {
        return packet;
    }

    /**
     * パケットに含まれるコマンド識別子を返す
     * @return コマンドの識別子
     */
    int getCommand() {
        // Byte 1 is one of the two bytes the constructor leaves undecrypted.
        return packet[1];
    }

    /**
     * パケットが標準データレポートかどうかを判定する
     *
     * @return 標準データコマンドの場合、trueを返す
     */
    boolean isStdReport() {
        return isStd1() || isStd2() || isStd3() || isStd4();
    }

    /**
     * パケットが標準データ1レポートかどうかを判定する
     *
     * @return AUP_REPORT_STD1の場合、trueを返す
     */
    boolean isStd1() {
        return MemeCommand.AUP_REPORT_STD1.matchesCode(getCommand());
    }

    /**
     * パケットが標準データ2レポートかどうかを判定する
     *
     * @return AUP_REPORT_STD2の場合、trueを返す
     */
    boolean isStd2() {
        return MemeCommand.AUP_REPORT_STD2.matchesCode(getCommand());
    }

    /**
     * パケットが標準データ3レポートかどうかを判定する
     *
     * @return AUP_REPORT_STD3の場合、trueを返す
     */
    boolean isStd3() {
        return MemeCommand.AUP_REPORT_STD3.matchesCode(getCommand());
    }

    /**
     * パケットが標準データ4レポートかどうかを判定する
     *
     * @return AUP_REPORT_STD4の場合、trueを返す
     */
    boolean isStd4() {
        return MemeCommand.AUP_REPORT_STD4.matchesCode(getCommand());
    }

    /**
     * パケットがリアルタイムデータレポートかどうかを判定する
     *
     * @return AUP_REPORT_RTの場合、trueを返す
     */
    boolean isRealTime() {
        return MemeCommand.AUP_REPORT_RT.matchesCode(getCommand());
    }

    /**
     * パケットが保存済みデータレポートかどうかを判定する
     *
     * @return 保存済みデータレポートの場合、trueを返す
     */
    boolean isSaved() {
        return isSaved1() || isSaved2();
    }

    /**
     * パケットが保存済みデータ1レポートかどうかを判定する
     *
     * @return 保存済みデータ1レポートの場合、trueを返す
     */
    boolean isSaved1() {
        return MemeCommand.AUP_REPORT_SAVED1.matchesCode(getCommand());
    }

    /**
     * パケットが保存済みデータ2レポートかどうかを判定する
     *
     * @return 保存済みデータ2レポートの場合、trueを返す
     */
    boolean isSaved2() {
        return MemeCommand.AUP_REPORT_SAVED2.matchesCode(getCommand());
    }

    /**
     * パケットがコマンドに対するレポート(AUP_REPORT_RESP)かどうかを判定する
     *
     * @return コマンドに対するレポートの場合、trueを返す
     */
    boolean isResponse() {
        return MemeCommand.AUP_REPORT_RESP.matchesCode(getCommand());
    }

    /**
     * エラーのレポートであるかどうかを判定する
     *
     * @return 送信されたコマンドでエラーが発生した場合、trueを返す
     */
    boolean isErrorResponse() {
        // Byte 2 of 0xFF reads as -1 as a signed byte, which marks an error response.
        return isResponse() && packet[2] == -1;
    }

    /**
     * パケットがデバイス情報レポート(AUP_REPORT_DEV_INFO)かどうかを判定する
     *
     * @return デバイス情報レポートの場合、trueを返す
     */
    boolean isDevInfo() {
        return MemeCommand.AUP_REPORT_DEV_INFO.matchesCode(getCommand());
    }

    /**
     * モードレポート(AUP_REPORT_MODE)かどうかを判定する
     *
     * @return モードレポートの場合、trueを返す
     */
    boolean isModeReport() {
        return MemeCommand.AUP_REPORT_MODE.matchesCode(getCommand());
    }

    /**
     * パケットのチェックサムを計算する
     *
     * @return 計算したチェックサム
     */
    byte computeChecksum() {
        long sum = 0;
        // Adds bytes 2 through 18 as signed values, skipping the two plain header bytes and the
        // checksum byte itself. Keeping the low 8 bits gives the same result as an unsigned sum:
        // for example, -1 and 2 sum to 1, and 255 + 2 = 257 also ends in 0x01.
        for (int i = 2; i < packet.length - 1; ++i) {
            sum += packet[i];
        }
        return (byte) (sum & 0xFFL);
    }

    /**
     * パケットをレスポンスに変換する
     *
     * @return パケットを表すレスポンス。パケットの解釈が不明の場合、nullを返す
     */
    MemeResponse toResponse() {
        // The three checks run without else, but each tests a different command code against the
        // same byte, so at most one of them assigns p.
        Packet p = null;

        // 受信したパケットがデバイスが返すレスポンスの場合
        if (isResponse()){
            p = new EventPacket(this);
        }

        // デバイス情報の場合
        if (isDevInfo()) {
            p = new DeviceInfoPacket(this);
        }

        // デバイスの状態変化を通知するパケットの場合
        if (isModeReport()) {
            p = new StatePacket(this);
        }

        // Every other packet, including standard, real-time and saved data reports, yields null.
        return p != null ? new MemeResponse(p.getCode(), p.getData()) : null;
    }
}
