package com.bravivo.Jafarcompletetafsiroffline;

/**
 * Something that keeps the metadata of tracks and reports changes of their cache status.
 */
public interface MetadataLoader {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.ItemStatus status);
    }
}
