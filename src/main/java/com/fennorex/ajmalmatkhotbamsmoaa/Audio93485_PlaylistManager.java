/*
 * Runs playlist work on a background queue: loading a stored playlist, expanding the current
 * playlist with tracks from string-array resources, and saving it. Results are reported by
 * broadcast intents. Each step writes a status to private SharedPreferences, so other components
 * can poll it through the static status queries. The last loaded or expanded playlist lives in a
 * static field that later EXPAND and SAVE requests read. CANCEL intents are caught in
 * onStartCommand, before the queue, so they can stop work that is already running.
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

/**
 * An {@link IntentService} subclass for handling asynchronous managing of <code>Playlist</code>
 * objects.<br><br>Intent actions: <code>LOAD</code>, <code>EXPAND</code>, <code>SAVE</code>,
 * and <code>CANCEL</code>
 */
public class Audio93485_PlaylistManager extends IntentService {

	/**
	 * Incoming request actions. onHandleIntent compares the intent action against LOAD, EXPAND and
	 * SAVE, and onStartCommand checks for CANCEL.
	 */
	private static final String ACTION_LOAD_PL = "com.fennorex.ajmalmatkhotbamsmoaa.Audio93485.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND_PL = "com.fennorex.ajmalmatkhotbamsmoaa.Audio93485.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE_PL = "com.fennorex.ajmalmatkhotbamsmoaa.Audio93485.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.fennorex.ajmalmatkhotbamsmoaa.Audio93485.PlaylistManager.action.CANCEL";

    /**
     * Extra keys, read from incoming requests and also put on outgoing broadcasts; only FILENAME
     * is visible outside the class.
     */
    static final String EXTRA_FILENAME = "com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.PLAYLIST_ID";

    private static final String BASE_INTENT = "com.fennorex.ajmalmatkhotbamsmoaa.Audio93485";
    /**
     * Outgoing broadcast actions; every broadcast built here also carries CATEGORY_DEFAULT.
     */
    public static final String ACTION_ON_PLAYLIST_EXPANDED = BASE_INTENT + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_ON_PLAYLIST_LOADED = BASE_INTENT + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_ON_PLAYLIST_NOT_LOADED = BASE_INTENT + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_ON_PLAYLIST_SAVED = BASE_INTENT + ".PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ON_PLAYLIST_STATE_ERROR = BASE_INTENT + ".PlaylistManager.broadcast.ERROR";

    /**
     * Shared by every instance and by callers. It is set after a successful load or expand, and
     * EXPAND and SAVE read it as their input.
     */
    private static volatile Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
	 * objects while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistStore loader;
	
	/**
	 * Set only by a CANCEL intent and never cleared, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * In-memory copy of the last persisted status; broadcasts report it in EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	static boolean isExpanding(ContextWrapper context) {
		return PlaylistStatus.EXPANDING == readStatus(context);
	}

	/**
	 * EXPANDING also counts as loading, so a caller asking about either activity sees an expand in
	 * progress.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return PlaylistStatus.LOADING == currentStatus || PlaylistStatus.EXPANDING == currentStatus;
	}

	/**
	 * EXPANDING also counts as saving, because an expand can end with a save.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return PlaylistStatus.SAVING == currentStatus || PlaylistStatus.EXPANDING == currentStatus;
	}

	/**
	 * Returns UNKNOWN when no status has been stored. The stored text is always written by
	 * updateStatus using name(), so valueOf maps it back to the same constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = context.getSharedPreferences("com.fennorex.ajmalmatkhotbamsmoaa.Audio93485.PlaylistManager", Context.MODE_PRIVATE);
	    if (preferences != null) {
	    	if (preferences.contains("STATUS")) {
	    		String savedValue = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
	    		result = PlaylistStatus.valueOf(savedValue);
	    	}
	    }

		return result;
	}

	/**
	 * The current status goes on every error broadcast, so receivers can tell failures apart, for
	 * example ERROR_SAVING from CANCELLED_EXPANDING.
	 */
	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ON_PLAYLIST_STATE_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}

		sendBroadcast(intent);
	}

	/**
	 * Returns null for a cancelled, failed, stale, missing or unreadable store. A cancelled store
	 * leaves the status as the caller set it; a failed one gives ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;

        // Kept in the field rather than a local so that onStartCommand and onDestroy can cancel
        // this store while load() runs.
        loader = new Playlist.PlaylistStore();
        if (loader != null) {
            try {
                // The time is taken before load(), so the age is measured from when the request
                // started.
                long currentTimeMillis = System.currentTimeMillis();

                loader.load(this, filename);

        		if (!loader.isCancelled()) {
        			if (!loader.hasFailed()) {
		        		long age = currentTimeMillis - loader.lastModified;

		        		// A maxAge of zero or less turns the age check off. A negative age,
		        		// meaning a modification time in the future, also counts as stale.
		        		// Example: with the default maxAge of 86,400,000 ms and a file modified
		        		// 90,000,000 ms earlier, the age exceeds maxAge, giving STALE and a null
		        		// result.
		        		if (maxAge > 0 && (age < 0 || age > maxAge)) {
	        				updateStatus(PlaylistStatus.STALE);
		        		} else {
		        			result = loader.read(this);

		        			updateStatus(PlaylistStatus.FRESH);
		        		}
	        		} else {
	        			result = null;
	        			updateStatus(PlaylistStatus.ERROR_LOADING);
	        		}
        		} else {
        			result = null;
        		}
        		
            } catch (FileNotFoundException e) {
    			// This catch must come before the IOException catch, because FileNotFoundException
    			// is a subclass of it.
    			updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();

    			updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips the write and falls through to the
        // ERROR_SAVING path below.
        if (playlist != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);

			// Replacing the loader during a write matters because onDestroy does not cancel the
			// loader while the status is SAVING.
			loader = new Playlist.PlaylistStore(playlist);
            if (loader == null) {
            	return;
            }
            try {
				loader.write(this, filename);

    			updateStatus(PlaylistStatus.SAVED);

    			Intent intent = new Intent();
    			intent.setAction(ACTION_ON_PLAYLIST_SAVED);
    			intent.addCategory(Intent.CATEGORY_DEFAULT);
    			intent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(intent);

				// Returning here keeps a successful save from reaching the error status and
				// broadcast below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
        }

		// Reached on invalid arguments or when write() throws.
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }

	/**
	 * commit() writes synchronously, so readStatus in another component sees the new value as soon
	 * as this returns. All callers run on the worker thread, where blocking is acceptable.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences preferences = getSharedPreferences("com.fennorex.ajmalmatkhotbamsmoaa.Audio93485.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

    public Audio93485_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio93485_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A store that is saving is left alone so the write can finish. Otherwise a running or
        // pending store is flagged CANCELLED through its mode.
        if (status != PlaylistStatus.SAVING && loader != null) {
    		if (loader.isRunning() || loader.isPending()) {
                loader.mode = Playlist.PlaylistStore.StorageMode.CANCELLED;
    		}
        }
        
        if (expander != null) {
        	if (expander.isRunning() || expander.isPending()) {
        		expander.cancel();
        	}
        }
        
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one queued intent at a time.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PL.equals(action)) {
    			// LOADING is persisted before the filename is validated, so pollers see activity
    			// at once.
    			updateStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
        			updateStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename, null);
                } else {
                    Playlist result = loadPlaylist(filename, maxAge);

                    // The expander check can also catch an expander left cancelled by an earlier
                    // EXPAND in this same instance.
                    if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
            			updateStatus(PlaylistStatus.CANCELLED_LOADING);
            			broadcastError(filename, null);
                    } else {
                        if (result != null) {
                			Intent loadedIntent = new Intent();
                			loadedIntent.setAction(ACTION_ON_PLAYLIST_LOADED);
                			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                			// The static playlist is updated before the broadcast, so receivers
                			// can read it right away.
                			currentPlaylist = result;
                			loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(loadedIntent);
                        } else {
            				Intent notLoadedIntent = new Intent();
            				notLoadedIntent.setAction(ACTION_ON_PLAYLIST_NOT_LOADED);
            				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                			// The status tells receivers why nothing was loaded, such as STALE,
                			// NOT_FOUND or ERROR_LOADING.
                			notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
            				notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(notLoadedIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND_PL.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);

				// Snapshot taken once, so a concurrent setCurrentPlaylist cannot change the input
				// partway through.
				Playlist playlist = currentPlaylist;
				String id = null;
                Playlist result = null;
                final boolean saveAfterExpanding;
                
                if (playlist != null) {
    				id = playlist.id;

    				final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    
                    // Saving needs both the flag and a non-empty filename. A null filename still
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                    if (cancelled) {
            			updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // Stored in the field so a CANCEL arriving during addTracks can reach
                            // it.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                final String[] sources = resources.getStringArray(filesId);
                                final String[] titles = resources.getStringArray(titlesId);
                                final String[] descriptions = resources.getStringArray(descriptionsId);
                                final String[] trackTypes = resources.getStringArray(trackTypesId);
                                
                                // Metadata is copied from the source playlist so the expanded
                                // result keeps it.
                                expander.title = playlist.title;
                                expander.author = playlist.author;
                                expander.description = playlist.description;
                                expander.artwork = playlist.artwork;
                                
                    			result = expander.addTracks(sources, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                } else {
                	saveAfterExpanding = false;
                }

                if (playlist != null && expander != null && expander.isCancelled()) {
        			updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null, id);
                } else if (result != null) {
        			updateStatus(PlaylistStatus.EXPANDED);
        			
        			Intent expandedIntent = new Intent();
        			expandedIntent.setAction(ACTION_ON_PLAYLIST_EXPANDED);
        			expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        			currentPlaylist = result;
        			expandedIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
        			sendBroadcast(expandedIntent);

	                if (saveAfterExpanding) {
	                	savePlaylist(result, intent.getStringExtra(EXTRA_FILENAME));
	                }
                } else if (playlist == null || !cancelled) {
        			updateStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, id);
                }
            } else if (ACTION_SAVE_PL.equals(action)) {
    			// savePlaylist sets SAVING again itself; setting it here covers the interval
    			// before that call.
    			updateStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued. This lets CANCEL reach
     * work the worker thread is already doing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	
            	// cancel anything that's happening (if anything)
                if (loader != null) {
                	loader.mode = Playlist.PlaylistStore.StorageMode.CANCELLED;
                }
                
        		if (expander != null) {
        			expander.cancel();
        		}
        		
            	stopSelf();
            }
        }
		// The superclass still queues the CANCEL intent, which onHandleIntent then ignores.
		return super.onStartCommand(intent, flags, startId);
    }
}
