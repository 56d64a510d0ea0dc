/*
 * Receives decoded device answers, registered through MemeLib.setMemeResponseListener.
 */
package com.velnotor.meme;

public interface MemeResponseListener {
    void memeResponseCallback(MemeResponse response);
}
