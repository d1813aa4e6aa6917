package com.fennorex.ajmalmatkhotbamsmoaa;

/** The playback service every screen binds to and drives. */
public class AudioService {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }
}
