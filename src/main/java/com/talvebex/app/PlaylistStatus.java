/*
 * Lists each stage of the playlist file's loading, expanding and saving, with its in-progress,
 * done, error and cancelled outcomes.
 */
package com.talvebex.app;

/**
 * Where Audio198885_PlaylistManager is with its playlist file. Stored by name, so constants are
 * not renamed.
 */
enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
