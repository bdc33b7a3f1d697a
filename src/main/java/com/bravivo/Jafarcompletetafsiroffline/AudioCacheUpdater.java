package com.bravivo.Jafarcompletetafsiroffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Records a finished download in a cache table that is not the open one: SET_DOWNLOADED marks KEY
 * downloaded and pinned at PATH in AUDIO_CACHE_FILENAME (its registered map when there is one,
 * else the file) and writes the file, then broadcasts SAVED with the request's extras (KEY, PATH,
 * AUTOPLAY, AUTOPLAY_INTENT) or ERROR with KEY. Started with startForegroundService.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.bravivo.Jafarcompletetafsiroffline.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.bravivo.Jafarcompletetafsiroffline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        String result = "SAVED";
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
            if (cacheMap == null) {
                cacheMap = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
                if (getFileStreamPath(fileName).exists()) {
                    try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)))) {
                        cacheMap.readFrom(in);
                    }
                }
            }
            cacheMap.setFilePath(key, path);
            cacheMap.setPinned(key, true);
            cacheMap.setStatus(key, CacheItem.ItemStatus.DOWNLOADED);
            AudioCacheSaver.writeTable(this, fileName, cacheMap);
        } catch (IOException ex) {
            result = "ERROR";
        }
        Intent localIntent = new Intent("com.bravivo.Jafarcompletetafsiroffline.AudioCacheUpdater.broadcast." + result);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}
