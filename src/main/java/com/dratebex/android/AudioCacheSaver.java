/*
 * Writes audio cache files on an IntentService worker thread, one request at a time, and reports
 * each outcome through a local broadcast ending in SAVED, CANCELLED or ERROR that carries the
 * request's extras. onStartCommand runs on the main thread: it counts the request, puts the
 * service in the foreground on Android O and later, and acts on a CANCEL action at once by
 * flagging the running save and stopping the service. onHandleIntent finds the cache by file name
 * and saves it with a cancel flag shared through the task field. It then decrements the count and
 * leaves the foreground when no requests remain.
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

import java.io.IOException;

public class AudioCacheSaver extends IntentService {
    /**
     * The channel and notification IDs match AudioCacheUpdater's, so both services use one channel
     * and post to the same notification slot.
     */
    private static String CHANNEL_ID = "audio_cache";
    private static int NOTIFICATION_ID = R.id.audio_cache_save_notification;

    /**
     * Written by the worker thread and read on the main thread by onStartCommand and onDestroy,
     * hence volatile; the worker never clears it, so it keeps the last save's flag after that save
     * ends.
     */
    private volatile TaskHandle task;
    /**
     * True only between startForeground and the matching stopForeground, which keeps
     * stopForeground from being called when the service never entered the foreground, as on
     * versions before O.
     */
    private boolean isForeground;
    // Requests started but not yet handled, guarded by this service's lock.
    private int pendingRequests;
    private LocalBroadcastManager broadcastManager;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        //region setup notification channel
        super.onCreate();
        // Both the main-thread and worker paths send through this manager, so broadcasts stay
        // inside the app process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only on Android O and later; startForeground is gated on the same check,
        // so older versions post no notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Low importance with no lights, vibration, badge or lock-screen content keeps the
            // progress notification quiet.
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
        // cancel task
        if (task != null) {
            // A save that checks the flag can stop early; the worker still holds its own handle,
            // so it sends CANCELLED even though the field is cleared here.
            task.cancel();
            task = null;
        }

        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
        super.onDestroy();
    }

    /**
     * The request's extras go onto the broadcast so receivers can match it to their file; a null
     * source gives a broadcast with no extras.
     */
    private void sendCancelledBroadcast(Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.dratebex.android.AudioCacheSaver.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }

        broadcastManager.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent originalIntent) {
        // Set only when save returns, so a missing cache, a missing or empty file name or an
        // IOException all fall through to the ERROR broadcast.
        boolean success = false;

        String fileName = originalIntent.getStringExtra("com.dratebex.android.extra.FILENAME");

        // attempt to get a reference to the cache used to store cache files
        AudioCacheMap cache = AudioCacheService.getCache(fileName);

        if (cache != null) {

            if (fileName != null) {
                if (fileName.length() > 0) {
                    // Each save gets a fresh flag, kept in the field so onStartCommand can cancel
                    // it from the main thread.
                    // The worker reads its own handle, since onDestroy may null the field.
                    final TaskHandle handle = new CancelFlag();
                    task = handle;
                    try {
                        cache.save(this, fileName, handle);

                        // check if task was cancelled
                        if (handle.isCancelled()) {
                            // send cancelled broadcast
                            sendCancelledBroadcast(originalIntent);
                        } else {
                            Intent intent = new Intent();
                            intent.setAction("com.dratebex.android.AudioCacheSaver.broadcast.SAVED");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The SAVED broadcast carries the request's extras, including the file
                            // name.
                            intent.putExtras(originalIntent.getExtras());

                            broadcastManager.sendBroadcast(intent);
                        }
                        // A cancelled save also counts as handled, so it gets only the CANCELLED
                        // broadcast and never ERROR.
                        success = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        if (!success) {
            // send error broadcast
            Intent intent = new Intent();
            intent.setAction("com.dratebex.android.AudioCacheSaver.broadcast.ERROR");
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // putExtras(Intent) copies the request's extras, so ERROR carries the same keys as
            // SAVED.
            intent.putExtras(originalIntent);

            broadcastManager.sendBroadcast(intent);
        }

        // Foreground is dropped once no other request is queued, and the next onStartCommand
        // starts it again.
        synchronized (this) {
            // With two queued saves the count goes from 2 to 1 after the first, keeping the
            // notification, and from 1 to 0 after the second, which removes it.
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
                // Handling cancel here, on the main thread rather than in the queue, lets it reach
                // a save already running on the worker; stopSelf then ends the service, and
                // onDestroy flags the task again.
                if(action.equals("com.dratebex.android.AudioCacheSaver.action.CANCEL")) {
                    if (task != null) {
                        task.cancel();
                    }

                    stopForeground(true);
                    isForeground = false;
                    stopSelf();
                }
            }
        }

        // IntentService's own handling queues the intent for onHandleIntent on its worker thread.
        return super.onStartCommand(intent, flags, startId);
    }
}
