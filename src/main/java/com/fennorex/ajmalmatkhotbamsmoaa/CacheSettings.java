/*
 * Fixed switches for the audio cache. Every method returns true whatever the state, and the
 * private constructor leaves only the static checks to call.
 */
package com.fennorex.ajmalmatkhotbamsmoaa;

/** The audio cache settings. Caching is on. */
public final class CacheSettings {
    private CacheSettings() {
    }

    /** Downloads and deletes go through the cache. */
    public static boolean isEnabled() {
        return true;
    }

    /** A downloaded flag is kept only while its file is still there; the screens re-check it. */
    public static boolean isDeleteEnabled() {
        return true;
    }

    /** Entries left QUEUED are downloaded again when a screen syncs its list with the cache. */
    public static boolean isResumeDownloadsEnabled() {
        return true;
    }
}
