/*
 * Replacement for the Puree log library (com.cookpad.puree), which no registry serves: the members
 * that this SDK calls, written from those callers. Logs are routed to the output registered for
 * their class and stored in SQLite before the output sends them; logs of other classes are dropped.
 */
package com.cookpad.puree;

import android.content.Context;

import com.cookpad.puree.outputs.PureeBufferedOutput;

public final class Puree {
    private static PureeLogger logger;

    private Puree() {
    }

    /**
     * Registers the output for a log class and initializes it. Each call replaces the logger and
     * drops the tasks that the earlier one had waiting.
     */
    public static synchronized void initialize(Context context, Class<? extends PureeLog> logClass, PureeBufferedOutput output) {
        if (logger != null) {
            logger.getExecutor().shutdownNow();
        }
        logger = new PureeLogger(context);
        logger.register(logClass, output);
    }

    public static synchronized void send(PureeLog log) {
        if (logger == null) {
            throw new IllegalStateException("Puree is not initialized.");
        }
        logger.send(log);
    }
}
