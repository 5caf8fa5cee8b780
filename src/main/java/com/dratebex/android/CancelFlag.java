/*
 * Volatile flag, so a cancel from the main thread is seen by the polling worker.
 */
package com.dratebex.android;

public class CancelFlag implements TaskHandle {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
