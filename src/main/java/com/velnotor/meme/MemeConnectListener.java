/*
 * Callbacks for a connection result and for a later disconnect.
 */
package com.velnotor.meme;

public interface MemeConnectListener {
    void memeConnectCallback(boolean isConnected);

    void memeDisconnectCallback();
}
