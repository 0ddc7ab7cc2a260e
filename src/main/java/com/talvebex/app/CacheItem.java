/*
 * A plain mutable record of one cached download, with a status that walks through the download and
 * playback stages.
 */
package com.talvebex.app;

/**
 * One entry of an AudioCacheMap: where the download of one uri stands and the file it goes to.
 * saved is the keep flag: the file is in the cache and kept.
 */
final class CacheItem {
    enum Status { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    /**
     * empty() hands every caller this same instance rather than a new one.
     */
    private static final CacheItem EMPTY = new CacheItem("");

    // The file's name in the cache directory, with its extension.
    String fileName;
    Status status = Status.NONE;
    boolean saved;
    int priority;
    int offset;

    CacheItem(String fileName) {
        this.fileName = fileName;
    }

    static CacheItem empty() {
        return EMPTY;
    }
}
