/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome as a broadcast intent. onHandleIntent dispatches by action: LOAD reads a
 * stored playlist through PlaylistStore after an age check, EXPAND builds a fuller playlist from
 * the current one plus four resource string arrays through PlaylistExpander, and SAVE writes the
 * current playlist to a file. A successful load or expand is kept in a static field, so EXPAND and
 * SAVE rely on an earlier LOAD, EXPAND or setCurrentPlaylist call. setStatus also commits each
 * status to shared preferences so the static query helpers work from any context, and CANCEL is
 * handled in onStartCommand so it can reach work already running.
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

/**
 * IntentService queues intents and runs onHandleIntent for one at a time on a single worker
 * thread, while onStartCommand and onDestroy run on the main thread; the fields below are shared
 * across those threads and are declared volatile for that reason.
 */
public class Audio93483_PlaylistManager extends IntentService
{
  /**
   * Shared preferences file in which setStatus stores the status, as the enum constant name under
   * STATUS_KEY.
   */
  private static final String PREFS_NAME = "com.fennorex.ajmalmatkhotbamsmoaa.Audio93483.PlaylistManager";
  private static final String STATUS_KEY = "STATUS";

  private static final String ACTION_LOAD = "com.fennorex.ajmalmatkhotbamsmoaa.Audio93483.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.fennorex.ajmalmatkhotbamsmoaa.Audio93483.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "com.fennorex.ajmalmatkhotbamsmoaa.Audio93483.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "com.fennorex.ajmalmatkhotbamsmoaa.Audio93483.PlaylistManager.action.CANCEL";

  /**
   * Every broadcast sent below uses one of these actions and carries CATEGORY_DEFAULT.
   */
  private static final String BROADCAST_PLAYLIST_LOADED = "com.fennorex.ajmalmatkhotbamsmoaa.Audio93483.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.fennorex.ajmalmatkhotbamsmoaa.Audio93483.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = "com.fennorex.ajmalmatkhotbamsmoaa.Audio93483.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = "com.fennorex.ajmalmatkhotbamsmoaa.Audio93483.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = "com.fennorex.ajmalmatkhotbamsmoaa.Audio93483.PlaylistManager.broadcast.ERROR";

  /**
   * Extra keys shared by requests and broadcasts; EXTRA_FILENAME, for example, is read from LOAD,
   * SAVE and EXPAND requests and echoed back in the replies.
   */
  private static final String EXTRA_FILENAME = "com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS = "com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = "com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID = "com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Static, so the playlist survives across instances of this service within the process and can
   * be read by the static accessors; it is replaced only on a successful LOAD or EXPAND, or by
   * setCurrentPlaylist.
   */
  private static volatile Playlist   currentPlaylist;
  /**
   * Written by onStartCommand on the main thread and read by the worker thread; nothing in this
   * class sets it back to false.
   */
  private volatile boolean  cancelled;
  /**
   * Reused for both reading and writing: each loadPlaylist and savePlaylist call replaces it with
   * a new PlaylistStore.
   */
  private volatile PlaylistStore loader;
  private volatile PlaylistExpander expander;
  /**
   * In-memory copy of the status that setStatus also persists; broadcastError reads this copy for
   * its status extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  //
  // METHODS OVERRIDING ANDROID CALLBACKS
  //

  public Audio93483_PlaylistManager()
  {
    // The name is given to the worker thread that runs onHandleIntent.
    super( "Audio93483_PlaylistManager" );
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
  }

  @Override
  public int onStartCommand( Intent intent, int flags, int startId )
  {
    if ( intent != null )
    {
      final String action = intent.getAction();
      // Cancel is acted on here, before queuing, because a queued intent would only reach
      // onHandleIntent after the current load or expand had already finished.
      if ( ACTION_CANCEL.equals( action ) )
      {
        // Tell the loader and the expander to stop.
        this.cancelled = true;
        if ( this.loader != null )
        {
          this.loader.mode = StorageMode.CANCELLED;
        }
        if ( this.expander != null )
        {
          this.expander.cancel();
        }

        // Stopping the service leads to onDestroy, which checks the loader and expander again.
        stopSelf();
      }
    }
    // The superclass queues every intent, CANCEL included; onHandleIntent then ignores CANCEL.
    return super.onStartCommand( intent, flags, startId );
  }

  @Override
  public void onDestroy()
  {
    // Abort loading and/or expanding the playlist.
    if ( this.status != PlaylistStatus.SAVING && this.loader != null && ( this.loader.isRunning() || this.loader.isPending() ) )
    {
      // The status check keeps a file write that is in progress from being cancelled, so only a
      // running or pending load is flagged here.
      this.loader.mode = StorageMode.CANCELLED;
    }
    // Unlike the loader, the expander is cancelled whatever the current status is.
    if ( this.expander != null && ( this.expander.isRunning() || this.expander.isPending() ) )
    {
      this.expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent( Intent intent )
  {
    if ( intent != null )
    {
      final String action = intent.getAction();
      if ( ACTION_LOAD.equals( action ) )
      {
        setStatus( PlaylistStatus.LOADING );
        final String filename = intent.getStringExtra( EXTRA_FILENAME );
        // With no max-age extra, a stored playlist older than one day counts as stale.
        final long maxAge =
          intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS );

        // A missing or empty filename skips loading and goes straight to ERROR_LOADING.
        if ( filename != null && !"".equals( filename ) )
        {
          // Load playlist from its file.
          final Playlist playlist = loadPlaylist( filename, maxAge );
          // Cancellation is checked before the null result, so a cancelled load is reported as
          // CANCELLED_LOADING on BROADCAST_ERROR rather than as PLAYLIST_NOT_LOADED; an expander
          // cancelled by an earlier request on this instance also counts.
          if ( this.cancelled || ( this.loader != null && this.loader.isCancelled() )
               || ( this.expander != null && this.expander.isCancelled() ) )
          {
            setStatus( PlaylistStatus.CANCELLED_LOADING );
            broadcastError( filename, null );
          }
          else if ( playlist == null )
          {
            // Broadcast that the playlist was not loaded.
            final Intent errorIntent = new Intent();
            errorIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
            errorIntent.addCategory( Intent.CATEGORY_DEFAULT );
            // The status left by loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING, tells
            // the receiver why nothing was loaded.
            errorIntent.putExtra( EXTRA_STATUS, status.name() );
            errorIntent.putExtra( EXTRA_FILENAME, filename );
            sendBroadcast( errorIntent );
          }
          else
          {
            // Inform receiver that the playlist was successfully loaded.
            final Intent loadIntent = new Intent();
            // On success the status stays FRESH, as set by loadPlaylist, and no status extra is
            // sent.
            loadIntent.setAction( BROADCAST_PLAYLIST_LOADED );
            loadIntent.addCategory( Intent.CATEGORY_DEFAULT );

            // Maintain this as the current playlist.
            currentPlaylist = playlist;

            loadIntent.putExtra( EXTRA_FILENAME, filename );
            sendBroadcast( loadIntent );
          }
        }
        else
        {
          setStatus( PlaylistStatus.ERROR_LOADING );

          // Broadcast that an error occurred.
          broadcastError( filename, null );
        }
      }
      else if ( ACTION_SAVE.equals( action ) )
      {
        setStatus( PlaylistStatus.SAVING );
        final String filename = intent.getStringExtra( EXTRA_FILENAME );
        // Saves whatever currentPlaylist holds; if nothing has been loaded or expanded,
        // savePlaylist reports ERROR_SAVING.
        savePlaylist( currentPlaylist, filename );
      }
      else if ( ACTION_CANCEL.equals( action ) )
      {
        // Nothing to do here; cancelling is handled in onStartCommand.
      }
      else if ( ACTION_EXPAND.equals( action ) )
      {
        setStatus( PlaylistStatus.EXPANDING );
        // The static field is copied to a local so a concurrent setCurrentPlaylist cannot swap the
        // template during expansion.
        final Playlist playlistTemplate = currentPlaylist;
        if ( playlistTemplate != null )
        {
          // Load the elements of the playlist we need to resolve.
          final String playlistId = playlistTemplate.id;
          // Each resource id defaults to 0 when absent, and each must name a string array for
          // getStringArray below to succeed.
          final int fileResourceId =
              intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
          final int titlesResourceId =
              intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
          final int descriptionsResourceId =
              intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
          final int trackTypesResourceId =
              intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
          final String filename =
              intent.getStringExtra( EXTRA_FILENAME );
          // A null filename passes this test, so with the flag set autoSave is true and
          // savePlaylist then reports ERROR_SAVING; an empty filename turns auto-save off.
          final boolean autoSave =
              !"".equals( filename ) &&
              intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );

          Playlist expandedPlaylist = null;
          // A cancel that arrived before expansion began is reported once here, and
          // expandedPlaylist stays null.
          if ( this.cancelled )
          {
            setStatus( PlaylistStatus.CANCELLED_EXPANDING );
            broadcastError( null, playlistTemplate.id );
          }
          else if ( playlistTemplate != null )
          {
            final Resources res = getResources();
            if ( res != null )
            {
              // Load the AudioElements of which the Playlist is made.
              this.expander = new PlaylistExpander( playlistTemplate.id, playlistTemplate.name );
              if ( this.expander != null )
              {
                // The four arrays are handed to addTracks together, in this order.
                final String[] fileUrls = res.getStringArray( fileResourceId );
                final String[] titles = res.getStringArray( titlesResourceId );
                final String[] descriptions = res.getStringArray( descriptionsResourceId );
                final String[] trackTypes = res.getStringArray( trackTypesResourceId );
                
                // Carry over the title, artwork, author and description from the template.
                this.expander.title = playlistTemplate.title;
                this.expander.artwork = playlistTemplate.artwork;
                this.expander.author = playlistTemplate.author;
                this.expander.description = playlistTemplate.description;

                // addTracks returns the expander, so the tracks are added and the playlist built
                // in one chain.
                expandedPlaylist = this.expander.addTracks( fileUrls, titles, descriptions, trackTypes ).build();
              }
            }
          }

          // Check whether the expansion was cancelled.
          if ( this.expander != null && this.expander.isCancelled() )
          {
            // Cancellation takes precedence over a built result, so a playlist that was cancelled
            // mid-way is never stored as current.
            setStatus( PlaylistStatus.CANCELLED_EXPANDING );
            broadcastError( null, playlistId );
          }
          else if ( expandedPlaylist != null )
          {
            setStatus( PlaylistStatus.EXPANDED );

            // Broadcast that expanding was successful.
            final Intent expandIntent = new Intent();
            expandIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );
            expandIntent.addCategory( Intent.CATEGORY_DEFAULT );

            // Maintain this as the current playlist.
            currentPlaylist = expandedPlaylist;

            expandIntent.putExtra( EXTRA_PLAYLIST_ID,
              expandedPlaylist.id );
            sendBroadcast( expandIntent );

            // Saving happens after the expanded broadcast, so receivers see PLAYLIST_EXPANDED
            // before PLAYLIST_SAVED or an error.
            if ( autoSave )
            {
              savePlaylist( expandedPlaylist, filename );
            }
          }
          else if ( !this.cancelled )
          {
            // The cancelled guard prevents a second error broadcast after the early cancelled
            // branch has already sent one.
            setStatus( PlaylistStatus.ERROR_EXPANDING );

            // Broadcast that an error occurred.
            broadcastError( null, playlistId );
          }

        }
        else
        {
          // No current playlist to expand, so the error carries neither a filename nor a playlist
          // id.
          setStatus( PlaylistStatus.ERROR_EXPANDING );

          // Broadcast that an error occurred.
          broadcastError( null, null );
        }
      }
    }
  }

  //
  // PACKAGE-PRIVATE METHODS
  //

  static boolean isExpanding( ContextWrapper context )
  {
    // Reads the persisted status, so the answer reflects the last committed status even when this
    // service is not running.
    final boolean result = ( readStatus( context ) == PlaylistStatus.EXPANDING );
    return result;
  }

  static boolean isLoadingOrExpanding( ContextWrapper context )
  {
    final PlaylistStatus status = readStatus( context );
    final boolean result = ( status == PlaylistStatus.LOADING ||
                             status == PlaylistStatus.EXPANDING );
    return result;
  }

  static boolean isSavingOrExpanding( ContextWrapper context )
  {
    final PlaylistStatus status = readStatus( context );
    final boolean result =
      (
        status == PlaylistStatus.SAVING ||
        status == PlaylistStatus.EXPANDING
      );
    return result;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static void setCurrentPlaylist( Playlist newPlaylist )
  {
    // Lets other code supply the template that a following EXPAND or SAVE will use.
    currentPlaylist = newPlaylist;
  }

  //
  // PRIVATE METHODS
  //

  private void savePlaylist( Playlist playlist, String filename )
  {
    // A null playlist, a null or empty filename, or a failed write all fall through to the
    // ERROR_SAVING broadcast at the end.
    if ( playlist != null && filename != null && !"".equals( filename ) )
    {
      setStatus( PlaylistStatus.SAVING );

      // Saving playlist to file...
      this.loader = new PlaylistStore( playlist );
      if ( this.loader == null )
      {
        return;
      }
      try
      {
        this.loader.write( this, filename );
          
        // Inform receiver that the playlist was successfully saved.
        setStatus( PlaylistStatus.SAVED );
        final Intent saveIntent = new Intent();
        saveIntent.setAction( BROADCAST_PLAYLIST_SAVED );
        saveIntent.addCategory( Intent.CATEGORY_DEFAULT );
        saveIntent.putExtra( EXTRA_FILENAME, filename );
        sendBroadcast( saveIntent );
        // Returning here skips the error path below.
        return;
      }
      catch ( IOException e )
      {
        // An error occurred while writing the playlist.
        e.printStackTrace();
      }
    }

    setStatus( PlaylistStatus.ERROR_SAVING );

    // Broadcast that an error occurred.
    broadcastError( filename, null );
  }

  /**
   * Returns null unless the file exists, the load was neither cancelled nor failed, and the file
   * is recent enough. Status is left as FRESH, STALE, NOT_FOUND, ERROR_LOADING, or unchanged.
   */
  private Playlist loadPlaylist( String filename, long maxAgeMillis )
  {
    Playlist playlist = null;
    // A store created without a playlist is used for reading.
    this.loader = new PlaylistStore();
    if ( this.loader != null )
    {
      try
      {
        // The time is taken before the load, so time spent loading is not counted toward the
        // file's age.
        final long now = System.currentTimeMillis();
        this.loader.load( this, filename );
        // In this case null is returned; a cancelled load stays LOADING, a failed one is
        // ERROR_LOADING.
        if ( this.loader.isCancelled() || this.loader.hasFailed() )
        {
          if ( this.loader.hasFailed() )
          {
            setStatus( PlaylistStatus.ERROR_LOADING );
          }
        }
        else
        {
          // Check whether the stored playlist is recent enough.
          final long lastModified = this.loader.lastModified;
          final long ageMillis = ( now - lastModified );
          // Example: with maxAge 86400000 and a file modified two days ago, age 172800000 exceeds
          // it, giving STALE; a modification time in the future gives a negative age and is also
          // stale, while a maxAge of 0 or less turns the check off.
          if ( maxAgeMillis > 0L && ( ageMillis < 0L || ageMillis > maxAgeMillis ) )
          {
            // Don't load the file if it's not recent enough.
            setStatus( PlaylistStatus.STALE );
          }
          else
          {
            // This playlist store was recently modified. Load it from the file.
            playlist = this.loader.read( this );
            setStatus( PlaylistStatus.FRESH );
          }
        }
      }
      catch ( FileNotFoundException e )
      {
        // The playlist was not found in the file system.
        setStatus( PlaylistStatus.NOT_FOUND );
      }
      catch ( IOException e )
      {
        // An error occurred while reading the playlist.
        e.printStackTrace();
        // FileNotFoundException is caught first because it is a subclass of IOException; any other
        // read error lands here.
        setStatus( PlaylistStatus.ERROR_LOADING );
      }
    }
    return playlist;
  }

  private void broadcastError( String filename, String playlistId )
  {
    final Intent errorIntent = new Intent();
    errorIntent.setAction( BROADCAST_ERROR );
    errorIntent.addCategory( Intent.CATEGORY_DEFAULT );
    // The status comes from the field, so callers set the status before they broadcast.
    errorIntent.putExtra( EXTRA_STATUS, status.name() );
    if ( filename != null )
    {
      errorIntent.putExtra( EXTRA_FILENAME, filename );
    }
    if ( playlistId != null )
    {
      errorIntent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
    }
    sendBroadcast( errorIntent );
  }

  private void setStatus( PlaylistStatus newStatus )
  {
    this.status = newStatus;
    // commit writes synchronously, so a readStatus call made after setStatus returns sees the new
    // value; this blocks the calling thread, which is normally the worker thread.
    final SharedPreferences settings = getSharedPreferences( PREFS_NAME, MODE_PRIVATE );
    if ( settings != null )
    {
      final SharedPreferences.Editor settingsEditor = settings.edit();
      if ( settingsEditor != null )
      {
        settingsEditor.putString( STATUS_KEY, newStatus.name() );
        settingsEditor.commit();
      }
    }
  }

  static PlaylistStatus readStatus( ContextWrapper context )
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    final SharedPreferences settings = context.getSharedPreferences( PREFS_NAME, MODE_PRIVATE );
    if ( settings != null && settings.contains( STATUS_KEY ) )
    {
      final String statusName = settings.getString( STATUS_KEY, PlaylistStatus.UNKNOWN.name() );
      // valueOf throws IllegalArgumentException if the stored name does not match any
      // PlaylistStatus constant.
      result = PlaylistStatus.valueOf( statusName );
    }
    return result;
  }
}
