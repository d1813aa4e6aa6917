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

/**
 * IntentService runs onHandleIntent for one intent at a time on a worker thread, while
 * onStartCommand and onDestroy run on the main thread. Status is also persisted to shared
 * preferences, so other components can query it through readStatus without the service running.
 */
public class Audio93490_PlaylistManager
extends IntentService
{

	// ===========================================================
	// Constants
	// ===========================================================

	// Actions specified in intents use reverse internet domain naming
	// to avoid conflicts with other apps.

	// Action
	// extras: FILENAME, MAX_AGE_MILLISECS (optional)
	// broadcasts: (success) PLAYLIST_LOADED, (fail) PLAYLIST_NOT_LOADED or ERROR
	private static final String ACTION_LOAD = "com.fennorex.ajmalmatkhotbamsmoaa.Audio93490.PlaylistManager.action.LOAD";

	// Action
	// extras: FILES_RES_ID, TITLES_RES_ID, DESCRIPTIONS_RES_ID, TRACK_TYPES_RES_ID,
	//         FILENAME (optional), SAVE_AFTER_EXPANDING (optional)
	// broadcasts: (success) PLAYLIST_EXPANDED, (fail) ERROR
	private static final String ACTION_EXPAND = "com.fennorex.ajmalmatkhotbamsmoaa.Audio93490.PlaylistManager.action.EXPAND";

	// Action
	// extras: FILENAME
	// broadcasts: (success) PLAYLIST_SAVED, (fail) ERROR
	private static final String ACTION_SAVE = "com.fennorex.ajmalmatkhotbamsmoaa.Audio93490.PlaylistManager.action.SAVE";

	// Action
	// extras: none
	private static final String ACTION_CANCEL = "com.fennorex.ajmalmatkhotbamsmoaa.Audio93490.PlaylistManager.action.CANCEL";

	// Extra for LOAD, EXPAND, and SAVE actions.
	// Specifies where to save the playlist or from where to load the playlist.
	private static final String EXTRA_FILENAME = "com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.FILENAME";

	// Extra for LOAD action.
	// Specifies in milliseconds how old the playlist can be (in relation to current date/time)
	// before playlist is considered unusable. Defaults to one day (86400000 ms).
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Extra for expand action
	// Specifies resource id of string array that contains the track files.
	private static final String EXTRA_FILES_RES_ID = "com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.FILES_RES_ID";

	// Extra for expand action
	// Specifies resource id of string array that contains titles of the tracks.
	private static final String EXTRA_TITLES_RES_ID = "com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.TITLES_RES_ID";

	// Extra for expand action
	// Specifies resource id of string array that contains descriptions of the tracks.
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	// Extra for expand action
	// Specifies resource id of string array that contains track types of the tracks.
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// Extra for expand action
	// Optional. If true and FILENAME is not empty, playlist will be saved after expanding with that filename.
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Extra for PLAYLIST_NOT_LOADED and ERROR broadcasts
	private static final String EXTRA_STATUS = "com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.STATUS";

	/**
	 * Extra for PLAYLIST_EXPANDED and ERROR broadcasts.
	 */
	private static final String EXTRA_PLAYLIST_ID = "com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.PLAYLIST_ID";

	// Status

	private static final String PREFERENCES_FILE_NAME = "com.fennorex.ajmalmatkhotbamsmoaa.Audio93490.PlaylistManager";

	/**
	 * setStatus stores the enum name here and readStatus parses it back with valueOf, so renaming
	 * a PlaylistStatus constant makes an already stored value throw IllegalArgumentException.
	 */
	private static final String PREFERENCES_STATUS_KEY = "STATUS";	

	// Broadcasts

	// Broadcast
	// extras: FILENAME
	private static final String BROADCAST_PLAYLIST_LOADED = "com.fennorex.ajmalmatkhotbamsmoaa.Audio93490.PlaylistManager.broadcast.PLAYLIST_LOADED";

	// Broadcast
	// extras: STATUS, FILENAME
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.fennorex.ajmalmatkhotbamsmoaa.Audio93490.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	// Broadcast
	// extras: FILENAME
	private static final String BROADCAST_PLAYLIST_SAVED = "com.fennorex.ajmalmatkhotbamsmoaa.Audio93490.PlaylistManager.broadcast.PLAYLIST_SAVED";

	// Broadcast
	// extras: PLAYLIST_ID
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.fennorex.ajmalmatkhotbamsmoaa.Audio93490.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	// Broadcast
	// extras: STATUS, FILENAME (optional), PLAYLIST_ID (optional)
	private static final String BROADCAST_PLAYLIST_ERROR = "com.fennorex.ajmalmatkhotbamsmoaa.Audio93490.PlaylistManager.broadcast.ERROR";

	// ===========================================================
	// Fields
	// ===========================================================

	private static volatile Playlist currentPlaylist = null;

	/**
	 * Volatile because these are written on the worker thread and read on the main thread in
	 * onStartCommand and onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistStore playlistStorage;
	private volatile Playlist.PlaylistExpander playlistExpander;

	// ===========================================================
	// Constructors
	// ===========================================================

	public Audio93490_PlaylistManager()
	{
		super("Audio93490_PlaylistManager");
	}

	// ===========================================================
	// Getter & Setter
	// ===========================================================

	static Playlist getCurrentPlaylist()
	{
		// Static, so the playlist outlives any single service instance; only a successful load or
		// expand replaces it.
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist currentPlaylist)
	{
		Audio93490_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	/**
	 * CANCEL is acted on here, on the main thread, because onHandleIntent would only see it after
	 * the running intent finished. cancelled is never reset, so it stays true for the rest of this
	 * instance.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (playlistStorage != null)
					playlistStorage.mode = Playlist.PlaylistStore.StorageMode.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A store is cancelled only when not SAVING, so a write in progress is left to finish; an
	 * expander is cancelled whenever running or pending.
	 */
	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING && playlistStorage != null &&
				(playlistStorage.isRunning() || playlistStorage.isPending()))
			playlistStorage.mode = Playlist.PlaylistStore.StorageMode.CANCELLED;

		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			// A maxAgeMillis of 0 or less turns the age check off in loadPlaylist.
			if (ACTION_LOAD.equals(action))
			{
				// In preparation of broadcast.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);

				// Null or empty filename fails before any storage is created, with ERROR_LOADING.
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

				// Note:
				// We broadcast an error if handling task cancelled because the receiver will want
				// to know when playlist load attempt has finished no matter what the outcome.
				//
				// If boolean cancelled == true, cancel command HAS been received, but this
				// does not guarantee that either playlistStorage or playlistExpander has done
				// anything. They might not even exist!
				final boolean notCancelled = !cancelled &&
						(playlistStorage == null || !playlistStorage.isCancelled()) &&
						(playlistExpander == null || !playlistExpander.isCancelled());

				// Cancellation is checked after loadPlaylist returns, so a playlist read just
				// before a cancel is discarded and currentPlaylist keeps its old value.
				if (notCancelled)
				{
					if (playlist != null)
					{
						final Intent playlistLoadedIntent = new Intent();
						playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio93490_PlaylistManager.currentPlaylist = playlist;
						playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						this.sendBroadcast(playlistLoadedIntent);
					}
					else
					{
						final Intent playlistNotLoadedIntent = new Intent();
						playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left behind, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						this.sendBroadcast(playlistNotLoadedIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					// Broadcasting the fact that the operation was cancelled is easier than
					// adding the ability to broadcast in the status.
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// In preparation of broadcast (if any).
				setStatus(PlaylistStatus.EXPANDING);

				// EXPAND needs a current playlist; without one it reports ERROR_EXPANDING with no
				// playlist id.
				final Playlist currentPlaylist = Audio93490_PlaylistManager.currentPlaylist;

				if (currentPlaylist != null)
				{
					// Note: we keep ID of current playlist around because it will be needed in case
					// either cancelled or failure occurs.
					final String playlistId = currentPlaylist.id;

					// FETCH RESOURCE IDs FROM INTENT.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					// All four ids must name string arrays; a missing extra defaults to 0, which
					// getStringArray rejects with Resources.NotFoundException.
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					// A null filename still passes the empty check below, so the save flag can be
					// true and savePlaylist then reports ERROR_SAVING.
					final String filename = intent.getStringExtra(EXTRA_FILENAME);

					// An empty filename means the playlist is not saved.
					final boolean saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist playlist = null;

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Broadcasting the fact that the operation was cancelled is easier than
						// adding the ability to broadcast in the status.
						broadcastError(null, currentPlaylist.id);
					}
					else if (currentPlaylist != null)
					{
						final Resources res = this.getResources();

						if (res != null)
						{
							// A new expander per intent; the field is what onStartCommand and
							// onDestroy cancel.
							playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);

							if (playlistExpander != null)
							{
								final String[] filesArray = res.getStringArray(filesResId);
								final String[] titlesArray = res.getStringArray(titlesResId);
								final String[] descriptionsArray = res.getStringArray(descriptionsResId);
								final String[] trackTypesArray = res.getStringArray(trackTypesResId);

								// Carry over the data of the current playlist.
								playlistExpander.title = currentPlaylist.title;
								playlistExpander.author = currentPlaylist.author;
								playlistExpander.description = currentPlaylist.description;
								playlistExpander.artwork = currentPlaylist.artwork;

								playlist = playlistExpander
										.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray)
										.build();
							}
						}
					}

					// Checked before the result, so a cancelled expansion reports
					// CANCELLED_EXPANDING even if it returned a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null)
					{
						// PLAYLIST_EXPANDED goes out before the optional save, so receivers may
						// next get PLAYLIST_SAVED or ERROR.
						setStatus(PlaylistStatus.EXPANDED);

						final Intent playlistExpandedIntent = new Intent();
						playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio93490_PlaylistManager.currentPlaylist = playlist;
						playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						this.sendBroadcast(playlistExpandedIntent);

						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					}
					else if (!cancelled)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// In preparation of broadcast.
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Saves whatever playlist is current; with none, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Action is ignored because it is handled more expediently in onStartCommand.
			}
		}
	} // End of onHandleIntent.

	// ===========================================================
	// Methods
	// ===========================================================

	private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
	{
		Playlist playlist = null;

		// Assigned to the field before open so a cancel arriving during open can reach it.
		playlistStorage = new Playlist.PlaylistStore();

		if (playlistStorage != null)
		{
			// FileNotFoundException is a subclass of IOException, so it has to be caught first.
			try
			{
				// Captured before open, so age is measured from when loading began.
				final long now = System.currentTimeMillis();

				playlistStorage.load(this, filename);

				if (playlistStorage.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				// Nothing more is read once loading has been cancelled or stopped.
				if (playlistStorage.isCancelled() || playlistStorage.hasFailed())
					return null;

				// With maxAgeMillis 86400000 and createdAt 90000000 ms before now, age 90000000
				// exceeds the limit: STALE, nothing is read, null is returned.
				final long age = now - playlistStorage.lastModified;

				// Verify age within tolerance if maxAgeMillis > 0.
				if (maxAgeMillis > 0
						&& (
								// Created after current time (clock changed).
								age < 0 ||
								// Playlist age exceeds the age tolerance.
								age > maxAgeMillis))
				{
					setStatus(PlaylistStatus.STALE);
				}
				else
				{
					// Read all playlist data from file.
					playlist = playlistStorage.read(this);

					setStatus(PlaylistStatus.FRESH);
				}
			}
			catch (FileNotFoundException e)
			{
				// No old (cached) playlist.

				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	} // End of loadPlaylist.

	/**
	 * UNKNOWN when nothing has been stored yet; reads the same private preferences file setStatus
	 * writes.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences preferences = context.getSharedPreferences(
				PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);

		if (preferences != null)
		{
			if (preferences.contains(PREFERENCES_STATUS_KEY))
			{
				status = PlaylistStatus.valueOf(
						preferences.getString(PREFERENCES_STATUS_KEY,
								PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	} // End of static readStatus.

	/**
	 * commit() writes synchronously, so the new status is stored before any broadcast that follows
	 * and a receiver calling readStatus sees it.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;

		final SharedPreferences preferences = getSharedPreferences(
				PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);

		if (preferences != null)
		{
			final SharedPreferences.Editor preferencesEditor = preferences.edit();

			if (preferencesEditor != null)
			{
				preferencesEditor.putString(PREFERENCES_STATUS_KEY, status.name());
				preferencesEditor.commit();
			}
		}
	} // End of setStatus.

	// Broadcast an ERROR notification with the current status to inform listeners
	// that a stage of playlist handling stopped due to cancellation or failure.
	private void broadcastError(final String filename, final String playlistId)
	{
		// Sends the status field, so setStatus has to be called before this.
		final Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_PLAYLIST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		this.sendBroadcast(errorIntent);
	} // End of broadcastError.

	// Worker method for ACTION_SAVE (and for saving after ACTION_EXPAND).
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		// Rejects a null playlist and a null or empty filename without touching storage.
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);

			return;
		}

		// Set again because the EXPAND path arrives here with EXPANDED; onDestroy relies on SAVING
		// to leave the write alone.
		setStatus(PlaylistStatus.SAVING);

		// Held in the field so a CANCEL, which sets CANCELLED mode regardless of status, can reach
		// the write.
		playlistStorage = new Playlist.PlaylistStore(playlist);

		if (playlistStorage == null)
			return;

		try
		{
			playlistStorage.write(this, filename);

			setStatus(PlaylistStatus.SAVED);

			final Intent playlistSavedIntent = new Intent();
			playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
			this.sendBroadcast(playlistSavedIntent);
		}
		catch (IOException e)
		{
			e.printStackTrace();

			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);
		}
	} // End of savePlaylist.

	/**
	 * These helpers read the persisted status, so they answer even when the service isn't running.
	 */
	static boolean isExpanding(final ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	} // End of static isExpanding.

	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

} // End of Audio93490_PlaylistManager.
