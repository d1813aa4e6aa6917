/*
 * A callback with one method, given the entry's file name and its new state.
 */
package com.fennorex.ajmalmatkhotbamsmoaa;

import com.fennorex.ajmalmatkhotbamsmoaa.CacheItem.CacheState;

/** Told whenever a cache entry moves to another state. */
public interface CacheStatusListener {
    void onStatusChanged(String fileName, CacheState status);
}
