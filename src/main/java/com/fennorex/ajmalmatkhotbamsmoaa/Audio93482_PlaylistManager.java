/*
 * Loads, expands and saves a playlist on the IntentService worker thread and reports each step
 * through a status. The status is kept in a field and also committed to private SharedPreferences,
 * so other components can poll it through the static getters. LOAD reads a stored playlist with
 * PlaylistStore and checks its age. EXPAND builds a new playlist from the current one plus tracks
 * taken from string-array resources through PlaylistExpander, and can then save it. SAVE writes
 * the current playlist. Results go out as broadcasts, and EXPAND and SAVE act on the static
 * currentPlaylist, which an earlier LOAD or EXPAND, or setCurrentPlaylist, must have set.
 */
package com.fennorex.ajmalmatkhotbamsmoaa;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.fennorex.ajmalmatkhotbamsmoaa.Playlist.PlaylistExpander;
import com.fennorex.ajmalmatkhotbamsmoaa.Playlist.PlaylistStore;
import com.fennorex.ajmalmatkhotbamsmoaa.Playlist.PlaylistStore.StorageMode;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio93482_PlaylistManager extends IntentService {


    /**
     * Mirrors the persisted status, and broadcastError and the NOT_LOADED broadcast read this
     * field, so callers set the status before they broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the latest store so that onStartCommand and onDestroy, which run on the main thread,
     * can mark it cancelled while the worker thread uses it.
     */
    private volatile PlaylistStore store;
    /**
     * Holds the latest expander for the same cross-thread cancelling as store; EXPAND replaces it
     * each time it runs.
     */
    private volatile PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared in this class, so it stays true for the rest
     * of this service instance.
     */
    private volatile boolean cancelled;


    /**
     * Static so the playlist outlives one service instance and callers can read it directly.
     */
    private static volatile Playlist currentPlaylist;


    /**
     * The name given to IntentService is used for its worker thread.
     */
    public Audio93482_PlaylistManager() {
        super("Audio93482_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio93482_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Uses commit rather than apply so the new value is already stored when the broadcast that
     * follows reaches receivers calling getStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                "com.fennorex.ajmalmatkhotbamsmoaa.Audio93482.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. The stored string always comes from an
     * enum name() in setStatus, so valueOf can map it back.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =contextWrapper.getSharedPreferences(
                "com.fennorex.ajmalmatkhotbamsmoaa.Audio93482.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * True while a LOAD is running or an EXPAND is in progress, as recorded in preferences.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a save or an expansion is recorded as in progress.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here because onStartCommand runs on the main thread at once, while
        // onHandleIntent handles queued intents one by one and would reach it only after the
        // current work ends. The intent is still queued by super, and onHandleIntent then does
        // nothing with it.
        if (intent != null &&
                "com.fennorex.ajmalmatkhotbamsmoaa.Audio93482.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (store != null) {
                store.mode = StorageMode.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.fennorex.ajmalmatkhotbamsmoaa.Audio93482.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.FILENAME");
                // In loadPlaylist a value of 0 or less turns the age check off.
                long maxAge = intent.getLongExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist =loadPlaylist(filename, maxAge);
                    // Cancellation is checked after the load whatever it returned, and any one of
                    // the three flags is enough.
                    if (cancelled || (store != null && store.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // Here the status is still FRESH from loadPlaylist, so no new status is
                        // set. A null playlist means STALE, NOT_FOUND or ERROR_LOADING, and the
                        // broadcast carries that status name so receivers can tell them apart.
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.fennorex.ajmalmatkhotbamsmoaa.Audio93482.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is set before sendBroadcast so receivers can
                            // read it through getCurrentPlaylist.
                            Audio93482_PlaylistManager.setCurrentPlaylist(playlist);
                            loadedIntent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(loadedIntent);
                        } else {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction("com.fennorex.ajmalmatkhotbamsmoaa.Audio93482.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.STATUS", status.name());
                            notLoadedIntent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(notLoadedIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }

            else if ("com.fennorex.ajmalmatkhotbamsmoaa.Audio93482.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist;
                // A local snapshot, so the metadata and id used below stay the same even if the
                // static is replaced meanwhile.
                final Playlist currentPlaylist =Audio93482_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    String currentPlaylistID =currentPlaylist.id;
                    // Each resource id defaults to 0 when absent. The four arrays are read with
                    // getStringArray and passed together to addTracks.
                    final int filesResID = intent.getIntExtra(
                            "com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(
                            "com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra(
                            "com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(
                            "com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.FILENAME");
                    // Only an empty filename blocks saving. A null filename with the flag set
                    // still reaches savePlaylist, which then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false);
                    if (cancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    } else {
                        if (currentPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The new expander replaces any earlier one in the field, so a
                                // later CANCEL or onDestroy reaches this one.
                                expander = new PlaylistExpander(
                                        currentPlaylist.id,
                                        currentPlaylist.name);
                                if (expander != null) {
                                    String[] files = resources.
                                            getStringArray(filesResID),
                                            titles = resources.
                                                    getStringArray(titlesResId),
                                            descriptions = resources.
                                                    getStringArray(descriptionsResId),
                                            trackTypes = resources.
                                                    getStringArray(trackTypesResId);
                                    // The author, description, title and artwork are copied from
                                    // the current playlist before build so the expanded playlist
                                    // keeps them.
                                    expander.author = currentPlaylist.author;
                                    expander.description =currentPlaylist.description;
                                    expander.title = currentPlaylist.title;
                                    expander.artwork = currentPlaylist.artwork;
                                    playlist =expander.addTracks(files, titles, descriptions,
                                            trackTypes).build();
                                } else {
                                    playlist = null;
                                }
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }
                    // Cancellation is checked before the result, so an expansion that was
                    // cancelled reports CANCELLED_EXPANDING even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistID);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.fennorex.ajmalmatkhotbamsmoaa.Audio93482.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio93482_PlaylistManager.setCurrentPlaylist(playlist);
                        expandedIntent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        sendBroadcast(expandedIntent);
                        // Saving runs after the EXPANDED broadcast, so receivers first get the
                        // expanded id and later a SAVED or ERROR broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }

            else if ("com.fennorex.ajmalmatkhotbamsmoaa.Audio93482.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE uses whatever playlist is current; if none is set, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.FILENAME");
                Playlist playlist = getCurrentPlaylist();
                savePlaylist(playlist, filename);
            }

            else if ("com.fennorex.ajmalmatkhotbamsmoaa.Audio93482.PlaylistManager.action.CANCEL".equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * Stores the new PlaylistStore in the field before loading so a CANCEL can reach it. Returns a
     * playlist only when the load succeeds and the file is fresh. Example: with maxAge of one day
     * (86,400,000 ms), a file last modified two days ago gives an age of 172,800,000, which is
     * more than maxAge, so the status is STALE and null is returned. A lastModified later than now
     * gives a negative age and is also STALE.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;
        store = new PlaylistStore();
        if (store != null) {
            try {
                // The time is taken before load, so the time spent loading does not count toward
                // the file's age.
                long now = System.currentTimeMillis();
                store.load(this, fileName);
                // A cancelled store leaves the status at LOADING; a failed one gives ERROR_LOADING.
                if (!store.isCancelled() && !store.hasFailed()) {
                    long ageMillisecs = now - store.lastModified;
                    if (maxAge > 0 &&
                            (ageMillisecs < 0 || ageMillisecs > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = store.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist, or a null or empty filename, is reported as ERROR_SAVING without writing.
     * Otherwise a new store wrapping the playlist writes it, and the outcome is SAVED with a
     * broadcast, or ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            store = new PlaylistStore(playlist);
            if (store != null) {
                try {
                    store.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction("com.fennorex.ajmalmatkhotbamsmoaa.Audio93482.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Sends the current status name along with whichever of the filename or playlist id is
     * non-null, so callers must call setStatus first to report the right status.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction("com.fennorex.ajmalmatkhotbamsmoaa.Audio93482.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistID != null) {
            intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // A store is left alone while the status is SAVING, so a write in progress is not
        // cancelled. A pending or running expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (store != null && (store.isPending() || store.isRunning())) {
                store.mode = StorageMode.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
}
