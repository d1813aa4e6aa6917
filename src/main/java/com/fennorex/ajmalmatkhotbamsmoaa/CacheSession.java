package com.fennorex.ajmalmatkhotbamsmoaa;

/**
 * The screens' name for the audio cache store: the type of the handle a screen keeps while it is
 * connected to AudioCacheService. The store's calls are declared by AudioCacheStore, which extends
 * this type, so AudioCacheService and AudioCacheMap are both sessions.
 */
public interface CacheSession {
}
