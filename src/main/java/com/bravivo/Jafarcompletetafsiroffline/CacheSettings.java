package com.bravivo.Jafarcompletetafsiroffline;

/**
 * The app's audio cache settings: tracks are downloaded when asked, never cached ahead.
 */
final class CacheSettings {
    private CacheSettings() {
    }

    /** Whether queued tracks are downloaded ahead of playing (pre-caching). */
    static boolean isEnabled() {
        return false;
    }

    /** Whether tracks may be downloaded into and deleted from the cache. */
    static boolean isAllowed() {
        return true;
    }
}
