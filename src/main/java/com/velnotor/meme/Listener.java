package com.velnotor.meme;

/**
 * The abstract class of listener for specify the response callback.
 * Concrete listener must implement the onResponse method.
 * The onResponse is called when a matching response code arrives.
 */
abstract class Listener {
    /**
     * The callback method executed when a response arrives.
     * @param packet the command response from MEME device
     * @return true if the response decoded, false if not yet decoded
     */
    abstract boolean onResponse(MemePacket packet);
}
