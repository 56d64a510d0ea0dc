/*
 * Command lifecycle: WAITING before execute, EXECUTING after writing, COMPLETED once a reply is
 * accepted.
 */
package com.velnotor.meme;

enum CommandState {
    WAITING, EXECUTING, COMPLETED
}
