/*
 * Mutable record that AudioCacheMap reads and writes under its own lock; save and load store
 * Status by constant name, so renaming a constant makes earlier cache files fail to load.
 */
package com.dratebex.android;

/**
 * One entry of an AudioCacheMap: where its file lies, where a download is written until it is
 * complete, whether it is downloaded, its status and its size.
 */
public class CacheItem {
    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String path = "";
    public String tempPath = "";
    public boolean downloaded;
    public Status status = Status.READY;
    public int size;

    /**
     * The item given for a key that the cache does not hold.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
