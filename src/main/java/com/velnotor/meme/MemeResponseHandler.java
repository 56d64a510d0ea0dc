/*
 * Callback contract: handle receives one MemeResponse and returns a boolean.
 */
package com.velnotor.meme;

abstract class MemeResponseHandler {
    abstract boolean handle(MemeResponse response);
}
