/*
 * Runs as a started service. Each download request is counted on the main thread, queued on one
 * worker thread that runs download and fetch, and uncounted by a message posted back to the main
 * thread. The service stops itself once the count reaches zero. A cancel request only stores a
 * time in a map that the worker consults, and every report is a local broadcast that copies the
 * request's extras.
 */
package com.mivorio.dev295341.app348891;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one download at a time on a worker thread, and reports
 * DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR by local broadcast, each with the
 * request's extras. A CANCEL request, handled here on the main thread, stops the downloads of its
 * FROM_URI requested up to its TIMESTAMP, queued or running.
 */
public class FileDownloader extends Service {

    private static final String EXTRA_PREFIX = "com.mivorio.dev295341.app348891.extra.";
    private static final String BROADCAST = "com.mivorio.dev295341.app348891.FileDownloader.broadcast.";

    /**
     * A single thread, so downloads run one after another in the order they were requested.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The time of the last cancel request of each URI, read by the worker. */
    private final Map<String, Long> cancels = new ConcurrentHashMap<String, Long>();
    /**
     * Requests queued or running; it is touched only on the main thread, in onStartCommand and in
     * the posted decrement, so it needs no locking.
     */
    private int running;
    /**
     * The newest start id; stopSelf with it stops the service only if no later request has arrived
     * since.
     */
    private int lastStartId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        lastStartId = startId;
        if ("com.mivorio.dev295341.app348891.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // Entries are never removed, and a newer cancel overwrites the time. For example, a
            // cancel stamped 1500 stops a request stamped 1000 but not one stamped 2000.
            cancels.put(intent.getStringExtra(EXTRA_PREFIX + "FROM_URI"), intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", 0));
            // With nothing queued or running, the cancel was the only work, so the service stops
            // at once.
            if (running == 0) {
                stopSelf(lastStartId);
            }
        } else {
            running++;
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    download(intent);
                    // The decrement is posted back so that running is never changed on the worker
                    // thread.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (--running == 0) {
                                stopSelf(lastStartId);
                            }
                        }
                    });
                }
            });
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        worker.shutdown();
        super.onDestroy();
    }

    /** Runs one download and reports its outcome; a file not fully downloaded is deleted. */
    private void download(Intent request) {
        File file = new File(request.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
        // The report carries every extra of the request, so FROM_URI, TO_PATH and TIMESTAMP reach
        // the receiver unchanged.
        Intent report = new Intent().putExtras(request);
        String outcome;
        try {
            outcome = fetch(request, file) ? "DOWNLOADED" : "CANCELLED";
        } catch (IOException e) {
            outcome = "ERROR";
            report.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", e.getMessage());
        }
        // A cancelled or failed download may leave a partial file, which is removed so that only
        // complete downloads stay at TO_PATH.
        if (!outcome.equals("DOWNLOADED")) {
            file.delete();
        }
        send(report.setAction(BROADCAST + outcome));
    }

    /** Copies FROM_URI into the file, reporting DOWNLOADING and PROGRESS; false once cancelled. */
    private boolean fetch(Intent request, File file) throws IOException {
        String from = request.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        long timestamp = request.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", 0);
        // Checked before DOWNLOADING is sent, so a request cancelled while queued reports only
        // CANCELLED and never opens a connection.
        if (isCancelled(from, timestamp)) {
            return false;
        }
        send(new Intent(BROADCAST + "DOWNLOADING").putExtras(request));
        HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
        try {
            connection.setRequestProperty("Accept", request.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException(code + " " + connection.getResponseMessage() + ": " + from);
            }
            String type = connection.getContentType();
            List<String> refused = request.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            // Parameters are cut off before comparing, so "audio/mpeg; charset=x" is checked as
            // "audio/mpeg". The match is exact and case-sensitive, and a missing type or list
            // skips the check.
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim())) {
                throw new IOException("Not audio (" + type + "): " + from);
            }
            long total = connection.getContentLength();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[65536];
                long done = 0;
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // Checked before each write, so after a cancel at most one more buffer is read
                    // and none is written; returning here still runs both finally blocks.
                    if (isCancelled(from, timestamp)) {
                        return false;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    send(new Intent(BROADCAST + "PROGRESS").putExtras(request)
                            .putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", done)
                            .putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total));
                }
            } finally {
                out.close();
                in.close();
            }
            return true;
        } finally {
            connection.disconnect();
        }
    }

    private boolean isCancelled(String from, long timestamp) {
        Long cancelled = cancels.get(from);
        // A cancel covers every request of that URI stamped at or before it, equal times included.
        return cancelled != null && cancelled >= timestamp;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
