/*
 * Gives every screen one fixed answer, so no stored preference and no part of the Context changes
 * which player a screen builds.
 */
package com.fennorex.ajmalmatkhotbamsmoaa;

import android.content.Context;

/** The player settings the screens read when they start. */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** The app has no player setting to choose: every screen plays through the streaming player. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
