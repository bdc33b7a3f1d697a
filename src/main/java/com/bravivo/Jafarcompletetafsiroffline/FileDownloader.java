package com.bravivo.Jafarcompletetafsiroffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH over HTTP(S), one request at a time, and reports each step as a
 * local broadcast (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR) carrying all the request's
 * extras. The CANCEL action stops the running download of its FROM_URI and skips queued ones.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.bravivo.Jafarcompletetafsiroffline.extra.";
    private static final String ACTION_CANCEL = "com.bravivo.Jafarcompletetafsiroffline.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.bravivo.Jafarcompletetafsiroffline.FileDownloader.broadcast.";
    /** PROGRESS is broadcast at most this often. */
    private static final long PROGRESS_INTERVAL_MS = 500;

    /**
     * Written by onStartCommand on the main thread and read by the worker thread. A URI stays in
     * cancelledUris until the worker reaches the CANCEL intent, that is, until every download queued
     * before it has been skipped.
     */
    private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());
    private volatile String currentUri;
    private volatile boolean currentCancelled;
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
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (fromUri != null) {
                cancelledUris.add(fromUri);
                if (fromUri.equals(currentUri)) {
                    currentCancelled = true;
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelledUris.remove(fromUri);
            return;
        }
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        if (fromUri == null || toPath == null) {
            return;
        }
        currentCancelled = false;
        currentUri = fromUri;
        if (cancelledUris.contains(fromUri)) {
            currentCancelled = true;
        }
        String error = null;
        if (!currentCancelled) {
            broadcast("DOWNLOADING", intent);
            try {
                error = download(intent, fromUri, new File(toPath));
            } catch (IOException ex) {
                error = ex.toString();
            }
        }
        currentUri = null;
        if (currentCancelled) {
            broadcast("CANCELLED", intent);
        } else if (error != null) {
            broadcast("ERROR", new Intent(intent).putExtra(EXTRA + "ERROR_MESSAGE", error));
        } else {
            broadcast("DOWNLOADED", intent);
        }
    }

    /**
     * Copies the answer to the file; returns an error message when the server's answer is refused
     * (not a 2xx status, or one of the UNACCEPTABLE_MIME_TYPES). A copy that fails or is cancelled
     * is deleted.
     */
    private String download(Intent intent, String fromUri, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                return getString(R.string.download_error_http, code, connection.getResponseMessage());
            }
            String mimeType = connection.getContentType();
            if (mimeType != null) {
                mimeType = mimeType.split(";")[0].trim().toLowerCase(Locale.US);
                List<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                if (unacceptable != null && unacceptable.contains(mimeType)) {
                    return getString(R.string.download_error_mime_type, mimeType);
                }
            }
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            long lastProgressTime = 0;
            boolean complete = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                while (!currentCancelled && (count = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MS) {
                        lastProgressTime = now;
                        Intent progress = new Intent(intent);
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", progressBytes);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", totalBytes);
                        broadcast("PROGRESS", progress);
                    }
                }
                complete = !currentCancelled;
            } finally {
                if (!complete) {
                    file.delete();
                }
            }
            return null;
        } finally {
            connection.disconnect();
        }
    }

    private void broadcast(String name, Intent request) {
        Intent localIntent = new Intent(BROADCAST + name);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtras(request);
        broadcastManager.sendBroadcast(localIntent);
    }
}
