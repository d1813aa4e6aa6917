/*
 * It has a single method, so a lambda can implement it.
 */
package com.fennorex.ajmalmatkhotbamsmoaa;

/** Receives a track's tags to show in the track-info dialog; null when there are none. */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
