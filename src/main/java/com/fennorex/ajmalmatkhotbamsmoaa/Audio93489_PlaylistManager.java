/*
 * Runs playlist loading, expanding and saving as queued background jobs, one at a time, and
 * reports each outcome as a broadcast with the default category. onHandleIntent dispatches LOAD,
 * EXPAND and SAVE to loadPlaylist, to an expander built from string-array resources, or to
 * savePlaylist, and publishes the result through the static currentPlaylist. Each step records a
 * PlaylistStatus through setStatus, in a volatile field and in SharedPreferences, so other
 * components can poll it with readStatus and the isXxx helpers. Cancel requests arrive on the main
 * thread in onStartCommand and reach the worker through the shared volatile cancelled flag and the
 * loader and expander fields.
 */
package com.fennorex.ajmalmatkhotbamsmoaa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio93489_PlaylistManager extends IntentService {

    /**
     * Read by onDestroy on the main thread to decide whether a store may be cancelled; setStatus
     * keeps it in step with the persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request; the LOAD and EXPAND branches check it after their work to
     * report a cancellation instead of a result.
     */
    private volatile boolean cancelled;
    /**
     * Holds the store of the latest load or save so the main-thread callbacks can mark it
     * cancelled while the worker thread is using it.
     */
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static so the playlist outlives a single service instance and can be read by callers through
     * getCurrentPlaylist; LOAD and EXPAND replace it before broadcasting, so receivers already see
     * the new value.
     */
    private static volatile Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    //the name of this service's SharedPreferences store
    private static final String PREFS_NAME = "com.fennorex.ajmalmatkhotbamsmoaa.Audio93489.PlaylistManager";

    //key of the status stored in SharedPreferences
    private static final String KEY_STATUS = "STATUS";

    //extra keys
    private static final String EXTRA_STATUS = "com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.PLAYLIST_ID";

    //actions recognized by this service
    private static final String ACTION_LOAD = "com.fennorex.ajmalmatkhotbamsmoaa.Audio93489.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.fennorex.ajmalmatkhotbamsmoaa.Audio93489.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.fennorex.ajmalmatkhotbamsmoaa.Audio93489.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.fennorex.ajmalmatkhotbamsmoaa.Audio93489.PlaylistManager.action.CANCEL";

    //actions sent by this service when an asynchronous op completes or errors occur
    private static final String BROADCAST_PLAYLIST_LOADED = "com.fennorex.ajmalmatkhotbamsmoaa.Audio93489.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.fennorex.ajmalmatkhotbamsmoaa.Audio93489.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.fennorex.ajmalmatkhotbamsmoaa.Audio93489.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.fennorex.ajmalmatkhotbamsmoaa.Audio93489.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.fennorex.ajmalmatkhotbamsmoaa.Audio93489.PlaylistManager.broadcast.ERROR";

    public Audio93489_PlaylistManager() {
        super("Audio93489_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Handles cancel requests immediately, before they reach the worker queue.
     *
     * @param intent intent sent to start this service
     * @param flags start flags
     * @param startId positive integer unique to the command
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a cancel takes effect while a queued job is still running on
        // the worker thread, not after it.
        if ((intent != null)) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.mode = Playlist.PlaylistStore.StorageMode.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() without a start id stops the service even with commands still queued,
                // which leads to onDestroy.
                this.stopSelf();
            }
        }

        // The cancel intent is still queued by the superclass; it then reaches onHandleIntent,
        // where its branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        //don't cancel save playlist on exit
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.mode = Playlist.PlaylistStore.StorageMode.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                // A null or empty name fails before any store is created; broadcastError leaves
                // the filename extra out only when it is null.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation wins over the result: this check runs after loadPlaylist, so
                    // CANCELLED_LOADING replaces whatever status the load set, including FRESH.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is the one loadPlaylist set, such as STALE for an
                            // old file or NOT_FOUND for a missing one, so receivers can tell why
                            // nothing was loaded.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    }
                }

            } else if ((ACTION_EXPAND.equals(action))) {

                setStatus(PlaylistStatus.EXPANDING);

                Playlist oldPlaylist = getCurrentPlaylist();
                if (oldPlaylist != null) {
                    Playlist expandedPlaylist = null;

                    final String oldPlaylistId = oldPlaylist.id;
                    // An absent extra yields 0, and that value is passed straight to
                    // getStringArray.
                    int filesResId = (intent.getIntExtra(EXTRA_FILES_RES_ID, 0));
                    int titlesResId = (intent.getIntExtra(EXTRA_TITLES_RES_ID, 0));
                    int descriptionsResId = (intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0));
                    int trackTypesResId = (intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0));
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename also passes the empty-string test; savePlaylist then rejects
                    // it and reports ERROR_SAVING.
                    final boolean savePlaylistAfterExpanding = ((!"".equals(filename))
                            && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

                    // A cancel that arrived before expansion began is reported here and no
                    // expander is built; the !cancelled test below keeps a second error broadcast
                    // from following.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);

                    } else {

                        Resources res = getResources();
                        if (res != null) {
                            // The new expander is kept in the field before tracks are added so a
                            // cancel from the main thread can reach it during addTracks.
                            expander =
                                    new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                            if (expander != null) {
                                String[] fileUrls = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // Copies the old playlist's metadata, so the expanded playlist
                                // keeps the same id, name, title, author, description and artwork
                                // and only gains tracks.
                                expander.description = oldPlaylist.description;
                                expander.title = oldPlaylist.title;
                                expander.author = oldPlaylist.author;
                                expander.artwork = oldPlaylist.artwork;

                                expandedPlaylist = expander.addTracks(fileUrls, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The order sets priority: an expander cancellation is reported before any
                    // missing result, and a successful result is published only when neither
                    // applies.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);

                    } else if (expandedPlaylist == null && !cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);

                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        sendBroadcast(broadcast);
                        if (savePlaylistAfterExpanding) {
                            // The save runs on this worker thread after the EXPANDED broadcast, so
                            // receivers learn of the expansion before the write starts.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current at the time this job runs, which may have
                // been replaced by an earlier LOAD or EXPAND in the queue.
                savePlaylist(getCurrentPlaylist(),
                        intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                //handled in onStartCommand
            }

        }
    }

    /**
     * Reads the persisted copy, so it reports the last status written even when the service is not
     * running; a stored name that matches no constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sp =
                context.getSharedPreferences(PREFS_NAME,
                        Context.MODE_PRIVATE);
        // With no stored key the result stays UNKNOWN.
        if ((sp != null) && (sp.contains(KEY_STATUS))) {
            status = PlaylistStatus.valueOf(
                    sp.getString(KEY_STATUS,
                            PlaylistStatus.UNKNOWN.name())
            );
        }

        return status;
    }

    /**
     * Sets the current status and stores it in SharedPreferences
     *
     * @param newStatus
     */
    private void setStatus(final PlaylistStatus newStatus) {
        // The field is set first so that onDestroy and broadcastError see the new status even
        // before the preferences write completes.
        this.status = newStatus;
        SharedPreferences sp =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, newStatus.name());
                // commit writes synchronously, so once setStatus returns, the status is stored for
                // readStatus callers.
                editor.commit();
            }
        }
    }

    /**
     * Sends an error broadcast carrying the current status
     *
     * @param filename
     * @param playlistId
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read from the field at send time, so callers must call setStatus before
        // broadcastError to report the right reason.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        sendBroadcast(broadcast);
    }

    /**
     * Reads the persisted status, so it is accurate from any component without binding to the
     * service.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }


    /**
     * Instantiates a PlaylistStore to load the playlist stored under the given filename.
     * The stored playlist is returned only if it is not older than maxAgeMillisecs
     * (when positive); otherwise the status is set to STALE and null is returned.
     *
     * @param filename The filename which acts as the playlist id.
     * @param maxAgeMillisecs
     * @return the stored playlist, or null
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        // Replaces the field so that a cancel from onStartCommand or onDestroy acts on this load
        // and not on an earlier store.
        loader = new Playlist.PlaylistStore();
        if (loader != null) {
            try {

                // Age is timeStart - lastModified. For example, a playlist saved two hours ago
                // has an age of 7,200,000 ms, which is within the one-day default, so it is fresh.
                // A negative age counts as stale. A maxAgeMillisecs of zero or less turns the
                // check off.
                long timeStart = System.currentTimeMillis();

                loader.load(this, filename);

                // A cancelled store sets no status here and a failed one sets ERROR_LOADING; null
                // is returned.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMillisecs = timeStart - loader.lastModified;
                    if ((maxAgeMillisecs > 0)
                            && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else { //return the stored playlist
                        // The file is only read after the age check passes, so a stale playlist is
                        // never read and null is returned with STATUS STALE.
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                // Any other I/O error is logged and reported as ERROR_LOADING, and playlist stays
                // null.
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);

            }
        }
        return playlist;
    }

    /**
     * Instantiates a PlaylistStore to save the playlist under the given filename
     * and broadcasts the outcome.
     *
     * @param playlist, filename
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            // Setting SAVING here also covers a save that follows EXPAND, so onDestroy will not
            // cancel the store during the write.
            setStatus(PlaylistStatus.SAVING);
            // The loader field now holds the store for this save, replacing any store left from a
            // load.
            loader = new Playlist.PlaylistStore(playlist);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcast);
                    // Success returns early; a null playlist, a null or empty filename or a failed
                    // write all fall through to ERROR_SAVING, and the filename extra is omitted
                    // when it is null.
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

}
