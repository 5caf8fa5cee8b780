/*
 * Holds per-URL download records in an insertion-ordered LinkedHashMap guarded by the map's own
 * monitor. Setters create a record on first use through item(), and a put past capacity evicts the
 * first-added record and hands deletion of its file to a FileDeleter. Listeners are called outside
 * the lock. save snapshots the records under the lock and writes JSON through a temporary file
 * renamed onto the target; load reads that format back. Both poll a TaskHandle so another thread
 * can stop them.
 */
package com.dratebex.android;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: a map from a URL (the key) to its CacheItem, saved to and loaded from a file
 * among the app's private files. Past its capacity it drops its oldest item and deletes that
 * item's file.
 */
public class AudioCacheMap {
    /**
     * Built through the no-argument constructor, so its capacity comes from
     * AudioCacheService.getCacheCapacity when this class is first initialised.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean result);
    }

    /**
     * Told of every status change.
     */
    public StatusListener statusListener;
    /**
     * Told whether the file of an item dropped past the capacity was deleted.
     */
    public DeleteListener deleteListener;

    private final int capacity;
    /**
     * Insertion order is kept and item() only puts missing keys, so the eldest entry is the key
     * added first, not the one used least recently; merge's puts on held keys keep their place
     * too.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // LinkedHashMap calls this after every put, so at most one entry goes per put.
            // Example: capacity 2, keys a, b, c added in turn; after c the size is 3, so a is
            // dropped and its file deleted.
            if (size() <= capacity) {
                return false;
            }
            final String key = eldest.getKey();
            final String path = pathOf(key, eldest.getValue());
            // No deleter runs for an item whose file never appeared; the entry is dropped either
            // way, whatever the deletion's outcome.
            if (new File(path).exists()) {
                new FileDeleter(result -> {
                    // Read when the deletion finishes on the main thread, so a listener set after
                    // the eviction still hears of it.
                    final DeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onDeleteResult(key, path, result);
                    }
                }).execute(path);
            }
            return true;
        }
    };

    public AudioCacheMap() {
        this(AudioCacheService.getCacheCapacity(), null);
    }

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * The held item of the key, added when missing.
     */
    private CacheItem item(String key) {
        // Not synchronized itself: every caller holds this map's monitor, and a new caller must
        // too.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private String pathOf(String key, CacheItem item) {
        // An explicit path wins; otherwise the name is derived from the key, so the same key
        // always maps to the same file.
        return item != null && item.path.length() > 0
                ? item.path
                : new File(getDirectory(), getFileName(key)).getPath();
    }

    public synchronized CacheItem getItem(String key) {
        final CacheItem item = items.get(key);
        // A held item is returned as the live object, so writes to it reach the map without the
        // lock; a missing key gets a fresh detached item on every call.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isCached(String key) {
        return key != null && items.containsKey(key);
    }

    public synchronized boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    /**
     * The folder on external storage that holds the downloaded files.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory()
                , "Android/data/com.dratebex.android/files/audio").getPath();
    }

    /**
     * One name per key: the hex MD5 digest of the key.
     */
    public String getFileName(String key) {
        if (key == null) {
            return "";
        }
        try {
            final StringBuilder name = new StringBuilder();
            // Java platforms must provide MD5, so the catch below only turns an unreachable
            // checked exception into an unchecked one. "%02x" prints a negative byte unsigned, -1
            // as "ff", so the name is always 32 hex digits.
            for (byte b : MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8))) {
                name.append(String.format("%02x", b));
            }
            return name.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The path set for the key, else the file that getFileName names in getDirectory.
     */
    public synchronized String getPath(String key) {
        return pathOf(key, items.get(key));
    }

    public synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    /**
     * Where a download of the key is written until it is complete: FileDownloader writes the
     * file at getPath(key) through this path.
     */
    public String getTempPath(String key) {
        return getPath(key) + ".part";
    }

    public synchronized void setTempPath(String key, String tempPath) {
        item(key).tempPath = tempPath;
    }

    public synchronized void setItemDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    public void setDownloaded(String key, boolean downloaded) {
        setItemDownloaded(key, downloaded);
    }

    public void setItemStatus(String key, CacheItem.Status status) {
        // Only the write is locked; the listener runs after the lock is released, so it may call
        // back into this map, and the field is read once so a concurrent reset to null cannot
        // strike between check and call.
        synchronized (this) {
            item(key).status = status;
        }
        final StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public void setStatus(String key, CacheItem.Status status) {
        setItemStatus(key, status);
    }

    public synchronized void setItemSize(String key, int size) {
        item(key).size = size;
    }

    public void setItemSizeStatus(String key, int size, CacheItem.Status status) {
        setItemSize(key, size);
        setItemStatus(key, status);
    }

    /**
     * Copies the items of other into this map. For a key that both hold, the item of other wins,
     * unless only this map's item is downloaded.
     */
    public void merge(AudioCacheMap other) {
        final Map<String, CacheItem> copies = new LinkedHashMap<>();
        // Other is copied under its own lock, released before this map's lock is taken, so the two
        // monitors are never held together and two maps merging each other cannot deadlock.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                final CacheItem item = entry.getValue();
                // Fresh copies, so later changes to other's items do not show here.
                final CacheItem copy = new CacheItem();
                copy.path = item.path;
                copy.tempPath = item.tempPath;
                copy.downloaded = item.downloaded;
                copy.status = item.status;
                copy.size = item.size;
                copies.put(entry.getKey(), copy);
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
                final CacheItem mine = items.get(entry.getKey());
                // Example: ours downloaded and theirs not keeps ours; neither downloaded, or
                // theirs downloaded, takes theirs. Each put of a new key may evict this map's
                // oldest item.
                if (mine == null || !mine.downloaded || entry.getValue().downloaded) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Writes the map as JSON to the private file fileName. The file is replaced only by a
     * complete save: once the task is cancelled, the save stops and the old file stays whole.
     */
    public void save(Context context, String fileName, TaskHandle task) throws IOException {
        final JSONArray array = new JSONArray();
        try {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    // Checked before each entry, so a cancel while building returns before any
                    // file is opened.
                    if (task.isCancelled()) {
                        return;
                    }
                    final CacheItem item = entry.getValue();
                    array.put(new JSONObject()
                            .put("key", entry.getKey())
                            .put("path", item.path)
                            .put("tempPath", item.tempPath)
                            .put("downloaded", item.downloaded)
                            .put("status", item.status.name())
                            .put("size", item.size));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        final String tempName = fileName + ".tmp";
        try (OutputStream out = context.openFileOutput(tempName, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
        // A cancel that arrives during the write still discards the temp file, leaving any earlier
        // fileName as it was.
        if (task.isCancelled()) {
            context.deleteFile(tempName);
        } else if (!context.getFileStreamPath(tempName).renameTo(context.getFileStreamPath(fileName))) {
            context.deleteFile(tempName);
            throw new IOException("Unable to write " + fileName);
        }
    }

    /**
     * Reads the private file fileName into this map, stopping once the task is cancelled. Throws
     * FileNotFoundException when the file is missing and IOException when it can't be read.
     */
    public void load(Context context, String fileName, TaskHandle task) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(fileName)) {
            final byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, count);
            }
        }
        try {
            final JSONArray array = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            // Adds to the items already held rather than clearing them; entries read before a
            // cancel or a failing entry stay in the map.
            for (int i = 0; i < array.length() && !task.isCancelled(); i++) {
                final JSONObject object = array.getJSONObject(i);
                // Parsed before the lock, so an unknown status name throws
                // IllegalArgumentException, reported as IOException, before that entry creates an
                // item.
                final CacheItem.Status status = CacheItem.Status.valueOf(object.getString("status"));
                synchronized (this) {
                    final CacheItem item = item(object.getString("key"));
                    item.path = object.getString("path");
                    item.tempPath = object.getString("tempPath");
                    item.downloaded = object.getBoolean("downloaded");
                    item.status = status;
                    item.size = object.getInt("size");
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
