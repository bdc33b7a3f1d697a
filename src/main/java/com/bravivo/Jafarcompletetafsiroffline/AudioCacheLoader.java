package com.bravivo.Jafarcompletetafsiroffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache table file FILENAME from the app's files folder, registers the map under that
 * name with AudioCacheService.putCacheMap and broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or
 * ERROR, each carrying the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST = "com.bravivo.Jafarcompletetafsiroffline.AudioCacheLoader.broadcast.";

    /** Set by onDestroy on the main thread; a load still running then registers nothing. */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra("com.bravivo.Jafarcompletetafsiroffline.extra.FILENAME");
        if (fileName == null || fileName.length() == 0) {
            return;
        }
        String result;
        if (!getFileStreamPath(fileName).exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)))) {
                cacheMap.readFrom(in);
                if (cancelled) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.putCacheMap(fileName, cacheMap);
                    result = "LOADED";
                }
            } catch (FileNotFoundException ex) {
                result = "FILE_NOT_FOUND";
            } catch (IOException ex) {
                result = "ERROR";
            }
        }
        Intent localIntent = new Intent(BROADCAST + result);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
