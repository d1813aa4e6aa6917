/*
 * Keeps one CacheItem per track URI in a HashMap. Setters create the entry on first use through
 * item(), while getters fall back to CacheItem.empty() and never add one. The map parcels itself
 * as a count followed by six fields per entry, in the order CREATOR reads them back.
 * AudioCacheSaver writes exactly this layout to disk and AudioCacheLoader rebuilds from it.
 */
package com.fennorex.ajmalmatkhotbamsmoaa;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.fennorex.ajmalmatkhotbamsmoaa.CacheItem.CacheState;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache as a map from track URI to entry. It is Parcelable, so AudioCacheService can hand
 * it to AudioCacheSaver and get it back from AudioCacheLoader. The listener is not parcelled. The
 * screens' sync tasks call in from a background thread, hence the synchronized methods.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
    /** The cache that stands for none; AudioCacheService replaces it by identity. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Keys are the URIs exactly as callers pass them, with no normalising, so two spellings of one
     * URI make two entries.
     */
    private final Map<String, CacheItem> items = new HashMap<>();
    /**
     * Not parcelled, so a map rebuilt by CREATOR has no listener until setListener is called.
     */
    private CacheStatusListener listener;

    /** The entry for the URI, added with the URI's file name as its label when there is none. */
    private CacheItem item(String absoluteFilePath) {
        // Not synchronized itself; every caller is a synchronized setter that already holds the
        // lock.
        CacheItem item = items.get(absoluteFilePath);
        if (item == null) {
            item = new CacheItem();
            String name = Uri.parse(absoluteFilePath).getLastPathSegment();
            // getLastPathSegment is null for a URI with no path segment, and the whole URI becomes
            // the label then.
            item.label = name != null ? name : absoluteFilePath;
            items.put(absoluteFilePath, item);
        }
        return item;
    }

    @Override
    public synchronized CacheItem getItem(String absoluteFilePath) {
        CacheItem item = items.get(absoluteFilePath);
        // The fallback is not stored, so a lookup never grows the map and containsItem stays
        // false.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The app's cache folder on the primary external storage, where no permission is needed. No
     * Context reaches this map, so the path is built from the package name.
     */
    @Override
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.fennorex.ajmalmatkhotbamsmoaa/cache/audio").getPath();
    }

    @Override
    public synchronized void setListener(CacheStatusListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setItemProgress(String absoluteFilePath, int progress) {
        item(absoluteFilePath).progress = progress;
    }

    @Override
    public synchronized void setItemProgressStatus(String absoluteFilePath, int progress, CacheState status) {
        // Progress is stored first, so a listener called from setItemStatus already sees the new
        // progress.
        item(absoluteFilePath).progress = progress;
        setItemStatus(absoluteFilePath, status);
    }

    /** The listener hears of the change only when the state is a new one. */
    @Override
    public synchronized void setItemStatus(String absoluteFilePath, CacheState status) {
        CacheItem item = item(absoluteFilePath);
        // Setting the same state twice fires the listener once, on the first call.
        if (item.state != status) {
            item.state = status;
            // The listener runs while the map's lock is held, on whichever thread called the
            // setter.
            if (listener != null) listener.onStatusChanged(absoluteFilePath, status);
        }
    }

    @Override
    public synchronized void setItemPath(String absoluteFilePath, String cachePath) {
        item(absoluteFilePath).path = cachePath;
    }

    @Override
    public synchronized void setItemFlag(String absoluteFilePath, boolean isDownloaded) {
        item(absoluteFilePath).downloaded = isDownloaded;
    }

    @Override
    public synchronized boolean containsItem(String absoluteFilePath) {
        return items.containsKey(absoluteFilePath);
    }

    @Override
    public synchronized boolean isCached(String absoluteFilePath) {
        CacheItem item = items.get(absoluteFilePath);
        // The state is not consulted: an entry counts as cached only once its downloaded flag is
        // set.
        return item != null && item.downloaded;
    }

    @Override
    public synchronized CacheState getItemStatus(String absoluteFilePath) {
        // Through getItem, a URI with no entry gives the empty item's values rather than a null
        // lookup.
        return getItem(absoluteFilePath).state;
    }

    @Override
    public synchronized String getItemPath(String absoluteFilePath) {
        return getItem(absoluteFilePath).path;
    }

    @Override
    public synchronized String getItemLabel(String absoluteFilePath) {
        return getItem(absoluteFilePath).label;
    }

    /** The hash of the URI keeps two tracks with the same file name apart. */
    @Override
    public String buildItemPath(String absoluteFilePath) {
        // Touches no entries, so it runs without the lock.
        String name = Uri.parse(absoluteFilePath).getLastPathSegment();
        // Example: "my song (1).mp3" becomes "_my_song__1_.mp3"; every character other than a
        // letter, digit, underscore, dot or hyphen turns into "_".
        name = name == null ? "" : "_" + name.replaceAll("[^\\w.-]", "_");
        // Integer.toHexString prints a negative hash unsigned, so the prefix has one to eight hex
        // digits and no sign. With no path segment, the file name is the hex alone.
        return new File(getCacheDirectory(), Integer.toHexString(absoluteFilePath.hashCode()) + name).getPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        // The count comes first so CREATOR knows how many entries follow.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            // The state goes by name and comes back through valueOf, so renaming a CacheState
            // constant makes files written before the rename fail to load.
            dest.writeString(item.state.name());
            dest.writeInt(item.progress);
            dest.writeString(item.path);
            dest.writeInt(item.downloaded ? 1 : 0);
            dest.writeString(item.label);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            // The result is always a new instance, never EMPTY, so an identity check against EMPTY
            // is false for any loaded cache.
            AudioCacheMap map = new AudioCacheMap();
            // Fields are read in the order writeToParcel wrote them; a count of 0 or less gives an
            // empty map.
            for (int n = source.readInt(); n > 0; n--) {
                CacheItem item = new CacheItem();
                String uri = source.readString();
                item.state = CacheState.valueOf(source.readString());
                item.progress = source.readInt();
                item.path = source.readString();
                item.downloaded = source.readInt() != 0;
                item.label = source.readString();
                map.items.put(uri, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
