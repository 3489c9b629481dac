/*
 * Queues download requests received as service start intents and runs them one at a time on a
 * single worker thread. Each body is written to a .part file that is renamed onto the target path
 * on success. Every step is reported as a local broadcast carrying the request's uri, target path
 * and cache filename. The downloads list, guarded by its own lock, is shared by the main-thread
 * start and destroy callbacks and the worker. A CANCEL start sets a flag that the worker checks
 * before running, between redirects and between reads, and the service stops itself once the list
 * is empty.
 */
package com.E.L.I.lab.dev3939.andapps071;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads files one at a time on its own thread and reports each step by local broadcast.
 * A download can be cancelled while it waits or runs; a running one stops at its next read.
 */
public class FileDownloader extends Service {
    /**
     * One thread, so requests run in submission order and each waits for every earlier one to
     * finish.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Holds every queued and running download; all access synchronizes on this list, since the
     * main thread adds and cancels while the worker removes.
     */
    private final List<Download> downloads = new ArrayList<Download>();
    private LocalBroadcastManager broadcaster;
    /**
     * Newest start id, so finished stops the service only with the id of the latest request.
     */
    private int lastStartId;

    /**
     * One requested download, from its request intent to its last broadcast.
     */
    private class Download implements Runnable {
        final Intent request;
        final String uri;
        final String toPath;
        final long timestamp;
        /**
         * Written on the main thread by a cancel or onDestroy and read on the worker, hence
         * volatile.
         */
        volatile boolean cancelled;

        Download(Intent request) {
            this.request = request;
            uri = request.getStringExtra("com.E.L.I.lab.dev3939.andapps071.extra.FROM_URI");
            toPath = request.getStringExtra("com.E.L.I.lab.dev3939.andapps071.extra.TO_PATH");
            timestamp = request.getLongExtra("com.E.L.I.lab.dev3939.andapps071.extra.TIMESTAMP", 0);
        }

        @Override
        public void run() {
            File target = new File(toPath);
            // The body goes to a sibling .part file first, so the target is only replaced by the
            // rename after a complete read.
            File part = new File(toPath + ".part");
            try {
                // A download cancelled while queued broadcasts CANCELLED without touching the
                // network; otherwise an existing non-empty target is reported as downloaded unless
                // OVERWRITE was requested.
                if (cancelled) {
                    broadcast("com.E.L.I.lab.dev3939.andapps071.FileDownloader.broadcast.CANCELLED", null);
                } else if (!request.getBooleanExtra("com.E.L.I.lab.dev3939.andapps071.extra.OVERWRITE", false)
                        && target.length() > 0) {
                    broadcastDownloaded();
                } else {
                    broadcast("com.E.L.I.lab.dev3939.andapps071.FileDownloader.broadcast.DOWNLOADING", null);
                    // fetch returns without writing when cancelled during connect, and a cancel
                    // mid-read only ends the loop, so the flag is rechecked here before renaming.
                    fetch(part);
                    if (cancelled) {
                        part.delete();
                        broadcast("com.E.L.I.lab.dev3939.andapps071.FileDownloader.broadcast.CANCELLED", null);
                    } else if (!part.renameTo(target)) {
                        part.delete();
                        broadcastError("Unable to save " + toPath);
                    } else {
                        broadcastDownloaded();
                    }
                }
            } catch (IOException e) {
                // Any I/O failure, including a refused content type or a bad HTTP status, discards
                // the part file; if a cancel came in meanwhile it is reported as CANCELLED instead
                // of ERROR.
                part.delete();
                if (cancelled) {
                    broadcast("com.E.L.I.lab.dev3939.andapps071.FileDownloader.broadcast.CANCELLED", null);
                } else {
                    broadcastError(e.getMessage() != null ? e.getMessage() : e.toString());
                }
            } finally {
                // Runs on every path, so the download always leaves the list and the service can
                // stop.
                finished(this);
            }
        }

        /** Copies the body of the uri into the part file, unless its type is refused. */
        private void fetch(File part) throws IOException {
            HttpURLConnection http = open();
            if (http == null) {
                return;
            }
            try {
                String type = http.getContentType();
                List<String> refused = request.getStringArrayListExtra("com.E.L.I.lab.dev3939.andapps071.extra.UNACCEPTABLE_MIME_TYPES");
                if (type != null && refused != null) {
                    // Keeps only the lowercase media type, e.g. "Audio/MPEG; charset=x" becomes
                    // "audio/mpeg", to match the refused list.
                    String mime = type.split(";")[0].trim().toLowerCase(Locale.US);
                    if (refused.contains(mime)) {
                        throw new IOException("Unacceptable content type " + mime + " for " + uri);
                    }
                }
                part.getParentFile().mkdirs();
                // An unknown length (-1) is reported as a total of 0.
                long total = Math.max(0, http.getContentLengthLong());
                long done = 0;
                long lastProgress = 0;
                byte[] buffer = new byte[16384];
                try (InputStream in = http.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    int count;
                    // Stops on cancel, end of stream (-1) or a zero-byte read; a cancel leaves the
                    // part file incomplete for run to delete.
                    while (!cancelled && (count = in.read(buffer)) > 0) {
                        out.write(buffer, 0, count);
                        done += count;
                        long now = System.currentTimeMillis();
                        // At most one progress broadcast per second; lastProgress starts at 0, so
                        // the first chunk always reports.
                        if (now - lastProgress >= 1000) {
                            lastProgress = now;
                            Intent progress = new Intent();
                            progress.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.PROGRESS_BYTES", done);
                            progress.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.TOTAL_BYTES", total);
                            broadcast("com.E.L.I.lab.dev3939.andapps071.FileDownloader.broadcast.PROGRESS", progress);
                        }
                    }
                }
            } finally {
                http.disconnect();
            }
        }

        /** Connects with the ACCEPT_HEADER, following up to five redirects; null once cancelled. */
        private HttpURLConnection open() throws IOException {
            URL url = new URL(uri);
            // One request per pass; redirects 0 to 4 are followed, so a 3xx answer at redirects 5
            // throws.
            for (int redirects = 0; !cancelled; redirects++) {
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                connection.setRequestProperty("Accept", request.getStringExtra("com.E.L.I.lab.dev3939.andapps071.extra.ACCEPT_HEADER"));
                int code = connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                if (code >= 200 && code < 300) {
                    return connection;
                }
                connection.disconnect();
                // Anything other than a 3xx with a Location header, or a redirect past the fifth,
                // fails the download.
                if (code < 300 || code >= 400 || location == null || redirects >= 5) {
                    throw new IOException("HTTP " + code + " for " + uri);
                }
                // A relative Location is resolved against the URL that answered.
                url = new URL(url, location);
            }
            // Reached only when a cancel ends the loop before a 2xx answer.
            return null;
        }

        private void broadcastDownloaded() {
            Intent extras = new Intent();
            extras.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.AUTOPLAY", request.getBooleanExtra("com.E.L.I.lab.dev3939.andapps071.extra.AUTOPLAY", false));
            extras.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.AUTOPLAY_INTENT", (PendingIntent) request.getParcelableExtra("com.E.L.I.lab.dev3939.andapps071.extra.AUTOPLAY_INTENT"));
            extras.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.TIMESTAMP", timestamp);
            broadcast("com.E.L.I.lab.dev3939.andapps071.FileDownloader.broadcast.DOWNLOADED", extras);
        }

        private void broadcastError(String message) {
            Intent extras = new Intent();
            extras.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.ERROR_MESSAGE", message);
            broadcast("com.E.L.I.lab.dev3939.andapps071.FileDownloader.broadcast.ERROR", extras);
        }

        private void broadcast(String action, Intent extras) {
            Intent intent = extras != null ? extras : new Intent();
            intent.setAction(action);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Every broadcast carries the request's cache filename, uri and target path so
            // receivers can tell which download it concerns.
            intent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("com.E.L.I.lab.dev3939.andapps071.extra.AUDIO_CACHE_FILENAME"));
            intent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.FROM_URI", uri);
            intent.putExtra("com.E.L.I.lab.dev3939.andapps071.extra.TO_PATH", toPath);
            broadcaster.sendBroadcast(intent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppUtils.init(this);
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A request without an action queues a download; CANCEL stops the queued or running
     * downloads of its uri that were requested no later than the cancel.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (downloads) {
            lastStartId = startId;
            if (intent != null && "com.E.L.I.lab.dev3939.andapps071.FileDownloader.action.CANCEL".equals(intent.getAction())) {
                String uri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps071.extra.FROM_URI");
                // A cancel without TIMESTAMP defaults to Long.MAX_VALUE and so cancels every
                // download of that uri; with one, requests carrying a larger timestamp are spared.
                long timestamp = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps071.extra.TIMESTAMP", Long.MAX_VALUE);
                for (Download download : downloads) {
                    if (download.uri.equals(uri) && download.timestamp <= timestamp) {
                        download.cancelled = true;
                    }
                }
            } else if (intent != null && intent.getAction() == null
                    && intent.getStringExtra("com.E.L.I.lab.dev3939.andapps071.extra.FROM_URI") != null
                    && intent.getStringExtra("com.E.L.I.lab.dev3939.andapps071.extra.TO_PATH") != null) {
                Download download = new Download(intent);
                downloads.add(download);
                executor.execute(download);
            }
            // A start that queued nothing, such as a cancel or an incomplete request, stops the
            // service at once when no download is pending.
            if (downloads.isEmpty()) {
                stopSelf(startId);
            }
        }
        // Not restarted if the process is killed, so pending downloads are dropped with it.
        return START_NOT_STICKY;
    }

    /** Stops the service once no download is left, unless a newer request has come in. */
    private void finished(Download download) {
        synchronized (downloads) {
            downloads.remove(download);
            if (downloads.isEmpty()) {
                // stopSelf with the newest id has no effect if a later start command arrived
                // first.
                stopSelf(lastStartId);
            }
        }
    }

    @Override
    public void onDestroy() {
        synchronized (downloads) {
            // Flags every remaining download; shutdown still lets queued tasks run, but each then
            // only broadcasts CANCELLED, while the running one stops at its next read.
            for (Download download : downloads) {
                download.cancelled = true;
            }
        }
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only; binding is not supported.
        return null;
    }
}
