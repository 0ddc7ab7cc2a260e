/*
 * Delegates wholly to CacheAccess, so automatic restarts follow only the external storage mount
 * state.
 */
package com.talvebex.app;

/**
 * When queued downloads may be started again without the user asking: whenever the cache can be
 * written.
 */
final class DownloadPolicy {
    private DownloadPolicy() {
    }

    static boolean canAutoDownload() {
        return CacheAccess.isAllowed();
    }
}
