package com.velnotor.meme;

/**
 * The sleepiness result of a standard record: no data until five records are held, else the label
 * that the tree model votes for.
 */
public enum MemeSleepyResult {
    MEME_SLP_NO_DATA(0),
    MEME_SLP_MOVE(1),
    MEME_SLP_STILL(2),
    MEME_SLP_WHACK(3);

    private final int code;

    MemeSleepyResult(int code) {
        this.code = code;
    }

    /**
     * A code outside 0..3 gives null.
     */
    static MemeSleepyResult valueOf(int code) {
        for (MemeSleepyResult result : values()) {
            if (result.code == code) {
                return result;
            }
        }
        return null;
    }
}
