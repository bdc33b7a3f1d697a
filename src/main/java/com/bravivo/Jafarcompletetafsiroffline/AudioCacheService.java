/*
 * Keeps one AudioCacheMap as the current cache and drives the helper services that fill it and
 * persist it. FileDownloader fetches files, AudioCacheSaver and AudioCacheLoader write and read a
 * map by file name, and AudioCacheUpdater records a finished download in a cache file that is not
 * the current one. Their results come back as local broadcasts to the inner receivers. Those
 * receivers update the map, the pending-URI set and the active-download count, then re-broadcast
 * AudioCache.broadcast.* actions for the UI. The static cacheMaps registry links a file name to
 * its map, so a helper service is given only the name. A foreground notification lasts while
 * counted downloads run, and when the count reaches zero an unsaved change triggers a save.
 */
package com.bravivo.Jafarcompletetafsiroffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.bravivo.Jafarcompletetafsiroffline.CacheItem.ItemStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements MetadataLoader {
    /**
     * Capacity handed to every AudioCacheMap this class constructs, both the field initializer and
     * the replacements made in openCache and onCreate.
     */
    static int getCacheSize() {
        return 1024;
    }

    /**
     * Handles the reply from AudioCacheUpdater, which FileDownloaderReceiver starts when a
     * download belongs to a cache file other than the current one. Only SAVED produces a
     * DOWNLOADED broadcast. CANCELLED and ERROR only release the download's slot.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bravivo.Jafarcompletetafsiroffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.bravivo.Jafarcompletetafsiroffline.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.bravivo.Jafarcompletetafsiroffline.extra.PATH");
                    final boolean autoPlay = intent.getBooleanExtra("com.bravivo.Jafarcompletetafsiroffline.extra.AUTOPLAY", false);
                    // The autoplay PendingIntent fires before any bookkeeping, so playback starts
                    // even when the key is not pending here. A cancelled PendingIntent is silently
                    // skipped.
                    if (autoPlay) {
                        final PendingIntent autoPlayIntent = intent.getParcelableExtra("com.bravivo.Jafarcompletetafsiroffline.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException cex) {
                            }
                        }
                    }
                    // A pending key is a download this service started or saw begin, so it holds
                    // one unit of activeDownloads that must be returned. A key that is not pending
                    // still gets the DOWNLOADED broadcast but leaves the count alone.
                    if (isPending(key)) {
                        if (AudioCacheService.this.pendingUrls != null) {
                            AudioCacheService.this.pendingUrls.remove(key);
                            if (AudioCacheService.this.pendingUrls.isEmpty()) {
                                // pendingUrls uses null for "empty". addPendingUrl recreates the
                                // set and isPending checks for null, so either state is valid.
                                AudioCacheService.this.pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        // The count is clamped so surplus results cannot drive it negative. For
                        // example, with the count at 1 and two results arriving, it goes to 0 and
                        // then to -1, which is reset to 0. Reaching zero saves unsaved changes and
                        // removes the foreground notification.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.bravivo.Jafarcompletetafsiroffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.bravivo.Jafarcompletetafsiroffline.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Only a pending key is released. An unknown key is ignored, and no broadcast
                    // goes to listeners in either case.
                    if (isPending(key)) {
                        if (AudioCacheService.this.pendingUrls != null) {
                            AudioCacheService.this.pendingUrls.remove(key);
                            if (AudioCacheService.this.pendingUrls.isEmpty()) {
                                AudioCacheService.this.pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.bravivo.Jafarcompletetafsiroffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.bravivo.Jafarcompletetafsiroffline.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (AudioCacheService.this.pendingUrls != null) {
                            AudioCacheService.this.pendingUrls.remove(key);
                            if (AudioCacheService.this.pendingUrls.isEmpty()) {
                                AudioCacheService.this.pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Tracks FileDownloader results for downloads that belong to the current cache file, or whose
     * URI the current map already tracks. It mirrors each stage into the map's item status and
     * into the AudioCache.broadcast.* actions, and it drives the progress notification.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String fileName = intent.getStringExtra("com.bravivo.Jafarcompletetafsiroffline.extra.AUDIO_CACHE_FILENAME");
            // Set when the download was started against the cache file that is open now. It lets
            // results through even for a URI the current map does not contain.
            boolean forCurrentCache = false;
            if (fileName != null && fileName.equals(currentFileName)) {
                forCurrentCache = true;
            }

            if ("com.bravivo.Jafarcompletetafsiroffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.bravivo.Jafarcompletetafsiroffline.extra.FROM_URI");
                // A download seen to begin is added to pendingUrls here, but activeDownloads is
                // not increased. Only download() increments the count, through
                // showForegroundNotification.
                if (fromUri != null && fromUri.length() > 0 && (forCurrentCache || AudioCacheService.this.currentCacheMap.contains(fromUri))) {
                    String toPath = intent.getStringExtra("com.bravivo.Jafarcompletetafsiroffline.extra.TO_PATH");

                    AudioCacheService.this.currentCacheMap.setStatus(fromUri, ItemStatus.DOWNLOADING);
                    addPendingUrl(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            if ("com.bravivo.Jafarcompletetafsiroffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.bravivo.Jafarcompletetafsiroffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrentCache || AudioCacheService.this.currentCacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.bravivo.Jafarcompletetafsiroffline.extra.TO_PATH");

                        // A completed file is pinned before its status becomes DOWNLOADED, so the
                        // pin is already in place when the status listener broadcasts
                        // STATUS_CHANGE.
                        AudioCacheService.this.currentCacheMap.setPinned(fromUri, true);
                        AudioCacheService.this.currentCacheMap.setStatus(fromUri, ItemStatus.DOWNLOADED);

                        // The slot is returned for a current-cache download, or for another file's
                        // download that is still pending here. Example: a URI tracked in the
                        // current map but downloaded for a different cache file and not pending
                        // gets the broadcast without a decrement.
                        boolean isDownloading = true;
                        final boolean autoPlay = intent.getBooleanExtra("com.bravivo.Jafarcompletetafsiroffline.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            final PendingIntent autoPlayIntent = intent.getParcelableExtra("com.bravivo.Jafarcompletetafsiroffline.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException cex) {
                                }
                            }
                        }
                        if (!forCurrentCache) {
                            if (!isPending(fromUri)) {
                                isDownloading = false;
                            }
                        }
                        // The key is removed even when isDownloading is false, so a later
                        // duplicate result finds it not pending.
                        if (AudioCacheService.this.pendingUrls != null) {
                            AudioCacheService.this.pendingUrls.remove(fromUri);
                            if (AudioCacheService.this.pendingUrls.isEmpty()) {
                                AudioCacheService.this.pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (isDownloading) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download made for another cache file is handed to AudioCacheUpdater with
                    // SET_DOWNLOADED, so that file records it too. This runs whether or not the
                    // current map tracks the URI, but it needs a non-empty file name, URI and
                    // path.
                    if (!forCurrentCache) {
                        String toPath = intent.getStringExtra("com.bravivo.Jafarcompletetafsiroffline.extra.TO_PATH");
                        if (fileName != null && fileName.length() > 0
                                && fromUri != null && fromUri.length() > 0
                                && toPath != null && toPath.length() > 0) {
                            final Intent serviceIntent = new Intent("com.bravivo.Jafarcompletetafsiroffline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All downloader extras are copied first, so autoplay data travels
                                // along. The three explicit puts then set the names the updater
                                // reads, overriding any copied value with the same key.
                                serviceIntent.putExtras(intent.getExtras());
                            }
                            serviceIntent.putExtra("com.bravivo.Jafarcompletetafsiroffline.extra.AUDIO_CACHE_FILENAME", fileName);
                            serviceIntent.putExtra("com.bravivo.Jafarcompletetafsiroffline.extra.KEY", fromUri);
                            serviceIntent.putExtra("com.bravivo.Jafarcompletetafsiroffline.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            } else if ("com.bravivo.Jafarcompletetafsiroffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.bravivo.Jafarcompletetafsiroffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrentCache || AudioCacheService.this.currentCacheMap.contains(fromUri)) {
                        long progress = intent.getLongExtra("com.bravivo.Jafarcompletetafsiroffline.extra.PROGRESS_BYTES", 0);
                        long fileSize = intent.getLongExtra("com.bravivo.Jafarcompletetafsiroffline.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.bravivo.Jafarcompletetafsiroffline.extra.TO_PATH");
                        // The notification text is the last path segment, with '/' tried before
                        // '\\'. Example: "/data/audio/a12.mp3" gives "a12.mp3", a path with no
                        // separator is used whole, and a null path gives "".
                        String shortTitle = "";
                        if (toPath != null) {
                            shortTitle = toPath;
                            int delimiterIndex = toPath.lastIndexOf('/');
                            if (delimiterIndex < 0) {
                                delimiterIndex = toPath.lastIndexOf('\\');
                            }
                            if (delimiterIndex >= 0) {
                                shortTitle = toPath.substring(delimiterIndex + 1);
                            }
                        }
                        // The notification reuses the foreground id, so each progress event
                        // replaces the foreground notification in place. A total of 0 bytes passes
                        // a maximum of 0. The shared builder keeps this content text until it is
                        // set again.
                        Notification notification = getNotificationBuilder()
                                .setContentText(shortTitle)
                                .setProgress((int) fileSize, (int) progress, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("com.bravivo.Jafarcompletetafsiroffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.bravivo.Jafarcompletetafsiroffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrentCache || AudioCacheService.this.currentCacheMap.contains(fromUri)) {
                        AudioCacheService.this.currentCacheMap.setStatus(fromUri, ItemStatus.CANCELLED);
                        // The status is always set to CANCELLED for a matching URI. The slot is
                        // returned only for current-cache or pending downloads, as in DOWNLOADED.
                        if (forCurrentCache || isPending(fromUri)) {
                            if (AudioCacheService.this.pendingUrls != null) {
                                AudioCacheService.this.pendingUrls.remove(fromUri);
                                if (AudioCacheService.this.pendingUrls.isEmpty()) {
                                    AudioCacheService.this.pendingUrls = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.bravivo.Jafarcompletetafsiroffline.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.bravivo.Jafarcompletetafsiroffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrentCache || AudioCacheService.this.currentCacheMap.contains(fromUri)) {
                        AudioCacheService.this.currentCacheMap.setStatus(fromUri, ItemStatus.ERROR);

                        // A downloader message is sent in the FILE extra of the ERROR broadcast.
                        // Without a message, broadcastError sends FILE as "". The item status is
                        // set to ERROR in both cases.
                        String errorMsg = intent.getStringExtra("com.bravivo.Jafarcompletetafsiroffline.extra.ERROR_MESSAGE");
                        if (errorMsg != null && errorMsg.length() > 0) {
                            final Intent localIntent = new Intent();
                            localIntent.setAction("com.bravivo.Jafarcompletetafsiroffline.AudioCache.broadcast.ERROR");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            localIntent.putExtra("com.bravivo.Jafarcompletetafsiroffline.extra.FILE", errorMsg);
                            localBroadcastManager.sendBroadcast(localIntent);
                        } else {
                            broadcastError();
                        }

                        if (forCurrentCache || isPending(fromUri)) {
                            if (AudioCacheService.this.pendingUrls != null) {
                                AudioCacheService.this.pendingUrls.remove(fromUri);
                                if (AudioCacheService.this.pendingUrls.isEmpty()) {
                                    AudioCacheService.this.pendingUrls = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reacts to AudioCacheLoader results. A plain load finishes opening the current file. A
     * MERGE_AND_DELETE load folds another file's map into the current one and then removes that
     * file. CANCELLED, FILE_NOT_FOUND and ERROR for a plain load only count when they match
     * loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bravivo.Jafarcompletetafsiroffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.bravivo.Jafarcompletetafsiroffline.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // Merging is skipped when the loaded name is the current file, so the current
                    // file cannot be deleted this way. It also needs the loader to have left a map
                    // registered under that name.
                    if (intent.getBooleanExtra("com.bravivo.Jafarcompletetafsiroffline.extra.MERGE_AND_DELETE", false)) {
                        boolean hasMerged = false;
                        if (!fileName.equals(currentFileName)) {
                            AudioCacheMap cacheMap = getCacheMap(fileName);
                            if (cacheMap != null) {
                                cacheMap.deleteListener = deleteListener;
                                cacheMap.statusListener = broadcastStatusListener;
                                // The current map's entries are merged into the loaded map, which
                                // then becomes current. Attaching both listeners first means later
                                // changes and deletions are broadcast.
                                if (cacheMap != AudioCacheService.this.currentCacheMap && AudioCacheService.this.currentCacheMap != null) {
                                    cacheMap.mergeFrom(AudioCacheService.this.currentCacheMap);
                                }
                                currentCacheMap = cacheMap;
                                // The merged map is registered under the current file name. The
                                // next save of the current file therefore writes the merged
                                // content, while currentFileName itself stays unchanged.
                                putCacheMap(currentFileName, currentCacheMap);

                                // The merged file lives in app-private storage (getFileStreamPath)
                                // and is deleted in the background. The delete result is ignored.
                                File tablePath = getFileStreamPath(fileName);
                                String tablePathStr = tablePath.getAbsolutePath();
                                if (tablePath.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public final void onDeleteResult(boolean result) {
                                        }
                                    }).execute(tablePathStr);
                                }
                                // The merged file is flagged not-found in preferences and dropped
                                // from the registry, so isNotFound reports it gone even if the
                                // background delete fails.
                                markNotFound(AudioCacheService.this, fileName);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(fileName);
                                }
                                hasMerged = true;
                            }
                        }
                        if (hasMerged) {
                            // Stamping a change makes hasUnsavedChanges true, so the merged map is
                            // saved the next time saveIfChanged runs.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName)) {
                        // forceMerge keeps any edits made to the placeholder map since openCache
                        // started this load. Those entries are merged into the loaded map before
                        // it becomes current.
                        openCache(fileName, true);
                        if (fileName.equals(queuedFileName)) {
                            queuedFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        // loadingFileName is cleared only after openCache. If the registry had no
                        // map for a load that is still in progress, openCache's loadCache sees the
                        // same name and does not start a second load.
                        loadingFileName = "";
                    }
                }

            } else if ("com.bravivo.Jafarcompletetafsiroffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.bravivo.Jafarcompletetafsiroffline.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.bravivo.Jafarcompletetafsiroffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.bravivo.Jafarcompletetafsiroffline.extra.FILENAME");
                // With the merge flag, a missing file is only remembered in preferences. No error
                // reaches listeners, because the current cache is not affected.
                if (intent.getBooleanExtra("com.bravivo.Jafarcompletetafsiroffline.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.bravivo.Jafarcompletetafsiroffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.bravivo.Jafarcompletetafsiroffline.extra.FILENAME");
                // Errors from merge loads are dropped. Only the plain load in progress reports an
                // error and frees loadingFileName.
                if (!intent.getBooleanExtra("com.bravivo.Jafarcompletetafsiroffline.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results for the save recorded in savingFileName. A result for any
     * other name is ignored. Every outcome frees the slot and then starts the queued load, if one
     * was set, so a load never overlaps the save that preceded it.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bravivo.Jafarcompletetafsiroffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.bravivo.Jafarcompletetafsiroffline.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // lastSavedTime is the time the save started, so a change stamped while it ran
                    // stays unsaved. After CANCELLED or ERROR it stays unchanged, and
                    // hasUnsavedChanges stays true.
                    lastSavedTime = saveStartTime;
                    broadcastSaved(fileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.bravivo.Jafarcompletetafsiroffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.bravivo.Jafarcompletetafsiroffline.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.bravivo.Jafarcompletetafsiroffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.bravivo.Jafarcompletetafsiroffline.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * currentFileName starts empty, so saveIfChanged and the SAVE_CACHE and LOAD_CACHE fallbacks
     * do nothing until openCache sets a name.
     */
    public AudioCacheService() {
        super();
        currentFileName = "";
    }

    /**
     * Assigned in onCreate. Every broadcast helper and receiver registration uses it, so none of
     * them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Called by AudioCacheMap when it deletes a cached file. Success broadcasts DELETED with the
     * key and path. Failure broadcasts ERROR with the key and a formatted message naming the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean didSucceed) {
            if (didSucceed) {
                broadcastDeleted(key, path);
                return;
            }
            broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Field initializers run in textual order, so deleteListener must stay declared above this
     * line or the map receives null. The status listener is declared later and is attached in
     * onCreate.
     */
    AudioCacheMap currentCacheMap = new AudioCacheMap(getCacheSize(), deleteListener);
    // Records the change and forwards every status update as a local broadcast
    private MetadataLoader.StatusListener broadcastStatusListener = new MetadataLoader.StatusListener() {
        @Override
        public final void onStatusChanged(String key, ItemStatus status) {
            lastChangeTime = System.currentTimeMillis();
            final Intent localIntent = new Intent();
            localIntent.setAction("com.bravivo.Jafarcompletetafsiroffline.AudioCache.broadcast.STATUS_CHANGE");
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.putExtra("com.bravivo.Jafarcompletetafsiroffline.extra.STATUS", status.name());
            localIntent.putExtra("com.bravivo.Jafarcompletetafsiroffline.extra.FILE", key);
            localBroadcastManager.sendBroadcast(localIntent);
            if (externalStatusListener != null) {
                externalStatusListener.onStatusChanged(key, status);
            }
        }
    };
    /**
     * Receives every status change after the local broadcast is sent. It is skipped while null.
     */
    private MetadataLoader.StatusListener externalStatusListener;
    /**
     * Name of the cache file the current map belongs to. An empty name means no file is open, and
     * closeCache resets it to that.
     */
    String currentFileName;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs whose download result this service is still waiting for. download() uses it to avoid
     * starting a duplicate, and the receivers use it to decide whether a result returns an
     * activeDownloads slot.
     */
    private Set<String> pendingUrls;
    /**
     * Number of downloads started by download() that have not yet reported DOWNLOADED, CANCELLED
     * or ERROR. When it drops to zero the foreground notification ends.
     */
    private int activeDownloads;
    /**
     * Name of the save in progress, or "" when none. It blocks a second save of the same file and
     * filters saver results.
     */
    private String savingFileName;
    /**
     * Name of the load in progress, or "" when none. It blocks a duplicate load and filters loader
     * results.
     */
    private String loadingFileName;
    /**
     * A file to load once the running save finishes. The saver receiver starts it, and loadCache
     * clears it when that file's load begins.
     */
    private String queuedFileName = "";
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Static, so it outlives any one service instance. A saver started from onDestroy still
     * resolves the map by name after currentCacheMap has been cleared. It is created lazily by
     * putCacheMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Set by the status listener and by completed loads and merges. It is compared against
     * lastSavedTime.
     */
    private long lastChangeTime;
    /**
     * Copied from saveStartTime on a successful save, never from the finish time.
     */
    private long lastSavedTime;
    /**
     * Recorded just before the saver starts, so changes stamped during the save count as unsaved.
     */
    private long saveStartTime;

    /**
     * Each call takes one activeDownloads slot and re-issues startForeground with the same id, so
     * concurrent downloads share one notification.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * An empty or null name is ignored. A null map removes the entry instead of storing it,
     * because ConcurrentHashMap does not accept null values.
     */
    public static void putCacheMap(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(fileName, cacheMap);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Reads the flag markNotFound writes, from the private "AudioCacheService" preferences.
     * fileName must not be null, and an empty name returns false without reading.
     */
    static boolean isNotFound(Context context, String fileName) {
        boolean notFound = false;
        if (fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + fileName, false);
            }
        }
        return notFound;
    }

    /**
     * Nothing starts for an empty name or a null map. The saver intent carries only the file name,
     * so the map must be in the registry when the saver runs.
     */
    private void startSaver(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMap != null) {
                // A second request for the file already being saved is dropped. Changes made after
                // saveStartTime still show as unsaved and go out with a later save. Starting a
                // different file replaces savingFileName, so the earlier save's result no longer
                // matches and is ignored.
                if (!fileName.equals(savingFileName)) {
                    final Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
                    putCacheMap(fileName, cacheMap);
                    serviceIntent.putExtra("com.bravivo.Jafarcompletetafsiroffline.extra.FILENAME", fileName);
                    savingFileName = fileName;
                    saveStartTime = System.currentTimeMillis();
                    ContextCompat.startForegroundService(this, serviceIntent);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map is registered, or when no map is
     * registered under that name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(fileName);
        }
        return null;
    }

    /**
     * apply() writes the flag asynchronously. isNotFound reads the in-memory preferences, so it
     * sees the value at once.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putBoolean("notfound_" + fileName, true);
                    ed.apply();
                }
            }
        }
    }

    /**
     * Saves the current map under currentFileName only when a change is newer than the last save.
     * With no open file, startSaver does nothing.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, currentCacheMap);
        }
    }

    /**
     * Sent when download() finds the file already on disk and no download is needed.
     */
    private void broadcastAlreadyInCache(String key, String path) {
        final Intent localIntent = new Intent();
        localIntent.setAction("com.bravivo.Jafarcompletetafsiroffline.AudioCache.broadcast.ALREADY_IN_CACHE");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.bravivo.Jafarcompletetafsiroffline.extra.FROM_URI", key);
        localIntent.putExtra("com.bravivo.Jafarcompletetafsiroffline.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * All item setters below forward to the current map and do nothing after onDestroy has cleared
     * it. The map's status listener turns each status change into a broadcast.
     */
    public final void setItemPinned(String key, boolean isPinned) {
        if (currentCacheMap != null) {
            currentCacheMap.setPinned(key, isPinned);
        }
    }

    /**
     * Example: a change stamped at 1000 and a save started at 1200 gives lastSavedTime 1200 after
     * SAVED, so this returns false. A change stamped at 1300 while that save ran leaves it true.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSavedTime;
    }

    /**
     * Built once and reused on the "audio_cache" channel that onCreate creates. Callers set
     * content text on this shared builder, so the last value stays until replaced.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            final String title = getString(R.string.status_downloading);
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(title)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void addPendingUrl(String pendingUrl) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(pendingUrl);
    }

    /**
     * Saves the current map under any given name, even one other than currentFileName, which is
     * how SAVE_CACHE can target an explicit file.
     */
    final void saveCache(String fileName) {
        startSaver(fileName, currentCacheMap);
    }

    /**
     * The open file stops being the current one. Its map stays registered by name, so a saver
     * started just before still finds it.
     */
    final void closeCache(String fileName) {
        if (fileName != null && fileName.equals(currentFileName)) {
            currentFileName = "";
        }
    }

    public final void setItemProgress(String key, int pctComplete) {
        if (currentCacheMap != null) {
            currentCacheMap.setProgress(key, pctComplete);
        }
    }

    public final void setItemProgressStatus(String key, int pctComplete, ItemStatus status) {
        if (currentCacheMap != null) {
            currentCacheMap.setProgressStatus(key, pctComplete, status);
        }
    }

    public final void setItemStatus(String key, ItemStatus status) {
        if (currentCacheMap != null) {
            currentCacheMap.setStatus(key, status);
        }
    }

    /**
     * Sent for both current-cache downloads and downloads confirmed by AudioCacheUpdater.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        final Intent localIntent = new Intent();
        localIntent.setAction("com.bravivo.Jafarcompletetafsiroffline.AudioCache.broadcast.DOWNLOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.bravivo.Jafarcompletetafsiroffline.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.bravivo.Jafarcompletetafsiroffline.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Makes fileName current. If no map is registered for it, an empty placeholder is installed
     * and registered at once and the loader is started; the LOADED result later merges the
     * placeholder into the real map. If a map exists it is adopted, after merging the outgoing map
     * into it when forceMerge is set.
     */
    final void openCache(String fileName, boolean forceMerge) {
        final AudioCacheMap cacheMap = getCacheMap(fileName);
        // In this branch the previously current map is replaced without merging. Only edits made
        // to the new placeholder survive the load.
        if (cacheMap == null) {
            currentCacheMap = new AudioCacheMap(getCacheSize(), deleteListener);
            currentCacheMap.statusListener = broadcastStatusListener;
            putCacheMap(fileName, currentCacheMap);
            loadCache(fileName);
        } else {
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener = broadcastStatusListener;
            if (forceMerge && currentCacheMap != null && cacheMap != currentCacheMap) {
                cacheMap.mergeFrom(currentCacheMap);
            }
            currentCacheMap = cacheMap;
        }
        // The name is set before any loader result can arrive, so the LOADED handler's
        // currentFileName check matches this load.
        currentFileName = fileName;
    }

    /**
     * Returns "" when no map exists, so callers get an empty string rather than null.
     */
    public final String getCacheDirectory() {
        if (currentCacheMap != null) {
            return currentCacheMap.getDirectory();
        }
        return "";
    }

    /**
     * Returns true when the URI is already pending, when a cached file still exists on disk
     * (status set to READY), or when a download was started. Returns false when there is no map,
     * the URI is empty, or CacheSettings disallows downloads. overwriteExisting only decides
     * whether the cached-file shortcut is taken.
     */
    public final boolean download(String fromUri, boolean overwriteExisting, boolean autoPlayDownloaded, PendingIntent autoPlayIntent) {
        if (isPending(fromUri)) {
            return true;
        }

        if (currentCacheMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                // A cached entry whose file has vanished falls through to a fresh download at a
                // newly created path.
                if (!overwriteExisting && currentCacheMap.isCached(fromUri)) {
                    String path = currentCacheMap.getFilePath(fromUri);
                    if (new File(path).exists()) {
                        currentCacheMap.setStatus(fromUri, ItemStatus.READY);
                        broadcastAlreadyInCache(fromUri, path);
                        return true;
                    }
                }

                if (CacheSettings.isAllowed()) {
                    currentCacheMap.setStatus(fromUri, ItemStatus.QUEUED);

                    // mkdirs is called on the cache directory on every download and ignores an
                    // existing directory.
                    final File downloadFile = new File(currentCacheMap.getDirectory());
                    downloadFile.mkdirs();

                    // A new path is created and stored before the intent reads it back, so the map
                    // and the downloader agree on the target file.
                    String newPath = currentCacheMap.createFilePath(fromUri);
                    currentCacheMap.setFilePath(fromUri, newPath);

                    final Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra("com.bravivo.Jafarcompletetafsiroffline.extra.FROM_URI", fromUri);
                    downloadIntent.putExtra("com.bravivo.Jafarcompletetafsiroffline.extra.TO_PATH", currentCacheMap.getFilePath(fromUri));
                    // The downloader is asked for audio and told to reject text/html responses.
                    downloadIntent.putExtra("com.bravivo.Jafarcompletetafsiroffline.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("com.bravivo.Jafarcompletetafsiroffline.extra.AUTOPLAY", autoPlayDownloaded);
                    downloadIntent.putExtra("com.bravivo.Jafarcompletetafsiroffline.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    downloadIntent.putExtra("com.bravivo.Jafarcompletetafsiroffline.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoPlayIntent != null) {
                        downloadIntent.putExtra("com.bravivo.Jafarcompletetafsiroffline.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    }
                    downloadIntent.putExtra("com.bravivo.Jafarcompletetafsiroffline.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    downloadIntent.putStringArrayListExtra("com.bravivo.Jafarcompletetafsiroffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                    // Only a started download counts in activeDownloads; its result gives the count back.
                    showForegroundNotification(getNotificationBuilder().setContentText("").build());
                    // The service is already in the foreground before the downloader starts. The
                    // URI is marked pending right after, so a second call for it returns true
                    // without restarting.
                    startService(downloadIntent);
                    addPendingUrl(fromUri);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Plain queued download with no overwrite, no autoplay and no PendingIntent.
     */
    public final boolean enqueueDownload(String fromUri) {
        return download(fromUri, false /* overwrite */, false /* autoPlay */, null /* autoPlayIntent */);
    }

    /**
     * Returns true whenever the URI is cached in the current map, even if the path is empty or the
     * delete is still running. Otherwise it returns false. An existing file is deleted in the
     * background. A file already missing is unpinned and set to READY with no broadcast.
     */
    public final boolean deleteFile(final String fromUri) {
        if (currentCacheMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                if (CacheSettings.isAllowed()) {
                    if (currentCacheMap.isCached(fromUri)) {
                        final String filePath = currentCacheMap.getFilePath(fromUri);
                        if (filePath != null && filePath.length() > 0) {
                            if (new File(filePath).exists()) {
                                // The callback reads currentCacheMap when the delete finishes, so
                                // it updates whichever map is current at that moment.
                                new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                    @Override
                                    public final void onDeleteResult(boolean didSucceed) {
                                        if (didSucceed) {
                                            currentCacheMap.setPinned(fromUri, false);
                                            currentCacheMap.setStatus(fromUri, ItemStatus.READY);
                                            broadcastDeleted(fromUri, filePath);
                                        } else {
                                            broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, filePath));
                                        }
                                    }
                                }).execute(filePath);
                            } else {
                                currentCacheMap.setPinned(fromUri, false);
                                currentCacheMap.setStatus(fromUri, ItemStatus.READY);
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public final CacheItem getItem(String fromUri) {
        if (currentCacheMap != null) {
            return currentCacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    /**
     * Tracked means the map has an entry for the URI. isCached is the map's own cached test, which
     * download uses before checking that the file exists.
     */
    public final boolean isTracked(String fromUri) {
        if (currentCacheMap != null) {
            return currentCacheMap.contains(fromUri);
        }
        return false;
    }

    public final boolean isCached(String fromUri) {
        if (currentCacheMap != null) {
            return currentCacheMap.isCached(fromUri);
        }
        return false;
    }

    public final String getFilePath(String fromUri) {
        if (currentCacheMap != null) {
            return currentCacheMap.getFilePath(fromUri);
        }
        return "";
    }

    public final String getFileName(String fromUri) {
        if (currentCacheMap != null) {
            return currentCacheMap.getFileName(fromUri);
        }
        return "";
    }

    /**
     * A repeat request for the load in progress is dropped. Requesting a different file replaces
     * loadingFileName, so results for the earlier load stop matching. Starting the queued file
     * clears the queue.
     */
    final void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(loadingFileName)) {
                final Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
                serviceIntent.putExtra("com.bravivo.Jafarcompletetafsiroffline.extra.FILENAME", fileName);
                loadingFileName = fileName;
                startService(serviceIntent);
                if (fileName.equals(queuedFileName)) {
                    queuedFileName = "";
                }
            }
        }
    }

    final void broadcastDeleted(String fromUri, String path) {
        final Intent localIntent = new Intent();
        localIntent.setAction("com.bravivo.Jafarcompletetafsiroffline.AudioCache.broadcast.DELETED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.bravivo.Jafarcompletetafsiroffline.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.bravivo.Jafarcompletetafsiroffline.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastDownloading(String fromUri, String toPath) {
        final Intent localIntent = new Intent();
        localIntent.setAction("com.bravivo.Jafarcompletetafsiroffline.AudioCache.broadcast.DOWNLOADING");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.bravivo.Jafarcompletetafsiroffline.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.bravivo.Jafarcompletetafsiroffline.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastError() {
        final Intent localIntent = new Intent();
        localIntent.setAction("com.bravivo.Jafarcompletetafsiroffline.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.bravivo.Jafarcompletetafsiroffline.extra.FILE", "");
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * The key goes in FILE and the message in ERROR_MESSAGE. broadcastError sends FILE as "" with
     * no message.
     */
    final void broadcastErrorFor(String fileName, String errorMsg) {
        final Intent localIntent = new Intent();
        localIntent.setAction("com.bravivo.Jafarcompletetafsiroffline.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.bravivo.Jafarcompletetafsiroffline.extra.ERROR_MESSAGE", errorMsg);
        localIntent.putExtra("com.bravivo.Jafarcompletetafsiroffline.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * The loaded, saved and cancelled broadcasts carry the cache file name under FILENAME, not a
     * URI.
     */
    final void broadcastLoaded(String fileName) {
        final Intent localIntent = new Intent();
        localIntent.setAction("com.bravivo.Jafarcompletetafsiroffline.AudioCache.broadcast.LOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.bravivo.Jafarcompletetafsiroffline.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastSaved(String fileName) {
        final Intent localIntent = new Intent();
        localIntent.setAction("com.bravivo.Jafarcompletetafsiroffline.AudioCache.broadcast.SAVED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.bravivo.Jafarcompletetafsiroffline.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastCancelled(String fileName) {
        final Intent localIntent = new Intent();
        localIntent.setAction("com.bravivo.Jafarcompletetafsiroffline.AudioCache.broadcast.CANCELLED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.bravivo.Jafarcompletetafsiroffline.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Null-safe for a missing set or a null key, both of which return false.
     */
    final boolean isPending(String urlKey) {
        return (pendingUrls != null) && (urlKey != null) && pendingUrls.contains(urlKey);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder wrapping this service instance.
        return new LocalBinder<AudioCacheService>(this);
    }

    /**
     * Prepares broadcasting, the notification channel and the current map's listeners, then
     * registers the four result receivers. This must complete before any download, save or load,
     * because all of them broadcast through localBroadcastManager.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // AudioCacheMap receives the application context through a static field, so maps can use
        // it without a service reference.
        AudioCacheMap.appContext = getApplicationContext();

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. The channel uses low importance, is
        // hidden on the lock screen and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel mChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        // EMPTY is AudioCacheMap's shared instance and is swapped for a private map so edits never
        // touch the shared object.
        if (currentCacheMap == null || currentCacheMap == AudioCacheMap.EMPTY) {
            currentCacheMap = new AudioCacheMap(getCacheSize(), deleteListener);
        }

        // Attached here, not at field initialization, because the listener field is declared after
        // currentCacheMap.
        currentCacheMap.statusListener = broadcastStatusListener;

        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.bravivo.Jafarcompletetafsiroffline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.bravivo.Jafarcompletetafsiroffline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.bravivo.Jafarcompletetafsiroffline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.bravivo.Jafarcompletetafsiroffline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.bravivo.Jafarcompletetafsiroffline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            final IntentFilter filter =
                    new IntentFilter("com.bravivo.Jafarcompletetafsiroffline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.bravivo.Jafarcompletetafsiroffline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.bravivo.Jafarcompletetafsiroffline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Registering the saver receiver resets the save slot. onDestroy does the same on
                // unregistering, and the loader's slot is handled likewise below.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            final IntentFilter filter =
                    new IntentFilter("com.bravivo.Jafarcompletetafsiroffline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.bravivo.Jafarcompletetafsiroffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.bravivo.Jafarcompletetafsiroffline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.bravivo.Jafarcompletetafsiroffline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            final IntentFilter filter =
                    new IntentFilter("com.bravivo.Jafarcompletetafsiroffline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.bravivo.Jafarcompletetafsiroffline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.bravivo.Jafarcompletetafsiroffline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Dispatches start commands by action. START does nothing and only keeps the service started.
     * SAVE_CACHE and LOAD_CACHE fall back to the open file when no name is given. SET_ITEM is
     * accepted without effect.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.bravivo.Jafarcompletetafsiroffline.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.bravivo.Jafarcompletetafsiroffline.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.bravivo.Jafarcompletetafsiroffline.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }

            // ONLY_IF_CHANGED skips the save when no change is newer than the last successful
            // save. Without it, the save always starts unless that file is already being saved.
            boolean onlyIfChanged = intent.getBooleanExtra("com.bravivo.Jafarcompletetafsiroffline.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.bravivo.Jafarcompletetafsiroffline.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.bravivo.Jafarcompletetafsiroffline.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }

            loadCache(fileName);
        } else if (action.equals("com.bravivo.Jafarcompletetafsiroffline.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.bravivo.Jafarcompletetafsiroffline.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.bravivo.Jafarcompletetafsiroffline.extra.FROM_URI");
            boolean overwriteExisting = intent.getBooleanExtra("com.bravivo.Jafarcompletetafsiroffline.extra.OVERWRITE", false);
            boolean autoPlayDownloaded = intent.getBooleanExtra("com.bravivo.Jafarcompletetafsiroffline.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.bravivo.Jafarcompletetafsiroffline.extra.AUTOPLAY_INTENT");
            download(fromUri, overwriteExisting, autoPlayDownloaded, autoPlayIntent);
        } else if (action.equals("com.bravivo.Jafarcompletetafsiroffline.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.bravivo.Jafarcompletetafsiroffline.extra.FROM_URI");
            deleteFile(fromUri);
        }
        // With START_NOT_STICKY the system does not recreate a killed service unless start intents
        // are still pending.
        return Service.START_NOT_STICKY;
    }

    /**
     * Returning true makes the system call onRebind when a client binds again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Receivers are unregistered first, so late results cannot touch state during teardown.
     * Because the saver receiver is removed and savingFileName cleared, the final save below
     * always starts and its result is never received.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The static registry still holds the map under currentFileName, so the saver can read it
        // after currentCacheMap is set to null below.
        saveIfChanged();
        if (currentCacheMap != null) {
            currentCacheMap.statusListener = null;
            currentCacheMap.deleteListener = null;
        }
        // Detaching the listeners stops the map from broadcasting through this destroyed service
        // if other code keeps using it.
        currentCacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

}
