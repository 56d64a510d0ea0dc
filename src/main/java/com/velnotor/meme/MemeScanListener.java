/*
 * Called with a device address found by a scan from startScan.
 */
package com.velnotor.meme;

public interface MemeScanListener {
    void memeFoundCallback(String address);
}
