/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, and reports each
 * outcome through broadcasts and a status value stored in shared preferences. LOAD reads a stored
 * playlist into the static currentPlaylist. EXPAND builds a new playlist from that one plus four
 * string-array resources, replaces it, and can then save it. SAVE writes currentPlaylist to a
 * file. CANCEL is caught in onStartCommand on the main thread, which marks the running store or
 * expander cancelled so the worker can notice it.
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

public class Audio93487_PlaylistManager extends IntentService
{
	/**
	 * Mirrors the last value written by setStatus; broadcastError and the not-loaded broadcast
	 * read it, so setStatus must run before they do.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The store used by the most recent load or save. It is volatile because onStartCommand and
	 * onDestroy, on the main thread, reach it while the worker may be using it.
	 */
	private volatile Playlist.PlaylistStore storage;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set only by a CANCEL intent and never cleared here, so every later LOAD or EXPAND handled by
	 * the same service instance is treated as cancelled.
	 */
	private volatile boolean cancelRequested;

	/**
	 * Static, so it outlives this service instance; LOAD and EXPAND replace it before broadcasting
	 * and SAVE reads it.
	 */
	private static volatile Playlist currentPlaylist;

	public Audio93487_PlaylistManager ()
	{
		// IntentService uses this name for its worker thread.
		super ( "Audio93487_PlaylistManager" );
	}

	static Playlist getCurrentPlaylist ()
	{
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. A stored name that matches no
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStoredStatus ( ContextWrapper context )
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences ( "com.fennorex.ajmalmatkhotbamsmoaa.Audio93487.PlaylistManager", Context.MODE_PRIVATE );
		if ( prefs != null )
		{
			if ( prefs.contains ( "STATUS" ) )
			{
				String statusName = prefs.getString ( "STATUS", PlaylistStatus.UNKNOWN.name () );

				status = PlaylistStatus.valueOf ( statusName );
			}
		}

		return ( status );
	}

	static void setCurrentPlaylist ( Playlist playlist )
	{
		currentPlaylist = playlist;
	}

	/**
	 * These helpers read the stored status rather than a field, so any component with a context
	 * can query it without holding the service.
	 */
	static boolean isExpanding ( ContextWrapper context )
	{
		PlaylistStatus status = getStoredStatus ( context );

		return ( status == PlaylistStatus.EXPANDING );
	}

	static boolean isLoadingOrExpanding ( ContextWrapper context )
	{
		PlaylistStatus status = getStoredStatus ( context );

		return ( (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING) );
	}

	static boolean isSavingOrExpanding ( ContextWrapper context )
	{
		PlaylistStatus status = getStoredStatus ( context );

		return ( (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING) );
	}

	@Override
	public void onCreate ()
	{
		super.onCreate ();
	}

	@Override
	public void onDestroy ()
	{
		// A store that is saving is left to finish. A load in progress, or an expansion in
		// progress, is cancelled before the service goes away.
		if ( ( status != PlaylistStatus.SAVING ) && ( storage != null ) && ( storage.isPending () || storage.isRunning () ) )
		{
			storage.mode = Playlist.PlaylistStore.StorageMode.CANCELLED;
		}

		if ( ( expander != null ) && ( expander.isPending () || expander.isRunning () ) )
		{
			expander.cancel ();
		}

		super.onDestroy();
	}

	/**
	 * Returns null unless the file loads, is not cancelled or failed, and is fresh enough.
	 * Example: maxAge is one day (86,400,000 ms) and the file was modified 25 hours ago, so age is
	 * 90,000,000, which is above maxAge; the result is STALE and null. A modification time in the
	 * future gives a negative age and is also STALE. A maxAge of zero or less skips the age check.
	 * A cancelled load that has not failed leaves the status at LOADING.
	 */
	private Playlist loadPlaylist ( String filename, long maxAge )
	{
	    Playlist playlist = null;

		storage = new Playlist.PlaylistStore ();
		if ( storage != null )
		{
			try
			{
				// The time is taken before loading, so the time spent reading does not count
				// toward the file's age.
				long now = System.currentTimeMillis ();

				storage.load ( this, filename );
				if ( ( ! storage.isCancelled () ) && ( ! storage.hasFailed () ) )
				{
					long age = now - storage.lastModified;

					if ( maxAge > 0 )
					{
						if ( ( age < 0 ) || ( age > maxAge ) )
						{
							setStatus ( PlaylistStatus.STALE );
						}
						else
						{
							playlist = storage.read ( this );
							setStatus ( PlaylistStatus.FRESH );
						}
					}
					else
					{
						playlist = storage.read ( this );
						setStatus ( PlaylistStatus.FRESH );
					}
				}
				else if ( storage.hasFailed () )
				{
					setStatus ( PlaylistStatus.ERROR_LOADING );
				}
			}
			catch ( FileNotFoundException e )
			{
				setStatus ( PlaylistStatus.NOT_FOUND );
			}
			catch ( IOException e )
			{
				e.printStackTrace ();

				setStatus ( PlaylistStatus.ERROR_LOADING );
			}
		}

		return ( playlist );
	}

	/**
	 * Null playlist, null filename or empty filename all skip the write and end as ERROR_SAVING,
	 * as does an IOException thrown by write.
	 */
	private void savePlaylist ( Playlist playlist, String filename )
	{
		if ( ( playlist != null ) && ( filename != null ) && ( ! "".equals ( filename ) ) )
		{
			setStatus ( PlaylistStatus.SAVING );

			storage = new Playlist.PlaylistStore ( playlist );
			if ( storage == null )
			{
				return;
			}

			try
			{
				storage.write ( this, filename );
				setStatus ( PlaylistStatus.SAVED );

				Intent savedIntent = new Intent ();

				savedIntent.setAction ( "com.fennorex.ajmalmatkhotbamsmoaa.Audio93487.PlaylistManager.broadcast.PLAYLIST_SAVED" );
				savedIntent.addCategory ( Intent.CATEGORY_DEFAULT );
				savedIntent.putExtra ( "com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.FILENAME", filename );
				sendBroadcast ( savedIntent );

				// Returning here keeps a successful save from falling through to the error
				// broadcast below.
				return;
			}
			catch ( IOException e )
			{
				e.printStackTrace ();
			}
		}

		setStatus ( PlaylistStatus.ERROR_SAVING );
		broadcastError ( filename, null );
	}

	/**
	 * commit writes synchronously, so the stored value is in place before any broadcast that
	 * follows. Receivers calling getStoredStatus therefore see the new state.
	 */
	private void setStatus ( PlaylistStatus status )
	{
		this.status = status;

		SharedPreferences prefs = getSharedPreferences ( "com.fennorex.ajmalmatkhotbamsmoaa.Audio93487.PlaylistManager", Context.MODE_PRIVATE );
		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit ();
			if ( editor != null )
			{
				editor.putString ( "STATUS", status.name () );
				editor.commit ();
			}
		}
	}

	/**
	 * The STATUS extra comes from the field, so callers set the status first.
	 */
	private void broadcastError ( String filename, String playlistId )
	{
		Intent errorIntent = new Intent ();

		errorIntent.setAction ( "com.fennorex.ajmalmatkhotbamsmoaa.Audio93487.PlaylistManager.broadcast.ERROR" );
		errorIntent.addCategory ( Intent.CATEGORY_DEFAULT );
		errorIntent.putExtra ( "com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.STATUS", status.name () );

		if ( filename != null )
		{
			errorIntent.putExtra ( "com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.FILENAME", filename );
		}

		if ( playlistId != null )
		{
			errorIntent.putExtra ( "com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.PLAYLIST_ID", playlistId );
		}

		sendBroadcast ( errorIntent );
	}

	@Override
	protected void onHandleIntent ( Intent intent )
	{
		if ( intent != null )
		{
			final String action = intent.getAction ();
			if ( "com.fennorex.ajmalmatkhotbamsmoaa.Audio93487.PlaylistManager.action.LOAD".equals ( action ) )
			{
				setStatus ( PlaylistStatus.LOADING );

				final String filename = intent.getStringExtra ( "com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.FILENAME" );
				// When no MAX_AGE extra is given, the playlist may be up to one day old.
				final long maxAge = intent.getLongExtra ( "com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS );

				if ( ( filename != null ) && ( ! "".equals ( filename ) ) )
				{
					Playlist playlist = loadPlaylist ( filename, maxAge );

					// Cancellation is checked before the result, so a playlist read just before a
					// cancel is still reported as CANCELLED_LOADING.
					if ( ( cancelRequested ) || ( ( storage != null ) && ( storage.isCancelled () ) ) || ( ( expander != null ) && ( expander.isCancelled () ) ) )
					{
						setStatus ( PlaylistStatus.CANCELLED_LOADING );

						broadcastError ( filename, null );
					}
					else if ( playlist == null )
					{
						// The STATUS extra tells receivers why nothing loaded, for example STALE,
						// NOT_FOUND or ERROR_LOADING.
						Intent notLoadedIntent = new Intent ();

						notLoadedIntent.setAction ( "com.fennorex.ajmalmatkhotbamsmoaa.Audio93487.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
						notLoadedIntent.addCategory ( Intent.CATEGORY_DEFAULT );
						notLoadedIntent.putExtra ( "com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.STATUS", status.name () );
						notLoadedIntent.putExtra ( "com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.FILENAME", filename );
						sendBroadcast ( notLoadedIntent );
					}
					else if ( playlist != null )
					{
	            		Intent loadedIntent = new Intent ();

	            		loadedIntent.setAction ( "com.fennorex.ajmalmatkhotbamsmoaa.Audio93487.PlaylistManager.broadcast.PLAYLIST_LOADED" );
	            		loadedIntent.addCategory ( Intent.CATEGORY_DEFAULT );
	            		// Stored before the broadcast so receivers can fetch it with
	            		// getCurrentPlaylist. The status stays FRESH.
	            		currentPlaylist = playlist;
		    			loadedIntent.putExtra ( "com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.FILENAME", filename );
	            		sendBroadcast ( loadedIntent );
					}
				}
				else
				{
					setStatus ( PlaylistStatus.ERROR_LOADING );

					broadcastError ( filename, null );
				}
			}
			else if ( "com.fennorex.ajmalmatkhotbamsmoaa.Audio93487.PlaylistManager.action.EXPAND".equals ( action ) )
			{
				setStatus ( PlaylistStatus.EXPANDING );

				// Copied once so that a LOAD or setCurrentPlaylist call elsewhere cannot swap the
				// source mid-expansion.
				final Playlist sourcePlaylist = currentPlaylist;

				String playlistId = null;

				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;

				boolean saveAfterExpanding = false;

				String filename = null;

				Playlist playlist = null;

				if ( sourcePlaylist != null )
				{
					playlistId = sourcePlaylist.id;

					filesResId = intent.getIntExtra ( "com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.FILES_RES_ID", 0 );
					titlesResId = intent.getIntExtra ( "com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.TITLES_RES_ID", 0 );
					descriptionsResId = intent.getIntExtra ( "com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
					trackTypesResId = intent.getIntExtra ( "com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );

					filename = intent.getStringExtra ( "com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.FILENAME" );
					// A null filename passes this test too; savePlaylist then ends as
					// ERROR_SAVING.
					if ( ( ! "".equals ( filename ) ) && ( intent.getBooleanExtra ( "com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false ) ) )
					{
						saveAfterExpanding = true;
					}

					if ( cancelRequested )
					{
						// When this branch runs, playlist stays null and cancelRequested is true,
						// so none of the three branches below fire and the error is broadcast only
						// once.
						setStatus ( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError ( null, sourcePlaylist.id );
					}
					else if ( sourcePlaylist != null )
					{
						Resources resources = getResources ();

						if ( resources != null )
						{
							expander = new Playlist.PlaylistExpander ( sourcePlaylist.id, sourcePlaylist.name );
							if ( expander != null )
							{
								String[] files = resources.getStringArray ( filesResId );
								String[] titles = resources.getStringArray ( titlesResId );
								String[] descriptions = resources.getStringArray ( descriptionsResId );
								String[] trackTypes = resources.getStringArray ( trackTypesResId );

								expander.title = sourcePlaylist.title;
								expander.author = sourcePlaylist.author;
								expander.artwork = sourcePlaylist.artwork;
								expander.description = sourcePlaylist.description;

								// The copied title, author, artwork and description are set before
								// build so they carry over to the new playlist.
								playlist = expander.addTracks ( files, titles, descriptions, trackTypes ).build ();
							}
						}
					}
				}

				// Without a current playlist this always ends as an expanding error
				if ( ( sourcePlaylist != null ) && ( expander != null ) && ( expander.isCancelled () ) )
				{
					setStatus ( PlaylistStatus.CANCELLED_EXPANDING );

					broadcastError ( null, playlistId );
				}
				else if ( ( playlist == null ) && ( ( sourcePlaylist == null ) || ( ! cancelRequested ) ) )
				{
					setStatus ( PlaylistStatus.ERROR_EXPANDING );

					broadcastError ( null, playlistId );
				}
				else if ( playlist != null )
				{
					setStatus ( PlaylistStatus.EXPANDED );

	            	Intent expandedIntent = new Intent ();

	            	expandedIntent.setAction ( "com.fennorex.ajmalmatkhotbamsmoaa.Audio93487.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
	            	expandedIntent.addCategory ( Intent.CATEGORY_DEFAULT );
	            	// Replacing currentPlaylist before the broadcast and before saving means a
	            	// later SAVE or EXPAND uses the expanded playlist.
	            	currentPlaylist = playlist;
		    		expandedIntent.putExtra ( "com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
	            	sendBroadcast ( expandedIntent );

					if ( saveAfterExpanding )
					{
						// The expanded broadcast is sent first, so receivers hear of the expansion
						// even if the save then fails.
						savePlaylist ( playlist, filename );
					}
				}
			}
			else if ( "com.fennorex.ajmalmatkhotbamsmoaa.Audio93487.PlaylistManager.action.SAVE".equals ( action ) )
			{
				// Set here and again inside savePlaylist. Even a null playlist or a missing
				// filename passes briefly through SAVING before ending as ERROR_SAVING.
				setStatus ( PlaylistStatus.SAVING );

				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra ( "com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.FILENAME" );

				savePlaylist ( playlist, filename );
			}
			else if ( "com.fennorex.ajmalmatkhotbamsmoaa.Audio93487.PlaylistManager.action.CANCEL".equals ( action ) )
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand ( Intent intent, int flags, int startId )
	{
		// This runs on the main thread before the intent is queued, so cancellation reaches a load
		// or expansion that is already running instead of waiting behind it in the queue.
		if ( ( intent != null ) && ( "com.fennorex.ajmalmatkhotbamsmoaa.Audio93487.PlaylistManager.action.CANCEL".equals ( intent.getAction () ) ) )
		{
			cancelRequested = true;

			if ( storage != null )
			{
				storage.mode = Playlist.PlaylistStore.StorageMode.CANCELLED;
			}

			if ( expander != null )
			{
				expander.cancel ();
			}

			// Stopping the service triggers onDestroy, which cancels anything still pending. The
			// CANCEL intent is still handed to super and is ignored by onHandleIntent.
			stopSelf ();
		}

		return ( super.onStartCommand ( intent, flags, startId ) );
	}
}
