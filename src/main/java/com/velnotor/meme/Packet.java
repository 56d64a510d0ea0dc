package com.velnotor.meme;

/**
 * A decoded packet read as one kind of answer. data holds the 20 decoded bytes of the MemePacket.
 */
abstract class Packet {
    final byte[] data;

    Packet(MemePacket packet) {
        this.data = packet.getPacket();
    }

    abstract boolean isValid();

    /**
     * @return the MemeMessageType code of this answer
     */
    abstract int getPacketType();

    int getCode() {
        return getPacketType();
    }

    byte[] getData() {
        return data;
    }
}
