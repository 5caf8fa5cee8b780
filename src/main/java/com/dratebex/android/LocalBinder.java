/*
 * Works only within one process: the caller casts the IBinder it gets back to LocalBinder and
 * calls getService.
 */
package com.dratebex.android;

import android.os.Binder;

/**
 * Hands a service to a caller in the same process that binds to it.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
