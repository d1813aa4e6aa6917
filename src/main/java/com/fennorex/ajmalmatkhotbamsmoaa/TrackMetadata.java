/*
 * Adds a fixed description and stream-status counters, which a parser sets field by field after
 * construction. The instance from empty() is shared, so its public fields are seen by every
 * holder.
 */
package com.fennorex.ajmalmatkhotbamsmoaa;

/**
 * What a track-info task found: for a live stream, its server's status (the song now playing,
 * online flag, listener counts and bitrate); for a file or asset, its tags, with the title tag as
 * the description. A field that the source does not give stays 0 or null.
 */
public class TrackMetadata extends TrackInfo {

    private static final TrackMetadata EMPTY = new TrackMetadata("");

    private final String description;

    /** Non-zero when the stream is up. */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;

    /** @param description the title of what is playing; null is taken as "" */
    public TrackMetadata(String description) {
        // Null becomes "", so getDescription() never returns null.
        this.description = (description != null) ? description : "";
    }

    /** The shared result that stands for no metadata; callers compare it by identity. */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    /** The title of what is playing, "" when unknown. */
    public String getDescription() {
        return description;
    }
}
