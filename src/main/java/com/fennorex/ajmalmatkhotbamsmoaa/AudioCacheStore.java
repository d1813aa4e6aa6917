/*
 * Keeps callers apart from AudioCacheMap, so they read and change entries by URI without knowing
 * how the entries are held or saved. Reads never add an entry; writes do.
 */
package com.fennorex.ajmalmatkhotbamsmoaa;

import com.fennorex.ajmalmatkhotbamsmoaa.CacheItem.CacheState;

/**
 * The audio cache: entries kept by the URI of their track, each with a state, a progress, the path
 * of its file, a downloaded flag and a label. Setters add the entry when the URI has none.
 */
public interface AudioCacheStore extends CacheSession {
    /** Returns the entry, or CacheItem.empty() when the URI has none. */
    CacheItem getItem(String absoluteFilePath);

    /**
     * The folder that buildItemPath places files in.
     */
    String getCacheDirectory();

    /** The listener is told of every change of an entry's state. */
    void setListener(CacheStatusListener listener);

    void setItemProgress(String absoluteFilePath, int progress);

    /**
     * Sets progress and state in one call, so a listener told of the state finds the progress
     * already stored.
     */
    void setItemProgressStatus(String absoluteFilePath, int progress, CacheState status);

    void setItemStatus(String absoluteFilePath, CacheState status);

    void setItemPath(String absoluteFilePath, String cachePath);

    void setItemFlag(String absoluteFilePath, boolean isDownloaded);

    /**
     * Unlike getItem, this tells a missing entry apart from one that only holds empty values.
     */
    boolean containsItem(String absoluteFilePath);

    /** True when the URI has an entry whose file was downloaded. */
    boolean isCached(String absoluteFilePath);

    CacheState getItemStatus(String absoluteFilePath);

    String getItemPath(String absoluteFilePath);

    String getItemLabel(String absoluteFilePath);

    /** The path in the cache directory that a download of this URI goes to. */
    String buildItemPath(String absoluteFilePath);
}
