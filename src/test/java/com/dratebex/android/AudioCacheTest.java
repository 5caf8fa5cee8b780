/*
 * Robolectric tests of the audio cache. A local HTTP server on a free port serves fake audio, an
 * HTML page, a 404 and a body that stalls until the release latch opens, while one receiver
 * records every local broadcast of the cache's services in arrival order. Robolectric does not run
 * services the app starts, so runStartedService builds and runs them; await idles the main looper
 * while polling, since LocalBroadcastManager deliveries and AsyncTask callbacks run there.
 */
package com.dratebex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String EXTRA = "com.dratebex.android.extra.";
    private static final byte[] AUDIO = "ID3 not really audio".getBytes(StandardCharsets.UTF_8);

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Opened in tearDown too, so a server thread stalled on slow.mp3 finishes before the server
     * stops.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The manager is a process-wide singleton: a new one keeps the receivers of earlier tests away.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Port 0 picks a free port; base is built from the one actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean html = path.endsWith(".html");
            exchange.getResponseHeaders().add("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            // A zero length makes the server stream the body without a Content-Length, so
            // FileDownloader sees -1 as its total.
            exchange.sendResponseHeaders(path.endsWith("missing.mp3") ? 404 : 200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO);
                // slow.mp3 sends one chunk, then blocks until release opens, so a download can be
                // caught mid-transfer.
                if (path.endsWith("slow.mp3")) {
                    out.flush();
                    release.await();
                    out.write(AUDIO);
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        IntentFilter filter = new IntentFilter();
        // Every source and event pair is registered, so events a test does not await are still
        // recorded for find and for the timeout message.
        for (String source : new String[] {"AudioCache", "FileDownloader", "AudioCacheSaver", "AudioCacheLoader", "AudioCacheUpdater"}) {
            for (String event : new String[] {"STATUS_CHANGE", "DOWNLOADING", "PROGRESS", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED",
                    "SAVED", "LOADED", "FILE_NOT_FOUND", "CANCELLED", "ERROR"}) {
                filter.addAction("com.dratebex.android." + source + ".broadcast." + event);
            }
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    private static Intent request(String action) {
        // Implicit intents with no component; startCache hands them to a freshly built
        // AudioCacheService.
        return new Intent("com.dratebex.android.AudioCache.action." + action);
    }

    private ServiceController<AudioCacheService> startCache(Intent intent) {
        // The intent reaches onStartCommand with start id 1, as a first start would; later
        // requests to the same instance use higher ids.
        return Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1);
    }

    /** Runs the service that the app started last, as the system would. */
    private Service runStartedService() throws Exception {
        // Robolectric only records startService calls; this takes and removes the next recorded
        // start, so a later getNextStartedService no longer sees it.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull("no service was started", started);
        Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
        return Robolectric.buildService(type, started).create().startCommand(0, 1).get();
    }

    private static Intent serviceRequest(Class<? extends Service> type, String action) {
        // Explicit: the component names type, and the action may be null.
        return new Intent(action, null, RuntimeEnvironment.getApplication(), type);
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 5 ms for up to 10 seconds, idling the main looper before each check so
        // queued broadcasts and callbacks have run.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
        }
        fail("timed out; broadcasts: " + actions());
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        // The common prefix is stripped to keep the failure message short.
        for (Intent intent : broadcasts) actions.add(intent.getAction().replace("com.dratebex.android.", ""));
        return actions;
    }

    private Intent awaitBroadcast(String action) throws InterruptedException {
        await(() -> find(action) != null);
        return find(action);
    }

    private Intent find(String action) {
        // The first match in arrival order; tests clear broadcasts where an earlier match would
        // hide a new one.
        for (Intent intent : broadcasts) if (intent.getAction().equals("com.dratebex.android." + action)) return intent;
        return null;
    }

    /** Downloads url through the cache service and waits for its AudioCache DOWNLOADED. */
    private AudioCacheService download(String url) throws Exception {
        // The cache service queues the fetch as a started service, which runStartedService then
        // runs.
        AudioCacheService service = startCache(request("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url)).get();
        runStartedService();
        awaitBroadcast("AudioCache.broadcast.DOWNLOADED");
        return service;
    }

    @Test
    public void downloadFetchesTheFileIntoTheCache() throws Exception {
        String url = base + "song.mp3";
        PendingIntent play = PendingIntent.getActivity(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        AudioCacheService service = startCache(request("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play)).get();
        // An autoplay download puts the cache service in the foreground before any fetch starts.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        runStartedService();
        Intent downloaded = awaitBroadcast("AudioCache.broadcast.DOWNLOADED");

        String path = service.getItemPath(url);
        assertEquals(path, downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(path.startsWith(Environment.getExternalStorageDirectory().getPath()));
        assertTrue(new File(path).getName().equals(service.getItemFileName(url)));
        // The file on disk holds exactly the bytes the server sent.
        assertEquals(new String(AUDIO, StandardCharsets.UTF_8), new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
        assertTrue(service.isDownloaded(url));
        List<String> statuses = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("STATUS_CHANGE")) statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
        }
        // STATUS_CHANGE broadcasts must come exactly in this order, one each.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
        assertNotNull(find("AudioCache.broadcast.DOWNLOADING"));
        // The tiny body arrives in one chunk, so the single PROGRESS already counts every byte.
        assertEquals(AUDIO.length, find("FileDownloader.broadcast.PROGRESS").getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        assertTrue(shadowOf(service).isForegroundStopped());
        // Autoplay fires the given PendingIntent once the file is in.
        assertEquals("play", shadowOf(app).getNextStartedActivity().getAction());

        broadcasts.clear();
        // A second request for the cached URL is answered from the cache: same path, no service
        // started, foreground left stopped; runStartedService already consumed the first start.
        service.onStartCommand(request("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url), 0, 2);
        assertEquals(path, awaitBroadcast("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadOfAnHtmlPageEndsInError() throws Exception {
        String url = base + "page.html";
        AudioCacheService service = startCache(request("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url)).get();
        runStartedService();
        Intent error = awaitBroadcast("AudioCache.broadcast.ERROR");
        // The page is served as text/html, and the cache's ERROR names that type in its FILE
        // extra.
        assertTrue(error.getStringExtra(EXTRA + "FILE").contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, service.getItem(url).status);
        // Neither the target nor its .part file may be left behind.
        assertFalse(new File(service.getItemPath(url)).exists());
        assertFalse(new File(service.getItemPath(url) + ".part").exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloaderReportsHttpErrorsAndCancels() throws Exception {
        File target = new File(app.getFilesDir(), "target.mp3");
        Intent missing = serviceRequest(FileDownloader.class, null)
                .putExtra(EXTRA + "FROM_URI", base + "missing.mp3").putExtra(EXTRA + "TO_PATH", target.getPath());
        Robolectric.buildService(FileDownloader.class, missing).create().startCommand(0, 1);
        assertTrue(awaitBroadcast("FileDownloader.broadcast.ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));

        // Copying missing keeps its component and TO_PATH, with only FROM_URI changed.
        Intent slow = new Intent(missing).putExtra(EXTRA + "FROM_URI", base + "slow.mp3");
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, slow).create().startCommand(0, 2);
        awaitBroadcast("FileDownloader.broadcast.DOWNLOADING");
        // Gives the worker time to receive the first chunk and block on the stalled read.
        Thread.sleep(200);
        // Same controller, so the CANCEL reaches the running instance's onStartCommand on the main
        // thread.
        downloader.withIntent(serviceRequest(FileDownloader.class, "com.dratebex.android.FileDownloader.action.CANCEL")).startCommand(0, 3);
        // Only after the cancel: the blocked read returns, the loop sees the flag and stops.
        release.countDown();
        assertEquals(slow.getStringExtra(EXTRA + "FROM_URI"),
                awaitBroadcast("FileDownloader.broadcast.CANCELLED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(target.exists());
        assertFalse(new File(target.getPath() + ".part").exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String url = base + "delete.mp3";
        AudioCacheService service = download(url);
        String path = service.getItemPath(url);
        // DELETE is sent straight to the same instance, so no new service is built.
        service.onStartCommand(request("DELETE").putExtra(EXTRA + "FROM_URI", url), 0, 2);
        assertEquals(path, awaitBroadcast("AudioCache.broadcast.DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isDownloaded(url));
    }

    private AudioCacheService saveThroughService(String url, String fileName) throws Exception {
        AudioCacheService service = download(url);
        // SAVE_CACHE starts the saver service that runStartedService then runs.
        service.onStartCommand(request("SAVE_CACHE").putExtra(EXTRA + "FILENAME", fileName), 0, 2);
        runStartedService();
        assertEquals(fileName, awaitBroadcast("AudioCache.broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));
        return service;
    }

    @Test
    public void saveCacheWritesTheCacheFile() throws Exception {
        String url = base + "saved.mp3";
        saveThroughService(url, "save.cache");
        // A fresh map reads the file, so only what was written counts.
        AudioCacheMap saved = new AudioCacheMap();
        saved.load(app, "save.cache", new CancelFlag());
        assertTrue(saved.isDownloaded(url));
        assertEquals(CacheItem.Status.DOWNLOADED, saved.getItem(url).status);
    }

    @Test
    public void saveOnlyIfChangedSkipsAnUnchangedCache() throws Exception {
        AudioCacheService service = saveThroughService(base + "once.mp3", "once.cache");
        Thread.sleep(5);
        Intent onlyIfChanged = request("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "once.cache").putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        service.onStartCommand(onlyIfChanged, 0, 3);
        // With ONLY_IF_CHANGED and nothing changed since the save, no saver is started.
        assertNull(shadowOf(app).getNextStartedService());
        // A status change marks the cache changed, so the same request now starts AudioCacheSaver.
        service.setItemStatus(base + "once.mp3", CacheItem.Status.READY);
        Thread.sleep(5);
        service.onStartCommand(onlyIfChanged, 0, 4);
        assertEquals(AudioCacheSaver.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void selectedCacheIsLoadedBackAndAMissingFileGivesError() throws Exception {
        String url = base + "loaded.mp3";
        saveThroughService(url, "load.cache");
        // Registers null under load.cache, so selecting that name has to read the file again.
        AudioCacheService.registerCache("load.cache", null);

        broadcasts.clear();
        AudioCacheService service = startCache(request("START")).get();
        // Selecting the name starts a loader, and the saved download must show in the service once
        // LOADED arrives.
        service.selectCache("load.cache", true);
        runStartedService();
        assertEquals("load.cache", awaitBroadcast("AudioCache.broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isDownloaded(url));

        service.selectCache("missing.cache", true);
        runStartedService();
        // A missing file ends in the cache's ERROR.
        awaitBroadcast("AudioCache.broadcast.ERROR");

        // A file that is not the current one loads into the registry and can be loaded again.
        broadcasts.clear();
        Intent load = request("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "load.cache");
        service.onStartCommand(load, 0, 2);
        runStartedService();
        awaitBroadcast("AudioCacheLoader.broadcast.LOADED");
        // The repeat still starts a service instead of being skipped.
        service.onStartCommand(load, 0, 3);
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void mergeAndDeleteFoldsAnotherFileIntoTheCurrentCache() throws Exception {
        AudioCacheMap other = new AudioCacheMap();
        other.setPath("other", "/other.mp3");
        other.setDownloaded("other", true);
        // other.cache exists before the service starts, holding one downloaded item.
        other.save(app, "other.cache", new CancelFlag());
        AudioCacheService service = startCache(request("START")).get();
        // A record of the current cache that the merge must leave alone.
        service.setItemStatus("current", CacheItem.Status.QUEUED);

        Intent merge = serviceRequest(AudioCacheLoader.class, null)
                .putExtra(EXTRA + "FILENAME", "other.cache").putExtra(EXTRA + "MERGE_AND_DELETE", true);
        Robolectric.buildService(AudioCacheLoader.class, merge).create().startCommand(0, 1);
        // The loader is run directly with MERGE_AND_DELETE, and the cache service announces the
        // outcome.
        awaitBroadcast("AudioCache.broadcast.LOADED");
        assertTrue(service.isDownloaded("other"));
        assertEquals(CacheItem.Status.QUEUED, service.getItem("current").status);
        // The merged file is then deleted and its name no longer registered.
        await(() -> !app.getFileStreamPath("other.cache").exists());
        assertNull(AudioCacheService.getCache("other.cache"));
    }

    @Test
    public void updaterRecordsADownloadIntoAnotherCacheFile() throws Exception {
        // SET_DOWNLOADED writes straight into a named cache file, without going through the cache
        // service.
        Intent update = serviceRequest(AudioCacheUpdater.class, "com.dratebex.android.AudioCacheUpdater.action.SET_DOWNLOADED")
                .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "updated.cache")
                .putExtra(EXTRA + "KEY", "key").putExtra(EXTRA + "PATH", "/audio/key.mp3");
        Robolectric.buildService(AudioCacheUpdater.class, update).create().startCommand(0, 1);
        assertEquals("key", awaitBroadcast("AudioCacheUpdater.broadcast.SAVED").getStringExtra(EXTRA + "KEY"));
        AudioCacheMap saved = new AudioCacheMap();
        saved.load(app, "updated.cache", new CancelFlag());
        assertTrue(saved.isDownloaded("key"));
        // The stored path is the one given, not one derived from the key.
        assertEquals("/audio/key.mp3", saved.getPath("key"));

        // An empty PATH is refused with ERROR.
        Robolectric.buildService(AudioCacheUpdater.class, new Intent(update).putExtra(EXTRA + "PATH", "")).create().startCommand(0, 2);
        awaitBroadcast("AudioCacheUpdater.broadcast.ERROR");
        broadcasts.clear();
        // The bare action with none of the extras is refused too.
        Robolectric.buildService(AudioCacheUpdater.class, serviceRequest(AudioCacheUpdater.class, update.getAction())).create().startCommand(0, 3);
        awaitBroadcast("AudioCacheUpdater.broadcast.ERROR");
    }

    /** Destroyed, as a CANCEL's stopSelf() does, while its save writes the file. */
    static class SaverCancelledMidSave extends AudioCacheSaver {
        @Override
        public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
            onDestroy();
            return super.openFileOutput(name, mode);
        }
    }

    /**
     * Same trigger as the saver above, for the updater's save.
     */
    static class UpdaterCancelledMidSave extends AudioCacheUpdater {
        @Override
        public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
            onDestroy();
            return super.openFileOutput(name, mode);
        }
    }

    @Test
    public void cancelDuringASaveEndsInCancelledAndWritesNoFile() throws Exception {
        AudioCacheService.registerCache("mid.cache", new AudioCacheMap());
        // onHandleIntent is called on the test thread, skipping the worker queue, so the
        // override's onDestroy lands in the middle of the save every time.
        Robolectric.buildService(SaverCancelledMidSave.class).create().get()
                .onHandleIntent(new Intent().putExtra(EXTRA + "FILENAME", "mid.cache"));
        awaitBroadcast("AudioCacheSaver.broadcast.CANCELLED");
        Robolectric.buildService(UpdaterCancelledMidSave.class).create().get()
                .onHandleIntent(new Intent("com.dratebex.android.AudioCacheUpdater.action.SET_DOWNLOADED")
                        .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "mid.cache").putExtra(EXTRA + "KEY", "key").putExtra(EXTRA + "PATH", "/key.mp3"));
        awaitBroadcast("AudioCacheUpdater.broadcast.CANCELLED");
        // Neither save may leave mid.cache behind, since neither completed.
        assertFalse(app.getFileStreamPath("mid.cache").exists());
    }

    @Test
    public void saverStaysInTheForegroundUntilItsLastQueuedSaveEnds() throws Exception {
        AudioCacheService.registerCache("queued.cache", new AudioCacheMap());
        AudioCacheSaver saver = Robolectric.buildService(AudioCacheSaver.class).create().get();
        // The IntentService's private worker looper; pausing it keeps both start commands queued
        // until they are run one by one.
        ShadowLooper worker = shadowOf((Looper) ReflectionHelpers.getField(saver, "mServiceLooper"));
        worker.pause();
        Intent save = new Intent(app, AudioCacheSaver.class).putExtra(EXTRA + "FILENAME", "queued.cache");
        saver.onStartCommand(save, 0, 1);
        saver.onStartCommand(save, 0, 2);
        worker.runOneTask();
        // One save still queued keeps the saver in the foreground.
        assertFalse(shadowOf(saver).isForegroundStopped());
        worker.runOneTask();
        assertTrue(shadowOf(saver).isForegroundStopped());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundCallerUsesTheCacheOperations() throws Exception {
        String url = base + "bound.mp3";
        // onBind returns the LocalBinder, cast here to reach CacheOperations directly.
        CacheOperations cache = ((LocalBinder<CacheOperations>) Robolectric.buildService(AudioCacheService.class)
                .create().bind().get().onBind(new Intent(app, AudioCacheService.class))).getService();
        assertTrue(cache.downloadItem(url));
        runStartedService();
        awaitBroadcast("AudioCache.broadcast.DOWNLOADED");
        assertTrue(cache.isCached(url));
        // With no path set, the item path is the cache directory joined with the item's file name.
        assertEquals(new File(cache.getCacheDirectory(), cache.getItemFileName(url)).getPath(), cache.getItemPath(url));
        cache.setItemSizeStatus(url, 42, CacheItem.Status.READY);
        assertEquals(42, cache.getItem(url).size);
        assertTrue(cache.deleteItem(url));
        awaitBroadcast("AudioCache.broadcast.DELETED");
        assertFalse(new File(cache.getItemPath(url)).exists());
    }

    @Test
    public void mapPastItsCapacityDropsItsOldestItemAndDeletesItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2, with a listener that logs each key and its deletion result.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, result) -> deleted.add(key + " " + result));
        File oldest = new File(app.getFilesDir(), "oldest.mp3");
        new FileOutputStream(oldest).close();
        map.setPath("a", oldest.getPath());
        map.setItemDownloaded("b", true);
        // The third key pushes the size to 3 and evicts a, the first added; its file exists, so a
        // FileDeleter runs.
        map.setItemStatus("c", CacheItem.Status.QUEUED);
        assertFalse(map.isCached("a"));
        assertTrue(map.isCached("b") && map.isCached("c"));
        // The result arrives through onPostExecute, which the looper idling inside await delivers.
        await(() -> !deleted.isEmpty());
        assertEquals(List.of("a true"), deleted);
        assertFalse(oldest.exists());
    }

    @Test
    public void mergeKeepsTheOtherItemsUnlessOnlyOursIsDownloaded() {
        AudioCacheMap map = new AudioCacheMap();
        map.setDownloaded("downloaded", true);
        map.setStatus("replaced", CacheItem.Status.READY);
        AudioCacheMap other = new AudioCacheMap();
        // ERROR is not a download, so our downloaded item must survive the merge.
        other.setStatus("downloaded", CacheItem.Status.ERROR);
        other.setStatus("replaced", CacheItem.Status.QUEUED);
        other.setItemSize("added", 7);
        map.merge(other);
        assertTrue(map.isDownloaded("downloaded"));
        assertEquals(CacheItem.Status.QUEUED, map.getItem("replaced").status);
        assertEquals(7, map.getItem("added").size);
        // Merge copied the item, so a later change in other does not reach map.
        other.setItemSize("added", 8);
        assertEquals(7, map.getItem("added").size);
    }

    @Test
    public void cancelledSaveKeepsTheOldFileAndBadFilesFailToLoad() throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        map.setDownloaded("kept", true);
        map.save(app, "cancel.cache", new CancelFlag());
        map.setDownloaded("dropped", true);
        TaskHandle cancelled = new CancelFlag();
        // Already cancelled: the second save returns before opening any file.
        cancelled.cancel();
        map.save(app, "cancel.cache", cancelled);
        AudioCacheMap loaded = new AudioCacheMap();
        loaded.load(app, "cancel.cache", new CancelFlag());
        assertTrue(loaded.isDownloaded("kept"));
        // The old content survives whole.
        assertFalse(loaded.isCached("dropped"));

        try (OutputStream out = app.openFileOutput("bad.cache", Context.MODE_PRIVATE)) {
            // Truncated JSON, so opening succeeds but parsing fails.
            out.write("[{\"key\": 1".getBytes(StandardCharsets.UTF_8));
        }
        try {
            loaded.load(app, "bad.cache", new CancelFlag());
            fail("a bad file loaded");
        } catch (FileNotFoundException e) {
            fail("a bad file is not a missing one");
        } catch (IOException expected) {
        }
        try {
            loaded.load(app, "none.cache", new CancelFlag());
            fail("a missing file loaded");
        } catch (FileNotFoundException expected) {
        }
    }
}
