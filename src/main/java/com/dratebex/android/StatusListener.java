/*
 * Called by AudioCacheMap.setItemStatus after each change, outside the map's lock.
 */
package com.dratebex.android;

public interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
