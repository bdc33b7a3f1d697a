package com.bravivo.Jafarcompletetafsiroffline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file in the app's files
 * folder and broadcasts SAVED, CANCELLED or ERROR with FILENAME. It is started with
 * startForegroundService, so it goes to the foreground as each request arrives.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST = "com.bravivo.Jafarcompletetafsiroffline.AudioCacheSaver.broadcast.";

    /** Set by onDestroy on the main thread; a save not yet begun is then dropped. */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The foreground notification of the saver and the updater, on AudioCacheService's channel. */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_cache_saving))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    /** Writes the map to the file, replacing its contents. */
    static void writeTable(Context context, String fileName, AudioCacheMap cacheMap) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
            cacheMap.writeTo(out);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_saver_notification, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra("com.bravivo.Jafarcompletetafsiroffline.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
        String result;
        if (cancelled) {
            result = "CANCELLED";
        } else if (cacheMap == null) {
            result = "ERROR";
        } else {
            try {
                writeTable(this, fileName, cacheMap);
                result = "SAVED";
            } catch (IOException ex) {
                result = "ERROR";
            }
        }
        Intent localIntent = new Intent(BROADCAST + result);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.bravivo.Jafarcompletetafsiroffline.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
