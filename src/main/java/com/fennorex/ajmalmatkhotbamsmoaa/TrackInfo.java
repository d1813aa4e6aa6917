/*
 * TrackMetadata extends this holder, so every metadata result also carries these three fields.
 */
package com.fennorex.ajmalmatkhotbamsmoaa;

/**
 * The tags of a track that the track-info dialog shows in its artist, album and year rows. A field
 * is null when the track has no such tag.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
