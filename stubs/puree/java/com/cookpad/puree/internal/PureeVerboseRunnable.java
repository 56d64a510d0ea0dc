/*
 * Part of the Puree replacement (see com.cookpad.puree.Puree): runs a task on the executor and
 * logs what it throws, which the executor would otherwise keep silently.
 */
package com.cookpad.puree.internal;

import android.util.Log;

public class PureeVerboseRunnable implements Runnable {
    private final Runnable task;

    public PureeVerboseRunnable(Runnable task) {
        this.task = task;
    }

    @Override
    public void run() {
        try {
            task.run();
        } catch (RuntimeException e) {
            Log.e("Puree", "task failed", e);
        }
    }
}
