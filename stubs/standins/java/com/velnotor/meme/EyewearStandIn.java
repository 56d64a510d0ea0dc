/*
 * Stand-in for the eyewear device, which is not here: it plays the device over Robolectric's
 * Bluetooth shadows. Packets are framed as the device frames them: byte 1 the command code, bytes
 * 2..18 the payload, byte 19 the checksum, and bytes 2..19 encrypted with the key from MemeState.
 */
package com.velnotor.meme;

public class EyewearStandIn {

    /**
     * An encrypted packet with the command code and payload bytes 2.. that MemePacket decodes.
     */
    public static byte[] packet(int command, int... payload) {
        byte[] plain = new byte[20];
        plain[1] = (byte) command;
        for (int i = 0; i < payload.length; i++) {
            plain[i + 2] = (byte) payload[i];
        }
        plain[19] = BleUtils.computeChecksum(java.util.Arrays.copyOf(plain, 19));
        Byte[] key = MemeState.getKeyBytes();
        byte[] raw = plain.clone();
        for (int i = 2; i < 20; i++) {
            raw[i] = (byte) ((plain[i] ^ key[i - 2]) + (i - 2));
        }
        return raw;
    }
}
