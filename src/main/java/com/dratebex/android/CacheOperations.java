/*
 * Reached by a bound caller through the LocalBinder that AudioCacheService returns from onBind.
 * Keys are the audio URLs, and with no path set, getItemPath gives getCacheDirectory joined with
 * getItemFileName.
 */
package com.dratebex.android;

import android.app.PendingIntent;

/**
 * What a bound caller can do with the audio cache of AudioCacheService.
 */
public interface CacheOperations {
    boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadItem(String key);

    boolean deleteItem(String key);

    void setItemDownloaded(String key, boolean downloaded);

    void setItemStatus(String key, CacheItem.Status status);

    void setItemSize(String key, int size);

    void setItemSizeStatus(String key, int size, CacheItem.Status status);

    CacheItem getItem(String key);

    boolean isDownloaded(String key);

    boolean isCached(String key);

    String getCacheDirectory();

    String getItemPath(String key);

    String getItemFileName(String key);
}
