/*
 * Runs each load request on IntentService's single worker thread, one at a time, and keeps the
 * current request's TaskHandle in task so that onDestroy, on the main thread, can stop the loop
 * inside AudioCacheMap.load. A load fills a fresh map sized by AudioCacheService.getCacheCapacity
 * and is registered only when it ends uncancelled, so a cancelled or failed load never replaces a
 * registered map.
 */
package com.dratebex.android;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the cache file FILENAME into a new map, registers it with AudioCacheService and sends
 * LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    private TaskHandle task;
    private LocalBroadcastManager broadcastManager;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels a load still running on the worker thread.
     */
    @Override
    public void onDestroy() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        super.onDestroy();
    }

    private void sendResult(String event, Intent sourceIntent) {
        Intent intent = new Intent("com.dratebex.android.AudioCacheLoader.broadcast." + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, so a receiver can match a result to its FILENAME or
        // any other extra it sent.
        intent.putExtras(sourceIntent);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            // IntentService passes null when the system restarts the service; there is no request
            // to answer.
            return;
        }
        final String fileName = intent.getStringExtra("com.dratebex.android.extra.FILENAME");
        if (fileName == null || fileName.length() == 0) {
            sendResult("ERROR", intent);
            return;
        }
        final AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
        final TaskHandle handle = new CancelFlag();
        task = handle;
        try {
            map.load(this, fileName, handle);
            if (handle.isCancelled()) {
                sendResult("CANCELLED", intent);
            } else {
                AudioCacheService.registerCache(fileName, map);
                sendResult("LOADED", intent);
            }
        } catch (FileNotFoundException e) {
            // Caught before IOException, of which it is a subclass, so a missing file is told
            // apart from read and parse errors.
            sendResult("FILE_NOT_FOUND", intent);
        } catch (IOException e) {
            e.printStackTrace();
            sendResult("ERROR", intent);
        }
    }
}
