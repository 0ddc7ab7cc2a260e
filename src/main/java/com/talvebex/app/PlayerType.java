/*
 * A single-constant enum, so every PLAYER_TYPE extra carries ordinal 0.
 */
package com.talvebex.app;

/**
 * How audio is played: streamed through AudioService's MediaPlayer. The ordinal is what the
 * PLAYER_TYPE extra carries.
 */
enum PlayerType {
    STREAM
}
