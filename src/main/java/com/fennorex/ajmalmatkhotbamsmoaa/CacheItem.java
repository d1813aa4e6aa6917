/*
 * Holds one cache entry's mutable state: a CacheState, a progress count, the download path, a
 * downloaded flag and a label. All fields are public and are changed in place by whoever holds the
 * entry.
 */
package com.fennorex.ajmalmatkhotbamsmoaa;

/** One entry of the audio cache, kept by the URI of its track. */
public class CacheItem {

    /** Where the entry stands: the download states AudioCacheService sets, and the playback states the screens set. */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, STREAMING, PLAYING, STOPPED, PAUSED
    }

    public CacheState state = CacheState.NONE;
    public int progress;
    /** The file the track is downloaded to, or "" before a path is set. */
    public String path = "";
    /** True once the file at path holds the whole download. */
    public boolean downloaded;
    /**
     * Starts as "" like path, so a fresh entry has no null strings.
     */
    public String label = "";

    /** A fresh entry that stands for no cached track. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
