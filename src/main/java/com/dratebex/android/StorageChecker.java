/*
 * Read-only or missing storage gives false; AudioCacheMap.getDirectory places downloads there.
 */
package com.dratebex.android;

import android.os.Environment;

public class StorageChecker {
    /**
     * True while external storage is mounted for reading and writing.
     */
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
