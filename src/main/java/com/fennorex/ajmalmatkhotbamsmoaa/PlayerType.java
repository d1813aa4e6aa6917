/*
 * A single-constant enum, so the only ordinal it can carry is 0.
 */
package com.fennorex.ajmalmatkhotbamsmoaa;

/**
 * How the player gets a track's audio. The app has one player, which plays each track straight
 * from its source; the int PLAYER_TYPE extra carries the ordinal.
 */
public enum PlayerType {
    STREAM
}
