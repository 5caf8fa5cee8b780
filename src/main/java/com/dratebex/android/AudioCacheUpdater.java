/*
 * Records an audio item as downloaded in a cache file on an IntentService worker thread. For a
 * SET_DOWNLOADED request it loads the map named by the file-name extra, sets the key's path,
 * downloaded flag and status, and writes the map back. Each outcome goes out as a local broadcast
 * ending in SAVED, CANCELLED or ERROR that carries the request's extras. On the main thread,
 * onStartCommand counts requests, keeps the service in the foreground on Android O and later, and
 * acts on CANCEL at once through the shared task field; the worker decrements the count after each
 * request.
 */
package com.dratebex.android;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {
    private static String CHANNEL_ID = "audio_cache";
    /**
     * Shares channel and notification IDs with AudioCacheSaver, so both services post to the same
     * notification slot.
     */
    private static int NOTIFICATION_ID = R.id.audio_cache_save_notification;

    /**
     * Holds the flag of the load or save in progress, or null between steps; the worker writes it
     * and the main thread reads it, hence volatile.
     */
    private volatile TaskHandle task;
    private boolean isForeground;
    // Requests started but not yet handled, guarded by this service's lock.
    private int pendingRequests;
    private LocalBroadcastManager broadcastManager;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Sent when a load or save was flagged by CANCEL or onDestroy; the request's extras let
     * receivers match it to their file and key.
     */
    private void sendCancelledBroadcast(Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.dratebex.android.AudioCacheUpdater.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when a required extra is missing or empty, when load throws an IOException other than
     * FileNotFoundException, or when save throws any IOException.
     */
    private void sendErrorBroadcast(Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.dratebex.android.AudioCacheUpdater.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (sourceIntent != null) {
            intent.putExtras(sourceIntent);
        }

        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        //region setup notification channel
        super.onCreate();
        // Both the main-thread and worker paths send through this manager, so broadcasts stay
        // inside the app process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only on Android O and later, the same versions on which onStartCommand
        // enters the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            mChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }
        //endregion
    }

    @Override
    public void onDestroy() {
        // cancel task; the worker may null the field at any time, so it is read once
        final TaskHandle current = task;
        if (current != null) {
            // The worker sees this through its own handle and sends CANCELLED once its load or
            // save returns.
            current.cancel();
            task = null;
        }

        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // leaving this block still ends the foreground state below
        handled:
        if (intent != null) {
            final String action = intent.getAction();
            // Only SET_DOWNLOADED does work here; any other action, or a null intent, goes
            // straight to the count update.
            if (ACTION_SET_DOWNLOADED.equals(action)) {
                // lookup parameters
                String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
                // All three extras must be present and non-empty; if any check fails, control
                // falls past these blocks to the ERROR broadcast after them.
                if (fileName != null && fileName.length() > 0) {

                    String key = intent.getStringExtra(EXTRA_KEY);
                    if (key != null && key.length() > 0) {

                        String cachePath = intent.getStringExtra(EXTRA_PATH);
                        if (cachePath != null && cachePath.length() > 0) {

                            // Kept as is when load finds no file, so the file is then written from
                            // this map plus the new entry.
                            AudioCacheMap audioCacheMap = new AudioCacheMap();

                            // load the existing cache before changing it; the worker reads its own
                            // handle, since onDestroy may null the field
                            TaskHandle handle = new CancelFlag();
                            task = handle;
                            try {
                                audioCacheMap.load(this, fileName, handle);

                                // check if task was cancelled
                                if (handle.isCancelled()) {
                                    // send cancelled broadcast
                                    sendCancelledBroadcast(intent);
                                    task = null;
                                    break handled;
                                }
                                // Cleared once load returns, so a CANCEL that arrives before the
                                // save starts finds no task to flag.
                                task = null;
                            } catch (FileNotFoundException e) {
                                // no cache file found so just create it
                            } catch (IOException e) {
                                e.printStackTrace();
                                sendErrorBroadcast(intent);
                                task = null;
                                break handled;
                            }

                            // mark audio as downloaded
                            audioCacheMap.setPath(key, cachePath);
                            audioCacheMap.setDownloaded(key, true);
                            audioCacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);

                            if (fileName != null) {
                                if (fileName.length() > 0) {
                                    // A new flag starts the save uncancelled; a CANCEL that lands
                                    // just after the load's check only flags the load's handle.
                                    handle = new CancelFlag();
                                    task = handle;
                                    try {
                                        audioCacheMap.save(this, fileName, handle);

                                        // check if task was cancelled
                                        if (handle.isCancelled()) {
                                            // send cancelled broadcast
                                            sendCancelledBroadcast(intent);
                                            // This leaves task pointing at the cancelled flag, and
                                            // the count update below still runs.
                                            break handled;
                                        }
                                        task = null;

                                        Intent newIntent = new Intent();
                                        newIntent.setAction("com.dratebex.android.AudioCacheUpdater.broadcast.SAVED");
                                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                        // SAVED carries every extra of the request, including the
                                        // file name, key and path.
                                        newIntent.putExtras(intent.getExtras());

                                        broadcastManager.sendBroadcast(newIntent);
                                    } catch (IOException e) {
                                        e.printStackTrace();

                                        sendErrorBroadcast(intent);
                                    }
                                    // Every outcome of the save ends here, so the ERROR broadcast
                                    // below is reached only when a parameter check fails.
                                    break handled;
                                }
                            }
                        }
                    }
                }

                sendErrorBroadcast(intent);
            } else if (ACTION_CANCEL.equals(action)) {

            }
        }

        // A queued cancel also ends up here, since its work was already done in onStartCommand.
        // Foreground is dropped once no other request is queued.
        synchronized (this) {
            // This uses the same lock as the increment in onStartCommand, so a start that comes in
            // now either keeps the count above zero or enters the foreground again after this
            // stop.
            if (--pendingRequests == 0 && isForeground) {
                stopForeground(true);
                isForeground = false;
            }
        }
    }

    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        // Counted for every start, cancels included, to pair with the decrement at the end of
        // onHandleIntent.
        pendingRequests++;
        if (intent != null) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Context context = getApplicationContext();
                String title = getString(R.string.audio_notification_saving);

                Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                        .setContentTitle(title)
                        .setContentText("")
                        .setCategory("service")
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();
                isForeground = true;
                // Reposting under the same ID on each start updates one notification rather than
                // adding another.
                startForeground(NOTIFICATION_ID, notification);
            }

            String action = intent.getAction();
            if (action != null) {
                // Handling cancel on the main thread reaches a load or save already running on the
                // worker; stopSelf then ends the service, and onDestroy flags the task again.
                if(action.equals(ACTION_CANCEL)) {
                    // read once, since the worker may null the field between check and use
                    final TaskHandle current = task;
                    if (current != null) {
                        current.cancel();
                    }

                    stopForeground(true);
                    isForeground = false;
                    stopSelf();
                }
            }
        }

        // IntentService's own handling queues the intent, cancels included, for onHandleIntent on
        // its worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    //region actions

    /**
     * Save a setDownloaded status change to the cache and notify when complete
     */
    private static final String ACTION_SET_DOWNLOADED = "com.dratebex.android.AudioCacheUpdater.action.SET_DOWNLOADED";

    /**
     * Signal to this service to cancel any current tasks
     */
    private static final String ACTION_CANCEL = "com.dratebex.android.AudioCacheUpdater.action.CANCEL";

    //endregion

    //region intent extras

    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.dratebex.android.extra.AUDIO_CACHE_FILENAME";

    /**
     * Cache key of the entry to mark as downloaded.
     */
    private static final String EXTRA_KEY = "com.dratebex.android.extra.KEY";

    /**
     * Path recorded for that key in the cache map.
     */
    private static final String EXTRA_PATH = "com.dratebex.android.extra.PATH";

    //endregion
}
