/*
 * Declares only the callback that AudioCacheMap invokes after an item's status really changes.
 */
package com.talvebex.app;

/**
 * Something that keeps downloaded audio and reports changes of its items' statuses.
 */
interface AudioCacheProvider {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
