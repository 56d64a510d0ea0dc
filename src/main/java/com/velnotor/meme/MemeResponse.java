package com.velnotor.meme;

/**
 * A decoded answer of the device: its event code and the 20 decoded bytes of the packet.
 */
public class MemeResponse {
    private final int eventCode;
    private final byte[] data;

    MemeResponse(int eventCode, byte[] data) {
        this.eventCode = eventCode;
        this.data = data;
    }

    public int getEventCode() {
        return eventCode;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * Byte 1 holds the command code of the packet. Only an AUP_REPORT_RESP answer carries a
     * result, in byte 2, and 0 there means the command succeeded.
     */
    public boolean getCommandResult() {
        return !(MemeCommand.AUP_REPORT_RESP.matchesCode(data[1]) && data[2] != 0);
    }
}
