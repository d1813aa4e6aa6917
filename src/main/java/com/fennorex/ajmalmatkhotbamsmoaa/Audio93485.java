/*
 * Runs the track-list screen of an audio player: it shows a playlist, drives the shared playback
 * service through intents and direct calls, and keeps per-track download state in step with a
 * cache service. A playlist comes either straight from resource arrays or from a separate
 * playlist-manager service, which answers with broadcasts and hands the result back through a
 * static holder. The playlist field is shared by the list adapter, the broadcast receivers and,
 * once handed over, the playback service, so most paths first check whether the service holds this
 * same playlist. onStart binds both services and registers the receivers, onStop undoes all of
 * that, and the UI is updated from service broadcasts plus a one-second position poll while
 * playing. Shuffle and repeat modes live in shared preferences, which act as the source of truth
 * whenever the buttons and menus are redrawn.
 */
package com.fennorex.ajmalmatkhotbamsmoaa;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fennorex.ajmalmatkhotbamsmoaa.AudioService.PlaybackState;
import com.fennorex.ajmalmatkhotbamsmoaa.CacheItem.CacheState;
import com.fennorex.ajmalmatkhotbamsmoaa.Playlist.AdvanceReason;
import com.fennorex.ajmalmatkhotbamsmoaa.Playlist.AutoMode;
import com.fennorex.ajmalmatkhotbamsmoaa.Playlist.RepeatMode;
import com.fennorex.ajmalmatkhotbamsmoaa.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control bar and its own item-click and
 * context-menu listener for AudioListAdapter; refreshPlaylistView passes this for those roles when
 * it builds the adapter.
 */
public class Audio93485 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	/**
	 * Handles the playlist manager's replies; it is registered in onStart and unregistered in
	 * onStop, so a reply that comes while the screen is stopped does not reach it.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.fennorex.ajmalmatkhotbamsmoaa.Audio93485.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// This is computed before the playlist field is replaced below, so it compares the
				// service with the list this screen showed until now: true when the service holds
				// no list or holds that same one.
				boolean shouldSyncWithService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// The modes come from the stored preferences first, so the user's last choice
				// overrides whatever modes the saved playlist file carried.
				RepeatMode playlistRepeatMode = getRepeatMode();
				ShuffleMode playlistShuffleMode = getShuffleMode();

				// The manager passes the loaded list through its static current-playlist slot, not
				// through the intent.
				Playlist loadedPlaylist = Audio93485_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;

					// apply the user's shuffle and repeat preference
					playlist.repeatMode = playlistRepeatMode;
					playlist.shuffleMode = playlistShuffleMode;

					// By now the field already points at the loaded list, so syncServicePlaylist
					// compares the service's list with it and moves the service's current track
					// onto it before handing it over.
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleButton(getShuffleMode());
					updateRepeatButton(getRepeatMode());
					// Saving right after the load writes the applied shuffle and repeat modes back
					// to the playlist file.
					savePlaylist();

					if (shouldSyncWithService)
					{
						// make sure the playlist is also valid for the service
						audioService.setPlaylist(playlist);
						// startIndex is set to 0 at every hand-over to the service in this class.
						audioService.startIndex = 0;
					}

					updateSeekBar();

					// A paused service stops the blinking, and the elapsed time is left shown so
					// the paused position stays readable.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused)
					{
						if (blinkTask != null) blinkTask.stop();
						if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);
					}
				}
			}
			else if ("com.fennorex.ajmalmatkhotbamsmoaa.Audio93485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist could be used, so the track arrays are expanded again; that
				// result comes back as PLAYLIST_EXPANDED or as an ERROR broadcast.
				expandPlaylist();
			}
			else if ("com.fennorex.ajmalmatkhotbamsmoaa.Audio93485.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same hand-over as the loaded case, except that it neither saves (expandPlaylist
				// already asked the manager to save after expanding) nor updates the seek bar.
				boolean shouldSyncWithService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				RepeatMode playlistRepeatMode = getRepeatMode();
				ShuffleMode playlistShuffleMode = getShuffleMode();

				Playlist expandedPlaylist = Audio93485_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;

					// apply the user's shuffle and repeat preference
					playlist.repeatMode = playlistRepeatMode;
					playlist.shuffleMode = playlistShuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleButton(getShuffleMode());
					updateRepeatButton(getRepeatMode());

					if (shouldSyncWithService)
					{
						// make sure the playlist is also valid for the service
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// The spinner started by expandPlaylist is cleared even when no expanded playlist
				// is available.
				hideRefreshProgress();
			}
			else if ("com.fennorex.ajmalmatkhotbamsmoaa.Audio93485.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// nothing to do
			}
			else if ("com.fennorex.ajmalmatkhotbamsmoaa.Audio93485.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String error = intent.getStringExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.STATUS");
				if (error != null)
				{
					// A STATUS extra that is not the exact name of a PlaylistStatus constant is
					// ignored.
					PlaylistStatus status;
					try
					{
						status = PlaylistStatus.valueOf(error);
					}
					catch (IllegalArgumentException e)
					{
						return;
					}
					switch (status)
					{
						// Only an expansion failure matters to this screen: it ends the refresh
						// spinner, and every other status leaves the UI as it is.
						case ERROR_EXPANDING:
						{
							hideRefreshProgress();
							break;
						}
						default:
						{
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Receives the ringtone service's result broadcasts; both branches do nothing, so the result
	 * is not shown on this screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.fennorex.ajmalmatkhotbamsmoaa.SetRingtoneService.RINGTONE_SET".equals(action)) {}
			else if ("com.fennorex.ajmalmatkhotbamsmoaa.SetRingtoneService.ERROR".equals(action)) {}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {}
	}

	/**
	 * Every broadcast is dropped unless the service holds this screen's playlist, so playback
	 * started from another list never moves this seek bar, title or buttons.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (isPlayingThisPlaylist())
			{
				if ("com.fennorex.ajmalmatkhotbamsmoaa.broadcast.STATE_CHANGED".equals(action))
				{
					String stateName = intent.getStringExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.STATE");
					intent.getIntExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.PLAYER_TYPE", 0);
					// A STATE extra that is missing or not a PlaybackState constant name is ignored.
					PlaybackState state;
					try
					{
						state = PlaybackState.valueOf(stateName);
					}
					catch (IllegalArgumentException | NullPointerException e)
					{
						return;
					}

					switch (state)
					{
					// Stopped resets the seek bar and elapsed time to zero and shows the play
					// button; the seek bar is looked up again because onStop clears the cached
					// field.
					case Stopped:
					{
						if (seekBar == null) { seekBar = (SeekBar) findViewById(R.id.seekbar); }
						if (seekBar != null) { seekBar.setProgress(0); }
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						if (blinkTask != null && currentTimeView != null)
						{
							blinkTask.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// statusText is the last text given to setTrackTitle; comparing it with
						// the no-track string keeps that message visible after a stop, while any
						// track title is blanked.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}

						break;
					}
					case Preparing:
					{
						// Preparing shows the now-playing text and the pause button before any
						// audio is heard, and resets the position display.
						if (audioService != null) { setTrackTitle(audioService.getNowPlayingText()); }
						updatePlayPauseButtons(true);
						if (blinkTask != null && currentTimeView != null)
						{
							blinkTask.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null) { seekBar.setProgress(0); }
						setCurrentTime("0:00");
						break;
					}
					case Playing:
					{
						// updateSeekBar reads duration and position from the service and starts
						// the one-second poll while it plays.
						updateSeekBar();
						updatePlayPauseButtons(true);
						if (blinkTask != null && currentTimeView != null)
						{
							blinkTask.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						break;
					}
					case Paused:
					{
						updatePlayPauseButtons(false);
						if (blinkTask != null)
						{
							blinkTask.stop();
						}
						// The time may be in its hidden phase; it is shown while paused.
						if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);

						break;
					}
					default:
					{
						break;
					}
					}

					// update the state of each track
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else if ("com.fennorex.ajmalmatkhotbamsmoaa.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						// The extra is used both as seek bar progress and as the input to
						// TimeFormatter, the same units as the duration set as the bar's maximum.
						int position  = intent.getIntExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				}
				else if ("com.fennorex.ajmalmatkhotbamsmoaa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String nowPlayingText = intent.getStringExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.NOW_PLAYING_TEXT");

					// An empty text becomes the no-track message; when the service is stopped and
					// the title is not that message, the text is blanked, which matches how the
					// Stopped case clears the title.
					if (nowPlayingText == null || nowPlayingText.length() == 0) nowPlayingText = getString(R.string.no_track);
					else if (audioService != null && audioService.getState() == PlaybackState.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track))) nowPlayingText = "";

					setTrackTitle(nowPlayingText);
				}
				else if ("com.fennorex.ajmalmatkhotbamsmoaa.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.fennorex.ajmalmatkhotbamsmoaa.broadcast.ERROR".equals(action))
				{
					String errorMsg = intent.getStringExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.ERROR_MESSAGE");
					// The service's error message replaces the track title until the next title
					// update.
					if (errorMsg != null) setTrackTitle(errorMsg);
				}
			}
		}
	}

	/**
	 * Background pass that reconciles the cache service's per-track downloaded flags and states
	 * with the files on disk and with the current playback; doInBackground returns a Boolean
	 * saying whether it changed anything, and onPostExecute redraws the list only then.
	 * outerActivity must be set before execute, as cacheConnection does, and onStop cancels the
	 * task.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio93485 outerActivity;

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean stateChanged;

			// With no playlist or no bound cache service there is nothing to reconcile, so the
			// result is false.
			if ((outerActivity.playlist != null) && (outerActivity.audioCacheService != null))
			{
				// Both cache settings are read once per run, so a change during the run takes
				// effect on the next one.
				boolean removeStatusFromDeletedFileEnabled = CacheSettings.isDeleteEnabled();
				boolean enqueueItemsEnabled = CacheSettings.isResumeDownloadsEnabled();

				if (outerActivity.audioService != null)
				{
					// The playback service may hold another screen's playlist; in that case no row
					// here counts as the current track.
					boolean playingThisPlaylist = outerActivity.playlist.isSamePlaylist(outerActivity.audioService.getPlaylist());

					AudioItem currentItem;
					if (playingThisPlaylist)
					{
						currentItem = outerActivity.audioService.getCurrentItem();
					}
					else
					{
						currentItem = AudioItem.empty();
					}

					int size = outerActivity.playlist.size();
					stateChanged = false;
					String uri;
					AudioItem item;
					boolean currentTrack;
					CacheItem cacheItem;
					CacheState state;
					// The loop checks isCancelled at each step, so onStop's cancel ends a long
					// pass early.
					for (int i=0; i < size && !isCancelled(); i++)
					{
						item = outerActivity.playlist.getItem(i);
						if (item != null)
						{
							uri = item.uri;
							currentTrack = item.isSameAs(currentItem);

							if (outerActivity.audioCacheService.containsItem(uri))
							{
								cacheItem = outerActivity.audioCacheService.getItem(uri);

								// clear the flag unless the cached file is checked and still exists
								if (cacheItem.downloaded && !(removeStatusFromDeletedFileEnabled && Audio93485.fileExistsForPathOrUri(outerActivity.audioCacheService, uri)))
								{
									outerActivity.audioCacheService.setItemFlag(uri, false);
									stateChanged = true;
								}

								state = cacheItem.state;

								// A queued download is restarted when resuming is enabled, only
								// for cacheable tracks that are not live streams; download(uri,
								// false, false) is the same call the download-without-playing menu
								// action makes.
								if (enqueueItemsEnabled && (state == CacheState.QUEUED))
								{
									if (item.isCacheable() && !item.type.isLiveStream())
									{
										outerActivity.audioCacheService.download(item.uri, false, false);
									}
								}
								else if ((state == CacheState.PLAYING) || (state == CacheState.STREAMING))
								{
									if (!playingThisPlaylist || !currentTrack)
									{
										outerActivity.audioCacheService.setItemStatus(uri, CacheState.STOPPED);
										stateChanged = true;
									}
								}
							}

							// The current track then gets its live state from the service even
							// when the cache holds no entry for it; a track neither playing nor
							// paused keeps what it had.
							if (playingThisPlaylist && currentTrack)
							{
								if (outerActivity.audioService.isPlaying())
								{
									if (outerActivity.audioService.isStreaming())
									{
										outerActivity.audioCacheService.setItemStatus(uri, CacheState.STREAMING);
										stateChanged = true;
									}
									else
									{
										outerActivity.audioCacheService.setItemStatus(uri, CacheState.PLAYING);
										stateChanged = true;
									}
								}
								else if (outerActivity.audioService.isPaused())
								{
									outerActivity.audioCacheService.setItemStatus(uri, CacheState.PAUSED);
									stateChanged = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the playback service only the downloaded flags are checked; track
					// states are left untouched.
					int size = outerActivity.playlist.size();
					stateChanged = false;
					String uri;
					AudioItem item;
					for (int i=0; i < size && !isCancelled(); i++)
					{
						item = outerActivity.playlist.getItem(i);
						if (item != null)
						{
							uri = item.uri;
							if (outerActivity.audioCacheService.containsItem(uri)
									&& outerActivity.audioCacheService.getItem(uri).downloaded
									&& !(removeStatusFromDeletedFileEnabled && Audio93485.fileExistsForPathOrUri(outerActivity.audioCacheService, uri)))
							{
								outerActivity.audioCacheService.setItemFlag(uri, false);
								stateChanged = true;
							}
						}
					}
				}
			}
			else
			{
				stateChanged = false;
			}

			return stateChanged;
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// doInBackground always returns a Boolean, so the cast holds; a cancelled task skips
			// the redraw.
			Boolean stateChanged = (Boolean) result;
			if (!isCancelled() && stateChanged)
			{
				if (outerActivity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = outerActivity.recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private static boolean initialized = true;

	/**
	 * One helper shared by every instance; isParentReachable asks it whether the parent screen can
	 * be reached.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	/** true while bound to the AudioService. */
	private boolean serviceBound = false;

	/** true if this activity has requested a bind to the Audio service. */
	private boolean bindRequested = false;

	/**
	 * True from the cache service's connection until onStop unbinds it or the service disconnects.
	 */
	private boolean cacheServiceBound;
	/**
	 * When true, the first track is played once both the service and the playlist are ready;
	 * onCreate sets it to false.
	 */
	private boolean startPending;
	/**
	 * True when the track arrays must be expanded by the playlist manager rather than built
	 * directly; decides whether onStop saves and onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * Records a request to show the refresh spinner that arrived before the menu item existed;
	 * onCreateOptionsMenu replays it and the value is kept across recreation.
	 */
	private boolean refreshInProgress;
	/**
	 * Whether the options menu keeps its refresh item; it is set when the playlist is expandable.
	 */
	private boolean needsRefresh;
	/**
	 * Set when a configuration-change instance is retained and cleared again in onPause.
	 */
	private boolean retainedInstance;

	/**
	 * Phase of the elapsed-time blink: the next tick shows the time when true and hides it when
	 * false.
	 */
	private boolean blinkVisible = false;

	/**
	 * Feature switches: the first four decide which context-menu actions a track gets and are
	 * checked again when an action is chosen; shareMenuEnabled decides whether the options menu
	 * keeps its share action.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareTrackEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * True while the track-info dialog is shown or must be shown again after recreation; it is
	 * saved in the instance state and cleared by the dialog's OK and cancel.
	 */
	boolean showingTrackInfo;

	/**
	 * Swatch colour most recently applied to the control bar background by onToolbarSwatchReady.
	 */
	private int statusBarColor;
	/** indicator color when shuffle/repeat are on */
	private int primaryColor = -536870913;

	/** indicator color when shuffle/repeat are off */
	private int secondaryColor = -536870913;

	/**
	 * -1 until onCreate fills it from AppUtils.getAppId; it names the app in the fallback share
	 * text.
	 */
	int sourceId = -1;

	/**
	 * Ringtone request code held across the permission dialog and the system settings screen: 1
	 * ringtone, 2 notification, 3 alarm, -1 none.
	 */
	private int pendingRequestCode = -1;

	/**
	 * Playlist index the pending ringtone request applies to, or -1 when no request is pending.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Vertical scroll of the track-info dialog, captured on save and restored when the dialog is
	 * prepared.
	 */
	int scrollPosition;

	/**
	 * Display rotation recorded in onCreate; -1 until then.
	 */
	private int displayRotation = -1;

	/**
	 * Last text given to setTrackTitle, saved across recreation and compared with the no-track
	 * message by the broadcast handlers.
	 */
	private String statusText;

	/**
	 * Contents of the track-info dialog, built by showTrackInfo, drawn by onPrepareDialog and
	 * saved across recreation; an empty or null value hides its row.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Player type read from the podcast preferences at each onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;

	/** used to display toast confirmation messages */
	private Toast toast = null;

	/**
	 * Views are looked up lazily and cached; onStop and playTrack null the title view so the next
	 * update looks it up and sets the title again.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private View trackInfoView;

	/** receiver for intents broadcast by the Audio service */
	private AudioServiceReceiver audioServiceReceiver;

	/** receiver for intents broadcast by the ringtone service */
	private SetRingtoneReceiver setRingtoneReceiver;

	/** receiver for intents broadcast by the playlist manager */
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheSession cacheSession;
	private CacheSyncTask cacheSyncTask;
	/**
	 * The list shown on screen; after onServiceConnected it may be the very object the service
	 * plays, so changes to it reach the service.
	 */
	private Playlist playlist;
	/**
	 * Track whose info is being fetched for the progress dialog, or null; it is saved as a
	 * Parcelable so the fetch can restart after recreation.
	 */
	AudioItem pendingTrack;
	/**
	 * Running metadata fetch, cancelled by the progress dialog's cancel and by onDestroy.
	 */
	MetadataTask metadataTask;

	/**
	 * Created with the activity, so work posted to it runs on the thread that created the
	 * activity; metadata callbacks use it to touch the UI.
	 */
	private final Handler handler = new Handler();

	protected LinearLayoutManager layoutManager;

	private AudioService audioService;
	private AudioCacheService audioCacheService;
	protected RecyclerView recyclerView;

	/**
	 * URI of the last live stream whose metadata fetch failed, written by the error callback and
	 * saved across recreation under the key LastBad7Html; volatile because that callback posts its
	 * UI work through the handler rather than doing it directly.
	 */
	volatile String lastBadHtml;

	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * The refresh menu item, or null when the menu has none or is not yet created; the spinner is
	 * shown in its place.
	 */
	private MenuItem refreshItem;

	/**
	 * Connection to the playback service; on connect it decides whether this screen's playlist or
	 * the service's own one wins.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName component, IBinder service)
		{
			// The binder carries a reference to the service, which is read once here and kept in
			// the field until onDestroy.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			updateSeekBar();

			if (audioService.getState() == PlaybackState.Paused)
			{
				// icon blinking
				if (blinkTask != null) blinkTask.stop();
				if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service without a playlist gets this one; autoplay is turned off so the
				// hand-over alone starts nothing.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					// no active playlist in the service
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else
				{
					// there is an active playlist in the service
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						// this activity is playing this playlist
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(servicePlaylist);
					}
				}

				// A deferred start is honoured only once the service is connected, as playTrack
				// needs it.
				if (startPending)
				{
					playTrack(0);
					startPending = false;
				}
			}

			// Buttons are redrawn from the stored preferences, not from the service's list.
			updateShuffleButton(getShuffleMode());
			updateRepeatButton(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// bindRequested stays true, so onStop still unbinds this connection.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName component, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			// The cache file is chosen before the sync task reads any items from the service.
			audioCacheService.selectCacheFile("Audio93485_cache.dat");

			// The list's cache flags and states are brought up to date with the service.
			cacheSyncTask = new CacheSyncTask();
			// outerActivity must be set before execute, as doInBackground reads it straight away.
			cacheSyncTask.outerActivity = Audio93485.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			cacheSession = null;
		}
	};

	/**
	 * Repeated tick that toggles the elapsed-time view; the Stopped, Preparing and Playing
	 * broadcasts start it, and a pause stops it and leaves the time shown.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null) {
				// toggle the visibility of the elapsed time indicator
				if (blinkVisible) currentTimeView.setVisibility(View.VISIBLE);
				else currentTimeView.setVisibility(View.INVISIBLE);
				// Example: with blinkVisible true the view is shown and the flag becomes false, so
				// the next tick hides it.
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * One-second position poll: each run updates the bar and the elapsed time, then reposts itself
	 * only while the service is playing, so a pause or stop ends the chain.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				SeekBar seekBar = Audio93485.this.seekBar;
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					// A position of -1 means the service has none; the label then shows 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) seekBar.postDelayed(Audio93485.this.progressRunnable, 1000);
				}
			}
		}
	};

	/**
	 * Builds the share text for a track: title, then album, artist and year in parentheses, then
	 * the URI when it is public. Example: title Song, album A, artist B, year 2001 gives Song (A,
	 * B, 2001); title Song with only a year gives Song (2001). The result is always passed through
	 * the listening_to format string.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		boolean hasAlbum;
		boolean hasArtist;
		boolean hasYear;

		String title;

		if (item != null)
		{
			title = item.title;
			if (title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				hasAlbum = album != null && album.length() > 0;
				hasArtist = artist != null && artist.length() > 0;
				hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear)
				{
					title += " (";
					if (hasAlbum)
					{
						title += album;
						if (hasArtist)
						{
							title += ", " + artist;
						}
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else
					{
						if (hasArtist)
						{
							title += artist;
							if (hasYear)
							{
								title += ", " + year;
							}
						}
						else
						{
							if (hasYear)
							{
								title += year;
							}
						}
					}
					title += ")";
				}

				// The public URI is appended only on the titled branch; an untitled track uses its
				// URI whether or not it is public.
				if (item.hasPublicUri())
				{
					if (title.length() > 0) title += " ";
					title += item.uri;
				}
			}
			else
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					title = item.uri;
				}
				else
				{
					title = "";
				}
			}
		}
		else
		{
			// A null item gives an empty title inside the format string.
			title = "";
		}

		return getString(R.string.listening_to, title);
	}

	/**
	 * Second step of the ringtone flow: needs WRITE_EXTERNAL_STORAGE. If it is granted the
	 * ringtone is set at once; otherwise the request goes to the system, after an explanation
	 * dialog when the platform asks for one, and the answer comes back to
	 * onRequestPermissionsResult under the same request code.
	 */
	private void requestRingtonePermission(int requestCode, int itemIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = itemIndex;

		int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permission != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
						{
							// The listener runs later, so it reads the request code from the field
							// that was set at the top of the method.
							ActivityCompat.requestPermissions(Audio93485.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
						default:
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
						}
					}
				};

				DialogInterface.OnCancelListener cancelCallback = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request), callback, cancelCallback);
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else
		{
			// Request codes map to ringtone types here, in onRequestPermissionsResult and in the
			// context-menu groups: 1 ringtone, 2 notification, 3 alarm.
			switch (requestCode)
			{
			case 1: setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE); break;
			case 2: setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION); break;
			case 3: setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM); break;
			default: break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist file; maxAge is passed as the maximum
	 * age in milliseconds, and the reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent serviceIntent = new Intent("com.fennorex.ajmalmatkhotbamsmoaa.Audio93485.PlaylistManager.action.LOAD", null, this, Audio93485_PlaylistManager.class);
		serviceIntent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.FILENAME", "Audio93485_playlist.json");
		serviceIntent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(serviceIntent);
	}

	/**
	 * Called by the metadata callbacks; the pending fields are cleared at once, and the UI work,
	 * which removes the progress dialog and opens the info dialog, is posted to the handler.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
	{
		metadataTask = null;
		pendingTrack = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(3);
					hideRefreshProgress();

					// The empty marker is compared by reference; it is the object passed when a
					// stream fetch is skipped.
					if (metadata == null || metadata == TrackMetadata.empty())
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else
					{
						// title
						String lineFeed = System.getProperty("line.separator");

						String streamTitle = metadata.getDescription();
						// Example: title Radio with stream description Live gives Radio, a blank
						// line, then Live; an empty description leaves just the title.
						if (streamTitle.length() > 0) trackInfoTitle = item.title + lineFeed + lineFeed + streamTitle;
						else trackInfoTitle = item.title;

						// shoutcast info
						String onlineStatus = metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
						int currentListeners = metadata.currentListeners;
						int uniqueListeners = metadata.uniqueListeners;
						int peakListeners = metadata.peakListeners;
						int maxListeners = metadata.maxListeners;
						int bitrate = metadata.bitrate;
						trackInfoShoutcast = onlineStatus + lineFeed +
								getString(R.string.metadata_current_listeners, currentListeners, uniqueListeners) + lineFeed +
								getString(R.string.metadata_peak_listeners, peakListeners) + lineFeed +
								getString(R.string.metadata_max_listeners, maxListeners) + lineFeed +
								getString(R.string.metadata_bitrate, bitrate);
					}

					// A file's or an asset's tags carry no stream status.
					if (!item.type.isLiveStream()) trackInfoShoutcast = "";

					// Artist, album and year come from a file's or an asset's tags; a stream's
					// metadata has none, so those rows stay hidden for it.
					trackInfoArtist = metadata != null ? metadata.artist : "";
					trackInfoAlbum = metadata != null ? metadata.album : "";
					trackInfoYear = metadata != null ? metadata.year : "";
					trackInfoDescription = item.description;

					scrollPosition = 0;
					showingTrackInfo = true;

					showDialog(2);

					differsFromLastBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE keeps whatever icon is set and only tints it with the primary colour; every other
	 * mode resets the plain shuffle icon tinted with the secondary colour.
	 */
	private void updateShuffleButton(ShuffleMode shuffleMode)
	{
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			Drawable shuffleIcon;
			switch (shuffleMode)
			{
				case SEQUENTIAL:
				{
					shuffleIcon = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					button.setImageDrawable(shuffleIcon);
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE:
				{
					button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					shuffleIcon = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					button.setImageDrawable(shuffleIcon);
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Applies the shuffle mode to the local list and to the service's list, stores it, and
	 * optionally confirms with a toast; choosing SHUFFLE reorders the local list immediately.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String confirmationStr)
	{
		Playlist servicePlaylist;
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) playlist.shuffle();
		}

		if (audioService != null) servicePlaylist = audioService.getPlaylist();
		else servicePlaylist = null;

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			// The service's playlist is shuffled on its own only when there is no local playlist
			// or it does not already play the local tracks in the same order (hasSameOrder).
			if (shuffleMode == ShuffleMode.SHUFFLE)
			{
				boolean shouldShuffle = false;

				if (playlist == null) shouldShuffle = true;
				else if (!servicePlaylist.hasSameOrder(playlist)) shouldShuffle = true;

				if (shouldShuffle) servicePlaylist.shuffle();
			}
		}

		updateShuffleButton(shuffleMode);

		SharedPreferences preferences = getSharedPreferences("com.fennorex.ajmalmatkhotbamsmoaa.AudioActivity", MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				// commit writes synchronously; getShuffleMode reads this key back, so the stored
				// value decides the mode shown in buttons and menus.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (confirmationStr != null && confirmationStr.length() > 0) showToast(confirmationStr);
	}

	/**
	 * ONE_TRACK uses the repeat-one icon; ALL_TRACKS and ONE_TRACK are tinted with the primary
	 * colour, OFF and any other value with the secondary colour.
	 */
	private void updateRepeatButton(RepeatMode repeatMode)
	{
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			Drawable repeatIcon;
			switch (repeatMode)
			{
				case ALL_TRACKS:
				{
					repeatIcon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					repeatButton.setImageDrawable(repeatIcon);
					// turn the icon the regular theme color
					repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					// then turn the icon our custom primary color
					repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK:
				{
					repeatIcon = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
					repeatButton.setImageDrawable(repeatIcon);
					repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case OFF:
				{
					repeatIcon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					repeatButton.setImageDrawable(repeatIcon);
					repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					repeatIcon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					repeatButton.setImageDrawable(repeatIcon);
					repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * The mode goes to the service, the local list and the preferences under REPEAT_MODE, and the
	 * button is redrawn.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String confirmationStr)
	{
		if (audioService != null) audioService.setRepeatMode(repeatMode);
		if (playlist != null) playlist.repeatMode = repeatMode;

		updateRepeatButton(repeatMode);

		SharedPreferences preferences = getSharedPreferences("com.fennorex.ajmalmatkhotbamsmoaa.AudioActivity", MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (confirmationStr != null && confirmationStr.length() > 0) showToast(confirmationStr);
	}

	/**
	 * Both buttons share one click listener, which tells them apart by its which argument; the
	 * cancel listener covers Back and taps outside the dialog.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener callback, DialogInterface.OnCancelListener cancelCallback)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, callback)
			.setNegativeButton(android.R.string.cancel, callback)
			.setOnCancelListener(cancelCallback)
			.create()
			.show();
	}

	/**
	 * The pause button is shown only if asked for and the service holds this playlist; exactly one
	 * of play and pause is visible when both views exist.
	 */
	private void updatePlayPauseButtons(boolean showPause)
	{
		if (showPause && isPlayingThisPlaylist()) showPause = true;
		else showPause = false;

		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (showPause) playButton.setVisibility(View.GONE);
			else playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (showPause) pauseButton.setVisibility(View.VISIBLE);
			else pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * True for a non-null URI other than the last one whose stream fetch failed; a false result
	 * makes onPrepareDialog show the stream's info without fetching.
	 */
	private boolean differsFromLastBadHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * First step of the ringtone flow when the app may not change system settings: after
	 * confirmation it opens the system screen for this package with request code 50, and
	 * onActivityResult carries on with the stored request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = itemIndex;

		DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
				{
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.fennorex.ajmalmatkhotbamsmoaa"));
					startActivityForResult(intent, 50);
					break;
				}
				case DialogInterface.BUTTON_NEGATIVE:
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
				default:
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
				}
			}
		};

		DialogInterface.OnCancelListener cancelCallback = new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), callback, cancelCallback);
	}

	/** Brings the service's playlist in line with the given playlist and hands it to the service. */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepareComparison();
				// The playlist field is already set to newPlaylist by every caller, so this
				// compares the service's list with the new one; when they are equal the current
				// index is left alone.
				if (!servicePlaylist.isEqualTo(playlist))
				{
					// A service playing some other playlist is left untouched and nothing is
					// handed over.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) return;

					// find the service's current track in the new playlist
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
					{
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null)
						{
							trackIndex = newPlaylist.indexOf(currentTrack);
							if (trackIndex == -1)
							{
								trackIndex = newPlaylist.indexOfUri(currentTrack.uri);
							}
						}
						else
						{
							trackIndex = -1;
						}
					}

					// An index that is not valid, such as -1, leaves the new list's current index
					// as it was.
					if (newPlaylist.isValidIndex(trackIndex))
					{
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The new list takes the service's playback state, so the state written by
				// savePlaybackState matches what is playing.
				newPlaylist.playbackState = audioService.getState();
			}
			// Reached as well when the service has no playlist at all, which hands over the new
			// one directly.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * A single Toast is reused, so a quick run of confirmations replaces its text instead of
	 * queueing toasts.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Sets the primary colour from the argument, or from the toolbar theme when it is -1, derives
	 * the secondary colour as that theme's inactive shade of the primary, and tints the controls.
	 * Play, pause, previous, next, title and times get the primary colour; the shuffle and repeat
	 * indicators get the secondary one until their update methods run.
	 */
	private void applyThemeColors(int toolbarColor)
	{
		int resId;

		if (toolbarColor == -1)
		{
			resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (resId != 0)
			{
				primaryColor = ThemeUtils.getActiveColor(ThemeUtils.getThemeStyle(this, resId));
			}
		}
		else
		{
			primaryColor = toolbarColor;
		}

		int color = primaryColor;

		resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (resId != 0)
		{
			color = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, resId), primaryColor);
		}

		secondaryColor = color;

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) trackTitle.setTextColor(primaryColor);

		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) timeCurrent.setTextColor(primaryColor);

		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) timeTotal.setTextColor(primaryColor);
	}

	/**
	 * Checks in order that external storage is mounted, that there is a playlist, that the index
	 * is valid, that the track is not a live stream, and for the ringtone type that the device has
	 * a phone; each failure gives its own toast, and success starts SetRingtoneService with the
	 * item, the playlist folder and the type.
	 */
	private void setRingtoneFromItem(int itemIndex, int ringtoneType)
	{
		AudioItem item;

		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				if (playlist.isValidIndex(itemIndex)) item = playlist.getItem(itemIndex);
				else item = null;

				if (item != null)
				{
					if (!item.type.isLiveStream())
					{
						// Only the ringtone type needs a phone; notification and alarm sounds are
						// set on any device.
						if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
						{
							Intent serviceIntent;

							serviceIntent = new Intent(this, SetRingtoneService.class);
							serviceIntent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.SetRingtoneService.AUDIO_ITEM", item);
							serviceIntent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							serviceIntent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(serviceIntent);
						}
						else
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTime(String totalTime)
	{
		if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setText(totalTime);
	}

	/**
	 * Marks the track current, hands the playlist to the service and starts it with the play
	 * action and the index; it does nothing if the adapter has no item there or the service is not
	 * connected.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null) playlist.setCurrentIndex(trackIndex);

		// recyclerView is set in onCreate, and the adapter holds the same playlist, so position
		// and track index agree.
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);
			// Clearing the cached title view makes the next updateSeekBar on a prepared service
			// set the new title.
			trackTitleView = null;

			if (!serviceBound)
			{
				bindRequested = true;
				// The play intent is also used to bind, so a screen that lost its binding rebinds
				// and receives onServiceConnected.
				bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
			}
			else updateSeekBar();
		}
	}

	private void setCurrentTime(String currentTime)
	{
		if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(currentTime);
	}

	/**
	 * Only the three ringtone types are named; any other value throws IllegalArgumentException, so
	 * callers pass only those.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		String ringtoneTypeName;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE: ringtoneTypeName = getString(R.string.ringtone); break;
			case RingtoneManager.TYPE_NOTIFICATION: ringtoneTypeName = getString(R.string.notification_sound); break;
			case RingtoneManager.TYPE_ALARM: ringtoneTypeName = getString(R.string.alarm_sound); break;
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}

		return ringtoneTypeName;
	}

	/**
	 * Puts an empty playlist shell with this screen's id, modes and owner class into the manager's
	 * static slot, then asks the manager to fill it from the four track resource arrays and save
	 * it afterwards; the spinner stays up until PLAYLIST_EXPANDED or an expansion error arrives.
	 */
	private void expandPlaylist()
	{
		Intent serviceIntent = new Intent("com.fennorex.ajmalmatkhotbamsmoaa.Audio93485.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio93485_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = "Audio93485/playlist_525298_550641_93485";
		builder.autoMode = AutoMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio93485_PlaylistManager.setCurrentPlaylist(builder.build());
		serviceIntent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.FILES_RES_ID", R.array.Audio93485_track_files);
		serviceIntent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio93485_track_titles);
		serviceIntent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio93485_track_descriptions);
		serviceIntent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio93485_track_types);
		serviceIntent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.FILENAME", "Audio93485_playlist.json");
		serviceIntent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);
		showRefreshProgress();
	}

	/**
	 * statusText is recorded even when the view is not found, so saved state and the broadcast
	 * checks still see the latest title.
	 */
	private void setTrackTitle(String trackTitle)
	{
		this.statusText = trackTitle;

		if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(trackTitle);
	}

	/**
	 * Builds the adapter the first time and only swaps its playlist later, then scrolls to the row
	 * saved by savePlaybackState.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null) recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio93485));
			else {
				// just update the list data
				AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
				if (adapter != null) adapter.setPlaylist(playlist);
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				int listIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
			}

			// play the first track if this activity is pending a start request
			if (startPending && playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
				// A deferred start plays track 0 only if the service is stopped, or paused on
				// another list, so it never interrupts playback of this list; the request is
				// dropped either way.
				if (audioService.isStopped() || ((audioService.isPaused()) && !samePlaylist))
				{
					playTrack(0);
				}
				startPending = false;
			}
		}
	}

	/**
	 * Reads REPEAT_MODE from the shared preferences, defaulting to OFF when the key is absent; the
	 * stored name must be a RepeatMode constant.
	 */
	private RepeatMode getRepeatMode()
	{
		RepeatMode repeatMode = null;
		SharedPreferences preferences = getSharedPreferences("com.fennorex.ajmalmatkhotbamsmoaa.AudioActivity", MODE_PRIVATE);
		if (preferences != null) repeatMode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		if (repeatMode == null)
		{
			if (playlist != null) repeatMode = playlist.repeatMode;
			else if (audioService != null) repeatMode = audioService.getRepeatMode();
			else repeatMode = RepeatMode.OFF;
		}

		return repeatMode;
	}

	/**
	 * Reads PLAYLIST_MODE from the shared preferences, defaulting to SEQUENTIAL when the key is
	 * absent; the stored name must be a ShuffleMode constant.
	 */
	private ShuffleMode getShuffleMode()
	{
		ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getSharedPreferences("com.fennorex.ajmalmatkhotbamsmoaa.AudioActivity", MODE_PRIVATE);
		if (preferences != null) shuffleMode = ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		if (shuffleMode == null)
		{
			if (playlist != null) shuffleMode = playlist.shuffleMode;
			else if (audioService != null) shuffleMode = audioService.getShuffleMode();
			else shuffleMode = ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row in this activity's own preferences, separate from the
	 * shared file that holds the modes; -1, as with an empty list, is saved as 0. The playlist's
	 * playback state and current index go in the same commit.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) listIndex = 0;

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True when the service holds the same playlist, in any state, including paused or stopped.
	 */
	private boolean isPlayingThisPlaylist()
	{
		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) return true;
		else return false;
	}

	/**
	 * Maps a track URI to its cache file through the cache service and checks that file on disk;
	 * null or empty input gives false. Static, so the background task can call it.
	 */
	private static boolean fileExistsForPathOrUri(AudioCacheService cacheService, String pathOrUri)
	{
		boolean fileExists;

		if (cacheService != null && pathOrUri != null && pathOrUri.length() > 0)
		{
			String filePath = cacheService.getItemPath(pathOrUri);

			File file = new File(filePath);
			fileExists = file.exists();
		}
		else
		{
			fileExists = false;
		}

		return fileExists;
	}

	/**
	 * Writing system settings needs the user's grant only from API 23 on; earlier releases are
	 * treated as allowed.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
	}

	/**
	 * Only a phone type of NONE counts as no phone; a missing telephony manager still counts as
	 * having one.
	 */
	private boolean hasPhoneService()
	{
		boolean hasPhoneService;

		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
		{
			hasPhoneService = true;
		}
		else
		{
			hasPhoneService = false;
		}

		return hasPhoneService;
	}

	/**
	 * With the refresh item present, its view becomes an indeterminate spinner and no deferred
	 * request is kept; without it, the request is remembered for onCreateOptionsMenu.
	 */
	private void showRefreshProgress()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			refreshInProgress = false;
		}
		else
		{
			refreshInProgress = true;
		}
	}

	private void hideRefreshProgress()
	{
		if (refreshItem != null) MenuItemCompat.setActionView(refreshItem, null);
		refreshInProgress = false;
	}

	/**
	 * Looks the seek bar up again on each call, as onStop clears it, and enables it only while the
	 * service holds this playlist. A prepared service sets the maximum to the duration, the
	 * position and both time labels, and starts the poll if playing; an unprepared one leaves the
	 * bar at zero.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is set only when the cached view was cleared, by playTrack or
					// onStop, not on every refresh.
					if (trackTitleView == null) { setTrackTitle(audioService.getNowPlayingText()); }

					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) setTotalTime(TimeFormatter.format(duration));
					else setTotalTime("0:00");

					if (audioService.isPlaying()) seekBar.postDelayed(progressRunnable, 1000);
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) { }

					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							// A drag seeks only while this playlist is still in the service; the
							// elapsed label follows the thumb either way.
							if (isPlayingThisPlaylist()) audioService.seekTo(progress);
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Hands the current list to the manager through its static slot, then asks it to write the
	 * playlist file; the PLAYLIST_SAVED reply needs no action.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.fennorex.ajmalmatkhotbamsmoaa.Audio93485.PlaylistManager.action.SAVE", null, this, Audio93485_PlaylistManager.class);
		intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.FILENAME", "Audio93485_playlist.json");
		Audio93485_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as a row no longer in the adapter, are ignored.
		if (position >= 0)
		{
			playTrack(position);
		}
	}

	/** Called when a context menu needs to be created. */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int trackIndex)
	{
		AudioItem item;

		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			item = playlist.getItem(trackIndex);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);

				// track info
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// ringtone
			if (ringtoneEnabled)
			{
				if (hasPhoneService()) menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}

			// notification
			if (notificationSoundEnabled) { menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound); }

			// alarm
			if (alarmSoundEnabled) { menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound); }

			// share
			if (shareTrackEnabled) { menu.add(4, trackIndex, 0, R.string.audio_context_menu_share); }
		}
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent screen class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Parent reachability is decided by the shared helper for the named style.
		return activityHelper.canReachParent(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Request 50 returns from the system write-settings screen; if the grant now exists and a
	 * request is pending, the flow continues with the storage permission, otherwise the pending
	 * request is dropped. The base class is called for every request code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case 50:
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
				{
					requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		default: break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/** Called when the Back button is pressed. */
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/** Called when one of the music control buttons is clicked. */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			final int id = view.getId();

			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

					// The current index of this list is sent, or 0 without a list, after the list
					// has been handed to the service.
					serviceIntent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// With this list in the service, the service changes track; otherwise only the
				// local current index moves and the list redraws, and nothing plays.
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat)
			{
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case OFF:
					{
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK:
					{
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS:
					{
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
					default:
					{
						break;
					}
				}
			}
		}
	}

	/** Called when a context menu item is selected. */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id carries the track index set in onCreateContextMenu; an id of -1 goes to the
		// base class.
		final int itemIndex = item.getItemId();

		boolean processed;
		if (itemIndex != -1)
		{
			processed = true;

			switch (item.getGroupId())
			{
			// set ringtone
			case 1:
			{
				// Setting a sound first needs the write-settings grant, then the storage
				// permission, then SetRingtoneService; each step resumes from the stored request
				// code and index.
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						requestRingtonePermission(1, itemIndex);
					}
					else
					{
						requestWriteSettingsPermission(1, itemIndex);
					}
				}
				break;
			}
			// set notification sound
			case 2:
			{
				if (notificationSoundEnabled)
				{
					if (canWriteSettings())
					{
						requestRingtonePermission(2, itemIndex);
					}
					else
					{
						requestWriteSettingsPermission(2, itemIndex);
					}
				}
				break;
			}
			// set alarm sound
			case 3:
			{
				if (alarmSoundEnabled)
				{
					if (canWriteSettings())
					{
						requestRingtonePermission(3, itemIndex);
					}
					else
					{
						requestWriteSettingsPermission(3, itemIndex);
					}
				}
				break;
			}
			// share
			case 4:
			{
				if (shareTrackEnabled)
				{
					Intent shareIntent = null;
					String shareText;

					if (playlist != null)
					{
						AudioItem trackItem = playlist.getItem(itemIndex);
						if (trackItem != null)
						{
							shareText = buildNowPlayingText(trackItem);
							// An empty text falls back to the listening message with the app's
							// name.
							if (shareText.length() == 0) shareText = getString(R.string.listening_to, AppUtils.getAppName(this, sourceId));

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) startActivity(shareIntent);
				}
				break;
			}
			// track info
			case 6:
			{
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(itemIndex);
					if (trackItem != null)
					{
						trackItem.type.isLiveStream();
						// The track is stored before showDialog(3), whose onPrepareDialog reads it
						// to start the fetch.
						pendingTrack = trackItem;

						// show the dialog box for the track metadata
						showDialog(3);
					}
				}
				break;
			}
			// download and play
			case 11:
			{
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(itemIndex);

					if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream())
					{
						Intent serviceIntent;

						// A bound cache service downloads directly; otherwise an intent starts the
						// service with the same URI and an autoplay flag.
						if (audioCacheService != null)
						{
							audioCacheService.download(trackItem.uri, false, true);
						}
						else
						{
							serviceIntent = new Intent("com.fennorex.ajmalmatkhotbamsmoaa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.FROM_URI", trackItem.uri);
							serviceIntent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.AUTOPLAY", true);
							startService(serviceIntent);
						}
					}
				}
				break;
			}
			// download without playing
			case 12:
			{
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(itemIndex);
					if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream())
					{
						Intent serviceIntent;

						if (audioCacheService != null)
						{
							audioCacheService.download(trackItem.uri, false, false);
						}
						else
						{
							serviceIntent = new Intent("com.fennorex.ajmalmatkhotbamsmoaa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.FROM_URI", trackItem.uri);
							serviceIntent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.AUTOPLAY", false);
							startService(serviceIntent);
						}
					}
				}
				break;
			}
			// cancel download
			case 13:
			{
				if (playlist != null && audioCacheService != null)
				{
					AudioItem trackItem = playlist.getItem(itemIndex);
					if (trackItem != null)
					{
						audioCacheService.cancelDownload(trackItem.uri);
					}
				}
				break;
			}
			case 14:
			{
				playTrack(itemIndex);
				break;
			}
			case 15:
			{
				playTrack(itemIndex);
				break;
			}
			// pause track
			case 16:
			{
				if (audioService != null && playlist != null)
				{
					// Pause and stop act only when the chosen row is the current track of the list
					// the service holds.
					boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
					if (isCurrentTrack)
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;
			}
			// stop track
			case 17:
			{
				if (audioService != null && playlist != null)
				{
					boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
					if (isCurrentTrack)
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
			}
			// reset track progress
			case 18:
			{
				if (audioService != null && playlist != null)
				{
					boolean refreshList = false;

					// The current track also seeks to 0; any other track only has its stored cache
					// progress cleared, which needs the cache service, and the list redraws only
					// when something changed.
					boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
					if (isCurrentTrack)
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getUri(itemIndex), 0);
						}
						refreshList = true;
					}
					else
					{
						if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getUri(itemIndex), 0);
							refreshList = true;
						}
					}

					if (refreshList)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			// delete downloaded file
			case 19:
			{
				if (playlist != null)
				{
					String path;
					AudioItem trackItem = playlist.getItem(itemIndex);

					if (trackItem != null)
					{
						path = trackItem.uri;
						// A bound cache service deletes directly; otherwise a DELETE intent starts
						// the service for the same URI.
						if (audioCacheService != null)
						{
							audioCacheService.deleteItem(path);
						}
						else
						{
							Intent serviceIntent = new Intent("com.fennorex.ajmalmatkhotbamsmoaa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.FROM_URI", path);
							startService(serviceIntent);
						}
					}
				}
				break;
			}
			default:
			{
				processed = super.onContextItemSelected(item);
				break;
			}
			}
		}
		else
		{
			processed = super.onContextItemSelected(item);
		}

		return processed;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Runs in this order: control bar inflation, button wiring, list setup, restoring saved
		// state, choosing where the playlist comes from, then theme colours.
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio93485_activity_title);

		// inflate and set music control bar
		ViewStub musicControlBarStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlBarStub != null)
		{
			musicControlBarStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated view keeps the id from its own layout instead of taking one
			// from the stub.
			musicControlBarStub.setInflatedId(View.NO_ID);
			View musicControlBar = musicControlBarStub.inflate();
			if (musicControlBar == null)
			{
				musicControlBarStub.setVisibility(View.GONE);
			}
		}

		// play button
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) { playButton.setOnClickListener(this); }

		// pause button
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) { pauseButton.setOnClickListener(this); }

		// prev button
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) { button.setOnClickListener(this); }

		// next button
		button = (ImageButton) findViewById(R.id.next);
		if (button != null)	{ button.setOnClickListener(this); }

		// shuffle button
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) { button.setOnClickListener(this); }

		// repeat button
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) { button.setOnClickListener(this); }

		// get a reference to the recycler view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The layout must contain the recycler view; it is used without a null check here and in
		// several handlers.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (sourceId == -1) sourceId = AppUtils.getAppId(this);

		// restore the saved state, if any
		boolean trackInfoPending;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Keys must match those written in onSaveInstanceState exactly, including
			// LastBad7Html.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			// The dialog is owed again if a fetch was running or the info was on screen when the
			// activity was destroyed.
			trackInfoPending = pendingTrack != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			scrollPosition = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoPending = false;
		}

		startPending = false;

		// While the manager is already loading, its broadcast will supply the list; otherwise an
		// expandable list is loaded from its saved file, and a plain one is built directly from
		// the resource arrays.
		if (!Audio93485_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio93485_track_types, R.array.Audio93485_track_files);

			if (playlistExpandable)
			{
				needsRefresh = true;
				// The maximum age is one day normally and 0 when track info must be shown again.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0);
			}
			else
			{
				// build the playlist from the track resource arrays
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				// The same id as expandPlaylist uses, so both paths produce the same playlist
				// identity.
				builder.id = "Audio93485/playlist_525298_550641_93485";
				Playlist.PlaylistExpander sourceBuilder = builder.fromResources(this, R.array.Audio93485_track_files, R.array.Audio93485_track_titles, R.array.Audio93485_track_descriptions, R.array.Audio93485_track_types);
				sourceBuilder.autoMode = AutoMode.AUTOMATIC;
				sourceBuilder.shuffleMode = getShuffleMode();
				sourceBuilder.repeatMode = getRepeatMode();
				sourceBuilder.ownerClassName = getClass().getName();
				playlist = sourceBuilder.build();
				refreshPlaylistView();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// On a fresh start the flags are computed; after recreation the restored ones are
				// kept.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio93485_track_types, R.array.Audio93485_track_files);
				needsRefresh = playlistExpandable;
			}

			if (Audio93485_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}

		// let the volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// banner ad
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 derives the colours from the toolbar theme until onToolbarSwatchReady supplies a
		// colour.
		applyThemeColors(-1);
	}

	/** Called when a dialog is created. */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			case 2:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
			case 3:
			{
				dialog = new ProgressDialog(this);
				((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog)dialog).setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if (metadataTask != null)
						{
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrack = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	/**
	 * Share is forced into the toolbar when enabled; the refresh item exists only when
	 * needsRefresh, and a spinner requested earlier is shown as soon as that item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled)
		{
			int showAsAction = MenuItem.SHOW_AS_ACTION_ALWAYS;
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(showAsAction);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needsRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) showRefreshProgress();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy()
	{
		// Cancelling the fetch and stopping the blink release what still refers to this activity;
		// nulling the service makes later callbacks see no service.
		super.onDestroy();

		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}

		pendingTrack = null;
		// The blink reposts itself and would keep this activity alive.
		if (blinkTask != null) blinkTask.stop();
		audioService = null;
	}

	/** Called when an options menu item is selected. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean processed;

		switch (item.getItemId())
		{
			// Refresh saves the scroll position first, so the reloaded list scrolls back to it,
			// then expands the track arrays again.
			case R.id.refresh:
			{
				savePlaybackState();
				expandPlaylist();

				processed = true;
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				// The shuffle items return false, so the base class also handles them.
				processed = false;
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				processed = false;
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
					processed = true;
				}
				else
				{
					processed = false;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					processed = true;
				}
				else
				{
					processed = false;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					processed = true;
				}
				else
				{
					processed = false;
				}
				break;
			}
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				processed = true;
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				processed = true;
				break;
			}
			case R.id.share:
			{
				Intent shareIntent;

				String shareText = "";
				String trackTitle;
				AudioItem trackItem;

				// A prepared service's now-playing text is shared; otherwise the list's current
				// track text is built; if both give nothing, the app name is used.
				if (audioService != null && audioService.isPrepared())
				{
					trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, trackTitle);
					}
					trackItem = audioService.getCurrentItem();
					if (trackItem != null && trackItem.hasPublicUri())
					{
						if (shareText.length() > 0) shareText += " ";
						shareText += trackItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					shareText = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (shareText.length() == 0) shareText = getString(R.string.listening_to, AppUtils.getAppName(this, sourceId));

				shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

				startActivity(shareIntent);

				processed = true;
				break;
			}
			default:
			{
				processed = false;
				break;
			}
		}

		return processed || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		// The list position and playback state are saved at every pause, so refreshPlaylistView
		// can scroll back after a reload.
		super.onPause();

		savePlaybackState();
		retainedInstance = false;
	}

	/**
	 * Dialog 2 is filled from the trackInfo fields, each row with its heading and divider hidden
	 * when empty. Dialog 3 starts the metadata fetch that matches the track type: remote for live
	 * streams, asset or file otherwise; with no pending track it removes itself and shows an error
	 * toast.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		View artistHeadingView;
		View artistDividerView;
		View albumHeadingView;
		View albumDividerView;
		View yearHeadingView;
		View yearDividerView;
		View shoutcastHeadingView;
		View shoutcastDividerView;
		View descriptionHeadingView;
		View descriptionDividerView;
		TextView titleTextView;
		TextView artistTextView;
		TextView albumTextView;
		TextView yearTextView;
		TextView shoutcastTextView;
		TextView descriptionTextView;

		super.onPrepareDialog(id, dialog);

		if (id == 2)
		{
			if (showingTrackInfo)
			{
				if (trackInfoView != null)
				{
					titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null)
					{
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							titleTextView.setText(trackInfoTitle);
						}
						else
						{
							titleTextView.setText(getString(R.string.track_has_no_title));
						}
					}

					artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					artistDividerView = trackInfoView.findViewById(R.id.artist_line);
					artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
						if (artistDividerView != null) artistDividerView.setVisibility(View.VISIBLE);
						if (artistTextView != null)
						{
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
						if (artistDividerView != null) artistDividerView.setVisibility(View.GONE);
						if (artistTextView != null) artistTextView.setVisibility(View.GONE);
					}

					albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					albumDividerView = trackInfoView.findViewById(R.id.album_line);
					albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
						if (albumDividerView != null) albumDividerView.setVisibility(View.VISIBLE);
						if (albumTextView != null)
						{
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
						if (albumDividerView != null) albumDividerView.setVisibility(View.GONE);
						if (albumTextView != null) albumTextView.setVisibility(View.GONE);
					}

					yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					yearDividerView = trackInfoView.findViewById(R.id.year_line);
					yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
						if (yearDividerView != null) yearDividerView.setVisibility(View.VISIBLE);
						if (yearTextView != null)
						{
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
						if (yearDividerView != null) yearDividerView.setVisibility(View.GONE);
						if (yearTextView != null) yearTextView.setVisibility(View.GONE);
					}

					shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					shoutcastDividerView = trackInfoView.findViewById(R.id.shoutcast_line);
					shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.VISIBLE);
						if (shoutcastDividerView != null) shoutcastDividerView.setVisibility(View.VISIBLE);
						if (shoutcastTextView != null)
						{
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.GONE);
						if (shoutcastDividerView != null) shoutcastDividerView.setVisibility(View.GONE);
						if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
					}

					descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					descriptionDividerView = trackInfoView.findViewById(R.id.description_line);
					descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.VISIBLE);
						if (descriptionDividerView != null) descriptionDividerView.setVisibility(View.VISIBLE);

						if (descriptionTextView != null)
						{
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							// The scroll is posted so it runs after the text has been laid out.
							if (scrollView != null) { scrollView.post(new Runnable() { @Override public final void run() { scrollView.scrollTo(0, scrollPosition); } } ); }
						}
					}
					else
					{
						if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.GONE);
						if (descriptionDividerView != null) descriptionDividerView.setVisibility(View.GONE);
						if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3)
		{
			// Callbacks capture this local copy, so they report the track they were started for
			// even if the field changes.
			final AudioItem pendingTrack = this.pendingTrack;

			if (pendingTrack != null)
			{
				AssetFileDescriptor fileDescriptor;
				if (pendingTrack.type.isLiveStream())
				{
					if (differsFromLastBadHtml(pendingTrack.uri))
					{
						this.pendingTrack = pendingTrack;
						MetadataTask.Callback metadataCallback = new MetadataTask.Callback()
						{
							public final void onMetadataReceived(String source, TrackMetadata metadata) { showTrackInfo(pendingTrack, metadata); }
							// Recording the stream makes differsFromLastBadHtml false for it, so the
							// next request shows it without a fetch.
							public final void onMetadataError(String source, String html) { lastBadHtml = pendingTrack.uri; handler.post(new Runnable() { @Override public final void run() { removeDialog(3); Toast.makeText(Audio93485.this, R.string.error_no_network, Toast.LENGTH_LONG).show(); } } ); }
							// The progress dialog's cancel and onDestroy, the only callers of cancel,
							// have already cleared the fetch.
							public final void onMetadataCanceled(String source) { }
						};

						RemoteTrackInfoTask metadataTask = new RemoteTrackInfoTask(metadataCallback);
						this.metadataTask = metadataTask;
						metadataTask.execute(pendingTrack.uri);
					}
					else
					{
						// With the empty marker the dialog shows only the title and description.
						showTrackInfo(pendingTrack, TrackMetadata.empty());
					}
				}
				else
				{
					this.pendingTrack = pendingTrack;

					MetadataTask.Callback metadataCallback = new MetadataTask.Callback()
					{
						public final void onMetadataReceived(String source, TrackMetadata metadata)
						{
							showTrackInfo(pendingTrack, metadata);
						}

						public final void onMetadataError(String source, String html)
						{
							handler.post(new Runnable() { @Override public final void run() { removeDialog(3); Toast.makeText(Audio93485.this, R.string.error_could_not_get_metadata, Toast.LENGTH_LONG).show(); } } );
						}

						public final void onMetadataCanceled(String source)
						{
						}
					};

					if (pendingTrack.isAsset())
					{
						AssetInfoTask metadataTask = new AssetInfoTask(metadataCallback);
						this.metadataTask = metadataTask;

						try
						{
							// asset path, prefixed by the playlist folder if there is one
							String uri = pendingTrack.uri;
							// After a restore the playlist may still be loading; this screen's
							// tracks are in its own folder.
							String albumFolder = (playlist != null) ? playlist.folder : "Audio93485";
							// Example: folder Audio93485 and URI track1.mp3 open
							// Audio93485/track1.mp3; a null or empty folder leaves the URI as it
							// is.
							if (albumFolder != null && !"".equals(albumFolder)) uri = albumFolder + "/" + uri;
							fileDescriptor = getAssets().openFd(uri);
							metadataTask.execute(fileDescriptor);
						}
						catch (IOException e)
						{
							// On failure the pending state is cleared, and the progress dialog
							// is removed and an error toast shown from the handler.
							e.printStackTrace();
							this.metadataTask = null;
							this.pendingTrack = null;
							if (handler != null) handler.post(new Runnable() { @Override public final void run() { removeDialog(3); Toast.makeText(Audio93485.this, R.string.error_could_not_get_metadata, Toast.LENGTH_LONG).show(); } } );
						}
					}
					else
					{
						FileTrackInfoTask metadataTask = new FileTrackInfoTask(metadataCallback);
						this.metadataTask = metadataTask;
						metadataTask.execute(pendingTrack.uri);
					}
				}
			}
			else
			{
				// Without a pending track, as after a restore with nothing saved, the dialog is
				// removed and an error toast shown.
				if (handler != null) { handler.post(new Runnable() { @Override public final void run() { removeDialog(3); Toast.makeText(Audio93485.this, R.string.error_no_current_track, Toast.LENGTH_LONG).show(); } } ); }
			}
		}
	}

	/** Called prior to each menu display. */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleMenuItem;
		MenuItem repeatMenuItem;
		MenuItem itemToCheck;
		SubMenu shuffleSubMenu;
		SubMenu repeatSubMenu;
		RepeatMode repeatMode;

		// shuffle menu
		shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null)
		{
			shuffleSubMenu = shuffleMenuItem.getSubMenu();
			if (shuffleSubMenu != null)
			{
				itemToCheck = shuffleSubMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (itemToCheck != null) itemToCheck.setChecked(true);
			}
		}

		// repeat menu
		repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null)
		{
			repeatSubMenu = repeatMenuItem.getSubMenu();
			if (repeatSubMenu != null)
			{
				repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case OFF:
					{
						itemToCheck = repeatSubMenu.findItem(R.id.repeat_mode_off);
						break;
					}
					case ONE_TRACK:
					{
						itemToCheck = repeatSubMenu.findItem(R.id.repeat_mode_single);
						break;
					}
					case ALL_TRACKS:
					{
						itemToCheck = repeatSubMenu.findItem(R.id.repeat_mode_all);
						break;
					}
					default:
					{
						itemToCheck = repeatSubMenu.findItem(R.id.repeat_mode_off);
						break;
					}
				}

				if (itemToCheck != null) itemToCheck.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 come from requestRingtonePermission and act on the stored track index; the
	 * pending request is cleared after every result, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * For an expandable list the manager's stored status decides what happens: after an expansion
	 * the arrays are expanded again, after a save the file is loaded with a one-day maximum age.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.resume();

			// see what we should do
			PlaylistStatus status = Audio93485_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState)
	{
		super.onRestoreInstanceState(inState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainedInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll position is read from the live dialog only while it is shown; otherwise the last
	 * stored value is saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingTrack != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				scrollPosition = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", scrollPosition);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needsRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * The playback service is bound once, guarded by both flags, while the cache service is bound
	 * on every start; receivers are created and registered only when null, and onStop nulls them,
	 * so each start registers a fresh set.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerMode = PodcastPreferences.getPlayerType(this);

		// bind to audio service
		if (!serviceBound && !bindRequested)
		{
			Intent serviceIntent;
			bindRequested = true;
			serviceIntent = new Intent("com.fennorex.ajmalmatkhotbamsmoaa.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
		}

		// bind to audio cache service
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.fennorex.ajmalmatkhotbamsmoaa.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.fennorex.ajmalmatkhotbamsmoaa.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.fennorex.ajmalmatkhotbamsmoaa.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.fennorex.ajmalmatkhotbamsmoaa.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.fennorex.ajmalmatkhotbamsmoaa.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) { registerAppReceiver(audioServiceReceiver, intentFilter); }
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.fennorex.ajmalmatkhotbamsmoaa.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.fennorex.ajmalmatkhotbamsmoaa.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) { registerReceiver(setRingtoneReceiver, intentFilter); }
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.fennorex.ajmalmatkhotbamsmoaa.Audio93485.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.fennorex.ajmalmatkhotbamsmoaa.Audio93485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.fennorex.ajmalmatkhotbamsmoaa.Audio93485.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.fennorex.ajmalmatkhotbamsmoaa.Audio93485.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.fennorex.ajmalmatkhotbamsmoaa.Audio93485.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) { registerAppReceiver(playlistManagerReceiver, intentFilter); }
		}

		updateSeekBar();
	}

	/**
	 * Saves an expandable list unless the manager is already saving, cancels the cache sync,
	 * unbinds both services, unregisters the receivers, clears cached views and hides the spinner.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Audio93485_PlaylistManager.isSaving(this)) savePlaylist();

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A bind still waiting for its connection is released too.
		if (bindRequested)
		{
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		// onStart binds the cache service each time, so it is unbound even before it connected.
		unbindService(cacheConnection);
		cacheServiceBound = false;

		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	/**
	 * A swatch of -1 leaves the control bar background unchanged; the primary colour always
	 * recolours the controls.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int primary)
	{
		if (swatch != -1)
		{
			statusBarColor = swatch;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) controls.setBackgroundColor(statusBarColor);
		}

		applyThemeColors(primary);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/** Called when the activity layout needs to be set. */
	@Override
	protected void setContentView()
	{
		// The activity uses the audio_main layout.
		setContentView(R.layout.audio_main);
	}
}
