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
 * IntentService that runs LOAD, EXPAND and SAVE requests one at a time on its worker thread.
 * Results go out as broadcasts, and the last status is persisted so getStatus can read it from any
 * context.
 */
public class Audio93488_PlaylistManager extends IntentService {

	// action to load playlist from a file and fill in the current playlist
	public static final String ACTION_LOAD = 
		"com.fennorex.ajmalmatkhotbamsmoaa.Audio93488.PlaylistManager.action.LOAD";
	// extras for the LOAD action
	public static final String EXTRA_FILENAME = 
		"com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.FILENAME";		
	public static final String EXTRA_MAX_AGE_MILLISECS = 
		"com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// action to expand the current playlist from one or more resources
	public static final String ACTION_EXPAND = 
		"com.fennorex.ajmalmatkhotbamsmoaa.Audio93488.PlaylistManager.action.EXPAND";
	// extras for the EXPAND action
	public static final String EXTRA_FILES_RES_ID = 
		"com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = 
		"com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
		"com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = 
		"com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
		"com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// action to cancel a previously requested save, load or expand
	public static final String ACTION_CANCEL = 
		"com.fennorex.ajmalmatkhotbamsmoaa.Audio93488.PlaylistManager.action.CANCEL";

	// action to save the current playlist to a file
	public static final String ACTION_SAVE = 
		"com.fennorex.ajmalmatkhotbamsmoaa.Audio93488.PlaylistManager.action.SAVE";
	
	// extras for broadcast actions
	public static final String EXTRA_STATUS =
		"com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = 
		"com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Status is kept in this prefs file, so it outlives the service instance that wrote it.
	 */
	private static final String SHARED_PREFS_FILENAME = 
		"com.fennorex.ajmalmatkhotbamsmoaa.Audio93488.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";	

	// broadcast actions sent on successful completion of tasks or in case of error
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
		"com.fennorex.ajmalmatkhotbamsmoaa.Audio93488.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_LOADED = 
		"com.fennorex.ajmalmatkhotbamsmoaa.Audio93488.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = 
		"com.fennorex.ajmalmatkhotbamsmoaa.Audio93488.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
		"com.fennorex.ajmalmatkhotbamsmoaa.Audio93488.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =
		"com.fennorex.ajmalmatkhotbamsmoaa.Audio93488.PlaylistManager.broadcast.ERROR";
	
	// current playlist kept in-memory across the application lifecycle
	private static volatile Playlist currentPlaylist = null;

	/**
	 * In-memory copy of the status that broadcasts read; setStatus keeps it in step with the
	 * persisted value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// flag that informs that all current actions should be cancelled
	private volatile boolean cancelled = false;

	/**
	 * Volatile because the main thread (onStartCommand, onDestroy) cancels through these while the
	 * worker thread is using them.
	 */
	private volatile Playlist.PlaylistStore storage;
	private volatile Playlist.PlaylistExpander expander;
	
	
	
	/*===== ===== ===== Accessors ===== ===== =====*/
	
	/**
	 * Gets the current playlist (in-memory).
	 * @return the current Playlist object, which can be null
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Gets the last internal status of the PlaylistManager.
	 * @return the current status
	 */
	static PlaylistStatus getStatus(ContextWrapper c) {
		// Reported as UNKNOWN when nothing has been persisted yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = 
			c.getSharedPreferences(SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains(PREF_STATUS)) {
				String statusName = 
					sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());				
				// valueOf throws IllegalArgumentException if the stored name matches no
				// PlaylistStatus constant.
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}
	
	/**
	 * Sets the current playlist in memory.
	 * @param playlist the new current playlist, which can be null
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio93488_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Is there and on-going expansion processing?
	 * @param c the context to use
	 * @return true if should be expanding, false otherwise
	 */
	static boolean isExpanding(ContextWrapper c) {
		// Reads the persisted status, so it reports the last state written, whether or not a
		// worker is still running.
		return (getStatus(c) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Is there a load or expand processing that could be cancelled?
	 * @param c the context to use
	 * @return true if either loading or expanding, false otherwise
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return (status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING);		
	}
	
	/**
	 * Is there an on-going processing related to the current playlist, ie. saving or expanding?
	 * @param c the context to use
	 * @return true if either saving or expanding, false otherwise
	 */
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return (status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING);		
	}

	
	/*===== ===== ===== Constructors ===== ===== =====*/
	
	public Audio93488_PlaylistManager() {
		super("Audio93488_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}	
	
    /**
     * Runs on the main thread before the intent is queued, so CANCEL reaches a task already
     * running on the worker instead of waiting behind it.
     */
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
	    		cancelled = true;
	    		if (storage != null) {
	    			storage.mode = Playlist.PlaylistStore.StorageMode.CANCELLED;
	    		}
	    		if (expander != null) {
	    			expander.cancel();
	    		}
	    		stopSelf();
			}
		}
    	// The CANCEL intent is still queued, which is why onHandleIntent has an empty branch for
    	// it.
    	return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * While status is SAVING the store is left to finish; otherwise a pending or running store is
	 * marked cancelled.
	 */
	@Override
	public void onDestroy() {
		// let tasks know they should cancel if they can
		if (status != PlaylistStatus.SAVING && storage != null && 
			(storage.isPending() || storage.isRunning())) {
			storage.mode = Playlist.PlaylistStore.StorageMode.CANCELLED; 
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread the actions received including the sequence
	 * of steps required to deliver the results as broadcasts once the task
	 * is done, ie. couldn't be cancelled or failed.
	 * @param intent optional intent containing the information for the required action
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				// get the obvious intent extras
				setStatus(PlaylistStatus.LOADING);
				final String filename = 
					intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = 
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// broadcast the loaded or non-loaded playlist
				if (cancelled || 
						(storage != null && storage.isCancelled()) || 
						(expander != null && expander.isCancelled())) {
					// A cancel wins over a successful read: the loaded playlist is dropped and
					// currentPlaylist is left as it was.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					Intent intentResult = new Intent();
					intentResult.setAction(BROADCAST_PLAYLIST_LOADED);
					intentResult.addCategory(Intent.CATEGORY_DEFAULT);
					// update the stored in-memory current playlist
					currentPlaylist = playlist;
					intentResult.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(intentResult);
				} else {
					// The broadcast carries the status loadPlaylist left behind, such as STALE or
					// NOT_FOUND.
					Intent intentResult = new Intent();
					intentResult.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					intentResult.addCategory(Intent.CATEGORY_DEFAULT);
					intentResult.putExtra(EXTRA_STATUS, status.name());
					intentResult.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(intentResult);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// retrieve the current playlist
				final Playlist originalPlaylist = currentPlaylist;
				final String playlistId;
				// Expansion needs a current playlist; without one, ERROR_EXPANDING is broadcast
				// with no filename or id.
				if (originalPlaylist != null) {
					playlistId = originalPlaylist.id;
				} else {
					playlistId = null;
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// retrieve intent extras
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				// All four array ids must be passed; 0 is not a resource id, and getStringArray
				// throws Resources.NotFoundException for it.
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = 
					intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = 
					intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = 
					intent.getStringExtra(EXTRA_FILENAME);
				boolean save = false;
				// A null filename passes this check; savePlaylist then rejects it with
				// ERROR_SAVING.
				if (!"".equals(filename)) {
					// when the filename isn't empty
					save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}	
				// proceed with expansion
				Playlist playlist = null;
				// A cancel that arrived before this point skips the expansion.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylist.id);
				} else if (originalPlaylist != null) {
					// get the string arrays
					final Resources resources = getResources();
					if (resources != null) {
						// expand the playlist
						expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
						if (expander != null) {
							// prepare the expand
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = 
								resources.getStringArray(descriptionsResId);
							String[] trackTypes =
								resources.getStringArray(trackTypesResId);
							// Copies the header fields so the expanded playlist keeps the
							// original's metadata.
							expander.title = originalPlaylist.title;
							expander.author = originalPlaylist.author;
							expander.description = originalPlaylist.description;
							expander.artwork = originalPlaylist.artwork;
							// expand the playlist
							playlist =
								expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// broadcast the result
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					// EXPANDED is persisted and broadcast before any save, so receivers get
					// EXPANDED first and then SAVED or an error.
					setStatus(PlaylistStatus.EXPANDED);
					Intent intentResult = new Intent();
					intentResult.setAction(BROADCAST_PLAYLIST_EXPANDED);
					intentResult.addCategory(Intent.CATEGORY_DEFAULT);
					// update the stored in-memory current playlist
					currentPlaylist = playlist;
					intentResult.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					// send the broadcast
					sendBroadcast(intentResult);
					// save it to a file if required
					if (save) {
						savePlaylist(playlist, filename);
					}			
				} else if (!cancelled) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Uses currentPlaylist as it is when this request reaches the worker, so a save
				// queued after an expand writes the expanded list.
				setStatus(PlaylistStatus.SAVING);
				// retrieve the current playlist
				final Playlist playlist = currentPlaylist;
				// retrieve the filename
				final String filename = 
					intent.getStringExtra(EXTRA_FILENAME);
				// save the current playlist
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// actually this is done in onStartCommand
				;
			}
		}
	}

	/**
	 * Performs loading of a stored playlist.
	 * @param filename the filename of the file where the playlist is stored
	 * @param maxAgeMillisecs the max age of the file where the playlist is retrieved from
	 * @return the loaded playlist, or null if not loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		storage = new Playlist.PlaylistStore();
		if (storage != null) {
			try {
				// check the age of the file and whether the file actually exists
				final long now = System.currentTimeMillis();
				// now is taken before open, so the age is measured from the request time.
				storage.load(this, filename);
				// open can fail or be cancelled without throwing; null is then returned and status
				// stays LOADING when cancelled, or is ERROR_LOADING when failed.
				if (storage.isCancelled() || storage.hasFailed()) {
					if (storage.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
					return result;
				}
				// Example: a file modified 1 h ago gives 3600000 ms, below the default 86400000,
				// so it is read.
				final long fileAgeMillis = now - storage.lastModified;
				// A maxAgeMillisecs of 0 or less turns the age check off; a negative age (file
				// dated after now) counts as stale.
				if (maxAgeMillisecs > 0 && 
					(fileAgeMillis < 0 || fileAgeMillis > maxAgeMillisecs)) {
					// only retrieve the file if not older than the specified maxAgeMillisecs
					setStatus(PlaylistStatus.STALE);
				} else {
					// retrieve the playlist from the saved file
					result = storage.read(this);
					setStatus(PlaylistStatus.FRESH);
				}
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND, apart from other read errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Saves the passed playlist to disk.
	 * @param playlist the playlist to save
	 * @param filename the name of the file to save into
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Rejects a null playlist or a null or empty filename before any store is created.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replacing storage makes this store the one that a later cancel reaches.
		storage = new Playlist.PlaylistStore(playlist);
		if (storage == null) {
			return;
		}
		try {
			storage.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intentResult = new Intent();
			intentResult.setAction(BROADCAST_PLAYLIST_SAVED);
			intentResult.addCategory(Intent.CATEGORY_DEFAULT);
			
			intentResult.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(intentResult);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Sets and persists locally the most recent status of this manager
	 * @param status the most recent status
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set before persisting, so a broadcast sent right after carries the new
		// name.
		this.status = status;
		SharedPreferences sp = 
			this.getSharedPreferences(SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				// commit writes synchronously, so getStatus sees the new value once setStatus
				// returns.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error for the task that is currently executing.
	 * @param filename the filename of the playlist file (loaded, saved, or failed)
	 * @param playlistId the playlistId of the playlist (loaded or failed)
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intentResult = new Intent();
		intentResult.setAction(BROADCAST_ERROR);
		intentResult.addCategory(Intent.CATEGORY_DEFAULT);
		// EXTRA_STATUS tells receivers which task ended and how.
		intentResult.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intentResult.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intentResult.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intentResult);
	}
	
}
