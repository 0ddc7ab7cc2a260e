/*
 * Serves download requests one at a time on a single worker thread. downloads maps each uri to the
 * start time of its latest request and is the only cancel signal: the worker checks it before
 * starting and between chunks, and ends as CANCELLED once its entry is gone or holds another time.
 * pending lets the last finished task stop the service, and every outcome goes back as a local
 * broadcast carrying the request's own extras.
 */
package com.talvebex.app;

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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads FROM_URI to TO_PATH on a worker thread with HttpURLConnection and reports by local
 * broadcasts: DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each with the intent's
 * extras. A CANCEL intent stops the downloads of its FROM_URI that started at or before its
 * TIMESTAMP. The file is written beside its target and renamed when complete, so a failed
 * download leaves no file.
 */
public class FileDownloader extends Service {
    static final String ACTION_CANCEL = "com.talvebex.app.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.talvebex.app.FileDownloader.broadcast.";
    private static final String EXTRA_TIMESTAMP = "com.talvebex.app.extra.TIMESTAMP";

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    // Start time of each running or queued download by uri; a cancelled one is removed.
    private final Map<String, Long> downloads = new ConcurrentHashMap<>();
    /**
     * Counts tasks that are queued or running; the task that brings it to zero asks the service to
     * stop.
     */
    private final AtomicInteger pending = new AtomicInteger();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        // Without TIMESTAMP the request is stamped now, so a bare cancel stops any download of the
        // uri that started before it.
        final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
        if (ACTION_CANCEL.equals(intent.getAction())) {
            final Long started = fromUri != null ? downloads.get(fromUri) : null;
            // Stamps are compared so that a cancel only stops downloads it followed: for one
            // started at 1000, a cancel stamped 1200 removes it and one stamped 900 does not.
            if (started != null && started <= timestamp) {
                downloads.remove(fromUri);
            }
        } else if (fromUri != null) {
            // Replacing an earlier entry for the uri makes that older request see itself as
            // cancelled.
            downloads.put(fromUri, timestamp);
            pending.incrementAndGet();
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    download(intent, fromUri, timestamp);
                    if (pending.decrementAndGet() == 0) {
                        // stopSelf with this id has effect only if no later start command has
                        // arrived.
                        stopSelf(startId);
                    }
                }
            });
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Interrupts the worker; queued tasks are dropped and send nothing.
        executor.shutdownNow();
        super.onDestroy();
    }

    private boolean isCancelled(String fromUri, long timestamp) {
        final Long current = downloads.get(fromUri);
        // A missing entry means cancelled or finished, and another time means a newer request for
        // the uri; the Long is unboxed for the comparison.
        return current == null || current != timestamp;
    }

    private void download(Intent intent, String fromUri, long timestamp) {
        final String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        if (isCancelled(fromUri, timestamp)) {
            send(intent, "CANCELLED");
            return;
        }
        final File target = new File(toPath);
        if (!intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false) && target.exists()) {
            // The two-argument remove clears only this request's entry, never a newer one's.
            downloads.remove(fromUri, timestamp);
            send(intent, "DOWNLOADED");
            return;
        }
        final File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        String result;
        String error = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            final String accept = intent.getStringExtra("com.talvebex.app.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            final int code = connection.getResponseCode();
            final String contentType = connection.getContentType();
            final ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.talvebex.app.extra.UNACCEPTABLE_MIME_TYPES");
            // Any 4xx or 5xx status ends as ERROR before DOWNLOADING is sent.
            if (code >= 400) {
                throw new IOException("HTTP " + code + " for " + fromUri);
            }
            // Only the part before any parameters is compared, lowercased, so list entries must be
            // lowercase to match: "Audio/MPEG; x" compares as "audio/mpeg".
            if (unacceptable != null && contentType != null && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + contentType + " for " + fromUri);
            }
            send(intent, "DOWNLOADING");
            // This is -1 when the length is unknown, and it is passed on unchanged as TOTAL_BYTES.
            final long total = connection.getContentLength();
            long done = 0;
            target.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                final byte[] buffer = new byte[16384];
                // Checked before each read, so a cancel takes effect within one 16 KB chunk; each
                // chunk also sends one PROGRESS broadcast.
                for (int n; !isCancelled(fromUri, timestamp) && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    send(new Intent(intent).putExtra("com.talvebex.app.extra.PROGRESS_BYTES", done)
                            .putExtra("com.talvebex.app.extra.TOTAL_BYTES", total), "PROGRESS");
                }
            }
            // A cancel during the final read still beats a complete copy.
            if (isCancelled(fromUri, timestamp)) {
                result = "CANCELLED";
            } else if (part.renameTo(target)) {
                result = "DOWNLOADED";
            } else {
                throw new IOException("Unable to write " + toPath);
            }
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
            error = e.getMessage();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Runs on every path; after a successful rename the part file is already gone.
            part.delete();
            downloads.remove(fromUri, timestamp);
        }
        // ERROR_MESSAGE stays null unless the outcome is ERROR.
        send(new Intent(intent).putExtra("com.talvebex.app.extra.ERROR_MESSAGE", error), result);
    }

    private void send(Intent extras, String what) {
        // The action is the prefix plus the outcome name, and the request's extras are copied so a
        // receiver can tell which download it is.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + what)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(extras));
    }
}
