/*
 * Reads the one stored audio setting, the player type, by its key from the default shared
 * preferences and returns it as a PlayerType.
 */
package com.talvebex.app;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the audio settings from the default shared preferences.
 */
final class PodcastPreferences {
    static final String PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    // An unset preference gives STREAM.
    static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException when the stored string names no PlayerType
        // constant.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
