/*
 * Requests are queued by IntentService and fetched one at a time on its worker thread, each with a
 * fresh TaskHandle stored in task. A CANCEL intent is acted on in onStartCommand on the main
 * thread, where it flips that handle and stops the service; onDestroy flips it too. The copy loop
 * polls the handle between reads, so the flag, not an interrupt, ends a transfer.
 */
package com.dratebex.android;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Fetches FROM_URI over HTTP into TO_PATH, one request at a time, and tells of it in local
 * broadcasts that carry the request's extras: DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or
 * ERROR. The file is written at TO_PATH + ".part" (AudioCacheMap.getTempPath) and moved to TO_PATH
 * once complete, so a failed download leaves no partial file there.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.dratebex.android.FileDownloader.action.CANCEL";

    private TaskHandle task;
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        super.onDestroy();
    }

    private Intent broadcast(String event, Intent sourceIntent) {
        Intent intent = new Intent("com.dratebex.android.FileDownloader.broadcast." + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(sourceIntent);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL also reaches the queue through super.onStartCommand; its work is already done
        // there, so here it is ignored.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        final File target = new File(intent.getStringExtra("com.dratebex.android.extra.TO_PATH"));
        // Without OVERWRITE an existing target counts as done: DOWNLOADED is sent with no
        // DOWNLOADING before it and nothing is fetched.
        if (!intent.getBooleanExtra("com.dratebex.android.extra.OVERWRITE", false) && target.exists()) {
            broadcastManager.sendBroadcast(broadcast("DOWNLOADED", intent));
            return;
        }
        final File temp = new File(target.getPath() + ".part");
        final TaskHandle handle = new CancelFlag();
        task = handle;
        broadcastManager.sendBroadcast(broadcast("DOWNLOADING", intent));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra("com.dratebex.android.extra.FROM_URI")).openConnection();
            final String accept = intent.getStringExtra("com.dratebex.android.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            final int code = connection.getResponseCode();
            // Only 2xx passes: 404 / 100 is 4, giving a message such as "HTTP 404 Not Found"; a
            // reply that is not valid HTTP gives -1, and -1 / 100 is 0, also an error.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            final String contentType = connection.getContentType();
            final ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.dratebex.android.extra.UNACCEPTABLE_MIME_TYPES");
            // Parameters are cut and the rest lower-cased, so "text/html; charset=utf-8" is
            // matched as "text/html"; list entries must be lower case without parameters.
            if (contentType != null && unacceptable != null
                    && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable content type " + contentType);
            }
            // -1 when the server sends no length; passed on unchanged as TOTAL_BYTES.
            final long total = connection.getContentLength();
            long done = 0;
            long nextProgress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                final byte[] buffer = new byte[8192];
                // The flag is checked before each read, so a read blocked on the network must
                // return before a cancel takes effect.
                for (int count; !handle.isCancelled() && (count = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, count);
                    done += count;
                    // At most two PROGRESS broadcasts a second, the first with the first bytes.
                    if (SystemClock.uptimeMillis() >= nextProgress) {
                        // nextProgress starts at 0, so the first chunk always reports; bytes
                        // arriving within 500 ms of a report wait for the next one, so the last
                        // PROGRESS may fall short of the final count.
                        nextProgress = SystemClock.uptimeMillis() + 500;
                        broadcastManager.sendBroadcast(broadcast("PROGRESS", intent)
                                .putExtra("com.dratebex.android.extra.PROGRESS_BYTES", done)
                                .putExtra("com.dratebex.android.extra.TOTAL_BYTES", total));
                    }
                }
            }
            if (handle.isCancelled()) {
                temp.delete();
                broadcastManager.sendBroadcast(broadcast("CANCELLED", intent));
            } else if (temp.renameTo(target)) {
                broadcastManager.sendBroadcast(broadcast("DOWNLOADED", intent));
            } else {
                // Thrown inside the try so the catch below removes the temp file and sends ERROR.
                throw new IOException("Unable to write " + target);
            }
        } catch (IOException e) {
            // Any IOException ends here, a malformed URL included; ERROR_MESSAGE is "null" when
            // the exception has no message.
            temp.delete();
            broadcastManager.sendBroadcast(broadcast("ERROR", intent)
                    .putExtra("com.dratebex.android.extra.ERROR_MESSAGE", String.valueOf(e.getMessage())));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a cancel reaches the download running on the worker.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            if (task != null) {
                task.cancel();
            }
            // Stopping destroys the service, and IntentService's onDestroy quits its worker
            // looper, so requests still queued behind the cancelled one are not handled.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
