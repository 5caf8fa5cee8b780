/*
 * Runs a service that keeps an audio download cache, one AudioCacheMap per cache file, and drives
 * four helper services: FileDownloader fetches items, AudioCacheSaver and AudioCacheLoader write
 * and read whole cache files, and AudioCacheUpdater takes downloads that finish under a cache file
 * that is not current. Requests arrive as start intents or CacheOperations calls, and helper
 * results come back as local broadcasts. Four inner receivers turn those broadcasts into item
 * status changes and AudioCache broadcasts. A static registry maps file names to maps. Pending
 * keys and an active-download count keep the service in the foreground, and the last release saves
 * changed data.
 */
package com.dratebex.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The CacheOperations methods near the end forward to the current map in cache. When cache is
 * null, as after onDestroy, they do nothing or return a default: false, an empty string or
 * CacheItem.empty().
 */
public class AudioCacheService extends Service implements CacheOperations {
    /**
     * Name of the cache file whose map is in cache. It starts empty and is set only by
     * selectCache. It is the fallback name for SAVE_CACHE and LOAD_CACHE, the AUDIO_CACHE_FILENAME
     * tag put on each download, and what the receivers compare that tag against to tell current
     * downloads from others.
     */
    String currentFile = "";
    /**
     * Built once by getNotificationBuilder and reused, so the start notification and every
     * progress update share one builder and one title.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Assigned in onCreate. Every receiver registration and every outgoing AudioCache broadcast
     * goes through it.
     */
    LocalBroadcastManager localBroadcast;
    /**
     * Each receiver field is non-null exactly while that receiver is registered. onCreate
     * registers only when the field is null, and onDestroy unregisters it and sets it back to
     * null.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    /**
     * File whose save is in flight, or empty when there is none. startSaver will not start a
     * second save of the same name. Saver replies that name any other file are ignored.
     */
    private String savingFile;
    /**
     * File whose load is in flight, or empty when there is none. loadCache will not start a second
     * load of the same name. Cancel and error replies for any other file are ignored.
     */
    private String loadingFile;
    /**
     * Keys whose downloads this service started and has not yet seen end. The set is null rather
     * than empty: every removal sets it back to null once it empties, and isPending treats null as
     * "no keys".
     */
    private Set<String> downloadingSet;
    private int activeDownloads;
    /**
     * Static, so every instance in the process shares one registry. registerCache creates it on
     * first use, and getCache returns null until then. A ConcurrentHashMap cannot hold null
     * values, so a null map is handled by removing the name instead.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(final String key, final String path, boolean result) {
            if (result) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * statusCallback is declared below this line, so it is still null here and cannot be passed
     * in. onCreate attaches it to the map instead.
     */
    AudioCacheMap cache = new AudioCacheMap(getCacheCapacity(), deleteListener);
    /**
     * An optional extra listener that receives each status change after the STATUS_CHANGE
     * broadcast has gone out.
     */
    private StatusListener statusListener;
    /**
     * Attached to each map that becomes current. Every status change stamps lastChangeTime, which
     * is what makes hasUnsavedChanges report true.
     */
    private StatusListener statusCallback = new StatusListener() {
        @Override
        public final void onStatusChanged(final String key, final CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            final Intent intent = new Intent();
            intent.setAction("com.dratebex.android.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The enum is sent under its name() as a string extra, next to the key under FILE.
            intent.putExtra("com.dratebex.android.extra.STATUS", status.name());
            intent.putExtra("com.dratebex.android.extra.FILE", key);
            localBroadcast.sendBroadcast(intent);
            // Reading the field into a local once means the null check and the call both see the
            // same listener.
            final StatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };
    /**
     * All three times come from System.currentTimeMillis. They start at 0, so a new instance
     * reports no unsaved changes until its first status change or load.
     */
    private long lastSaveTime;
    /**
     * Stamped in startSaver when a save starts. A matching SAVED copies it into lastSaveTime.
     */
    private long saveStartTime;
    private long lastChangeTime;
    /**
     * A file to load once the running save ends. The three saver handlers load it and then clear
     * it, and loadCache and a plain LOADED also clear it when they handle that name.
     */
    private String pendingFile = "";

    static int getCacheCapacity() {
        return 1024;
    }

    private void showForeground(@Nullable final Notification notification) {
        // Every call counts as one more active download. Each DOWNLOADED, CANCELLED or ERROR event
        // that applies to a pending key or the current file, and each download() that starts no
        // download, takes one back off. When the count reaches zero, the service saves and leaves
        // the foreground.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    // Takes one count back off, clamped at zero; the last one saves and leaves the foreground.
    private void releaseForeground() {
        // Clamping keeps the count correct. Without it, one stray release would leave -1. Then,
        // after two downloads started, the first one to finish would already bring the count back
        // to zero and drop the foreground while the second was still running.
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            // The save starts while the service is still in the foreground, and only then is the
            // foreground left.
            saveIfChanged();
            // Passing true also removes the notification.
            stopForeground(true);
        }
    }

    /**
     * A null or empty name is ignored. A non-null map replaces whatever was registered under the
     * name, and a null map removes the name.
     */
    public static void registerCache(@Nullable final String fileName
            , @Nullable final AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (map != null) {
                cacheMaps.put(fileName, map);
            } else {
                cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Sets the boolean "notfound_" plus the file name in this service's private preferences.
     * apply() writes it asynchronously. A null or empty name writes nothing.
     */
    private static void markNotFound(@NonNull final Context context, @Nullable final String file) {
        if (file != null && file.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + file, true);
                    editor.apply();
                }
            }
        }
    }

    // Initialization of the service
    @Override
    public void onCreate() {
        super.onCreate();

        // The receiver registrations below and every broadcast depend on this instance, so it has
        // to be obtained first.
        localBroadcast = LocalBroadcastManager.getInstance(this);

        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // create notification channel if Android 8+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id "audio_cache" must match the id given to the builder in
            // getNotificationBuilder. Otherwise the notifications posted there have no channel on
            // Android 8 and later.
            final NotificationChannel notificationChannel =
                    new NotificationChannel(
                            "audio_cache"
                            , getString(R.string.audio_manager_notification_channel)
                            , NotificationManager.IMPORTANCE_LOW
                    );
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);

        }

        // This covers an instance whose cache was cleared or replaced by AudioCacheMap.EMPTY.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getCacheCapacity(), deleteListener);
        }
        cache.statusListener = statusCallback;

        IntentFilter filter;

        // One receiver handles all five FileDownloader actions. The null check keeps a second
        // onCreate on the same instance from registering it twice.
        if (downloaderReceiver == null) {
            filter = new IntentFilter("com.dratebex.android.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dratebex.android.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dratebex.android.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.dratebex.android.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dratebex.android.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcast.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            filter = new IntentFilter("com.dratebex.android.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dratebex.android.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dratebex.android.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcast.registerReceiver(saverReceiver, filter);
            // Cleared together with the registration, so a fresh receiver starts with no save in
            // flight.
            savingFile = "";
        }

        if (loaderReceiver == null) {
            filter = new IntentFilter("com.dratebex.android.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dratebex.android.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.dratebex.android.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dratebex.android.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcast.registerReceiver(loaderReceiver, filter);
            loadingFile = "";
        }

        if (updaterReceiver == null) {
            filter = new IntentFilter("com.dratebex.android.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.dratebex.android.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.dratebex.android.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcast.registerReceiver(updaterReceiver, filter);
        }

    }

    // Will be called every time the service is started.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.dratebex.android.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.dratebex.android.AudioCache.action.SAVE_CACHE")) {
            // With no FILENAME extra and an empty currentFile, the name stays null or empty and
            // startSaver ignores the request.
            String fileName =
                    intent.getStringExtra("com.dratebex.android.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0)
                    && currentFile != null && currentFile.length() > 0) {
                fileName = currentFile;
            }
            // With ONLY_IF_CHANGED set, the save is skipped unless hasUnsavedChanges is true.
            // Without the flag, a save is always requested.
            boolean onlyIfChanged =
                    intent.getBooleanExtra("com.dratebex.android.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.dratebex.android.AudioCache.action.LOAD_CACHE")) {
            String fileName =
                    intent.getStringExtra("com.dratebex.android.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0)
                    && currentFile != null && currentFile.length() > 0) {
                fileName = currentFile;
            }

            // loadCache ignores an empty name, and it ignores a name that is already loading.
            loadCache(fileName);
        } else if (action.equals("com.dratebex.android.AudioCache.action.SET_ITEM")) {
            // ignored
        } else if (action.equals("com.dratebex.android.AudioCache.action.DOWNLOAD")) {
            String uri =
                    intent.getStringExtra("com.dratebex.android.extra.FROM_URI");
            boolean overwrite =
                    intent.getBooleanExtra("com.dratebex.android.extra.OVERWRITE", false);
            boolean autoplay =
                    intent.getBooleanExtra("com.dratebex.android.extra.AUTOPLAY", false);
            // This is null when the extra is absent. download then leaves AUTOPLAY_INTENT off the
            // downloader intent.
            PendingIntent autoplayIntent =
                    intent.getParcelableExtra("com.dratebex.android.extra.AUTOPLAY_INTENT");
            // The boolean result of download is not used for start intents.
            download(uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.dratebex.android.AudioCache.action.DELETE")) {
            String uri =
                    intent.getStringExtra("com.dratebex.android.extra.FROM_URI");
            deleteItem(uri);
        }

        // START_NOT_STICKY tells the system not to recreate the service after it is killed unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind hands out a new LocalBinder holding this instance.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // After using a given service, return true
        // if you would like to be called on onRebind when a new client
        // binds to it
        return true;
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The receivers are already unregistered at this point, so the reply to this save never
        // reaches this instance and lastSaveTime is not moved.
        saveIfChanged();

        // The map can outlive this instance through the static registry. Detaching both listeners
        // stops it from calling back into a destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when nothing
     * is registered under the name.
     */
    @Nullable
    public static AudioCacheMap getCache(@Nullable final String fileName) {
        return (fileName != null && fileName.length() > 0 && cacheMaps != null)
                ? cacheMaps.get(fileName)
                : null;
    }

    /**
     * Saves under currentFile. startSaver skips the request when currentFile is empty or when a
     * save of that file is already running.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFile, cache);
        }
    }

    /**
     * Events are handled when they are tagged with currentFile, or when the current map reports
     * the key as downloaded. DOWNLOADED is the one exception: it is also forwarded to
     * AudioCacheUpdater when it carries another file's tag. Each action check is a separate if,
     * but an intent carries only one action, so only one block runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFile =
                    intent.getStringExtra("com.dratebex.android.extra.AUDIO_CACHE_FILENAME");
            // True only when the download was started while the same cache file as now was
            // current. A missing tag makes it false.
            boolean currentTab = (audioCacheFile != null && audioCacheFile.equals(currentFile));
            if ("com.dratebex.android.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.dratebex.android.extra.FROM_URI");
                if (uri != null && uri.length() > 0
                        && (currentTab || cache.isDownloaded(uri))) {
                    String path = intent.getStringExtra("com.dratebex.android.extra.TO_PATH");
                    cache.setItemStatus(uri, CacheItem.Status.DOWNLOADING);
                    // The set ignores duplicates, so a key already added by download still takes
                    // only one slot.
                    addDownloading(uri);
                    final Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.dratebex.android.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.dratebex.android.extra.FROM_URI", uri);
                    downloadingIntent.putExtra("com.dratebex.android.extra.TO_PATH", path);
                    localBroadcast.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.dratebex.android.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.dratebex.android.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (currentTab || cache.isDownloaded(uri)) {
                        String path = intent.getStringExtra("com.dratebex.android.extra.TO_PATH");
                        // The item is flagged as downloaded before its status moves to DOWNLOADED.
                        cache.setItemDownloaded(uri, true);
                        cache.setItemStatus(uri, CacheItem.Status.DOWNLOADED);
                        boolean autoplay =
                                intent.getBooleanExtra("com.dratebex.android.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent =
                                    intent.getParcelableExtra(
                                            "com.dratebex.android.extra.AUTOPLAY_INTENT"
                                    );
                            if (autoplayIntent != null) {
                                // A PendingIntent that was cancelled is ignored, and the download
                                // is still treated as finished.
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // This has to be computed before the key is removed below, because after
                        // the removal isPending would return false and the count would never be
                        // released.
                        boolean isPending = currentTab || isPending(uri);
                        if (downloadingSet != null) {
                            downloadingSet.remove(uri);
                            if (downloadingSet.isEmpty()) {
                                downloadingSet = null;
                            }
                        }

                        broadcastDownloaded(uri, path);

                        // Only downloads this service counted give a count back, so DOWNLOADED
                        // events for keys it never started leave activeDownloads alone.
                        if (isPending) {
                            releaseForeground();
                        }
                    }

                    // This block does not depend on the one above. For an event tagged with
                    // another file, both blocks can run when the current map already reports the
                    // key as downloaded.
                    if (!currentTab) {
                        // the download belongs to another cache file; let AudioCacheUpdater record it
                        String path = intent.getStringExtra("com.dratebex.android.extra.TO_PATH");
                        // Nothing is forwarded unless the file name, key and path are all
                        // non-empty.
                        if (!(audioCacheFile == null || audioCacheFile.isEmpty()
                                || uri == null || uri.isEmpty())) {
                            if (path != null && !path.isEmpty()) {
                                final Intent updaterIntent =
                                        new Intent("com.dratebex.android.AudioCacheUpdater.action.SET_DOWNLOADED"
                                                , null
                                                , getApplicationContext()
                                                , AudioCacheUpdater.class
                                        );
                                // All of the downloader's extras are copied first, including
                                // AUTOPLAY and AUTOPLAY_INTENT. FILENAME, KEY and PATH are then
                                // set under the names the updater intent uses.
                                updaterIntent.putExtras(intent.getExtras());
                                updaterIntent.putExtra("com.dratebex.android.extra.AUDIO_CACHE_FILENAME"
                                        , audioCacheFile);
                                updaterIntent.putExtra("com.dratebex.android.extra.KEY", uri);
                                updaterIntent.putExtra("com.dratebex.android.extra.PATH", path);

                                // ContextCompat starts a foreground service on Android 8 and later
                                // and falls back to startService on older versions.
                                ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                            }
                        }
                    }
                }
            }
            // Progress only updates the shared notification. Item status, the pending set and the
            // count are not touched.
            if ("com.dratebex.android.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.dratebex.android.extra.FROM_URI");
                if (uri != null && uri.length() > 0
                        && (currentTab || cache.isDownloaded(uri))) {
                    long progress =
                            intent.getLongExtra("com.dratebex.android.extra.PROGRESS_BYTES", 0);
                    long total =
                            intent.getLongExtra("com.dratebex.android.extra.TOTAL_BYTES", 0);
                    String filePath = intent.getStringExtra("com.dratebex.android.extra.TO_PATH");
                    String fileName = "";
                    // The directory part is stripped, with '/' tried first and then '\'. For
                    // example, "/a/b/song.mp3" gives "song.mp3", "C:\x\song.mp3" gives "song.mp3",
                    // and "song.mp3" stays whole. A null path shows empty text.
                    if (filePath != null) {
                        fileName = filePath;
                        int pos = fileName.lastIndexOf('/');
                        if (pos < 0) {
                            pos = fileName.lastIndexOf('\\');
                        }
                        if (pos >= 0) {
                            fileName = fileName.substring(pos + 1);
                        }
                    }
                    // Both values are cast to int, so byte counts above 2147483647 do not fit.
                    // When TOTAL_BYTES and PROGRESS_BYTES are absent both default to 0, and
                    // setProgress(0, 0, false) shows no bar.
                    Notification progressNotification =
                            getNotificationBuilder()
                                    .setContentText(fileName)
                                    .setProgress((int) total, (int) progress, false)
                                    .build();
                    notificationManager
                            .notify(R.id.audio_download_notification, progressNotification);
                }
            }
            // The status becomes CANCELLED for every accepted event. The key leaves the pending
            // set and the count drops only for downloads this service counted.
            if ("com.dratebex.android.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.dratebex.android.extra.FROM_URI");
                if (uri != null && uri.length() > 0
                        && (currentTab || cache.isDownloaded(uri))) {
                    cache.setItemStatus(uri, CacheItem.Status.CANCELLED);
                    if (currentTab || isPending(uri)) {
                        if (downloadingSet != null) {
                            downloadingSet.remove(uri);
                            if (downloadingSet.isEmpty()) {
                                downloadingSet = null;
                            }
                        }
                        releaseForeground();
                    }
                }
            }
            // The downloader's message is forwarded under FILE, not ERROR_MESSAGE. Without a
            // message, broadcastError sends the same action with an empty FILE.
            if ("com.dratebex.android.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.dratebex.android.extra.FROM_URI");
                if (uri != null && uri.length() > 0
                        && (currentTab || cache.isDownloaded(uri))) {
                    cache.setItemStatus(uri, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.dratebex.android.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        final Intent errorIntent = new Intent();
                        errorIntent.setAction("com.dratebex.android.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.dratebex.android.extra.FILE", errorMessage);
                        localBroadcast.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    if (currentTab || isPending(uri)) {
                        if (downloadingSet != null) {
                            downloadingSet.remove(uri);
                            if (downloadingSet.isEmpty()) {
                                downloadingSet = null;
                            }
                        }
                        releaseForeground();
                    }
                }
            }
        }

    }

    /**
     * Only replies naming savingFile count. startSaver overwrites savingFile when a save of
     * another file starts, so replies for the earlier file then no longer match and are dropped.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dratebex.android.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName =
                        intent.getStringExtra("com.dratebex.android.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    // Changes made while the save ran may be missing from the file, so they stay
                    // unsaved.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(fileName);
                    // Clearing the name lets the same file be saved again.
                    savingFile = "";
                    // loadCache clears pendingFile itself only when it actually starts the load.
                    // The explicit clear also covers the case where it skipped because that file
                    // was already loading.
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }

            if ("com.dratebex.android.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName =
                        intent.getStringExtra("com.dratebex.android.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    // A cancelled save leaves lastSaveTime as it was, so the changes still count
                    // as unsaved and the next saveIfChanged tries again.
                    broadcastCancelled(fileName);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }

            if ("com.dratebex.android.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName =
                        intent.getStringExtra("com.dratebex.android.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    // A failed save likewise leaves lastSaveTime unchanged. The generic error
                    // carries no file name.
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }

        }
    }

    /**
     * Handles two kinds of load. A plain load replaces the current map only while its file is
     * still current. A merge-and-delete load folds another cache file into the current one and
     * removes that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dratebex.android.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName =
                        intent.getStringExtra("com.dratebex.android.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean deleteAfter =
                            intent.getBooleanExtra(
                                    "com.dratebex.android.extra.MERGE_AND_DELETE", false);
                    boolean foundAndMerged = false;
                    if (deleteAfter) {
                        // A merge-and-delete of the current file itself is not merged. Because
                        // deleteAfter is true, the branches below do nothing for it either.
                        if (fileName.length() > 0
                                && !fileName.equals(currentFile)) {
                            // If nothing is registered under the name, foundAndMerged stays false
                            // and the event has no effect.
                            final AudioCacheMap source = getCache(fileName);
                            if (source != null) {
                                foundAndMerged = true;
                                // attach this service's listeners to the loaded cache
                                source.deleteListener = deleteListener;
                                source.statusListener = statusCallback;
                                // merge the current cache with the loaded one
                                if (source != cache && cache != null) {
                                    // The current map is passed to source.merge only when the two
                                    // are different objects and the current map exists. source
                                    // then becomes the current map.
                                    source.merge(cache);
                                }
                                // replace current cache object with loaded one
                                cache = source;
                                // re-bind cache object in cache map
                                registerCache(currentFile, cache);
                                // delete the merged cache file
                                File mergedFile = getFileStreamPath(fileName);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The deletion runs through FileDeleter, and its
                                // result is ignored.
                                final String path = mergedFile.getAbsolutePath();
                                if (mergedFile.exists()) {
                                    new FileDeleter(result -> {
                                            })
                                            .execute(path);
                                }
                                // set not found preference
                                markNotFound(AudioCacheService.this, fileName);
                                // remove cache object from data model
                                if (cacheMaps != null && fileName.length() > 0) {
                                    // Only the registry entry for the merged file is dropped. Its
                                    // map object stays in use as cache.
                                    cacheMaps.remove(fileName);
                                }
                            }
                        }
                    }
                    if (foundAndMerged) {
                        // Stamping the change time makes the merged data count as unsaved, so the
                        // next saveIfChanged writes it under currentFile.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                    } else if (!deleteAfter) {
                        // A plain load is applied only while its file is still the current one. A
                        // load of another file stays in the registry, and loadingFile is cleared so
                        // the file can be loaded again.
                        if (fileName.equals(currentFile)) {
                            // If no map is registered under the name, selectCache installs a new
                            // empty one. Its loadCache call is then skipped while loadingFile
                            // still holds this name, because that field is cleared only below.
                            selectCache(fileName, true);
                            if (fileName.equals(pendingFile)) {
                                pendingFile = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFile = "";
                        } else if (fileName.equals(loadingFile)) {
                            loadingFile = "";
                        }
                    }
                }
            }

            if ("com.dratebex.android.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName =
                        intent.getStringExtra("com.dratebex.android.extra.FILENAME");
                // Only the load in flight is reported as cancelled. Cancels for other files are
                // dropped.
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            }

            if ("com.dratebex.android.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName =
                        intent.getStringExtra("com.dratebex.android.extra.FILENAME");
                // For a merge-and-delete, a missing file only sets the not-found flag. Nothing is
                // broadcast, and loadingFile is not touched.
                if (intent.getBooleanExtra("com.dratebex.android.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }

            if ("com.dratebex.android.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName =
                        intent.getStringExtra("com.dratebex.android.extra.FILENAME");
                // Errors from merge-and-delete loads are dropped without any broadcast.
                if (!intent.getBooleanExtra("com.dratebex.android.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }

        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dratebex.android.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.dratebex.android.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String path = intent.getStringExtra("com.dratebex.android.extra.PATH");
                    boolean autoplay =
                            intent.getBooleanExtra("com.dratebex.android.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.dratebex.android.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // Both branches broadcast DOWNLOADED. Only a pending key also leaves the set
                    // and gives its count back.
                    if (isPending(uri)) {
                        if (downloadingSet != null) {
                            downloadingSet.remove(uri);
                            if (downloadingSet.isEmpty()) {
                                downloadingSet = null;
                            }
                        }
                        broadcastDownloaded(uri, path);
                        releaseForeground();
                    } else {
                        broadcastDownloaded(uri, path);
                    }
                }
            }

            // A cancelled or failed update sends no broadcast. It only releases a count that is
            // still held for the key.
            if ("com.dratebex.android.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.dratebex.android.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    if (isPending(uri)) {
                        if (downloadingSet != null) {
                            downloadingSet.remove(uri);
                            if (downloadingSet.isEmpty()) {
                                downloadingSet = null;
                            }
                        }
                        releaseForeground();
                    }
                }
            }

            if ("com.dratebex.android.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.dratebex.android.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    if (isPending(uri)) {
                        if (downloadingSet != null) {
                            downloadingSet.remove(uri);
                            if (downloadingSet.isEmpty()) {
                                downloadingSet = null;
                            }
                        }
                        releaseForeground();
                    }
                }
            }

        }
    }

    /**
     * FILENAME names the file that was saved.
     */
    final void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.dratebex.android.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dratebex.android.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(intent);

    }

    /**
     * Saves the current map under the given name, which need not be currentFile.
     */
    final void saveCache(String fileName) {
        startSaver(fileName, cache);
    }

    /**
     * The map is registered under the name before the saver starts, so getCache for that name
     * returns it. A null or empty name, a null map, or a name already saving starts nothing. A
     * different name replaces savingFile.
     */
    private void startSaver(@NonNull final String filename
            , @NonNull final AudioCacheMap map) {
        if ((filename != null && filename.length() > 0
                && map != null && !filename.equals(savingFile))) {
            final Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, map);
            saverIntent.putExtra("com.dratebex.android.extra.FILENAME", filename);
            savingFile = filename;
            // The stamp is taken before the saver starts, so any change made during the save is
            // later than it and stays unsaved after SAVED.
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    final void broadcastLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.dratebex.android.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dratebex.android.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.dratebex.android.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dratebex.android.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(intent);

    }

    /**
     * Uses the same action as broadcastErrorMessage, but carries an empty FILE and no
     * ERROR_MESSAGE.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.dratebex.android.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dratebex.android.extra.FILE", "");
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Makes fileName current. With no registered map, a new empty map with this service's
     * listeners is registered and a load is requested. Otherwise the registered map gets the
     * listeners and, when loadIfNeeded is true, the previous current map is passed to its merge.
     * currentFile changes last.
     */
    final void selectCache(String fileName, boolean loadIfNeeded) {
        AudioCacheMap newCache = getCache(fileName);
        if (newCache == null) {
            cache = new AudioCacheMap(getCacheCapacity(), deleteListener);
            cache.statusListener = statusCallback;
            registerCache(fileName, cache);
            loadCache(fileName);
        } else {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusCallback;
            if (loadIfNeeded && cache != null && newCache != cache) {
                newCache.merge(cache);
            }
            cache = newCache;
        }
        currentFile = fileName;
    }

    /**
     * The key goes under FILE and the text under ERROR_MESSAGE. Either may be null.
     */
    final void broadcastErrorMessage(@Nullable final String key, @Nullable final String message) {
        final Intent intent = new Intent();
        intent.setAction("com.dratebex.android.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dratebex.android.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.dratebex.android.extra.FILE", key);
        localBroadcast.sendBroadcast(intent);

    }

    /**
     * FROM_URI carries the cache key and TO_PATH the file that was removed.
     */
    final void broadcastDeleted(@NonNull final String key, @NonNull final String path) {
        final Intent intent = new Intent();
        intent.setAction("com.dratebex.android.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dratebex.android.extra.FROM_URI", key);
        intent.putExtra("com.dratebex.android.extra.TO_PATH", path);
        localBroadcast.sendBroadcast(intent);

    }

    @Override
    public final void setItemDownloaded(String key, boolean downloaded) {
        if (cache != null) {
            cache.setItemDownloaded(key, downloaded);
        }
    }

    /**
     * Returns true when the file is already cached and present, when a download starts, or when
     * the key is already pending. In the pending case no second download or count is added. It
     * returns false for an empty key, a null cache or unavailable storage.
     */
    @Override
    public final boolean download(@NonNull String key, boolean overwrite, boolean autoplay, @Nullable PendingIntent autoplayIntent) {
        if (!isPending(key)) {
            // show notification and set service as foreground
            showForeground(getNotificationBuilder()
                    .setContentText("")
                    .build()
            );
            if (cache != null && key != null && key.length() > 0) {
                // With overwrite set, the cached copy is skipped and the item is downloaded again.
                // A cached entry whose file is missing also falls through to a download.
                final boolean ready = !overwrite && cache.isCached(key);
                if (ready) {
                    final String path = cache.getPath(key);
                    if (new File(path).exists()) {
                        cache.setItemStatus(key, CacheItem.Status.READY);
                        broadcastAlreadyInCache(key, path);
                        // No download starts, so the count that showForeground took goes back off.
                        releaseForeground();
                        return true;
                    }
                }
                // When storage is unavailable, no status change is made and the method ends at the
                // release below.
                final boolean isAvailable = StorageChecker.isAvailable();
                if (isAvailable) {
                    cache.setItemStatus(key, CacheItem.Status.QUEUED);
                    // The directory is created if needed. A directory that already exists is fine,
                    // and the result of mkdirs is not checked.
                    new File(cache.getDirectory()).mkdirs();
                    // The temp path is recorded on the item before the downloader starts. The
                    // downloader itself receives the final path under TO_PATH.
                    final String tempPath = cache.getTempPath(key);
                    cache.setTempPath(key, tempPath);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.dratebex.android.extra.FROM_URI", key);
                    intent.putExtra("com.dratebex.android.extra.TO_PATH", cache.getPath(key));
                    intent.putExtra("com.dratebex.android.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.dratebex.android.extra.AUTOPLAY", autoplay);
                    // This tag is what the receivers compare with currentFile to decide whether
                    // later events belong to the current cache.
                    intent.putExtra("com.dratebex.android.extra.AUDIO_CACHE_FILENAME", currentFile);
                    intent.putExtra("com.dratebex.android.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra("com.dratebex.android.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    // The downloader always receives false. The overwrite argument only decides
                    // whether the cached copy above is skipped.
                    intent.putExtra("com.dratebex.android.extra.OVERWRITE", false);
                    // reject HTML responses
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.dratebex.android.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                    // Started with startService, unlike the saver and updater, which are started
                    // as foreground services.
                    startService(intent);

                    // The key joins the pending set only after the download has been started. A
                    // later DOWNLOADING event adds it again without effect.
                    addDownloading(key);
                    return true;
                }
            }
        } else {
            return true;
        }
        // No usable key, cache or storage: no download starts, so the count goes back off.
        releaseForeground();
        return false;
    }

    /**
     * Starting a load of a different name replaces loadingFile, so cancel and error replies for
     * the earlier load no longer match. A LOADED for the current file is still applied.
     */
    final void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0
                && !fileName.equals(loadingFile)) {
            final Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.dratebex.android.extra.FILENAME", fileName);
            loadingFile = fileName;
            startService(loaderIntent);

            if (fileName.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /**
     * False for a null key or an empty set.
     */
    final boolean isPending(String key) {
        return downloadingSet != null && key != null
                && downloadingSet.contains(key);
    }

    /**
     * Sent instead of DOWNLOADED when the cached file already exists. The path goes under TO_PATH.
     */
    private void broadcastAlreadyInCache(String from, String to) {
        final Intent intent = new Intent();
        intent.setAction("com.dratebex.android.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dratebex.android.extra.FROM_URI", from);
        intent.putExtra("com.dratebex.android.extra.TO_PATH", to);
        localBroadcast.sendBroadcast(intent);
    }

    private boolean hasUnsavedChanges() {
        // A change counts as unsaved when it is later than the start of the last confirmed save.
        // For example, with a change at 1000 ms and a save started at 1500 ms the result is false
        // once its SAVED arrives, and a further change at 2000 ms makes it true, even if that save
        // was still running. lastSaveTime moves only when a matching SAVED arrives.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The builder is shared, so setContentText and setProgress values persist into later
     * notifications. That is why download resets the text to "" each time. The channel id must
     * match the one created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat
                    .Builder(
                    getApplicationContext()
                    , "audio_cache"
                    )
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                        .setOnlyAlertOnce(true)
                        .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The set is created on first use and is null whenever it holds no keys.
     */
    private void addDownloading(String key) {
        if (downloadingSet == null) {
            downloadingSet = new ArraySet<>();
        }
        downloadingSet.add(key);
    }

    /**
     * A plain download: no overwrite, no autoplay and no autoplay intent.
     */
    @Override
    public final boolean downloadItem(@NonNull final String key) {
        return download(key, false, false, null);
    }

    /**
     * Returns true when storage is available and the key is cached, before the deletion itself
     * finishes. The actual outcome arrives later as a DELETED or error broadcast. A cached entry
     * whose file is already gone is reset at once, with no broadcast.
     */
    @Override
    public final boolean deleteItem(@NonNull final String key) {
        boolean result = false;
        if (cache != null && key != null && key.length() > 0) {
            result = StorageChecker.isAvailable();
            if (result) {
                final boolean isCached = cache.isCached(key);
                result = result && isCached;
                if (result) {
                    final String path = cache.getPath(key);
                    if (path != null && path.length() > 0) {
                        if (new File(path).exists()) {
                            // The callback reads the cache field when it runs, so it updates
                            // whichever map is current at that moment.
                            new FileDeleter(
                                    new FileDeleter.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean result) {
                                            if (result) {
                                                cache.setItemDownloaded(key, false);
                                                cache.setItemStatus(key, CacheItem.Status.READY);
                                                broadcastDeleted(key, path);
                                            } else {
                                                broadcastErrorMessage(key
                                                        , getString(R.string.unable_to_delete_file
                                                                , path));
                                            }
                                        }
                                    })
                                    .execute(path);
                        } else {
                            // The file is already gone, so the item is reset directly and no
                            // DELETED broadcast is sent.
                            cache.setItemDownloaded(key, false);
                            cache.setItemStatus(key, CacheItem.Status.READY);
                        }
                    }
                }
            }
        }
        return result;
    }

    @Override
    public final void setItemStatus(@NonNull final String key
            , @NonNull final CacheItem.Status status) {
        if (cache != null) {
            cache.setItemStatus(key, status);
        }
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no current map.
     */
    @Override
    public final CacheItem getItem(@Nullable final String key) {
        if (cache != null) {
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }

    @Override
    public final boolean isDownloaded(@Nullable final String key) {
        boolean result = false;
        if (cache != null) {
            result = cache.isDownloaded(key);
        }
        return result;
    }

    @Override
    public final boolean isCached(@Nullable final String key) {
        boolean result = false;
        if (cache != null) {
            result = cache.isCached(key);
        }
        return result;
    }

    @Override
    public final void setItemSize(@NonNull final String key, final int size) {
        if (cache != null) {
            cache.setItemSize(key, size);
        }
    }

    @Override
    public final void setItemSizeStatus(@NonNull final String key, final int size
            , @NonNull final CacheItem.Status status) {
        if (cache != null) {
            cache.setItemSizeStatus(key, size, status);
        }
    }

    /**
     * The three path getters return "" when there is no current map.
     */
    @Override
    public final String getCacheDirectory() {
        String result = "";
        if (cache != null) {
            result = cache.getDirectory();
        }
        return result;
    }

    @Override
    public final String getItemPath(@Nullable final String key) {
        String result = "";
        if (cache != null) {
            result = cache.getPath(key);
        }
        return result;
    }

    @Override
    public final String getItemFileName(@Nullable final String key) {
        String result = "";
        if (cache != null) {
            result = cache.getFileName(key);
        }
        return result;
    }

    /**
     * FROM_URI carries the cache key and TO_PATH the downloaded file. This is sent both by the
     * downloader receiver and by the updater receiver.
     */
    final void broadcastDownloaded(final String from, final String to) {
        final Intent intent = new Intent();
        intent.setAction("com.dratebex.android.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dratebex.android.extra.FROM_URI", from);
        intent.putExtra("com.dratebex.android.extra.TO_PATH", to);
        localBroadcast.sendBroadcast(intent);
    }

}
