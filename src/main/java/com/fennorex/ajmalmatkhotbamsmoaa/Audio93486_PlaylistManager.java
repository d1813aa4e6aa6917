/*
 * Runs playlist load, save and expand requests one at a time on a background worker thread, and
 * reports each outcome through broadcasts. Each request moves a PlaylistStatus that is kept both
 * in a field and in private SharedPreferences, so the static query methods can check progress
 * without holding a service instance. The loaded or expanded playlist is held in a static field
 * that callers read and replace through getPlaylist and setPlaylist, and SAVE writes whatever that
 * field holds. A CANCEL intent is caught in onStartCommand on the main thread, so it can flag the
 * store and the expander while a queued request is still running.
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

public class Audio93486_PlaylistManager extends IntentService
{
    /**
     * Shared between the worker thread, which replaces these fields for each request, and
     * onStartCommand and onDestroy on the main thread, which cancel them; volatile makes the
     * latest instance visible to both.
     */
    private volatile Playlist.PlaylistStore store;
    private volatile Playlist.PlaylistExpander builder;
    /**
     * Static so the playlist outlives any one service instance; LOAD and EXPAND replace it on
     * success, and SAVE writes it out.
     */
    private static volatile Playlist currentPlaylist;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent in onStartCommand; nothing in this class clears it, so later
     * requests handled by the same instance see it too.
     */
    private volatile boolean cancelled;
    
    public Audio93486_PlaylistManager()
    {
        // Uses name for worker thread.
        super("Audio93486_PlaylistManager");
    }
    
    /**
     * Returns the shared playlist as it stands, which may be null before any successful LOAD or
     * EXPAND or any setPlaylist call.
     */
    static Playlist getPlaylist()
    {
        return currentPlaylist;
    }
    
    /**
     * Returns null when the read is cancelled or fails, the file is stale, missing or unreadable.
     * Stale, missing, unreadable and failed set a matching status. A cancelled read leaves the
     * status as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;
        if((this.store = new Playlist.PlaylistStore()) != null)
        {
            try
            {
                // Age is measured from before the read starts, so time spent loading does not
                // count toward staleness.
                long now = System.currentTimeMillis();
                this.store.load(this, filename);
                if(this.store.hasFailed())
                    this.updateStatus(PlaylistStatus.ERROR_LOADING);
                // A cancelled or failed read returns null here; onHandleIntent then checks the
                // store again to tell a cancel from a failure.
                if(this.store.isCancelled() || this.store.hasFailed())
                    return playlist;
                
                long age = now - this.store.lastModified;
                // A maxAge of zero or less turns the age check off. With the one-day default
                // (86,400,000 ms), a file last modified 25 hours earlier has an age of 90,000,000
                // ms and is STALE. A negative age, meaning a modification time after now, also
                // counts as STALE.
                if(maxAge > 0 && (age < 0 || age > maxAge))
                {
                    this.updateStatus(PlaylistStatus.STALE);
                }
                else
                {
                    playlist = this.store.read(this);
                    this.updateStatus(PlaylistStatus.FRESH);
                }
            }
            catch (FileNotFoundException fnfe)
            {
                this.updateStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                this.updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Reads the persisted status rather than the field, so any component with a context can ask;
     * UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.fennorex.ajmalmatkhotbamsmoaa.Audio93486.PlaylistManager", 
            Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }
    
    static void setPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename)
    {
        // A missing playlist or a null or empty name is reported as ERROR_SAVING, with an error
        // broadcast, before any store is created.
        if(playlist == null || filename == null || "".equals(filename))
        {
            this.updateStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }
        this.updateStatus(PlaylistStatus.SAVING);
        if((this.store = new Playlist.PlaylistStore(playlist)) != null)
        {
            try
            {
                this.store.write(this, filename);
                this.updateStatus(PlaylistStatus.SAVED);
                // Broadcast that we have saved the playlist.
                Intent toBroadcast = new Intent();
                toBroadcast.setAction("com.fennorex.ajmalmatkhotbamsmoaa.Audio93486.PlaylistManager.broadcast.PLAYLIST_SAVED");
                toBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                toBroadcast.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.FILENAME", filename);
                this.sendBroadcast(toBroadcast);
                // Returning here keeps the success path away from the ERROR_SAVING update below,
                // which only an IOException from write reaches.
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        this.updateStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * The field feeds the STATUS extra in broadcasts, while the preference feeds readStatus in
     * other components; commit writes synchronously, so the new value can be read as soon as this
     * returns.
     */
    private void updateStatus(PlaylistStatus state)
    {
        this.status = state;
        SharedPreferences prefs = this.getSharedPreferences("com.fennorex.ajmalmatkhotbamsmoaa.Audio93486.PlaylistManager", 
            Context.MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("STATUS", state.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is always the current field value; the filename and playlist ID extras are
     * added only when they are not null, so receivers must allow for their absence.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent toBroadcast = new Intent();
        toBroadcast.setAction("com.fennorex.ajmalmatkhotbamsmoaa.Audio93486.PlaylistManager.broadcast.ERROR");
        toBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        toBroadcast.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.STATUS", this.status.name());
        if(filename != null)
            toBroadcast.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.FILENAME", filename);
        if(playlistId != null)
            toBroadcast.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        this.sendBroadcast(toBroadcast);
    }

    /**
     * These helpers compare only the persisted status, so a request that ended in an error or was
     * cancelled no longer counts as loading, saving or expanding.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return Audio93486_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = Audio93486_PlaylistManager.readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = Audio93486_PlaylistManager.readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }
    
    @Override
    public void onDestroy()
    {
        // A write under way is left alone when the service is destroyed; only a load that is
        // running or pending is marked cancelled.
        if(this.status != PlaylistStatus.SAVING && this.store != null && (this.store.isRunning() || this.store.isPending()))
        {
            this.store.mode = Playlist.PlaylistStore.StorageMode.CANCELLED;
        }
        if(this.builder != null && (this.builder.isRunning() || this.builder.isPending()))
        {
            this.builder.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            final String action = intent.getAction();
            if("com.fennorex.ajmalmatkhotbamsmoaa.Audio93486.PlaylistManager.action.LOAD".equals(action))
            {
                // LOADING is stored before the filename is checked, so every outcome below
                // overwrites it.
                this.updateStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.FILENAME");
                // MAX_AGE_MILLISECS defaults to one day; pass zero or less to accept a file of any
                // age.
                long maxAge = intent.getLongExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if(filename == null || "".equals(filename))
                {
                    this.updateStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
                else
                {
                    Playlist loadedPlaylist = this.loadPlaylist(filename, maxAge);
                    // A cancel may have arrived while the file was being read.
                    if(this.cancelled || (this.store != null && this.store.isCancelled()) || (this.builder != null && this.builder.isCancelled()))
                    {
                        this.updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                    else if(loadedPlaylist != null)
                    {
                        // Broadcast that we have loaded the playlist.
                        Intent toBroadcast = new Intent();
                        toBroadcast.setAction("com.fennorex.ajmalmatkhotbamsmoaa.Audio93486.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        toBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Save as the active playlist too.
                        currentPlaylist = loadedPlaylist;
                        toBroadcast.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.FILENAME", filename);
                        this.sendBroadcast(toBroadcast);
                    }
                    else
                    {
                        // Broadcast that we have not loaded the playlist
                        // because it was missing or invalid.
                        Intent toBroadcast = new Intent();
                        toBroadcast.setAction("com.fennorex.ajmalmatkhotbamsmoaa.Audio93486.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        toBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing was loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING, as set inside loadPlaylist.
                        toBroadcast.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.STATUS", this.status.name());
                        toBroadcast.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.FILENAME", filename);
                        this.sendBroadcast(toBroadcast);
                    }
                }
            }
            else if("com.fennorex.ajmalmatkhotbamsmoaa.Audio93486.PlaylistManager.action.SAVE".equals(action))
            {
                this.updateStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.FILENAME");
                // Saves the shared playlist, so a SAVE sent before any LOAD or EXPAND has
                // succeeded ends in ERROR_SAVING.
                this.savePlaylist(currentPlaylist, filename);
            }
            else if("com.fennorex.ajmalmatkhotbamsmoaa.Audio93486.PlaylistManager.action.EXPAND".equals(action))
            {
                this.updateStatus(PlaylistStatus.EXPANDING);
                // A local copy keeps the whole expansion working on one playlist even if
                // setPlaylist replaces the static field meanwhile.
                Playlist workingPlaylist = currentPlaylist;
                if(workingPlaylist != null)
                {
                    String workingId = workingPlaylist.id;
                    // The four string-array resource IDs default to 0 when the extras are absent.
                    int filesId = intent.getIntExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesId = intent.getIntExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsId = intent.getIntExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesId = intent.getIntExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.FILENAME");
                    // Saving needs a non-empty filename and SAVE_AFTER_EXPANDING set to true. A
                    // null filename passes the empty-string test, so with the flag set the save
                    // step still runs, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename);
                    if(!saveAfterExpanding || !intent.getBooleanExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                        saveAfterExpanding = false;
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before this request started stops it before any
                    // resources are read.
                    if(this.cancelled)
                    {
                        this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, workingId);                    
                    }
                    else if(workingPlaylist != null)
                    {
                        Resources resources = this.getResources();
                        if(resources != null)
                        {
                            this.builder = new Playlist.PlaylistExpander(workingPlaylist.id, workingPlaylist.name);
                            if(this.builder != null)
                            {
                                String[] files = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] types = resources.getStringArray(typesId);
                                this.builder.title = workingPlaylist.title;
                                this.builder.author = workingPlaylist.author;
                                this.builder.description = workingPlaylist.description;
                                this.builder.artwork = workingPlaylist.artwork;
                                // The arrays are passed in the same order as the four resource
                                // IDs, and the header fields are copied from the working playlist
                                // before the tracks are added.
                                expandedPlaylist = this.builder.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // A cancel that reached the expander during addTracks or build is reported
                    // instead of any result it produced.
                    if(this.builder != null && this.builder.isCancelled())
                    {
                        this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, workingId);
                    }
                    else if(expandedPlaylist != null)
                    {
                        // EXPANDED is stored and broadcast before the optional save, so the save
                        // then moves the status on to SAVING and to SAVED or ERROR_SAVING.
                        this.updateStatus(PlaylistStatus.EXPANDED);
                        // Broadcast that we have expanded the playlist.
                        Intent toBroadcast = new Intent();
                        toBroadcast.setAction("com.fennorex.ajmalmatkhotbamsmoaa.Audio93486.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        toBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Save as the active playlist too.
                        currentPlaylist = expandedPlaylist;
                        toBroadcast.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        this.sendBroadcast(toBroadcast);
                        if(saveAfterExpanding)
                        {
                            // Save the generated playlist to the specified file.
                            this.savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else if(!this.cancelled)
                    {
                        this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, workingId);
                    }
                }
                else
                {
                    // Expanding needs a shared playlist; without one, the error broadcast carries
                    // neither a filename nor an ID.
                    this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if("com.fennorex.ajmalmatkhotbamsmoaa.Audio93486.PlaylistManager.action.CANCEL".equals(action))
            {
                // Cancelling is handled in onStartCommand.
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread as soon as the intent arrives, not after the queued
        // requests, so it can reach a store or expander still working on the worker thread.
        // stopSelf ends the service once the queue drains.
        if(intent != null && "com.fennorex.ajmalmatkhotbamsmoaa.Audio93486.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            this.cancelled = true;
            if(this.store != null)
                this.store.mode = Playlist.PlaylistStore.StorageMode.CANCELLED;
            if(this.builder != null)
                this.builder.cancel();
            this.stopSelf();
        }
        // The CANCEL intent is also queued to onHandleIntent, where it has no effect.
        return super.onStartCommand(intent, flags, startId);
    }
}
