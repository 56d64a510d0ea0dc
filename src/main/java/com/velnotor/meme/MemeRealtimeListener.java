/*
 * Receives a MemeRealtimeData record built from realtime packets.
 */
package com.velnotor.meme;

public interface MemeRealtimeListener {
    void memeRealtimeCallback(MemeRealtimeData data);
}
