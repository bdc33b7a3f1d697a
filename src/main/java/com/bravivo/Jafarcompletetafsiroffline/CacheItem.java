package com.bravivo.Jafarcompletetafsiroffline;

/**
 * One entry of an AudioCacheMap: the cached file of a track's URL and its download and playback
 * state.
 */
public class CacheItem {
    public enum ItemStatus {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    /** A pinned item's file is kept in the cache. */
    public boolean pinned;
    /** Name of the cached file inside the cache directory; empty when there is none. */
    public String filename = "";
    public ItemStatus state = ItemStatus.NONE;
    /** Saved playback progress, in percent. */
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
