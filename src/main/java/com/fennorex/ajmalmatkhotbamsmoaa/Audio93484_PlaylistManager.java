/*
 * Runs playlist load, expand and save requests one at a time on a worker thread, and keeps the
 * current playlist in a static field shared with the rest of the package. onStartCommand sees
 * every request first on the main thread: it acts on a cancel at once and queues everything else
 * for onHandleIntent. Loading reads a stored file and checks its age; expanding adds tracks from
 * string-array resources to the current playlist; saving writes it back. Each step records its
 * state through setStatus in both a field and shared preferences, so other components can poll it,
 * and reports the outcome by broadcast.
 */
package com.fennorex.ajmalmatkhotbamsmoaa;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service that loads, expands and saves the current playlist on its worker thread.
 * <p>
 * All requests are made via startService with an {@link android.content.Intent}.
 * The current status is kept in shared preferences and results are reported by broadcast.
 * </p>
 *
 * @see android.app.IntentService
 */

public class Audio93484_PlaylistManager extends IntentService {

    /**
     * Preferences
     */
    public static final String PLAYLIST_MANAGER_PREFS = "com.fennorex.ajmalmatkhotbamsmoaa.Audio93484.PlaylistManager";

    /**
     * Key under which setStatus stores the status enum's name; getStoredStatus reads it back.
     */
    public static final String PREF_STATUS = "STATUS";

    /**
     * Intent actions
     */
    public static final String ACTION_LOAD = "com.fennorex.ajmalmatkhotbamsmoaa.Audio93484.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.fennorex.ajmalmatkhotbamsmoaa.Audio93484.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.fennorex.ajmalmatkhotbamsmoaa.Audio93484.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.fennorex.ajmalmatkhotbamsmoaa.Audio93484.PlaylistManager.action.CANCEL";

    /**
     * Intent parameters
     */
    public static final String EXTRA_FILENAME = "com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.FILENAME";
    /**
     * Read with getLongExtra; a value of zero or less turns the age check in loadPlaylist off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Each of these four resource ids names a string array; a missing extra becomes 0, which
     * getStringArray rejects with Resources.NotFoundException.
     */
    public static final String EXTRA_FILES_RES_ID = "com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Ignored when the filename extra is the empty string, so no save is tried then.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Holds the status name on error and not-loaded broadcasts, so receivers can tell why a
     * request failed.
     */
    public static final String EXTRA_STATUS = "com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Defaults
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;

    /**
     * Broadcasts
     */
    public static final String BROADCAST_PLAYLIST_SAVED = "com.fennorex.ajmalmatkhotbamsmoaa.Audio93484.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.fennorex.ajmalmatkhotbamsmoaa.Audio93484.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.fennorex.ajmalmatkhotbamsmoaa.Audio93484.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.fennorex.ajmalmatkhotbamsmoaa.Audio93484.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.fennorex.ajmalmatkhotbamsmoaa.Audio93484.PlaylistManager.broadcast.ERROR";

    /**
     * The current playlist status
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    /**
     * The current playlist
     * This is the last loaded or expanded playlist
     */
    private static volatile Playlist currentPlaylist;

    /**
     * The current store and expander, these are stored outside the method so they can be cancelled
     */
    private volatile Playlist.PlaylistStore store;
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while the worker
     * thread assigns them; the expander keeps its last value between requests.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only in onStartCommand when a cancel arrives; the worker thread polls it between steps.
     */
    private volatile boolean cancelled;

    public Audio93484_PlaylistManager() {
        super("Audio93484_PlaylistManager");
    }

    /**
     * Every failure path reports through this one broadcast; the filename and playlist id extras
     * are added only when known, so receivers must allow either to be absent.
     */
    private void broadcastError(String file, String playlist_id) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS,status.name());
        if (null != file) {
            intent.putExtra(EXTRA_FILENAME, file);
        }
        if (null != playlist_id) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        sendBroadcast(intent);
    }

    /**
     * Package-level accessors let other code read or replace the shared playlist without going
     * through an intent.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Returns null unless a playlist was read and is young enough. The status ends as FRESH,
     * STALE, NOT_FOUND or ERROR_LOADING (also when the store failed), or stays LOADING when the
     * store was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist result = null;
        store = new Playlist.PlaylistStore();
        if (store != null) {
            try {
                // The time is taken before loading, so the time the load itself takes is not
                // counted in the file's age.
                final long now = System.currentTimeMillis();
                store.load( this, filename);
                final boolean interrupted = store.isCancelled() || store.hasFailed();
                if (!interrupted) {
                    // For example, with now 10000 and lastModified 4000 the age is 6000; with a
                    // limit of 5000 the file is STALE and no playlist is read. A negative age,
                    // meaning a timestamp in the future, also counts as STALE unless the limit is
                    // off.
                    final long ageMillis = now - store.lastModified;
                    if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                        result = store.read( this);
                        setStatus( PlaylistStatus.FRESH);
                    } else {
                        setStatus( PlaylistStatus.STALE);
                    }
                } else if (store.hasFailed()) {
                    setStatus( PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus( PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * commit writes synchronously, so a poll through getStoredStatus sees the new value as soon as
     * this returns.
     */
    private void setStatus( PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    static PlaylistStatus getStoredStatus(ContextWrapper c) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
        if (null != prefs && prefs.contains(PREF_STATUS)) {
            // A stored name that matches no PlaylistStatus constant makes valueOf throw
            // IllegalArgumentException.
            result = PlaylistStatus.valueOf( prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * True when the stored status is LOADING or EXPANDING
     */
    static boolean isLoadingOrExpanding(ContextWrapper c) {
        final PlaylistStatus status =  getStoredStatus(c);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * True when the stored status is SAVING or EXPANDING
     */
    static boolean isSavingOrExpanding(ContextWrapper c) {
        final PlaylistStatus status =  getStoredStatus(c);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper c) {
        return  getStoredStatus(c) == PlaylistStatus.EXPANDING;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips straight to the error tail below.
        if (null != playlist && null != filename && !"".equals(filename) ) {
            setStatus( PlaylistStatus.SAVING);
            store = new Playlist.PlaylistStore( playlist);
            if (null == store) {
                return;
            }
            try {
                store.write( this, filename);
                setStatus( PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(intent);
                // The return keeps a successful save from reaching the shared error handling
                // below, which also catches a write that threw IOException.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus( PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish
        if (status != PlaylistStatus.SAVING) {
            // The store is only cancelled if it is still queued or running; a finished one is left
            // as it is.
            if (null != store && (store.isRunning() || store.isPending())) {
                store.mode = Playlist.PlaylistStore.StorageMode.CANCELLED;
            }
        }
        if (null != expander && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before anything else, so isLoadingOrExpanding reports true for the whole
                // request, including when it fails at once.
                setStatus( PlaylistStatus.LOADING);
                final String filename  = intent.getStringExtra(EXTRA_FILENAME);
                final long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                Playlist playlist = null;

                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, max_age_millisecs);
                } else {
                    setStatus( PlaylistStatus.ERROR_LOADING);
                    broadcastError( filename, null);
                    return;
                }

                // Any one of three cancel signals routes the result to CANCELLED_LOADING. The
                // expander is still the one from the last expand request, so if that expansion was
                // cancelled, this load is reported as cancelled too.
                if (!cancelled && ( store == null || !store.isCancelled()) && ( expander == null || !expander.isCancelled()) ) {
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory( Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced only on a successful, uncancelled load;
                        // a stale or missing file leaves the previous one in place.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast( loadedIntent);
                    } else {
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left, such as STALE, NOT_FOUND
                        // or ERROR_LOADING, telling receivers why nothing was loaded.
                        notLoadedIntent.putExtra(EXTRA_STATUS,status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast( notLoadedIntent);
                    }
                } else {
                    setStatus( PlaylistStatus.CANCELLED_LOADING);
                    broadcastError( filename, null);
                }
                return;
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus( PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (null != playlist) {
                    // The id is captured up front so that error broadcasts can still name the
                    // playlist after the local playlist has been set to null.
                    final String playlist_id = playlist.id;
                    final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int desc_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int track_type_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only the empty string forces this off; a null filename with the flag set
                    // still reaches savePlaylist, which then records ERROR_SAVING.
                    final boolean save_after_expanding = "".equals(filename)
                            ? false
                            : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Resources resources = null;

                    // A cancel that arrived before expansion started skips the work and reports it
                    // at once.
                    if (cancelled) {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError( null, playlist.id);
                        playlist = null;
                    } else if (playlist != null &&
                            (resources = getResources()) != null) {

                        expander = new Playlist.PlaylistExpander( playlist.id, playlist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray( files_res_id);
                            String[] titles = resources.getStringArray( titles_res_id);
                            String[] descs = resources.getStringArray( desc_res_id);
                            String[] track_types = resources.getStringArray( track_type_res_id);
                            // The expander starts from the id and name only, so the remaining
                            // metadata is copied over by hand before the new tracks are added.
                            expander.author = playlist.author;
                            expander.description = playlist.description;
                            expander.title = playlist.title;
                            expander.artwork = playlist.artwork;
                            // The rebuilt playlist replaces the local reference and, if nothing
                            // was cancelled, becomes the shared current playlist below.
                            playlist = expander.addTracks( files, titles, descs, track_types).build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                    // Checked before the success branch, so an expansion cancelled while running
                    // never publishes its result.
                    if (null != expander && expander.isCancelled()) {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError( null, playlist_id);
                    } else if (null != playlist) {
                        setStatus( PlaylistStatus.EXPANDED);
                        final Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        sendBroadcast(expandedIntent);
                        if (save_after_expanding) {
                            // The save runs on this same worker thread, after the expanded
                            // broadcast has been sent.
                            savePlaylist(playlist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus( PlaylistStatus.ERROR_EXPANDING);
                        broadcastError( null, playlist_id);
                    }
                } else {
                    setStatus( PlaylistStatus.ERROR_EXPANDING);
                    broadcastError( null, null);
                }
                return;
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself; setting it here first covers a null
                // current playlist, which goes straight to the error tail.
                setStatus( PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist = currentPlaylist;
                savePlaylist(playlist, filename);
                return;
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            final String action = intent.getAction();
            if (!ACTION_CANCEL.equals(action)) {
                return super.onStartCommand(intent, flags, startId);
            }
        } else {
            return super.onStartCommand(intent, flags, startId);
        }
        // The flag, the store's mode and the expander's cancel together cover every point at which
        // the worker checks for cancellation.
        cancelled = true;
        if (store != null) {
            store.mode = Playlist.PlaylistStore.StorageMode.CANCELLED;
        }
        if (null != expander ) {
            expander.cancel();
        }
        stopSelf();
        // The cancel intent is still handed to the superclass, which queues it; onHandleIntent
        // then returns without doing anything for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
