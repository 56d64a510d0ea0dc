/*
 * Callback interface whose single method is handed one MemeStandardData record.
 */
package com.velnotor.meme;

public interface MemeStandardListener {
    void memeStandardCallback(MemeStandardData data);
}
