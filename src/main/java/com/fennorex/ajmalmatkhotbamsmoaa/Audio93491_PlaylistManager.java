/*
 * A background IntentService that loads, expands and saves one shared playlist, handling one
 * request at a time on its worker thread. Each step is reported as a PlaylistStatus, which is both
 * persisted in SharedPreferences and sent out as broadcasts. LOAD reads a file through a
 * PlaylistStore and, if the file is fresh enough, publishes it as the static current playlist.
 * EXPAND builds a new playlist from the current one plus four string-array resources through a
 * PlaylistExpander, and can save it afterwards; SAVE writes the current playlist. CANCEL is acted
 * on in onStartCommand, ahead of the queue, so it can flag a store or expander that is already
 * running.
 */
package com.fennorex.ajmalmatkhotbamsmoaa;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio93491_PlaylistManager extends IntentService {

	/**
	 * Static, so it is shared across service instances. LOAD and EXPAND replace it and EXPAND and
	 * SAVE read it, so an EXPAND or SAVE before any successful LOAD takes their null-playlist
	 * error paths.
	 */
	private static volatile Playlist currentPlaylist;
	/**
	 * Set only by a CANCEL in onStartCommand and never reset, so it stays true for the rest of
	 * this instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the latest store so that onStartCommand and onDestroy, running on the main thread, can
	 * mark it cancelled while the worker thread is using it; volatile makes that write visible
	 * across threads.
	 */
	private volatile Playlist.PlaylistStore playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * In-memory copy, used for broadcast extras and the onDestroy check; readStatus reads the
	 * persisted copy instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio93491_PlaylistManager() {
		super("Audio93491_PlaylistManager");
	}

	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}

	/**
	 * Returns the parsed playlist only when the load succeeds and the file is fresh enough;
	 * otherwise it returns null with the reason left in status. If the store was cancelled, the
	 * status is left as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSec) {
		Playlist returnValue = null;

		playlistStore = new Playlist.PlaylistStore();
		
		if (playlistStore != null) {
			try {
				// Captured before the load starts, so the age is measured from the moment the
				// request began.
				long time = System.currentTimeMillis();
				
				playlistStore.load(this, filename);
				
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					long age = time - playlistStore.lastModified;
					
					// A max age of zero or less turns the check off. For example, with a one-day
					// max of 86400000 and lastModified 90000000 ms before time, age exceeds the
					// max, so the status becomes STALE and null is returned. A negative age,
					// meaning a timestamp in the future, also counts as stale.
					if (maxAgeMilliSec > 0 && (age < 0 || age > maxAgeMilliSec)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						returnValue = playlistStore.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (playlistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// A missing file gets its own status so receivers can tell it apart from a read
				// error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return returnValue;
	}

	/**
	 * Falls back to UNKNOWN when no status has been stored yet. Enum valueOf throws
	 * IllegalArgumentException for a stored name that matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw){
		PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences("com.fennorex.ajmalmatkhotbamsmoaa.Audio93491.PlaylistManager", MODE_PRIVATE);
		
		if (prefs != null && prefs.contains("STATUS")) {
			returnValue = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return returnValue;
	}

	static void setCurrentPlaylist(Playlist playlist){
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, goes straight to ERROR_SAVING. After a
		// successful write the method returns early, so the error path below runs only on bad
		// input or an IOException.
		if (playlist != null && filename != null && ! "".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistStore(playlist);
			
			if (playlistStore == null) {
				return;
			}
			
			try {
				playlistStore.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.fennorex.ajmalmatkhotbamsmoaa.Audio93491.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so readStatus in other components sees the new status as soon
	 * as this returns. The static helpers read this stored value, not the field.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences("com.fennorex.ajmalmatkhotbamsmoaa.Audio93491.PlaylistManager", MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra reads the field, so callers set the status before calling this. The
	 * filename and playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.fennorex.ajmalmatkhotbamsmoaa.Audio93491.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null) {
			broadcastIntent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.FILENAME", filename);
		}
		
		if (playlistId != null) {
			broadcastIntent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		sendBroadcast(broadcastIntent);
	}

	/**
	 * These helpers read the persisted status, so any component can poll progress without holding
	 * a service instance.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Abort any unfinished load (saves are left to complete) and any running expansion
		if (status != PlaylistStatus.SAVING && 
			playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
				playlistStore.mode = Playlist.PlaylistStore.StorageMode.CANCELLED;
		}

		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.fennorex.ajmalmatkhotbamsmoaa.Audio93491.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.FILENAME");
				// The maximum age defaults to one day when the caller leaves out the extra.
				long maxAgeMilliSec = intent.getLongExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSec);
					
					// Checked after the load returns. Either the service-wide flag or the store's
					// own cancelled mode turns the outcome into CANCELLED_LOADING.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.fennorex.ajmalmatkhotbamsmoaa.Audio93491.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
						// Published before the broadcast goes out, so a receiver calling
						// getCurrentPlaylist sees the new playlist.
						setCurrentPlaylist(playlist);
							
						broadcastIntent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
					else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.fennorex.ajmalmatkhotbamsmoaa.Audio93491.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left behind, such as STALE or NOT_FOUND,
						// so receivers can tell why nothing was loaded.
						broadcastIntent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}                    
				}
				else {
					// Reached when the filename extra is missing or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.fennorex.ajmalmatkhotbamsmoaa.Audio93491.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId;
				Playlist expandedPlaylist = null;
				// A snapshot of the static field, so a concurrent setCurrentPlaylist cannot swap
				// the playlist partway through an expansion.
				Playlist playlist = currentPlaylist;

				if (playlist != null) {
					playlistId = playlist.id;
					// All four resource-id extras default to 0, which getStringArray cannot
					// resolve, so callers must supply each one.
					final int filesResId = intent.getIntExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = intent.getBooleanExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					// Only an empty filename turns the save off here. A null filename still
					// reaches savePlaylist, which reports ERROR_SAVING.
					if ("".equals(filename)) {
						saveAfterExpanding = false;
					}

					// A cancel that arrived before this point skips building entirely.
					if (cancelled) {
						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						Resources resources = getResources();

						if (resources != null) {
							// A new expander is created for each request and stored in the field
							// so CANCEL can reach it while addTracks runs. The lines below copy
							// the source playlist's metadata onto it.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

							if (playlistExpander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								playlistExpander.description = playlist.description;
								playlistExpander.author = playlist.author;
								playlistExpander.title = playlist.title;
								playlistExpander.artwork = playlist.artwork;
								expandedPlaylist = playlistExpander
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					
					// The expander's own cancellation wins over any built result, so a playlist
					// finished after a cancel is discarded.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.fennorex.ajmalmatkhotbamsmoaa.Audio93491.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
						// Published before the broadcast, just as in LOAD.
						setCurrentPlaylist(expandedPlaylist);
							
						broadcastIntent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						sendBroadcast(broadcastIntent);
						
						// The save runs after the EXPANDED broadcast, so receivers see EXPANDED
						// first and then either SAVED or an error.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else if (!cancelled) {
						// The !cancelled guard stops a second error broadcast when the earlier
						// cancel branch has already sent CANCELLED_EXPANDING.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// Reached when no current playlist has been loaded yet.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.fennorex.ajmalmatkhotbamsmoaa.Audio93491.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again; a null current playlist leads to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			}
			else if ("com.fennorex.ajmalmatkhotbamsmoaa.Audio93491.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * This runs on the main thread as soon as an intent arrives, while onHandleIntent works
	 * through queued intents one by one, so a cancel takes effect during the running request. The
	 * CANCEL intent is still passed to super and queued, and onHandleIntent ignores it there.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if ("com.fennorex.ajmalmatkhotbamsmoaa.Audio93491.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				
				if (playlistStore != null) {
					playlistStore.mode = Playlist.PlaylistStore.StorageMode.CANCELLED;
				}
				
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				// Asks the service to stop once the running store and expander have been flagged.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
