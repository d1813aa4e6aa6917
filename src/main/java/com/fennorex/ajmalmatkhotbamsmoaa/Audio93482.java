/*
 * Screen that lists one playlist of audio tracks and drives playback through a bound AudioService,
 * with a seek bar, play, pause, previous and next buttons, and shuffle and repeat indicators. It
 * sends the service intents for each command and redraws itself from the service's broadcasts
 * through AudioServiceReceiver. The playlist is either built straight from resource arrays or,
 * when it is expandable, loaded or expanded by Audio93482_PlaylistManager. PlaylistManagerReceiver
 * then adopts the result, syncs it with the service and refreshes the list. A bound
 * AudioCacheService reconciles each track's download and playing state through CacheUpdateTask.
 * onStart binds services and registers receivers, and onStop must undo both, because onStart adds
 * them again.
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
import com.fennorex.ajmalmatkhotbamsmoaa.Playlist.RepeatMode;
import com.fennorex.ajmalmatkhotbamsmoaa.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for its own control buttons and as AudioListAdapter's row click and
 * context-menu listener, so every list interaction arrives here with a row index.
 */
public class Audio93482 extends AndromoActivity 
	implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	/**
	 * Runtime-permission request codes. The same value is kept in mPendingRequestCode and comes
	 * back in onRequestPermissionsResult, which maps each code to its SOUND_TYPE constant.
	 */
	private static final int            REQUEST_RINGTONE            = 1;
	private static final int            REQUEST_NOTIFICATION        = 2;
	private static final int            REQUEST_ALARM               = 3;
	/**
	 * Request code for the system "modify settings" screen. Only onActivityResult checks it, to
	 * resume a pending ringtone, notification or alarm request.
	 */
	private static final int            ACTIVITY_REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Sound kinds handed to SetRingtoneService as its RINGTONE_TYPE extra and named by
	 * getSoundTypeName, which throws for any other value.
	 */
	private static final int            SOUND_TYPE_RINGTONE         = 1;
	private static final int            SOUND_TYPE_NOTIFICATION     = 2;
	private static final int            SOUND_TYPE_ALARM            = 4;

	/**
	 * Ids for the managed dialogs created in onCreateDialog and filled or started in
	 * onPrepareDialog.
	 */
	private static final int            DIALOG_TRACK_INFO           = 2;
	private static final int            DIALOG_GETTING_TRACK_INFO   = 3;

	/**
	 * Context-menu group ids. onContextItemSelected switches on the group id, while the item id
	 * carries the row index.
	 */
	private static final int            CONTEXT_MENU_RINGTONE       = 1;
	private static final int            CONTEXT_MENU_NOTIFICATION   = 2;
	private static final int            CONTEXT_MENU_ALARM          = 3;
	private static final int            CONTEXT_MENU_SHARE          = 4;
	private static final int            CONTEXT_MENU_TRACK_INFO     = 6;
	private static final int            CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int            CONTEXT_MENU_DOWNLOAD       = 12;
	private static final int            CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int            CONTEXT_MENU_PLAY           = 14;
	private static final int            CONTEXT_MENU_RESUME         = 15;
	private static final int            CONTEXT_MENU_PAUSE          = 16;
	private static final int            CONTEXT_MENU_STOP           = 17;
	private static final int            CONTEXT_MENU_START_OVER     = 18;
	private static final int            CONTEXT_MENU_DELETE         = 19;

    /**
     * Keys in the shared "AudioActivity" preferences file. Both hold enum names that
     * getShuffleMode and getRepeatMode parse back with valueOf.
     */
    private static final String         PREF_SHUFFLE_MODE           = "PLAYLIST_MODE";
    private static final String         PREF_REPEAT_MODE            = "REPEAT_MODE";

    /**
     * Keys in this activity's own getPreferences store, written by savePlaylistState. refreshList
     * reads STATE_LISTINDEX to restore the scroll position.
     */
    private static final String         STATE_PLAYER_STATE          = "playerState";
    private static final String         STATE_CURRENT_TRACK         = "currentTrack";
    private static final String         STATE_LISTINDEX             = "listIndex";

	private static boolean              sEnabled                    = true;

	/**
	 * Checker used by isParentReachable to decide whether a parent screen can be reached.
	 */
	private static AndromoActivity.ActivityHelper sParentChecker    = new AndromoActivity.ActivityHelper();

    /**
     * -1 until onCreate resolves it with AppUtils.getAppId. The share actions use it to put the
     * app name in their fallback text.
     */
    int                                 mAppId                      = -1;

	/**
	 * Set in onServiceConnected and cleared in onDestroy. Most commands check it for null and do
	 * nothing while the service is not yet connected.
	 */
	private AudioService                mAudioService;
	/**
	 * True only between onServiceConnected and a disconnect or onStop. playTrack checks it to
	 * decide whether to bind or just refresh the seek bar.
	 */
	private boolean                     mServiceBound               = false;
	/**
	 * True from the moment bindService is called, before any connection, so onStart does not bind
	 * twice. It also tells onStop that an unbind is owed.
	 */
	private boolean                     mServiceStarted             = false;

	private AudioCacheService           mCacheService;
	private boolean                     mCacheServiceBound;

	/**
	 * Reconciliation task started on each cache-service connection, and cancelled and dropped in
	 * onStop.
	 */
	private CacheUpdateTask             mCacheTask;

	private int                         mToolbarColor;
	private String                      mStatusText;
	
	/**
	 * Request and row remembered while a permission dialog or the settings screen is open. -1 in
	 * either field means nothing is pending, and each path that ends a request resets both fields.
	 */
	private int							mPendingRequestCode         = -1;
	private int                         mPendingTrackIndex          = -1;
	
	private boolean                     mRingtoneEnabled            = true;
	private boolean                     mNotificationEnabled        = true;
	private boolean                     mAlarmEnabled               = true;
	private boolean                     mShareEnabled               = true;
	private boolean                     mShowShareAction            = true;
	
	/**
	 * Reloaded from PodcastPreferences in every onStart.
	 */
	private PlayerType                  mStreamType                 = PlayerType.STREAM;

	/**
	 * One Toast reused by showToast, so quickly toggling shuffle or repeat replaces its text
	 * instead of queuing several toasts.
	 */
	private Toast                       mToast                      = null;
	/**
	 * Flipped on each blink tick to alternate the current-time view between visible and invisible.
	 */
	private boolean                     mBlinkVisible               = false;
	private View                        mTrackInfoView;

	/**
	 * Tint colours for the control icons. applyThemeColors overwrites both, and mInactiveColor
	 * falls back to mActiveColor when the theme gives no toolbar style.
	 */
	private int                         mActiveColor                = 0xDFFFFFFF;
	private int                         mInactiveColor              = 0xDFFFFFFF;

	/**
	 * Main-thread handler used to post dialog removal and the track-info display from metadata
	 * task callbacks.
	 */
	private final Handler               mHandler                    = new Handler();

	/**
	 * Vertical scroll offset of the track-info dialog. It is saved in onSaveInstanceState,
	 * restored in onCreate, applied in onPrepareDialog and reset to 0 for each new result.
	 */
	int                                 mTrackInfoScrollY;

	/**
	 * Track-info texts set by showTrackInfo and read by onPrepareDialog. They are saved in the
	 * instance state, so a recreated activity can show the same dialog again without fetching
	 * anything.
	 */
	String                              mTrackInfoTitle;
	String                              mTrackInfoAlbum;
	String                              mTrackInfoArtist;
	String                              mTrackInfoYear;
	String                              mTrackInfoShoutcast;
	String                              mTrackInfoDescription;

	/**
	 * Track whose info is being fetched. It is saved as a parcelable, and if it is present on
	 * restore, onCreate reloads the playlist with a zero max age. Callbacks and dialog cancel
	 * clear it together with mPendingTask.
	 */
	AudioItem                           mPendingTrackItem;
	MetadataTask                        mPendingTask;

	/**
	 * True from showTrackInfo until the dialog's OK button or cancel clears it. onPrepareDialog
	 * fills the dialog only while it is set.
	 */
	boolean                             mShowingTrackInfo;

	/**
	 * Uri of the last live stream whose metadata fetch failed. It is written from a metadata
	 * callback and read by isNewBadHtml, so that stream is not fetched again.
	 */
	volatile String                     mLastBadHtml;

	/**
	 * Playlist on screen. onServiceConnected may replace it with the service's own instance, after
	 * which both refer to one object.
	 */
	private Playlist                    mPlaylist;
	private int                         mDisplayRotation            = -1;
	private CacheSession                mCacheLoader;
	
	/**
	 * Whether the resource track list needs expanding through Audio93482_PlaylistManager. It
	 * controls the load in onCreate and onRestart and the save in onStop, and survives recreation
	 * in the instance state.
	 */
	private boolean                     mPlaylistExpandable;
	/**
	 * When true, the next refreshList or service connection starts track 0. onCreate sets it to
	 * false.
	 */
	private boolean                     mAutoPlayPending;

	/**
	 * Set when the activity hands over a non-configuration instance and cleared in onPause.
	 */
	private boolean                     mRetainingConfig;
	protected RecyclerView              mRecyclerView;
	protected LinearLayoutManager       mLayoutManager;
	
	/**
	 * Refresh menu item, which exists only when mNeedRefreshAction is set. mProgressActive records
	 * a progress request made before the menu existed, so onCreateOptionsMenu can show the spinner
	 * later.
	 */
	private MenuItem                    mRefreshMenuItem;
	private boolean                     mProgressActive;
	private boolean                     mNeedRefreshAction;

	/**
	 * Views looked up lazily and cached. onStop nulls mTitleView and mSeekBar. updateSeekBar takes
	 * a null mTitleView as the sign that the title text must be refreshed.
	 */
	private SeekBar                     mSeekBar;
	private TextView                    mCurrentTimeView;
	private TextView                    mTotalTimeView;
	private TextView                    mTitleView;
	private ImageButton                 mPlayButton;
	private ImageButton                 mPauseButton;

    /**
     * Each receiver is null while unregistered. onStart registers a receiver only if its field is
     * null, and onStop unregisters it and nulls the field.
     */
    private AudioServiceReceiver        mAudioServiceReceiver;
    private SetRingtoneReceiver         mSetRingtoneReceiver;
    private PlaylistManagerReceiver     mPlaylistManagerReceiver;

	@Override
	public void onCreateContextMenu(ContextMenu menu, int index) {
		// Builds the long-press menu for one row. Every entry gets the action as its group id and
		// the row index as its item id, which onContextItemSelected decodes. A missing playlist or
		// an out-of-range index shows no entries.
		if (mPlaylist == null) {
			return;
		}
		
		if (!mPlaylist.isValidIndex(index)) {
			return;
		}
		
		AudioItem track = mPlaylist.getItem(index);
		if (track != null) {
			menu.setHeaderTitle(track.title);
			// Track info is offered only when the index resolves to an item, and then the track
			// title also becomes the menu header.
			menu.add(CONTEXT_MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		
		// The ringtone entry also requires telephony. isPhoneAvailable is false only when the
		// device reports PHONE_TYPE_NONE.
		if (mRingtoneEnabled && isPhoneAvailable()) {
			menu.add(CONTEXT_MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
		}
		if (mNotificationEnabled) {
			menu.add(CONTEXT_MENU_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
		}
		if (mAlarmEnabled) {
			menu.add(CONTEXT_MENU_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
		}
        if (mShareEnabled) {
            menu.add(CONTEXT_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
        }
		
	}

	@Override
	public void onItemClick(int index) {
		// Negative indexes, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
		// ignored.
		if (index >= 0) {
			playTrack(index);
		}
	}

	@Override
    public String[] getParentClassNamesArray() {
		return Audio93482.this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
    protected boolean isParentReachable() {
		return Audio93482.sParentChecker.canReachParent(Audio93482.this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

    @Override
    protected void onResume() {
        super.onResume();
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		mRetainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Returning to a stopped screen refetches the playlist only when it is expandable,
		// choosing the work by the manager's last status. For any other status, nothing is
		// reloaded.
		if (mPlaylistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Audio93482_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				// A SAVED list is loaded with the one-day max age; an EXPANDED one is expanded
				// again.
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

        mStreamType = PodcastPreferences.getPlayerType(this);

        // The first bind creates and starts the service with the START action. mServiceStarted is
        // set before binding, so a repeat onStart without onStop skips this block.
        if (!mServiceBound && !mServiceStarted) {
            mServiceStarted = true;

            Intent intent = new Intent("com.fennorex.ajmalmatkhotbamsmoaa.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.PLAYER_TYPE", 0);
            bindService(intent, mAudioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound on every start, and onStop unbinds it every time. Its
        // connection callback starts a CacheUpdateTask.
        bindService(new Intent(this, AudioCacheService.class), mCacheServiceConnection, Context.BIND_AUTO_CREATE);

        if (mAudioServiceReceiver == null) {
            // Playback state, now-playing text, seek position, track change and error broadcasts,
            // all handled by AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.fennorex.ajmalmatkhotbamsmoaa.broadcast.STATE_CHANGED");
            filter.addAction("com.fennorex.ajmalmatkhotbamsmoaa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fennorex.ajmalmatkhotbamsmoaa.broadcast.POSITION_CHANGED");
            filter.addAction("com.fennorex.ajmalmatkhotbamsmoaa.broadcast.TRACK_CHANGED");
            filter.addAction("com.fennorex.ajmalmatkhotbamsmoaa.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            mAudioServiceReceiver = new AudioServiceReceiver();
            if (mAudioServiceReceiver != null) {
                registerAppReceiver(mAudioServiceReceiver, filter);
            }
        }

        if (mSetRingtoneReceiver == null) {
            // Outcomes of SetRingtoneService, which setSound starts.
            IntentFilter filter = new IntentFilter("com.fennorex.ajmalmatkhotbamsmoaa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fennorex.ajmalmatkhotbamsmoaa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            mSetRingtoneReceiver = new SetRingtoneReceiver();
            if (mSetRingtoneReceiver != null) {
                registerReceiver(mSetRingtoneReceiver, filter);
            }
        }

        if (mPlaylistManagerReceiver == null) {
            // Results of the LOAD, EXPAND and SAVE requests sent to Audio93482_PlaylistManager.
            // PLAYLIST_NOT_LOADED makes the receiver fall back to expanding.
            IntentFilter filter = new IntentFilter("com.fennorex.ajmalmatkhotbamsmoaa.Audio93482.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fennorex.ajmalmatkhotbamsmoaa.Audio93482.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fennorex.ajmalmatkhotbamsmoaa.Audio93482.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fennorex.ajmalmatkhotbamsmoaa.Audio93482.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fennorex.ajmalmatkhotbamsmoaa.Audio93482.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            mPlaylistManagerReceiver = new PlaylistManagerReceiver();
            if (mPlaylistManagerReceiver != null) {
                registerAppReceiver(mPlaylistManagerReceiver, filter);
            }
        }

		// Brings the controls in line with the service if it is already bound. Otherwise this
		// disables the seek bar until onServiceConnected calls it again.
		updateSeekBar();
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// The scroll position and current track are written on every pause, so they are stored
		// before the activity can be stopped or destroyed.
		savePlaylistState();

		mRetainingConfig = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		if (mPlaylistExpandable) {
			// A save is skipped while the manager is already saving or expanding, so two writes of
			// the playlist file never overlap from here.
			if (!Audio93482_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		
		if (mCacheTask != null) {
			mCacheTask.cancel(true);
			mCacheTask = null;
		}

        // A bind still waiting for its connection is released too. Clearing both flags lets the
        // next onStart bind again.
        if (mServiceStarted) {
            // Unbinding lets the service stop once no other binding or start command keeps it
            // alive. Clearing both flags lets the next onStart bind again.
            unbindService(mAudioServiceConnection);
            mServiceBound = false;
            mServiceStarted = false;
        }

        // onStart binds the cache service each time, so it is unbound even before it connected.
        unbindService(mCacheServiceConnection);
        mCacheServiceBound = false;

        if (mAudioServiceReceiver != null) {
            unregisterReceiver(mAudioServiceReceiver);
            mAudioServiceReceiver = null;
        }

        if (mSetRingtoneReceiver != null) {
            unregisterReceiver(mSetRingtoneReceiver);
            mSetRingtoneReceiver = null;
        }

        if (mPlaylistManagerReceiver != null) {
            unregisterReceiver(mPlaylistManagerReceiver);
            mPlaylistManagerReceiver = null;
        }

		// Dropping these references makes the next lookup find the current views. A null
		// mTitleView also makes updateSeekBar re-read the now-playing title after the restart.
		mTitleView = null;
		mSeekBar = null;
		
		// The refresh spinner is cleared on stop. If the manager is still expanding when the
		// activity is recreated, onCreate shows it again.
		hideRefreshProgress();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancels an unfinished metadata fetch, so its callbacks do not post dialog work for a
		// destroyed activity.
		if (mPendingTask != null) {
			mPendingTask.cancel(true);
			mPendingTask = null;
		}
		mPendingTrackItem = null;

		// The blink reposts itself and would keep this activity alive.
		if (mBlinkTask != null) {
			mBlinkTask.stop();
		}

		mAudioService = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saving the pending track lets onCreate detect that a fetch was in progress and reload
		// the playlist with a zero max age.
		if (mPendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", mPendingTrackItem);
		}

		// onCreate reads this value back under the same "LastBad7Html" key, so the two keys must
		// stay identical.
		outState.putString("LastBad7Html", mLastBadHtml);

		outState.putBoolean("ShowingTrackInfo", mShowingTrackInfo);
		// The dialog's current scroll is captured only while it is showing and its view exists.
		// Otherwise the last stored offset is not written to the bundle.
		if (mShowingTrackInfo && (mTrackInfoView != null)) {
			View view = mTrackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				mTrackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", mTrackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", mTrackInfoTitle);
		outState.putString("TrackInfoAlbum", mTrackInfoAlbum);
		outState.putString("TrackInfoArtist", mTrackInfoArtist);
		outState.putString("TrackInfoYear", mTrackInfoYear);
		outState.putString("TrackInfoShoutcast", mTrackInfoShoutcast);
		outState.putString("TrackInfoDescription", mTrackInfoDescription);
		
		// Saved so that a spinner requested before the menu was built still appears once the
		// recreated menu exists.
		outState.putBoolean("StartProgressWhenActionReady", mProgressActive);
		outState.putBoolean("NeedRefreshAction", mNeedRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", mPlaylistExpandable);

		outState.putString("StatusText", mStatusText);
	}

	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the system settings screen: if writing settings is now allowed, the
		// remembered request continues to the storage permission step. Otherwise the request is
		// dropped.
		if (requestCode == ACTIVITY_REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (mPendingRequestCode != -1 && mPendingTrackIndex != -1) {
					setSoundWithPermission(mPendingRequestCode, mPendingTrackIndex);
				}
			}
			else {
				mPendingRequestCode = -1;
				mPendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code chooses the sound type, and mPendingTrackIndex gives the row. For
		// example, REQUEST_NOTIFICATION (2) granted for row 4 calls setSound(4,
		// SOUND_TYPE_NOTIFICATION). A denial, or an empty result from an interrupted request, sets
		// nothing.
		switch (requestCode) {
		case REQUEST_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSound(mPendingTrackIndex, SOUND_TYPE_RINGTONE);
			}
			break;
		case REQUEST_NOTIFICATION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSound(mPendingTrackIndex, SOUND_TYPE_NOTIFICATION);
			}
			break;
		case REQUEST_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSound(mPendingTrackIndex, SOUND_TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// Both pending fields are cleared after every result, including codes handed to the
		// superclass.
		mPendingRequestCode = -1;
		mPendingTrackIndex = -1;
	}

	/** Sets the sound once external storage may be written, asking for the permission first if needed. */
	private void setSoundWithPermission(int requestCode, int index) {
		// Stored before any branch, because the dialog listeners and onRequestPermissionsResult
		// read these fields rather than the parameters.
		mPendingRequestCode = requestCode;
		mPendingTrackIndex = index;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the platform says a rationale is due, the user sees the explanation first, and
			// OK asks for the permission with mPendingRequestCode. Otherwise the system prompt
			// appears straight away.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_NEGATIVE:
									mPendingRequestCode = -1;
									mPendingTrackIndex = -1;
									break;
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio93482.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, mPendingRequestCode);
									break;
								default:
									mPendingRequestCode = -1;
									mPendingTrackIndex = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								mPendingRequestCode = -1;
								mPendingTrackIndex = -1;
							}
						});
			}
			else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else {
			// The permission is already held, so the sound is set at once and nothing stays
			// pending.
			switch (requestCode) {
			case REQUEST_RINGTONE:
				setSound(index, SOUND_TYPE_RINGTONE);
				break;
			case REQUEST_NOTIFICATION:
				setSound(index, SOUND_TYPE_NOTIFICATION);
				break;
			case REQUEST_ALARM:
				setSound(index, SOUND_TYPE_ALARM);
				break;
			default:
				break;
			}
			mPendingRequestCode = -1;
			mPendingTrackIndex = -1;
		}
	}

	/**
	 * Explains why settings access is needed and, on OK, opens the system screen that grants it to
	 * this app. The answer arrives in onActivityResult with ACTIVITY_REQUEST_WRITE_SETTINGS.
	 */
	private void requestWriteSettingsPermission(int requestCode, int index) {
		mPendingRequestCode = requestCode;
		mPendingTrackIndex = index;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							mPendingRequestCode = -1;
							mPendingTrackIndex = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.fennorex.ajmalmatkhotbamsmoaa"));
							startActivityForResult(intent, ACTIVITY_REQUEST_WRITE_SETTINGS);
							break;
						default:
							mPendingRequestCode = -1;
							mPendingTrackIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						mPendingRequestCode = -1;
						mPendingTrackIndex = -1;
					}
				});
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// The same click listener serves both buttons, and its which argument tells
		// BUTTON_POSITIVE from BUTTON_NEGATIVE. The cancel listener covers back or a tap outside
		// the dialog.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private boolean canWriteSettings() {
		// Before Android M, writing system settings is a normal install-time permission, so no
		// runtime check is made.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private String getSoundTypeName(int type) {
		String name;
		switch (type) {
		case SOUND_TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		case SOUND_TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case SOUND_TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	private void setSound(int index, int type) {
		// Each precondition failure ends in a toast: storage not mounted, no playlist, or an index
		// that gives no item. Live streams are refused for every sound type, and devices without
		// telephony are refused only for ringtones.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (mPlaylist != null) {
				AudioItem track;
				if (mPlaylist.isValidIndex(index)) {
					track = mPlaylist.getItem(index);
				}
				else {
					track = null;
				}

				if (track != null) {
					if (track.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					}
					else if (!isPhoneAvailable() && type == SOUND_TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						// The actual work runs in SetRingtoneService, which gets the item, the
						// playlist's folder and the sound type, and reports back through
						// SetRingtoneReceiver's broadcasts.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.SetRingtoneService.AUDIO_ITEM", track);
						intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.SetRingtoneService.AUDIO_FOLDER", mPlaylist.folder);
						intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();
		if (id == R.id.play) {
			// Play hands the current playlist to the service, then asks it to play the playlist's
			// current index, or 0 without a playlist. This works only once the service is
			// connected.
			if (mAudioService != null) {
				mAudioService.setPlaylist(mPlaylist);
				mAudioService.startIndex = 0;
				Intent intent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
				intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.TRACK_INDEX",
						mPlaylist != null ? mPlaylist.getCurrentIndex() : 0);
				intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.PLAYER_TYPE", 0);
				startService(intent);
			}
		}
		else if (id == R.id.pause) {
			if (mAudioService != null) {
				startService(new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass()));
			}
		}
		else if (id == R.id.stop) {
			if (mAudioService != null) {
				startService(new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass()));
			}
		}
		else if (id == R.id.prev) {
			// When the service is playing this playlist, the service steps to the previous track.
			// Otherwise only the local cursor moves and the rows are redrawn, without starting
			// playback.
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(mAudioService.getPrevAction(), null, this, mAudioService.getClass()));
			}
			else if (mPlaylist != null) {
				mPlaylist.previous();
				RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(mAudioService.getNextAction(), null, this, mAudioService.getClass()));
			}
			else if (mPlaylist != null) {
				mPlaylist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// Shuffle has two states, and each tap switches to the other. setShuffleMode stores
			// the choice and shows the message.
			if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Each tap advances repeat through a cycle. For example, from OFF it moves to
			// ONE_TRACK, then ALL_TRACKS, then back to OFF.
			RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
			case OFF:
				setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// onCreateContextMenu puts the track index in the item id and the action in the group
		// id. An item id of -1 marks entries not built there.
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
		case CONTEXT_MENU_RINGTONE:
			// The option's flag is checked again before acting. On Android M and later, the
			// settings grant comes first. For example, without it, row 5 stores REQUEST_RINGTONE
			// and 5 here, and onActivityResult later continues with setSoundWithPermission(1, 5).
			if (mRingtoneEnabled) {
				if (canWriteSettings()) {
					setSoundWithPermission(REQUEST_RINGTONE, index);
					break;
				}
				requestWriteSettingsPermission(REQUEST_RINGTONE, index);
			}
			break;

		case CONTEXT_MENU_NOTIFICATION:
			if (mNotificationEnabled) {
				if (canWriteSettings()) {
					setSoundWithPermission(REQUEST_NOTIFICATION, index);
					break;
				}
				requestWriteSettingsPermission(REQUEST_NOTIFICATION, index);
			}
			break;

		case CONTEXT_MENU_ALARM:
			if (mAlarmEnabled) {
				if (canWriteSettings()) {
					setSoundWithPermission(REQUEST_ALARM, index);
					break;
				}
				requestWriteSettingsPermission(REQUEST_ALARM, index);
			}
			break;

		case CONTEXT_MENU_SHARE:
			if (mShareEnabled) {
				Intent intent;
				if (mPlaylist != null) {
					// The shared text describes the chosen row's track. If the built text is
					// empty, it falls back to the app's name.
					AudioItem track = mPlaylist.getItem(index);
					if (track != null) {
						String nowPlayingText = buildNowPlayingText(track);
						if (nowPlayingText.length() == 0) {
							nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, mAppId));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						intent = null;
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					intent = null;
				}

				if (intent != null) {
					startActivity(intent);
				}
			}
			break;

		case CONTEXT_MENU_TRACK_INFO:
			if (mPlaylist != null) {
				AudioItem track = mPlaylist.getItem(index);
				if (track != null) {
					track.type.isLiveStream();
					// Only records the track and opens the progress dialog. onPrepareDialog for
					// DIALOG_GETTING_TRACK_INFO then starts the actual fetch.
					mPendingTrackItem = track;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;

		case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
			if (mPlaylist != null) {
				AudioItem track = mPlaylist.getItem(index);
				// Only cacheable files are downloaded, never live streams. The bound service is
				// called directly when connected. Otherwise a DOWNLOAD intent starts the service
				// with the same uri, and its AUTOPLAY extra is true for this download-and-play
				// choice.
				if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
					if (mCacheService != null) {
						mCacheService.download(track.uri, false, true);
						break;
					}
					Intent intent = new Intent("com.fennorex.ajmalmatkhotbamsmoaa.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.FROM_URI", track.uri);
					intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.AUTOPLAY", true);
					startService(intent);
				}
			}
			break;

		case CONTEXT_MENU_DOWNLOAD:
			if (mPlaylist != null) {
				AudioItem track = mPlaylist.getItem(index);
				if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
					if (mCacheService != null) {
						mCacheService.download(track.uri, false, false);
						break;
					}
					Intent intent = new Intent("com.fennorex.ajmalmatkhotbamsmoaa.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.FROM_URI", track.uri);
					intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.AUTOPLAY", false);
					startService(intent);
				}
			}
			break;

		case CONTEXT_MENU_CANCEL_DOWNLOAD:
			// Cancelling needs the bound cache service. Without one, the action silently does
			// nothing.
			if (mPlaylist != null && mCacheService != null) {
				AudioItem track = mPlaylist.getItem(index);
				if (track != null) {
					mCacheService.cancelDownload(track.uri);
				}
			}
			break;

		case CONTEXT_MENU_PLAY:
			playTrack(index);
			break;

		case CONTEXT_MENU_RESUME:
			playTrack(index);
			break;

		case CONTEXT_MENU_PAUSE:
			// Pause and stop act only on the service's current track of this same playlist.
			// Autoplay is switched off first, so the service does not move on by itself.
			if (mAudioService != null && mPlaylist != null
					&& mPlaylist.isSamePlaylist(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(index)) {
				mAudioService.startIndex = 0;
				mAudioService.setAutoPlay(false);
				startService(new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass()));
			}
			break;

		case CONTEXT_MENU_STOP:
			if (mAudioService != null && mPlaylist != null
					&& mPlaylist.isSamePlaylist(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(index)) {
				mAudioService.startIndex = 0;
				mAudioService.setAutoPlay(false);
				startService(new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass()));
			}
			break;

		case CONTEXT_MENU_START_OVER:
			// For the track now playing, start over seeks to 0 and also zeroes the saved progress.
			// For any other track it only zeroes the saved progress, which needs the cache
			// service. The list is redrawn when either happens.
			if (mAudioService != null && mPlaylist != null) {
				boolean changed;
				if (mPlaylist.isSamePlaylist(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(index)) {
					mAudioService.startIndex = 0;
					mAudioService.setAutoPlay(false);
					mAudioService.seekTo(0);
					if (mCacheService != null) {
						mCacheService.setItemProgress(mPlaylist.getUri(index), 0);
					}
					changed = true;
				}
				else if (mCacheService != null) {
					mCacheService.setItemProgress(mPlaylist.getUri(index), 0);
					changed = true;
				}
				else {
					changed = false;
				}

				if (changed) {
					RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;

		case CONTEXT_MENU_DELETE:
			if (mPlaylist != null) {
				AudioItem track = mPlaylist.getItem(index);
				if (track != null) {
					if (mCacheService != null) {
						mCacheService.deleteItem(track.uri);
						break;
					}
					Intent intent = new Intent("com.fennorex.ajmalmatkhotbamsmoaa.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.FROM_URI", track.uri);
					startService(intent);
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}

		// Every handled group reports the item consumed, even when a flag or a missing playlist
		// meant nothing was done.
		return true;
	}


	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Fills the track-info dialog from the stored fields on every show. Optional rows with
		// null or empty text hide their heading, divider and text together.
		if (id == DIALOG_TRACK_INFO) {
			if (mShowingTrackInfo && (mTrackInfoView != null)) {
				TextView text;
				View heading;
				View line;

				text = (TextView)mTrackInfoView.findViewById(R.id.title_text);
				if (text != null) {
					if ((mTrackInfoTitle != null) && (mTrackInfoTitle.length() > 0)) {
						text.setText(mTrackInfoTitle);
					}
					else {
						text.setText(getString(R.string.track_has_no_title));
					}
				}

				heading = mTrackInfoView.findViewById(R.id.artist_heading);
				line = mTrackInfoView.findViewById(R.id.artist_line);
				text = (TextView)mTrackInfoView.findViewById(R.id.artist_text);
				if ((mTrackInfoArtist != null) && (mTrackInfoArtist.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(mTrackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}

				heading = mTrackInfoView.findViewById(R.id.album_heading);
				line = mTrackInfoView.findViewById(R.id.album_line);
				text = (TextView)mTrackInfoView.findViewById(R.id.album_text);
				if ((mTrackInfoAlbum != null) && (mTrackInfoAlbum.length() > 0)) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(mTrackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}

				heading = mTrackInfoView.findViewById(R.id.year_heading);
				line = mTrackInfoView.findViewById(R.id.year_line);
				text = (TextView)mTrackInfoView.findViewById(R.id.year_text);
				if ((mTrackInfoYear != null) && (mTrackInfoYear.length() > 0)) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(mTrackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}

				heading = mTrackInfoView.findViewById(R.id.shoutcast_heading);
				line = mTrackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView)mTrackInfoView.findViewById(R.id.shoutcast_text);
				if ((mTrackInfoShoutcast != null) && (mTrackInfoShoutcast.length() > 0)) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(mTrackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}

				heading = mTrackInfoView.findViewById(R.id.description_heading);
				line = mTrackInfoView.findViewById(R.id.description_line);
				text = (TextView)mTrackInfoView.findViewById(R.id.description_text);
				if ((mTrackInfoDescription != null) && (mTrackInfoDescription.length() > 0)) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(mTrackInfoDescription);
						text.setVisibility(View.VISIBLE);
						
						final ScrollView scrollView = (ScrollView)mTrackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the saved scroll offset is applied after the dialog has
							// laid out its text. It runs only when the description row is shown.
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, mTrackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Picks how to fetch the info. A live stream uses RemoteTrackInfoTask unless its uri
			// last failed. An asset uses AssetInfoTask on an asset descriptor, and any other track
			// uses FileTrackInfoTask on its uri. Every callback clears the pending fields and
			// dismisses the progress dialog.
			final AudioItem track = mPendingTrackItem;
			if (track != null) {
				if (track.type.isLiveStream()) {
					if (isNewBadHtml(track.uri)) {
						mPendingTrackItem = track;
						MetadataTask.Callback listener =
								new MetadataTask.Callback() {
									@Override
                                    public void onMetadataError(String source, String html) {
										// Remembering the failing uri makes the next info request
										// for this stream skip the network and show the title
										// only.
										mLastBadHtml = track.uri;
										mPendingTask = null;
										mPendingTrackItem = null;
										if (mHandler != null) {
											mHandler.post(new Runnable() {
												public void run() {
													removeDialog(DIALOG_GETTING_TRACK_INFO);
												}
											});
										}
									}

									@Override
                                    public void onMetadataReceived(String source, TrackMetadata result) {
										showTrackInfo(track, result);
									}

									@Override
                                    public void onMetadataCanceled(String source) {
										mPendingTask = null;
										mPendingTrackItem = null;
										if (mHandler != null) {
											mHandler.post(new Runnable() {
												public void run() {
													removeDialog(DIALOG_GETTING_TRACK_INFO);
												}
											});
										}
									}
								};

						RemoteTrackInfoTask fetcher = new RemoteTrackInfoTask(listener);
						mPendingTask = fetcher;
						fetcher.execute(track.uri);
					}
					else {
						// A stream that failed before gets the shared empty metadata, which
						// showTrackInfo shows as the title alone.
						showTrackInfo(track, TrackMetadata.empty());
					}
				}
				else {
					mPendingTrackItem = track;
					MetadataTask.Callback listener =
							new MetadataTask.Callback() {
								@Override
                                public void onMetadataError(String source, String html) {
									mPendingTask = null;
									mPendingTrackItem = null;
									if (mHandler != null) {
										mHandler.post(new Runnable() {
											public void run() {
												removeDialog(DIALOG_GETTING_TRACK_INFO);
											}
										});
									}
								}

								@Override
                                public void onMetadataReceived(String source, TrackMetadata result) {
									showTrackInfo(track, result);
								}

								@Override
                                public void onMetadataCanceled(String source) {
									mPendingTask = null;
									mPendingTrackItem = null;
									if (mHandler != null) {
										mHandler.post(new Runnable() {
											public void run() {
												removeDialog(DIALOG_GETTING_TRACK_INFO);
											}
										});
									}
								}
							};

					if (track.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						mPendingTask = task;

						try {
							String filename = track.uri;
							// After a restore the playlist may still be loading; this screen's
							// tracks are in its own folder.
							String assetFolder = (mPlaylist != null) ? mPlaylist.folder : "Audio93482";
							if (assetFolder != null && !"".equals(assetFolder)) {
								// Assets sit under the playlist's folder. For example, folder
								// "Audio93482" and uri "track1.mp3" open "Audio93482/track1.mp3".
								// An empty folder leaves the uri unchanged.
								filename = assetFolder + "/" + filename;
							}
							// openFd throws IOException when the asset is missing or cannot be
							// opened as a descriptor, which lands in the catch below and dismisses
							// the dialog.
							task.execute(getAssets().openFd(filename));
						}
						catch (IOException e) {
							e.printStackTrace();
							mPendingTask = null;
							mPendingTrackItem = null;
							if (mHandler != null) {
								mHandler.post(new Runnable() {
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
									}
								});
							}
						}
					}
					else {
						FileTrackInfoTask task = new FileTrackInfoTask(listener);
						mPendingTask = task;
						task.execute(track.uri);
					}
				}
			}
			else {
				// With no pending track there is nothing to fetch, so the progress dialog is
				// simply removed.
				if (mHandler != null) {
					mHandler.post(new Runnable() {
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
			
		}
	}
	
	private void showTrackInfo(final AudioItem track, final TrackMetadata result) {
		// The pending state is cleared at once on the callback's thread, and all dialog and field
		// work is posted to the main thread.
		mPendingTask = null;
		mPendingTrackItem = null;
		if (mHandler != null) {
			mHandler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					
					String newline = System.getProperty("line.separator");
					
					// TrackMetadata.empty() is compared by identity, so only the shared empty
					// instance counts as no result.
					if ((result != null) && (result != TrackMetadata.empty())) {
						// A non-empty description is appended to the title after one blank line.
						if (result.getDescription().length() > 0) {
							mTrackInfoTitle = track.title + newline + newline + result.getDescription();
						}
						else {
							mTrackInfoTitle = track.title;
						}


                        int currentListeners = result.currentListeners;
                        int uniqueListeners = result.uniqueListeners;
                        int peakListeners = result.peakListeners;
                        int maxListeners = result.maxListeners;
                        int bitRate = result.bitrate;

						// Builds the stream status block: online or offline, then the current and
						// unique listeners, peak, maximum and bitrate, each on its own line from
						// the formatted strings.
						mTrackInfoShoutcast =
								((result.online != 0)
										? getString(R.string.metadata_status_online)
										: getString(R.string.metadata_status_offline))
								+ newline + getString(R.string.metadata_current_listeners,
												currentListeners, uniqueListeners)
								+ newline + getString(R.string.metadata_peak_listeners,
												peakListeners)
								+ newline + getString(R.string.metadata_max_listeners,
												maxListeners)
								+ newline + getString(R.string.metadata_bitrate,
												bitRate);
					}
					else {
						mTrackInfoTitle = track.title;
						mTrackInfoShoutcast = "";
					}
					// A file's or an asset's tags carry no stream status.
					if (!track.type.isLiveStream()) {
						mTrackInfoShoutcast = "";
					}
					
					// Artist, album and year come from a file's or an asset's tags. A stream's
					// result has none, so those rows stay hidden for it.
					mTrackInfoArtist = (result != null) ? result.artist : "";
					mTrackInfoAlbum = (result != null) ? result.album : "";
					mTrackInfoYear = (result != null) ? result.year : "";
					// The description always comes from the playlist item, not from the fetched
					// metadata.
					mTrackInfoDescription = track.description;

					mTrackInfoScrollY = 0;
					mShowingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);

					isNewBadHtml(track.uri);
				}
			});
		}
	}


    private void expandPlaylist() {
        // Expansion hands the manager an empty playlist template through its static
        // setCurrentPlaylist, carrying the id, modes and owner class. The EXPAND intent then names
        // the resource arrays to read and the JSON file to write.
        Intent intent = new Intent("com.fennorex.ajmalmatkhotbamsmoaa.Audio93482.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio93482_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio93482/playlist_525298_550641_93482";
        expander.autoMode = Playlist.AutoMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = Audio93482.this.getClass().getName();
        Audio93482_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.FILES_RES_ID", R.array.Audio93482_track_files);
        intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio93482_track_titles);
        intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio93482_track_descriptions);
        intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio93482_track_types);
        intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.FILENAME", "Audio93482_playlist.json");
        intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshProgress();
    }

    private void refreshList() {
        // Creates the adapter on the first call and swaps its playlist on later calls. It then
        // scrolls to the row stored by savePlaylistState, or 0.
        if (mRecyclerView != null) {
            if (mRecyclerView.getAdapter() == null) {
                mRecyclerView.setAdapter(new AudioListAdapter(this, this, this, mPlaylist, R.layout.audio_list_row_audio93482));
            }
            else {
                AudioListAdapter adapter = (AudioListAdapter)mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(mPlaylist);
                }
            }

            SharedPreferences settings = Audio93482.this.getPreferences(MODE_PRIVATE);
            if (settings != null) {
                int listIndex = settings.getInt(STATE_LISTINDEX, 0);
                if (mLayoutManager != null) {
                    mLayoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending autoplay starts track 0 only when the service is stopped, or paused on a
            // different playlist. Once a playlist and service are present, the flag is cleared
            // either way.
            if (mAutoPlayPending && (mPlaylist != null) && (mAudioService != null)) {
                boolean isCurrentPlaylist = mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
                if (mAudioService.isStopped()
                        || (mAudioService.isPaused()
                        && !isCurrentPlaylist)) {
                    playTrack(0);
                }

                mAutoPlayPending = false;
            }
        }
    }

    private void loadPlaylist(long maxAgeInMillisecs) {
        // Asks the manager to read the saved JSON file within the given age limit. The answer
        // comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.fennorex.ajmalmatkhotbamsmoaa.Audio93482.PlaylistManager.action.LOAD", null, Audio93482.this, Audio93482_PlaylistManager.class);
        intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.FILENAME", "Audio93482_playlist.json");
        intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillisecs);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.fennorex.ajmalmatkhotbamsmoaa.Audio93482.PlaylistManager.action.SAVE", null, Audio93482.this, Audio93482_PlaylistManager.class);
        intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.FILENAME", "Audio93482_playlist.json");
        // The playlist to save is handed over through the manager's static field before the SAVE
        // intent is sent, so the manager finds it ready when the intent arrives.
        Audio93482_PlaylistManager.setCurrentPlaylist(mPlaylist);
        startService(intent);
    }

	private void savePlaylistState() {
		if (mLayoutManager != null) {
			// The first fully visible row is stored, or 0 when no row is fully visible. The
			// current track and playback state are written only when a playlist exists.
			int listIndex = mLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			
			SharedPreferences settings = Audio93482.this.getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt(STATE_LISTINDEX, listIndex);
					if (mPlaylist != null) {
	                    editor.putString(STATE_PLAYER_STATE, mPlaylist.playbackState.name());
	                    editor.putInt(STATE_CURRENT_TRACK, mPlaylist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/** Hands the given playlist to the audio service, keeping the service's current track selected. */
	private void syncServicePlaylist(Playlist playlist) {
		// If the service holds a different playlist, this returns without handing anything over.
		// If the service holds the same playlist with different contents, its current track is
		// found in the new list by item and then by uri. For example, if the service's current
		// item now sits at index 5, index 5 becomes current.
		if ((mAudioService != null) && (playlist != null)) {
			Playlist servicePlaylist = mAudioService.getPlaylist();
			if (servicePlaylist != null) {
				// Runs before isEqualTo, which compares the two playlists.
				Playlist.prepareComparison();
				if (!servicePlaylist.isEqualTo(mPlaylist)) {
					if (!servicePlaylist.isSamePlaylist(playlist)) {
						return;
					}

					int servicePosition = servicePlaylist.getCurrentIndex();
					if ((servicePosition == -1)
							|| !AudioItem.areSame(servicePlaylist.getItem(servicePosition), mAudioService.getCurrentItem())) {
						AudioItem serviceItem = mAudioService.getCurrentItem();
						if (serviceItem != null) {
							servicePosition = playlist.indexOf(serviceItem);
							if (servicePosition == -1) {
								servicePosition = playlist.indexOfUri(serviceItem.uri);
							}
						}
						else {
							servicePosition = -1;
						}
					}

					if (playlist.isValidIndex(servicePosition)) {
						playlist.setCurrentIndex(servicePosition);
					}
				}

				// The new playlist takes the service's playback state, so rows and buttons show
				// what is actually playing.
				playlist.playbackState = mAudioService.getState();
			}

			mAudioService.setPlaylist(playlist);
			mAudioService.startIndex = 0;
		}
	}

	private void playTrack(int index) {
		if (mPlaylist != null) {
			// The local cursor moves even when nothing plays. The service is told only if the
			// adapter has an item at that index and the service is connected.
			mPlaylist.setCurrentIndex(index);
		}

		AudioListAdapter adapter = (AudioListAdapter)mRecyclerView.getAdapter();
		if ((adapter != null ? (AudioItem)adapter.getItem(index) : null) != null && mAudioService != null) {
			mAudioService.setPlaylist(mPlaylist);
			mAudioService.startIndex = 0;
			mAudioService.setAutoPlay(false);

			Intent intent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
			intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.TRACK_INDEX", index);
			startService(intent);

			// Nulling the title view makes the next updateSeekBar re-read the now-playing text for
			// the new track.
			mTitleView = null;

			// If the service is not bound yet, the play intent itself is used to bind.
			// onServiceConnected then refreshes the seek bar.
			if (!mServiceBound) {
				mServiceStarted = true;
				bindService(intent, mAudioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateSeekBar();
			}
		}
	}

	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = null;
		SharedPreferences settings = getSharedPreferences("com.fennorex.ajmalmatkhotbamsmoaa.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			// Reads the stored mode name, defaulting to SEQUENTIAL. The playlist, then the
			// service, then SEQUENTIAL are used only when no preferences object is returned.
			shuffleMode = ShuffleMode.valueOf(settings.getString(PREF_SHUFFLE_MODE, ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null) {
			if (mPlaylist != null) {
				shuffleMode = mPlaylist.shuffleMode;
			}
			else if (mAudioService != null) {
				shuffleMode = mAudioService.getShuffleMode();
			}
			else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences settings = getSharedPreferences("com.fennorex.ajmalmatkhotbamsmoaa.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			// Same lookup for repeat, defaulting to OFF. valueOf throws if the stored name is not
			// a RepeatMode constant.
			repeatMode = RepeatMode.valueOf(settings.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name()));
		}

		if (repeatMode == null) {
			if (mPlaylist != null) {
				repeatMode = mPlaylist.repeatMode;
			}
			else if (mAudioService != null) {
				repeatMode = mAudioService.getRepeatMode();
			}
			else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private void setShuffleMode(ShuffleMode shuffleMode, String message) {
		// The local playlist is reshuffled each time shuffle is turned on. Turning it off changes
		// only the mode field.
		if (mPlaylist != null) {
			mPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				mPlaylist.shuffle();
			}
		}

		Playlist servicePlaylist;
		if (mAudioService != null) {
			servicePlaylist = mAudioService.getPlaylist();
		}
		else {
			servicePlaylist = null;
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// The service's list is shuffled only when hasSameOrder says its order differs from
			// the local list, so a list already shuffled above is not shuffled a second time.
			if (shuffleMode == ShuffleMode.SHUFFLE
					&& (mPlaylist != null ? !servicePlaylist.hasSameOrder(mPlaylist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences settings = getSharedPreferences("com.fennorex.ajmalmatkhotbamsmoaa.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_SHUFFLE_MODE, shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setRepeatMode(RepeatMode repeatMode, String message) {
		// Repeat is applied to the service and the local list, shown on the indicator and
		// persisted. A null or empty message shows no toast.
		if (mAudioService != null) {
			mAudioService.setRepeatMode(repeatMode);
		}
		if (mPlaylist != null) {
			mPlaylist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences settings = getSharedPreferences("com.fennorex.ajmalmatkhotbamsmoaa.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateShuffleIndicator(ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (shuffleMode) {
			// Sequential restores the shuffle icon with the inactive tint, while SHUFFLE only
			// switches to the active tint.
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(mInactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				button.setColorFilter(mActiveColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(mInactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (repeatMode) {
			case OFF:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(mInactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				view.setColorFilter(mActiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				view.setColorFilter(mActiveColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(mInactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Pause replaces play only when the service is playing this screen's playlist. Playback of
		// another playlist leaves play visible.
		boolean showPause = playing && isPlayingCurrentPlaylist();

		if (mPlayButton == null) {
			mPlayButton = (ImageButton)findViewById(R.id.play);
		}
		if (mPlayButton != null) {
			if (showPause) {
				mPlayButton.setVisibility(View.GONE);
			}
			else {
				mPlayButton.setVisibility(View.VISIBLE);
			}
		}

		if (mPauseButton == null) {
			mPauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (mPauseButton != null) {
			if (showPause) {
				mPauseButton.setVisibility(View.VISIBLE);
			}
			else {
				mPauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (mToast == null) {
				mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (mToast != null) {
				mToast.setText(message);
				mToast.show();
			}
		}
	}

	private void setTotalTimeText(String text) {
		if (mTotalTimeView == null) {
			mTotalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (mTotalTimeView != null) {
			mTotalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (mCurrentTimeView == null) {
			mCurrentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (mCurrentTimeView != null) {
			mCurrentTimeView.setText(text);
		}
	}

	private void setTrackTitle(String text) {
		mStatusText = text;
		if (mTitleView == null) {
			mTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (mTitleView != null) {
			mTitleView.setText(text);
		}
	}

	private void startBlinking() {
		if (mBlinkTask != null) {
			mBlinkTask.start();
		}
	}

	private void stopBlinking() {
		// Stopping needs the time view, so the blink can be cancelled and the time left visible
		// rather than hidden mid-blink.
		if (mBlinkTask != null && mCurrentTimeView != null) {
			mBlinkTask.stop();
			mCurrentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetSeekBar() {
		if (mSeekBar == null) {
			mSeekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (mSeekBar != null) {
			mSeekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}
	
	private boolean isPlayingCurrentPlaylist() {
		// True when the service holds this playlist, whether it is playing, paused or stopped.
		return ((mAudioService != null) && (mPlaylist != null)
				&& mPlaylist.isSamePlaylist(mAudioService.getPlaylist()));
	}
	
	private boolean isNewBadHtml(String url) {
		// A null uri counts as not new, so no fetch starts for it.
		return ((url != null) && !url.equals(mLastBadHtml));
	}

	private boolean isPhoneAvailable() {
		TelephonyManager telephonyManager = 
				(TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone. Only a reported PHONE_TYPE_NONE, as on
		// devices without telephony, blocks ringtone options.
		return ((telephonyManager == null)
                || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

    private void showRefreshProgress() {
        // With the menu built, the refresh item becomes an indeterminate spinner. Before then,
        // mProgressActive remembers the request for onCreateOptionsMenu.
        if (mRefreshMenuItem != null) {
            MenuItemCompat.setActionView(mRefreshMenuItem, R.layout.actionbar_indeterminate_progress);
            mProgressActive = false;
        }
        else {
            mProgressActive = true;
        }
    }

    private void hideRefreshProgress() {
        if (mRefreshMenuItem != null) {
            MenuItemCompat.setActionView(mRefreshMenuItem, null);
        }
        mProgressActive = false;
    }

	private ServiceConnection mAudioServiceConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries a reference to the running service instance, so calls go to it
			// directly in this process.
			mAudioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			mServiceBound = true;
			
			updateSeekBar();
			
			if (mAudioService.getState() == PlaybackState.Paused) {
				startBlinking();
			}

			if ((mPlaylist != null) && (mAudioService != null)) {
				Playlist servicePlaylist = mAudioService.getPlaylist();
				// A non-empty service list for the same playlist replaces the local one, so both
				// share one instance. An empty or missing service list gets this screen's playlist
				// instead. A different non-empty playlist is left alone.
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					if (mPlaylist.isSamePlaylist(servicePlaylist)) {
						mPlaylist = servicePlaylist;
						mAudioService.startIndex = 0;
						mAudioService.setAutoPlay(false);

						AudioListAdapter adapter = (AudioListAdapter)mRecyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					mAudioService.setPlaylist(mPlaylist);
					mAudioService.startIndex = 0;
					mAudioService.setAutoPlay(false);
				}

				// Autoplay waits for the service. If it is still pending here, track 0 starts once
				// the service has the playlist.
				if (mAutoPlayPending) {
					playTrack(0);
					mAutoPlayPending = false;
				}
			}

            updateModeIndicators();
		}

		public final void onServiceDisconnected(ComponentName name) {
			mServiceBound = false;
		}
	};


    private ServiceConnection mCacheServiceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder service) {
            mCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            mCacheServiceBound = true;
            
            // The cache file is chosen before the update task runs, so the task reads this
            // screen's cache entries.
            mCacheService.selectCacheFile("Audio93482_cache.dat");

            // The list's cache flags and states are brought up to date with the service.
            mCacheTask = new CacheUpdateTask();
            mCacheTask.activity = Audio93482.this;
            mCacheTask.execute();
        }

        public final void onServiceDisconnected(ComponentName name) {
            mCacheServiceBound = false;
            mCacheLoader = null;
        }
    };

	/** Toggles the current time display while playback is paused. */
	private BlinkTimer mBlinkTask = new BlinkTimer(new Runnable() {
		// Each tick swaps the current-time view between visible and invisible.
		public void run() {
			if (mCurrentTimeView != null) {
				if (mBlinkVisible) {
					mCurrentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					mCurrentTimeView.setVisibility(View.INVISIBLE);
				}
				mBlinkVisible = !mBlinkVisible;
			}
		}
	});
    
    final class CacheUpdateTask extends AsyncTask {
    	/**
    	 * Set before execute. doInBackground reads the activity's playlist and services through it
    	 * from the worker thread.
    	 */
    	Audio93482  activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			
			boolean isCurrentPlaylist;
			AudioItem current;

			// Nothing can be reconciled without both a playlist and the cache service, so the task
			// reports no change.
			if ((activity.mPlaylist == null) || (activity.mCacheService == null)) {
				if (activity.mPlaylist != null) {
					AudioCacheService cacheService = activity.mCacheService;
				}
				return false;
			}

			boolean cacheEnabled = CacheSettings.isDeleteEnabled();
			boolean resumeDownload = CacheSettings.isResumeDownloadsEnabled();

			// With the audio service present, download flags, queued downloads and playing states
			// are all reconciled. Without it, only download flags are checked.
			if (activity.mAudioService != null) {
				isCurrentPlaylist = activity.mPlaylist.isSamePlaylist(activity.mAudioService.getPlaylist());
				if (isCurrentPlaylist) {
					current = activity.mAudioService.getCurrentItem();
				}
				else {
					// With another playlist active, an empty item is compared instead of the
					// service's track. The isCurrent branches below also require
					// isCurrentPlaylist.
					current = AudioItem.empty();
				}

				int count = activity.mPlaylist.size();
				for (int i = 0; i < count; i++) {
					if (isCancelled()) {
						break;
					}

					AudioItem track = activity.mPlaylist.getItem(i);
					if (track != null) {
						String uri = track.uri;
						boolean isCurrent = track.isSameAs(current);

						if (activity.mCacheService.containsItem(uri)) {
							CacheItem cacheItem = activity.mCacheService.getItem(uri);
							// A downloaded flag is cleared when deletion is disabled in
							// CacheSettings, or the uri is empty, or the cached file no longer
							// exists. For example, a deleted file with deletion enabled has its
							// flag cleared.
							if (cacheItem.downloaded && !(cacheEnabled
										&& (activity.mCacheService != null)
										&& (uri != null)
										&& (uri.length() > 0)
										&& (new File(activity.mCacheService.getItemPath(uri))).exists())) {
								activity.mCacheService.setItemFlag(uri, false);
								changed = true;
							}

							CacheState cacheState = cacheItem.state;
							// Queued downloads restart when resuming is enabled. PLAYING or
							// STREAMING marks are reset to STOPPED for every track except the
							// service's current one.
							if (resumeDownload && (cacheState == CacheState.QUEUED)) {
								if (track.isCacheable()
										&& !track.type.isLiveStream()) {
                                    activity.mCacheService.download(track.uri, false, false);
								}
							}
							else if ((cacheState == CacheState.PLAYING)
									|| (cacheState == CacheState.STREAMING)) {
								if (!isCurrentPlaylist || !isCurrent) {
									activity.mCacheService.setItemStatus(uri, CacheState.STOPPED);
									changed = true;
								}
							}
						}

						// The current track's state is then set from the service: STREAMING or
						// PLAYING while playing, PAUSED while paused, and left as it was when
						// stopped.
						if (isCurrentPlaylist && isCurrent) {
							if (activity.mAudioService.isPlaying()) {
								if (activity.mAudioService.isStreaming()) {
									activity.mCacheService.setItemStatus(uri, CacheState.STREAMING);
									changed = true;
								}
								else {
									activity.mCacheService.setItemStatus(uri, CacheState.PLAYING);
									changed = true;
								}
							}
							else if (activity.mAudioService.isPaused()) {
								activity.mCacheService.setItemStatus(uri, CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
			}
			else {
				int count = activity.mPlaylist.size();
				for (int i = 0; i < count; i++) {
					if (isCancelled()) {
						break;
					}

					AudioItem track = activity.mPlaylist.getItem(i);
					if (track != null) {
						String uri = track.uri;
						if (activity.mCacheService.containsItem(uri)) {
							CacheItem cacheItem = activity.mCacheService.getItem(uri);
							if (cacheItem.downloaded && !(cacheEnabled
										&& (activity.mCacheService != null)
										&& (uri != null)
										&& (uri.length() > 0)
										&& (new File(activity.mCacheService.getItemPath(uri))).exists())) {
								activity.mCacheService.setItemFlag(uri, false);
								changed = true;
							}
						}
					}
				}
			}
			
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
    		Boolean changed = (Boolean)result;
			
			// Rows are redrawn only if the task finished uncancelled and changed at least one
			// cache entry.
			if (!isCancelled()
					&& changed
					&& (activity.mRecyclerView != null)) {
				RecyclerView.Adapter adapter = activity.mRecyclerView.getAdapter();
				if (adapter != null) {
	    			adapter.notifyDataSetChanged();
				}
			}
		}
	}
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
    	@Override
		public void onReceive(Context context, Intent intent) {
    	}
	}

    public class AudioServiceReceiver extends BroadcastReceiver {
    	@Override
		public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();

    		// Broadcasts are ignored unless the service is playing this screen's playlist, so
    		// another playlist's playback never touches these controls.
    		if (isPlayingCurrentPlaylist()) {
    			if ("com.fennorex.ajmalmatkhotbamsmoaa.broadcast.STATE_CHANGED".equals(action)) {

	    			String stateName = intent.getStringExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.STATE");
	    			intent.getIntExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.PLAYER_TYPE", 0);
	    			// A state extra that is missing or is not a PlaybackState name is ignored.
	    			PlaybackState state;
	    			try {
	    				state = PlaybackState.valueOf(stateName);
	    			}
	    			catch (IllegalArgumentException | NullPointerException e) {
	    				return;
	    			}

	    			switch (state) {
	    			// Preparing shows the new title and the pause button, and resets the position
	    			// to 0:00 before playback begins.
	    			case Preparing:
	    				if (mAudioService != null) {
	    					setTrackTitle(mAudioService.getNowPlayingText());
	    				}
	    				
	    				updatePlayPauseButtons(true);
	    				stopBlinking();
	    				
	    				if (mSeekBar != null) {
	    					mSeekBar.setProgress(0);
	    				}
	    				setCurrentTimeText("0:00");
	    				
	    				break;
	    				
	    			case Stopped:
	    				resetSeekBar();
	    				updatePlayPauseButtons(false);
	    				stopBlinking();
	    				
	    				// Stopped blanks the title unless it already shows the no-track text.
	    				if ((mStatusText != null)
	    						&& !mStatusText.equals(getString(R.string.no_track))) {
	    					setTrackTitle("");
	    				}
	    				break;

	    			case Playing:
	    				updateSeekBar();

	    				updatePlayPauseButtons(true);
	    				stopBlinking();
	    				break;

	    			case Paused:
	    				updatePlayPauseButtons(false);
	    				startBlinking();
	    				break;

	    			default:
	    				break;
	    			}
	    			
	    			// Every parsed state change redraws the rows, so their playing and paused
	    			// marks follow the service.
	    			RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
	    			if (adapter != null) {
	    				adapter.notifyDataSetChanged();
	    			}
	    		}
	    		else if ("com.fennorex.ajmalmatkhotbamsmoaa.broadcast.POSITION_CHANGED".equals(action)) {
                    if (mSeekBar != null) {
	    				int seekPosition = intent.getIntExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.SEEK_POSITION", 0);
	    				mSeekBar.setProgress(seekPosition);
	    				setCurrentTimeText(TimeFormatter.format(seekPosition));
	    			}
	    		}
	    		else if ("com.fennorex.ajmalmatkhotbamsmoaa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	    			String nowPlayingText = intent.getStringExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.NOW_PLAYING_TEXT");
	    			// Empty text shows the no-track string. For example, once stopped, a real
	    			// title is blanked unless the status already reads no-track.
	    			if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
	    				nowPlayingText = getString(R.string.no_track);
	    			}
	    			else if (mAudioService != null) {
	    	    		if (mAudioService.getState() == PlaybackState.Stopped) {
	    	    			if ((mStatusText != null)
	    	    					&& !mStatusText.equals(getString(R.string.no_track))) {
	    	    				nowPlayingText = "";
	    	    			}
	    	    		}
	    			}

	    			setTrackTitle(nowPlayingText);
	    		}
	    		else if ("com.fennorex.ajmalmatkhotbamsmoaa.broadcast.TRACK_CHANGED".equals(action)) {
	    		}
	    		else if ("com.fennorex.ajmalmatkhotbamsmoaa.broadcast.ERROR".equals(action)) {
	    			String message = intent.getStringExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.ERROR_MESSAGE");
	    			if (message != null) {
	    				setTrackTitle(message);
	    			}
	    		}
    		}
    	}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
    	@Override
		public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		
    		if ("com.fennorex.ajmalmatkhotbamsmoaa.SetRingtoneService.RINGTONE_SET".equals(action)) {
    		}
    		else if ("com.fennorex.ajmalmatkhotbamsmoaa.SetRingtoneService.ERROR".equals(action)) {
    		}
    	}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
    	@Override
		public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();

    		if ("com.fennorex.ajmalmatkhotbamsmoaa.Audio93482.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
    			// Decided before mPlaylist is replaced: the service gets the new list only if it
    			// has none or holds the playlist this screen showed before.
    			boolean updateService = false;
    			if (mAudioService != null) {
    				Playlist servicePlaylist = mAudioService.getPlaylist();
    				if ((servicePlaylist == null) || servicePlaylist.isSamePlaylist(mPlaylist)) {
    					updateService = true;
    				}
    			}

            	RepeatMode repeatMode = getRepeatMode();
            	ShuffleMode shuffleMode = getShuffleMode();

    			// The manager passes the loaded playlist back through its static field. It gets
    			// this screen's stored repeat and shuffle modes before anything uses it.
    			Playlist playlist = Audio93482_PlaylistManager.getCurrentPlaylist();
    			if (playlist != null) {
    				mPlaylist = playlist;
    				mPlaylist.repeatMode = repeatMode;
    				mPlaylist.shuffleMode = shuffleMode;

    				syncServicePlaylist(mPlaylist);
    				
    				refreshList();
    				
                    updateModeIndicators();

    				// The adopted playlist is written back through the manager right after
    				// loading.
    				savePlaylist();

    				if (updateService) {
    					mAudioService.setPlaylist(mPlaylist);
    					mAudioService.startIndex = 0;
		        	}

    				updateSeekBar();

    				// A playlist that loads while its track is paused resumes the blinking time
    				// display.
    				if ((mAudioService != null) && isPlayingCurrentPlaylist()) {
    					if (mAudioService.getState() == PlaybackState.Paused) {
    						startBlinking();
    					}
    				}
    			}
    		}
    		else if ("com.fennorex.ajmalmatkhotbamsmoaa.Audio93482.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
    			// A failed load falls back to expanding from the resource arrays.
    			expandPlaylist();
    		}
    		else if ("com.fennorex.ajmalmatkhotbamsmoaa.Audio93482.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
    			// Handled like a load, except that nothing is saved here, since the EXPAND request
    			// asked the manager to save after expanding. The spinner is hidden even when no
    			// playlist came back.
    			boolean updateService = false;
    			if (mAudioService != null) {
    				Playlist servicePlaylist = mAudioService.getPlaylist();
    				if ((servicePlaylist == null) || servicePlaylist.isSamePlaylist(mPlaylist)) {
    					updateService = true;
    				}
    			}

	        	RepeatMode repeatMode = getRepeatMode();
	        	ShuffleMode shuffleMode = getShuffleMode();

    			Playlist playlist = Audio93482_PlaylistManager.getCurrentPlaylist();
    			if (playlist != null) {
    				mPlaylist = playlist;
    				mPlaylist.repeatMode = repeatMode;
    				mPlaylist.shuffleMode = shuffleMode;

    				syncServicePlaylist(mPlaylist);

    				refreshList();

                    updateModeIndicators();

					if (updateService) {
    					mAudioService.setPlaylist(mPlaylist);
    					mAudioService.startIndex = 0;
		        	}
    			}
    			
    			hideRefreshProgress();
    		}
    		else if ("com.fennorex.ajmalmatkhotbamsmoaa.Audio93482.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
    		}
    		else if ("com.fennorex.ajmalmatkhotbamsmoaa.Audio93482.PlaylistManager.broadcast.ERROR".equals(action)) {
    			String statusString = intent.getStringExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.STATUS");
    			if (statusString != null) {
    				// A status name that is not a PlaylistStatus constant is ignored.
    				PlaylistStatus status;
    				try {
    					status = PlaylistStatus.valueOf(statusString);
    				}
    				catch (IllegalArgumentException e) {
    					return;
    				}
    				switch (status) {
    				// Only an expansion error is acted on, by hiding the spinner. Other statuses
    				// are ignored.
    				case ERROR_EXPANDING:
    					hideRefreshProgress();
    					break;
    					
    				default:
    					break;
    				}
    			}
    		}
    	}
	}

	private Runnable mProgressUpdater = new Runnable() {
		// Refreshes the seek bar and time once, then reposts itself every 1000 ms for as long as
		// the service reports playing. A position of -1 shows 0:00.
		public void run() {
			if (mAudioService != null) {
				if (mSeekBar != null) {
					int position = mAudioService.getPosition();
					if (position != -1) {
						mSeekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						mSeekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (mAudioService.isPlaying()) {
						mSeekBar.postDelayed(mProgressUpdater, 1000L);
					}
				}
			}
		}
	};

    private void updateSeekBar() {
    	// Looked up on every call. The bar is enabled only while the service holds this playlist,
    	// and its range and times are read only once the player is prepared.
    	mSeekBar = (SeekBar)findViewById(R.id.seekbar);
    	if (mSeekBar != null) {
        	if ((mAudioService != null) && isPlayingCurrentPlaylist()) {
        		mSeekBar.setEnabled(true);
            	if (mAudioService.isPrepared()) {
	    			mSeekBar.setMax(mAudioService.getDuration());

	    			if (mTitleView == null) {
						setTrackTitle(mAudioService.getNowPlayingText());
	    			}

	    			int position = mAudioService.getPosition();
	    			if (position != -1) {
	    				mSeekBar.setProgress(position);
	    				setCurrentTimeText(TimeFormatter.format(position));
	    			}
	    			else {
	    				mSeekBar.setProgress(0);
	    				setCurrentTimeText("0:00");
	    			}

	    			int length = mAudioService.getDuration();
	    			if (length != -1) {
	    				setTotalTimeText(TimeFormatter.format(length));
	    			}
					else {
	    				setTotalTimeText("0:00");
					}

					// Starts the once-a-second progress refresh while playing.
					if (mAudioService.isPlaying()) {
						mSeekBar.postDelayed(mProgressUpdater, 1000L);
					}
            	}
            	else {
	    			mSeekBar.setProgress(0);
            	}

    			mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
    				@Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
    				}

    				@Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    					// Only user drags seek, and only when the service holds this playlist.
    					// Progress set by code does not feed back into seekTo.
    					if (fromUser) {
				        	if (mAudioService != null) {
				        		if (isPlayingCurrentPlaylist()) {
				        			mAudioService.seekTo(progress);
				        		}
				        		setCurrentTimeText(TimeFormatter.format(progress));
				        	}
    					}
    				}

    				@Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
    				}
    			});
    			
                updatePlayPauseButtons(mAudioService.isPlaying());
        	}
        	else {
        		mSeekBar.setEnabled(false);
        	}
    	}
    }

	@Override
    public void onCreate(Bundle savedInstanceState) {
		// Builds the controls and list, restores the saved state, then gets the playlist. An
		// expandable list goes through the manager, while a plain one is built from resource
		// arrays on the spot.
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio93482_activity_title);

        ViewStub viewStub;


        viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (mPlayButton == null) {
            mPlayButton = (ImageButton)findViewById(R.id.play);
        }
        if (mPlayButton != null) {
            mPlayButton.setOnClickListener(Audio93482.this);
        }

        if (mPauseButton == null) {
            mPauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (mPauseButton != null) {
            mPauseButton.setOnClickListener(Audio93482.this);
        }

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(Audio93482.this);
        }

        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(Audio93482.this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        mRecyclerView = (RecyclerView)findViewById(R.id.recycler);
        mRecyclerView.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
		
		if (mAppId == -1) {
			mAppId = AppUtils.getAppId(this);
		}


		boolean gettingTrackInfo = false;

        if (savedInstanceState != null) {
            mShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            mLastBadHtml = savedInstanceState.getString("LastBad7Html");

            mPendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (mPendingTrackItem != null) {
                gettingTrackInfo = true;
            }

            mTrackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            mTrackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            mTrackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            mTrackInfoYear = savedInstanceState.getString("TrackInfoYear");
            mTrackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            mTrackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            mTrackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            mStatusText = savedInstanceState.getString("StatusText");
            if (mStatusText != null) {
                setTrackTitle(mStatusText);
            }

            mProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            mNeedRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            mPlaylistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

		mAutoPlayPending = false;


		// If the manager is already loading or expanding, for example across a rotation, no new
		// request is sent. The pending broadcast will deliver the playlist.
		if (!Audio93482_PlaylistManager.isLoadingOrExpanding(this)) {
			mPlaylistExpandable = Playlist.isExpandable(this,
					R.array.Audio93482_track_types, R.array.Audio93482_track_files);
			if (mPlaylistExpandable) {
				mNeedRefreshAction = true;

				long maxAgeInMillisecs = DateUtils.DAY_IN_MILLIS;

				// When a track-info dialog or fetch is being restored, the load is requested with
				// a max age of 0 instead of a day.
				if (mShowingTrackInfo || gettingTrackInfo) {
					maxAgeInMillisecs = 0;
				}

				loadPlaylist(maxAgeInMillisecs);
			}
			else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio93482/playlist_525298_550641_93482";
				expander = expander.fromResources(this,
						R.array.Audio93482_track_files, R.array.Audio93482_track_titles,
						R.array.Audio93482_track_descriptions, R.array.Audio93482_track_types);
				expander.autoMode = Playlist.AutoMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = Audio93482.this.getClass().getName();
				mPlaylist = expander.build();
				refreshList();
			}
		}
		else {
			// On a fresh start, the flags are computed here. After recreation, they were already
			// restored from the bundle.
			if (savedInstanceState == null) {
				mPlaylistExpandable = Playlist.isExpandable(this,
						R.array.Audio93482_track_types, R.array.Audio93482_track_files);
				mNeedRefreshAction = mPlaylistExpandable;
			}

			if (Audio93482_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

        // Volume keys on this screen adjust the media stream instead of the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);
		
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			mDisplayRotation = display.getRotation();
		}
		
		// Starts with the theme's toolbar colours. onToolbarSwatchReady reapplies the colours once
		// the toolbar's swatch is known.
		applyThemeColors(-1);
	}




	
	@Override
	protected void onToolbarSwatchReady(int statusBarColor, int titleColor) {
		// A status-bar colour of -1 means no swatch colour, so the control strip keeps its
		// background.
		if (statusBarColor != -1) {
			mToolbarColor = statusBarColor;

	        LinearLayout layout;
			layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
    			layout.setBackgroundColor(mToolbarColor);
			}
		}
		applyThemeColors(titleColor);
	}


	private void applyThemeColors(int titleColor) {
		// -1 takes the active colour from the toolbar theme style. Otherwise the swatch's title
		// colour is used. The inactive colour is derived from it when the theme has a toolbar
		// style.
		if (titleColor == -1) {
			int toolbarId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarId != 0) {
				mActiveColor = ThemeUtils.getActiveColor(ThemeUtils.getThemeStyle(this, toolbarId));
			}
		}
		else {
			mActiveColor = titleColor;
		}
		
		mInactiveColor = mActiveColor;
		int toolbarId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarId != 0) {
			mInactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, toolbarId), mActiveColor);
		}
		
		ImageView imageView;

		imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(mActiveColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(mActiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView;

		textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(mActiveColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(mActiveColor);
		}

		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(mActiveColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(mActiveColor, PorterDuff.Mode.SRC_IN);
		}

		// The shuffle and repeat indicators start inactive. updateModeIndicators switches them to
		// active as the stored modes require.
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(mInactiveColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(mInactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(mActiveColor);
		}
	}


	@Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		ProgressDialog progress;
		
		switch (id) {
		case DIALOG_TRACK_INFO:
			// The inflated view is kept in mTrackInfoView for onPrepareDialog and for saving its
			// scroll offset. Both OK and cancel end the showing state.
			mTrackInfoView = LayoutInflater.from(Audio93482.this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(Audio93482.this).setTitle(R.string.audio_context_menu_track_info).setView(mTrackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) {
		    				mShowingTrackInfo = false;
		                }
		            })
		            .setOnCancelListener(new DialogInterface.OnCancelListener() {
					    public void onCancel(DialogInterface dialog) {
		    				mShowingTrackInfo = false;
					    }
					})
		            .create();
			break;
			
		case DIALOG_GETTING_TRACK_INFO:
			progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			// Cancelling the progress dialog stops the fetch and removes the dialog, so the next
			// request builds a fresh one.
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
			    public void onCancel(DialogInterface dialog) {
			    	if (mPendingTask != null) {
			    		mPendingTask.cancel(true);
			    		mPendingTask = null;
						mPendingTrackItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
			    	}
			    }
			});
			break;
			
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		
    	// Share is pinned to the toolbar when enabled. Refresh exists only for expandable
    	// playlists, and any spinner requested earlier is shown now.
    	if (mShowShareAction) {
    		MenuItem menuItem = menu.findItem(R.id.share); 
    		
	    	if (menuItem != null) {
	    		menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    		menuItem.setIcon(R.drawable.ic_share_black_24dp);
	    	}
    	}
    	else {
    		menu.removeItem(R.id.share);
    	}

		if (mNeedRefreshAction) {
			mRefreshMenuItem = menu.findItem(R.id.refresh);
			if (mProgressActive) {
				showRefreshProgress();
			}
		}
		else {
	    	mRefreshMenuItem = null;
    		menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu subMenu;
        MenuItem menuItem;

        // Checks the submenu entries that match the stored shuffle and repeat modes each time the
        // menu opens.
        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
            	ShuffleMode shuffleMode = getShuffleMode();
            	if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    menuItem = subMenu.findItem(R.id.shuffle_mode_off);
                }
                else {
                    menuItem = subMenu.findItem(R.id.shuffle_mode_on);
                }
                
                if (menuItem != null) {
                	menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
            	RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                case OFF:
                    menuItem = subMenu.findItem(R.id.repeat_mode_off);
                    break;
                case ONE_TRACK:
                    menuItem = subMenu.findItem(R.id.repeat_mode_single);
                    break;
                case ALL_TRACKS:
                    menuItem = subMenu.findItem(R.id.repeat_mode_all);
                    break;
                default:
                    menuItem = subMenu.findItem(R.id.repeat_mode_off);
                    break;
                }

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
		
		return super.onPrepareOptionsMenu(menu);
	}
    
    @Override
    protected String getActivityTypeForAnalytics() {
    	return "Audio";
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.share:
            {
                // With a prepared player, the text is the service's now-playing text plus the
                // item's public uri. Otherwise it describes the playlist's current item. When both
                // give nothing, the app name is used.
                String nowPlayingText = "";
                if ((mAudioService != null) && mAudioService.isPrepared()) {
                    String statusText = mAudioService.getNowPlayingText();
                    if ((statusText != null) && (statusText.length() > 0)
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, statusText);
                    }

                    AudioItem currentItem = mAudioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasPublicUri()) {
                        if (nowPlayingText.length() > 0) {
                        	nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                }
                else if (mPlaylist != null) {
                	int trackIndex = mPlaylist.getCurrentIndex();
                	if (trackIndex != -1) {
                		AudioItem track = mPlaylist.getCurrentItem();
                		nowPlayingText = buildNowPlayingText(track);
                	}
                }
                
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(Audio93482.this, mAppId));
                }
                
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
            }
			handled = true;
			break;

		case R.id.stop:
			if (mAudioService != null) {
				startService(new Intent(mAudioService.getStopAction(), null, Audio93482.this, mAudioService.getClass()));
			}
			handled = true;
			break;

		case R.id.refresh:
			// The scroll position is stored first, so refreshList can return to it after the
			// re-expanded list arrives.
			savePlaylistState();
			
			expandPlaylist();
			handled = true;
			break;
			
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			// handled stays false for the shuffle entries, so super.onOptionsItemSelected also
			// receives them.
			handled = false;
			break;
			
		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
			
		case R.id.repeat_mode_off:
			// Repeat entries are applied only when a playlist exists. Otherwise they fall through
			// to the superclass.
			if (mPlaylist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			else {
				handled = false;
			}
			break;
			
		case R.id.repeat_mode_single:
			if (mPlaylist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			else {
				handled = false;
			}
			break;
			
		case R.id.repeat_mode_all:
			if (mPlaylist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			else {
				handled = false;
			}
			break;
			
		case R.id.goto_current_track:
    		Toast.makeText(this, R.string.no_current_track,
    				Toast.LENGTH_LONG).show();
			handled = true;
			break;
			
		}
		
		return handled || super.onOptionsItemSelected(item);
	}

    private String buildNowPlayingText(AudioItem track) {
        // Builds "title (artist, album, year)", skipping empty parts, then appends a public uri
        // after a space. For example, title T, artist A and year Y give "T (A, Y)". A track with
        // no title uses its uri, and the result is always wrapped in the listening_to string.
        String text = "";
        
        if (track != null) {
            if ((track.title != null) && (track.title.length() > 0)) {
                text = track.title;
                
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                
                if (track.hasPublicUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += track.uri;
                }
            }
            else if ((track.uri != null) && (track.uri.length() > 0)) {
                text = track.uri;
            }
        }
        
        return getString(R.string.listening_to, text);
    }

}
