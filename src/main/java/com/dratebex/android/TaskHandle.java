/*
 * CancelFlag implements it; loops poll isCancelled, so cancelling never interrupts a blocked call.
 */
package com.dratebex.android;

/**
 * Lets one thread cancel a task that another thread runs.
 */
public interface TaskHandle {
    void cancel();

    boolean isCancelled();
}
