/*
 * Measures wall-clock milliseconds passed since the instance was created.
 */
package com.rallalin.meme.library4cloud.common.util;

public class ElapsedTimer {

    private long startTime;

    public ElapsedTimer() {
        startTime = System.currentTimeMillis();
    }

    public long getElapsedMillis() {
        return System.currentTimeMillis() - startTime;
    }
}
