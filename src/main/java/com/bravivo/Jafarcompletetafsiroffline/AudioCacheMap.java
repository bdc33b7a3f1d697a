package com.bravivo.Jafarcompletetafsiroffline;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache table: a CacheItem for each track URL (the key), in the order they were added.
 * It holds at most its capacity of items; beyond that the eldest unpinned item is dropped and its
 * file, if one is left, deleted. Every change of an item is reported to statusListener. All
 * methods are synchronized, because the loader, the saver and CacheSyncTask use maps off the main
 * thread.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean didSucceed);
    }

    /** Placeholder for no map. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final int FORMAT_VERSION = 1;

    /** The application context, recorded by AudioCacheService, that locates the cache directory. */
    static Context appContext;

    MetadataLoader.StatusListener statusListener;
    DeleteListener deleteListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized CacheItem.ItemStatus getState(String key) {
        return getItem(key).state;
    }

    /** True when the key's file is kept in the cache. */
    public synchronized boolean isCached(String key) {
        CacheItem item = getItem(key);
        return item.pinned && item.filename.length() > 0;
    }

    /** The full path of the key's cached file, or "" when it has none. */
    public synchronized String getFilePath(String key) {
        String fileName = getFileName(key);
        return (fileName.length() > 0) ? new File(getDirectory(), fileName).getPath() : "";
    }

    public synchronized String getFileName(String key) {
        return getItem(key).filename;
    }

    /** Only the file name is kept: the file lives in getDirectory(). */
    public void setFilePath(String key, String path) {
        String fileName = (path != null) ? new File(path).getName() : "";
        CacheItem item;
        synchronized (this) {
            item = obtain(key);
            if (item == null || fileName.equals(item.filename)) {
                return;
            }
            item.filename = fileName;
        }
        notifyChanged(key, item);
    }

    public void setPinned(String key, boolean pinned) {
        CacheItem item;
        synchronized (this) {
            item = obtain(key);
            if (item == null || item.pinned == pinned) {
                return;
            }
            item.pinned = pinned;
        }
        notifyChanged(key, item);
    }

    public void setStatus(String key, CacheItem.ItemStatus status) {
        CacheItem item;
        synchronized (this) {
            item = obtain(key);
            if (item == null || item.state == status) {
                return;
            }
            item.state = status;
        }
        notifyChanged(key, item);
    }

    public void setProgress(String key, int pctComplete) {
        CacheItem item;
        synchronized (this) {
            item = obtain(key);
            if (item == null || item.progress == pctComplete) {
                return;
            }
            item.progress = pctComplete;
        }
        notifyChanged(key, item);
    }

    public void setProgressStatus(String key, int pctComplete, CacheItem.ItemStatus status) {
        setProgress(key, pctComplete);
        setStatus(key, status);
    }

    /** Takes in the other map's items; where both hold a key, the other map's item wins. */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> otherItems;
        synchronized (other) {
            otherItems = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
                if (!items.containsKey(entry.getKey()) && items.size() >= capacity) {
                    evictEldestUnpinned();
                }
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * The cache folder: "audio_cache" under the app's external files directory, or under its files
     * directory when there is no external storage.
     */
    public String getDirectory() {
        if (appContext == null) {
            return "";
        }
        File base = appContext.getExternalFilesDir(null);
        if (base == null) {
            base = appContext.getFilesDir();
        }
        return new File(base, "audio_cache").getPath();
    }

    /**
     * A path in getDirectory() named after the URL: a hash of the whole URL, then its last path
     * segment, e.g. "http://host/a/track1.mp3?x=1" gives ".../audio_cache/6f1c2a0b_track1.mp3".
     */
    public String createFilePath(String key) {
        String name = key;
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        String fileName = String.format("%08x", key.hashCode()) + (name.length() > 0 ? "_" + name : "");
        return new File(getDirectory(), fileName).getPath();
    }

    /** Writes the table: a format version, the item count, then each key and item. */
    public synchronized void writeTo(DataOutputStream out) throws IOException {
        out.writeInt(FORMAT_VERSION);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.filename);
            out.writeUTF(item.state.name());
            out.writeBoolean(item.pinned);
            out.writeInt(item.progress);
        }
        out.flush();
    }

    /** Reads a table written by writeTo into this map, without reporting the items. */
    public synchronized void readFrom(DataInputStream in) throws IOException {
        if (in.readInt() != FORMAT_VERSION) {
            throw new IOException("Unknown audio cache table format");
        }
        for (int count = in.readInt(); count > 0; count--) {
            String key = in.readUTF();
            CacheItem item = obtain(key);
            item.filename = in.readUTF();
            try {
                item.state = CacheItem.ItemStatus.valueOf(in.readUTF());
            } catch (IllegalArgumentException ex) {
                throw new IOException(ex);
            }
            item.pinned = in.readBoolean();
            item.progress = in.readInt();
        }
    }

    /**
     * The key's item, added when missing (null for a null or empty key). Adding beyond the
     * capacity drops the eldest unpinned item and deletes its file.
     */
    private CacheItem obtain(String key) {
        if (key == null || key.length() == 0) {
            return null;
        }
        CacheItem item = items.get(key);
        if (item == null) {
            if (items.size() >= capacity) {
                evictEldestUnpinned();
            }
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void evictEldestUnpinned() {
        for (Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, CacheItem> entry = it.next();
            if (!entry.getValue().pinned) {
                it.remove();
                String fileName = entry.getValue().filename;
                File file = new File(getDirectory(), fileName);
                if (fileName.length() > 0 && file.exists()) {
                    boolean didSucceed = file.delete();
                    if (deleteListener != null) {
                        deleteListener.onFileDeleted(entry.getKey(), file.getPath(), didSucceed);
                    }
                }
                return;
            }
        }
    }

    private void notifyChanged(String key, CacheItem item) {
        MetadataLoader.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, item.state);
        }
    }
}
