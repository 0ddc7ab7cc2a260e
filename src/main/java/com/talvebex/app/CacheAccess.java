/*
 * Answers true only when external storage is mounted for reading and writing; a read-only, removed
 * or unmounted state gives false.
 */
package com.talvebex.app;

import android.os.Environment;

/**
 * The audio cache lives on external storage, so it can be written only while that is mounted.
 */
final class CacheAccess {
    private CacheAccess() {
    }

    static boolean isAllowed() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
