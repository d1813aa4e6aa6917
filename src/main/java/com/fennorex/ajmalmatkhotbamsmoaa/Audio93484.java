/*
 * Runs an audio list screen. It shows a playlist in a RecyclerView, binds to AudioService for
 * playback and to AudioCacheService for downloaded copies, and turns taps, options-menu picks and
 * context-menu picks into service calls or service intents. onStart binds both services and
 * registers three receivers. onStop undoes that, saves an expandable playlist and cancels the
 * cache sync, so each start is paired with a stop. The playlist is built from resource arrays, or,
 * when expandable, comes from Audio93484_PlaylistManager, whose LOADED and EXPANDED broadcasts
 * replace the field and hand it to the service through syncServicePlaylist. Shuffle and repeat
 * modes live in a named preferences file and are pushed to both the local and the service's
 * playlist, while track info is fetched behind a progress dialog and kept in the saved-instance
 * Bundle across recreation.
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
import android.graphics.Color;
import android.graphics.PorterDuff;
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

import java.io.File;
import java.io.IOException;

public class Audio93484 extends AndromoActivity 
   implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	
   /**
    * Name of the SharedPreferences file that holds the shuffle and repeat modes. The list scroll
    * position and playback state go to getPreferences instead, which is this activity's own file.
    */
   private static final String PREFERENCES = "com.fennorex.ajmalmatkhotbamsmoaa.AudioActivity";
   /**
    * Keys in the activity's own preferences, written by savePosition. In this class only
    * FLD_LIST_INDEX is read back, by refreshList, to scroll the list.
    */
   protected static final String FLD_LIST_INDEX = "listIndex";
   protected static final String FLD_PLAYER_STATE = "playerState";
   protected static final String FLD_CURRENT_TRACK = "currentTrack";
   /**
    * Keys in the PREFERENCES file. The values are enum names written with name() and read back
    * with valueOf.
    */
   protected static final String FLD_PLAYLIST_MODE = "PLAYLIST_MODE";
   protected static final String FLD_REPEAT_MODE = "REPEAT_MODE";
   /**
    * Keys of the saved-instance Bundle: onSaveInstanceState writes them and onCreate reads them
    * back, so the title, the open track-info dialog and the refresh spinner state survive
    * recreation.
    */
   protected static final String FLD_STATUS_TEXT = "StatusText";
   /**
    * Holds lastBadHtml, the stream uri whose metadata fetch last failed, so a recreated screen
    * still skips it.
    */
   protected static final String FLD_LAST_BAD7_HTML = "LastBad7Html";
   protected static final String FLD_SHOWING_TRACK_INFO = "ShowingTrackInfo";
   protected static final String FLD_TITLE = "TrackInfoTitle";
   protected static final String FLD_ALBUM = "TrackInfoAlbum";
   protected static final String FLD_ARTIST = "TrackInfoArtist";
   protected static final String FLD_YEAR = "TrackInfoYear";
   protected static final String FLD_SHOUTCAST = "TrackInfoShoutcast";
   protected static final String FLD_DESCRIPTION = "TrackInfoDescription";
   protected static final String FLD_SCROLL_Y = "TrackInfoScrollY";
   protected static final String FLD_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
   protected static final String FLD_NEED_REFRESH_ACTION = "NeedRefreshAction";
   protected static final String FLD_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
   /**
    * Holds pendingTrack as a Parcelable and is written only while a fetch is open. onCreate treats
    * its presence as a pending fetch and then asks for a playlist load with max age 0.
    */
   protected static final String FLD_GETTING_TRACK_INFO = "GettingTrackInfo";
   /**
    * Managed dialog ids for showDialog. onCreateDialog builds each dialog once, and
    * onPrepareDialog runs every time it is shown, which is where the fetch starts and the info
    * view is filled.
    */
   private static final int DIALOG_TRACK_INFO = 2;
   private static final int DIALOG_GETTING_TRACK_INFO = 3;
   /**
    * Request code for the system write-settings screen, matched in onActivityResult. It stays
    * apart from the GROUP_ values, which serve as runtime permission request codes.
    */
   private static final int REQUEST_WRITE_SETTINGS = 50;
   /**
    * Maximum age in milliseconds for the saved playlist file.
    */
   private static final long DEFAULT_MAX_AGE = DateUtils.DAY_IN_MILLIS;

   // context menu groups
   private static final int GROUP_RINGTONE = 1;
   /**
    * Context-menu group ids double as action codes: onContextItemSelected switches on the group
    * while the item id carries the list position. The ringtone, notification and alarm groups are
    * also used as permission request codes.
    */
   private static final int GROUP_NOTIFICATION_SOUND = 2;
   private static final int GROUP_ALARM_SOUND = 3;
   private static final int GROUP_SHARE = 4;
   private static final int GROUP_INFO = 6;
   /**
    * These groups act on the cache service or the player for the track at the menu position; their
    * handlers sit in onContextItemSelected next to the sound and share groups.
    */
   private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
   private static final int GROUP_DOWNLOAD = 12;
   private static final int GROUP_CANCEL_DOWNLOAD = 13;
   private static final int GROUP_PLAY = 14;
   private static final int GROUP_PLAY_DOWNLOAD = 15;
   private static final int GROUP_PAUSE = 16;
   private static final int GROUP_STOP = 17;
   private static final int GROUP_CLEAR_PROGRESS = 18;
   private static final int GROUP_DELETE_DOWNLOAD = 19;

   private static boolean enabled = true;
   /**
    * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
    * can be reached.
    */
   private static AndromoActivity.ActivityHelper parentHelper = new AndromoActivity.ActivityHelper();
   private int toolbarColor;
   private String statusText;
   /**
    * Set from the binder in onServiceConnected and cleared in onDestroy. Nearly every action
    * checks it for null, because taps and broadcasts can arrive before the bind completes.
    */
   private AudioService audioService;
   private AudioServiceReceiver audioServiceReceiver;
   /**
    * Follows the cache connection. The cache service reference itself is kept after a disconnect.
    */
   private boolean cacheBound;
   private AudioCacheService cacheService;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   /**
    * The running cache sync, kept so onStop can cancel it before the services are unbound.
    */
   private CacheSyncTask cacheSyncTask;
   /**
    * Content view of the track-info dialog, inflated once in onCreateDialog and filled by
    * onPrepareDialog.
    */
   private View trackInfoView;
   /**
    * Scroll offset of the track-info description. It is saved in onSaveInstanceState, re-applied
    * after layout in onPrepareDialog, and reset to 0 whenever a new track's info is shown.
    */
   int trackInfoScrollY;
   /**
    * Texts shown in the track-info dialog. applyTrackMetadata sets them, and they travel in the
    * Bundle so a re-shown dialog after recreation has the same values without a new fetch.
    */
   String trackTitle;
   String trackAlbum;
   String trackArtist;
   String trackYear;
   String trackShoutcast;
   String trackDescription;
   /**
    * Track whose info is being fetched. It is set before showDialog(DIALOG_GETTING_TRACK_INFO) and
    * cleared when the fetch finishes, fails or is canceled.
    */
   AudioItem pendingTrack;
   /**
    * The running metadata fetch, kept so the progress dialog's cancel listener and onDestroy can
    * cancel it.
    */
   MetadataTask metadataTask;
   /**
    * Uri of the last stream whose metadata fetch failed. It is volatile, so a write on one thread
    * is seen by reads on another.
    */
   volatile String lastBadHtml;
   /**
    * True when the track arrays call for the playlist manager to build the list. The playlist is
    * then loaded, saved and refreshed through Audio93484_PlaylistManager instead of being built in
    * onCreate.
    */
   private boolean playlistExpandable;
   /**
    * Request to start track 0 once both a playlist and the service are ready. onServiceConnected
    * and refreshList each consume it and clear it after use.
    */
   private boolean pendingAutoPlay;
   private boolean retainingInstance;
   protected RecyclerView recycler;
   protected LinearLayoutManager layoutManager;
   /**
    * The refresh menu item, or null when the menu is not built yet or has no refresh entry. While
    * it is null, showRefreshProgress falls back to startProgressWhenReady.
    */
   private MenuItem refreshItem;
   /**
    * Set when the spinner was asked for before the menu existed; onCreateOptionsMenu shows it once
    * the refresh item is there.
    */
   private boolean startProgressWhenReady;
   /**
    * Whether the options menu keeps the refresh item; it is true for an expandable playlist.
    */
   private boolean needRefreshAction;
   /**
    * True from the moment the info dialog is shown until OK or cancel. It is saved so
    * onPrepareDialog refills the dialog after recreation.
    */
   boolean showingTrackInfo;
   /**
    * The list this screen shows. It may be replaced by the service's own object in
    * onServiceConnected or by the manager's result in PlaylistManagerReceiver.
    */
   private Playlist playlist;
   private CacheSession cacheSession;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView titleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * -1 until onCreate reads the app id; used to get the app name for share texts.
    */
   int appId = -1;
   /**
    * Menu group and list position of a sound request that waits on a permission; -1 in both means
    * none is waiting. They carry the request across the system permission dialog and the
    * write-settings screen.
    */
   private int permissionType = -1;
   private int permissionPosition = -1;
   /**
    * Read again in each onStart from PodcastPreferences.
    */
   private PlayerType playerType = PlayerType.STREAM;
   private Toast toast = null;
   /**
    * Tint colours for the controls. The start value stays until applyTint replaces them in
    * onCreate and onToolbarSwatchReady.
    */
   private int activeColor = -536870913;
   private int inactiveColor = -536870913;
   /**
    * serviceBinding is set when bindService is called and cleared only in onStop; serviceBound
    * follows the connection callbacks. onStart binds only when both are false.
    */
   private boolean serviceBound = false;
   private boolean serviceBinding = false;
   /**
    * Switches for the context-menu entries and the share action; all start true and nothing in
    * this class changes them.
    */
   private boolean ringtoneMenuEnabled = true;
   private boolean notificationMenuEnabled = true;
   private boolean alarmMenuEnabled = true;
   private boolean shareMenuEnabled = true;
   private boolean shareOptionEnabled = true;
   /**
    * Phase of the paused-time blink; each BlinkTimer tick applies it and then flips it.
    */
   private boolean blinkVisible = false;
   /**
    * Created while the activity is constructed on the main thread, so runnables posted to it run
    * on the UI thread.
    */
   private final Handler handler = new Handler();
   /**
    * Display rotation recorded at the end of onCreate.
    */
   private int lastRotation = -1;

   /**
    * Receives the AudioService once bindService connects. It adopts or hands over the playlist,
    * refreshes the controls and runs a pending autoplay.
    */
   private ServiceConnection playbackConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder binder) {
         // The binder carries a reference to the service object, which this screen then calls
         // directly.
         Audio93484.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
         Audio93484.this.serviceBound = true;
         // The seek bar is refreshed first so the position is shown before a paused track starts
         // blinking.
         Audio93484.this.updateSeekBar();
         if (Audio93484.this.audioService.getState() == AudioService.PlaybackState.Paused) {
            Audio93484.this.startBlinking();
         }
         // If the service already holds a non-empty playlist that matches this one, the screen
         // adopts the service's object so both share the current index and state. An empty or
         // missing service playlist gets this screen's list instead. A non-empty service playlist
         // that does not match is left as it is.
         if ((Audio93484.this.playlist != null) && (Audio93484.this.audioService != null)) {
            Playlist servicePlaylist = Audio93484.this.audioService.getPlaylist();
            if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
               if (Audio93484.this.playlist.isSamePlaylist(servicePlaylist)) {
                  Audio93484.this.playlist = servicePlaylist;
                  // startIndex 0 and autoplay off recur at most playlist hand-overs in this class;
                  // the track to play is then named in a TRACK_INDEX extra.
                  Audio93484.this.audioService.startIndex = 0;
                  Audio93484.this.audioService.setAutoPlay(false);
                  AudioListAdapter adapter = (AudioListAdapter)Audio93484.this.recycler.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            }
            else {
               Audio93484.this.audioService.setPlaylist(Audio93484.this.playlist);
               Audio93484.this.audioService.startIndex = 0;
               Audio93484.this.audioService.setAutoPlay(false);
            }
            // An autoplay that was waiting for the connection starts track 0 here.
            // Clearing the flag makes it run only once.
            if (Audio93484.this.pendingAutoPlay) {
               Audio93484.this.playTrack(0);
               Audio93484.this.pendingAutoPlay = false;
            }
         }
         // Runs whether or not a playlist exists, because the modes are read from preferences.
         Audio93484.this.updateModeButtons();
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
         // Only the bound flag drops. audioService keeps its reference until onDestroy, and
         // serviceBinding stays set, so onStart does not bind again until onStop has cleared it.
         Audio93484.this.serviceBound = false;
      }
   };

   /**
    * Receives the cache service, picks this screen's cache file and starts a sync of the list's
    * cache records.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder binder) {
         Audio93484.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
         Audio93484.this.cacheBound = true;
         // The file is selected before the sync starts, because the sync reads the records through
         // this service.
         Audio93484.this.cacheService.selectCacheFile("Audio93484_cache.dat");
         // The list's cache flags and states are brought up to date with the service.
         Audio93484.this.cacheSyncTask = new CacheSyncTask();
         // The task reads the playlist and both services through this field, so it must be set
         // before execute.
         Audio93484.this.cacheSyncTask.activity = Audio93484.this;
         Audio93484.this.cacheSyncTask.execute();
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
         Audio93484.this.cacheBound = false;
         // The service reference is kept; only the bound flag and the session are cleared.
         Audio93484.this.cacheSession = null;
      }
   };

   // toggles the elapsed time label while playback is paused
   private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
      @Override
      public void run() {
         // Each tick flips visibility, so two ticks make one blink. With no time view nothing
         // toggles and blinkVisible keeps its value.
         if (Audio93484.this.currentTimeView != null) {
            if (Audio93484.this.blinkVisible) {
               Audio93484.this.currentTimeView.setVisibility(View.VISIBLE);
            }
            else {
               Audio93484.this.currentTimeView.setVisibility(View.INVISIBLE);
            }
            Audio93484.this.blinkVisible = !Audio93484.this.blinkVisible;
         }
      }
   });

   /**
    * Polls the service once a second while it plays. Each run reposts itself only while isPlaying
    * is true, so the loop ends on pause or stop, and updateSeekBar starts it again.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public void run() {
         if (Audio93484.this.audioService != null) {
            if (Audio93484.this.seekBar != null) {
               int curPos = Audio93484.this.audioService.getPosition();
               // -1 means the service has no position; the bar gets -1 as well and the label shows
               // 0:00.
               if (curPos != -1) {
                  Audio93484.this.seekBar.setProgress(curPos);
                  Audio93484.this.setCurrentTime(TimeFormatter.format(curPos));
               }
               else {
                  Audio93484.this.seekBar.setProgress(curPos);
                  Audio93484.this.setCurrentTime("0:00");
               }
               if (Audio93484.this.audioService.isPlaying()) {
                  Audio93484.this.seekBar.postDelayed(Audio93484.this.progressUpdater, 1000L);
               }
            }
         }
      }
   };
	
   // remembers a stream address whose metadata could not be read
   private class TrackResultListener implements MetadataTask.Callback {
      /**
       * Track whose stream metadata is being read; its uri is what goes into lastBadHtml on
       * failure.
       */
      private AudioItem item;

      public TrackResultListener(AudioItem item) {
         this.item = item;
      }

      @Override
      public void onMetadataReceived(String source, TrackMetadata result) {
         // Only null or the instance returned by TrackMetadata.empty() counts as a failure. The
         // failed address goes into lastBadHtml, so isNewHtml keeps onPrepareDialog from fetching
         // that stream again. The dialog is shown in every case, with empty metadata after a
         // failure.
         if ((result == null) || (result == TrackMetadata.empty())) {
            Audio93484.this.lastBadHtml = this.item.uri;
         }
         Audio93484.this.showTrackInfo(this.item, result != null ? result : TrackMetadata.empty());
      }

      // A failed fetch is taken as no result.
      @Override
      public void onMetadataError(String source, String html) {
         this.onMetadataReceived(source, null);
      }

      // Empty: whoever cancels the fetch (the progress dialog's cancel listener, onDestroy) has
      // already cleared it.
      @Override
      public void onMetadataCanceled(String source) {
      }
   }
	
   /**
    * Callback for file and asset fetches. A non-null result is shown as it is; null drops the
    * fetch and shows the dialog with empty metadata.
    */
   private class TrackInfoListener implements MetadataTask.Callback {
      private AudioItem item;

      public TrackInfoListener(AudioItem item) {
         this.item = item;
      }

      @Override
      public void onMetadataReceived(String source, TrackMetadata metadata) {
         if (metadata != null) {
            Audio93484.this.showTrackInfo(this.item, metadata);
         }
         else {
            // Cleared here because the dialog is not shown through this callback's result; the
            // posted task shows it later.
            Audio93484.this.metadataTask = null;
            Audio93484.this.pendingTrack = null;
            if (Audio93484.this.handler != null) {
               // Posting defers the dialog to the handler's thread, the main thread, after this
               // callback returns.
               Audio93484.this.handler.post(new ShowTrackInfoTask(this.item));
            }
         }
      }

      // A failed read is taken as no result.
      @Override
      public void onMetadataError(String source, String html) {
         this.onMetadataReceived(source, null);
      }

      // Empty: whoever cancels the fetch (the progress dialog's cancel listener, onDestroy) has
      // already cleared it.
      @Override
      public void onMetadataCanceled(String source) {
      }
   }
	
   /**
    * Shows the info dialog with empty metadata, for fetches that produced nothing or could not
    * start.
    */
   private class ShowTrackInfoTask implements Runnable {
      private AudioItem item;

      public ShowTrackInfoTask(AudioItem item) {
         this.item = item;
      }

      @Override
      public void run() {
         Audio93484.this.showTrackInfo(this.item, TrackMetadata.empty());
      }
   }
	
   /**
    * Runs when the progress dialog is prepared without a pending track. It clears the fetch state,
    * removes the dialog so it is rebuilt next time, and says that no track info could be had.
    */
   private class TrackInfoErrorTask implements Runnable {
      /**
       * Posted from onPrepareDialog, so the dialog is removed after its preparation has finished.
       */
      @Override
      public void run() {
         Audio93484.this.metadataTask = null;
         Audio93484.this.pendingTrack = null;
         Audio93484.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
         Toast.makeText(Audio93484.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      }
   }
	
   @Override
   protected String getActivityTypeForAnalytics() {
      // Screen type label handed to AndromoActivity for analytics.
      return "Audio";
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
   public String[] getParentClassNamesArray() {
      // Class names of the parent screens, read from a resource array.
      return getResources().getStringArray(R.array.activity_000_classes);
   }
	
   @Override 
   protected boolean getHandleCustomWindowColor() {
      return false;
   }
	
   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }
	
   @Override
   protected boolean isParentReachable() {
      // Delegates to the shared helper with the "material" key.
      return parentHelper.canReachParent(this, "material");
   }
	
   /**
    * Checks the submenu entries that match the stored modes each time the menu opens, so a mode
    * changed with the control buttons also shows in the menu.
    */
   @Override 
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
      if (menuItem != null) {
         SubMenu subMenu = menuItem.getSubMenu();
         if (subMenu != null) {
            Playlist.ShuffleMode mode = this.getShuffleModePref();
            // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
            MenuItem checkedItem = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }
      menuItem = menu.findItem(R.id.repeat_mode);
      if (menuItem != null) {
         SubMenu subMenu = menuItem.getSubMenu();
         if (subMenu != null) {
            Playlist.RepeatMode mode = this.getRepeatModePref();
            // Starts at "off" so a mode not listed in the switch still checks an entry.
            int id = R.id.repeat_mode_off;
            switch (mode) {
               case OFF:
                  id = R.id.repeat_mode_off;
                  break;
               case ALL_TRACKS:
                  id = R.id.repeat_mode_all;
                  break;
               case ONE_TRACK:
                  id = R.id.repeat_mode_single;
                  break;
            }
            MenuItem checkedItem = subMenu.findItem(id);
            if (checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }
	
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = this.getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      // When sharing is on, the share item is always shown in the toolbar with its icon; otherwise
      // it is removed from the menu.
      if (this.shareOptionEnabled) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareItem.setIcon(R.drawable.ic_share_black_24dp);
         }
      }
      else {
         menu.removeItem(R.id.share);
      }
      // The refresh item is kept only when needRefreshAction is set. If a spinner was asked for
      // before the menu existed, it is shown now that the item can hold it.
      if (this.needRefreshAction) {
         this.refreshItem = menu.findItem(R.id.refresh);
         if (this.startProgressWhenReady) {
            this.showRefreshProgress();
         }
      }
      else {
         this.refreshItem = null;
         menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(inflater, menu, false);
   }
	
   @Override
   protected void onPause() {
      // The list position is saved on every pause so refreshList can scroll back to it later.
      super.onPause();
      this.savePosition();
      // Reset here; onRetainCustomNonConfigurationInstance sets it again only when a configuration
      // change follows.
      this.retainingInstance = false;
   }
	
   @Override
   protected void onStart() {
      super.onStart();
      // The player type preference is read again on every start.
      this.playerType = PodcastPreferences.getPlayerType(this);
      // Guarded by both flags so a bind already in flight, including one made by playTrack, is not
      // repeated.
      if (!this.serviceBound && !this.serviceBinding) {
         this.serviceBinding = true;
         Intent intent = new Intent("com.fennorex.ajmalmatkhotbamsmoaa.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.PLAYER_TYPE", 0);
         this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
      }
      // The cache service is bound on every start without a guard; onStop unbinds it without a
      // check to balance this.
      this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
      // Each receiver is created only when absent. onStop unregisters and nulls all three, so a
      // start after a stop registers fresh ones and broadcasts sent while stopped are not
      // received.
      if (this.audioServiceReceiver == null) {
         IntentFilter filter = new IntentFilter("com.fennorex.ajmalmatkhotbamsmoaa.broadcast.STATE_CHANGED");
         filter.addAction("com.fennorex.ajmalmatkhotbamsmoaa.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.fennorex.ajmalmatkhotbamsmoaa.broadcast.POSITION_CHANGED");
         filter.addAction("com.fennorex.ajmalmatkhotbamsmoaa.broadcast.TRACK_CHANGED");
         filter.addAction("com.fennorex.ajmalmatkhotbamsmoaa.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         this.audioServiceReceiver = new AudioServiceReceiver();
         if (this.audioServiceReceiver != null) {
            this.registerAppReceiver(this.audioServiceReceiver, filter);
         }
      }
      if (this.ringtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.fennorex.ajmalmatkhotbamsmoaa.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.fennorex.ajmalmatkhotbamsmoaa.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         this.ringtoneReceiver = new SetRingtoneReceiver();
         if (this.ringtoneReceiver != null) {
            this.registerReceiver(this.ringtoneReceiver, filter);
         }
      }
      if (this.playlistReceiver == null) {
         IntentFilter filter = new IntentFilter("com.fennorex.ajmalmatkhotbamsmoaa.Audio93484.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.fennorex.ajmalmatkhotbamsmoaa.Audio93484.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.fennorex.ajmalmatkhotbamsmoaa.Audio93484.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.fennorex.ajmalmatkhotbamsmoaa.Audio93484.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.fennorex.ajmalmatkhotbamsmoaa.Audio93484.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         this.playlistReceiver = new PlaylistManagerReceiver();
         if (this.playlistReceiver != null) {
            this.registerAppReceiver(this.playlistReceiver, filter);
         }
      }
      // Updates the controls at once in case the service is still bound from before.
      this.updateSeekBar();
   }
	
   @Override
   protected void onStop() {
      super.onStop();
      // An expandable list is written out at every stop unless the manager is already saving or
      // expanding.
      if (this.playlistExpandable && !Audio93484_PlaylistManager.isSavingOrExpanding(this)) {
         this.savePlaylistFile();
      }
      // The sync is canceled before the cache service is unbound; its loops check isCancelled
      // between rows.
      if (this.cacheSyncTask != null) {
         this.cacheSyncTask.cancel(true);
         this.cacheSyncTask = null;
      }
      // A bind still waiting for its connection is released too. Both flags are reset so the next
      // onStart binds again.
      if (this.serviceBinding) {
         this.unbindService(this.playbackConnection);
         this.serviceBound = false;
         this.serviceBinding = false;
      }
      // onStart binds the cache service each time, so it is unbound even before it connected.
      this.unbindService(this.cacheConnection);
      this.cacheBound = false;
      if (this.audioServiceReceiver != null) {
         this.unregisterReceiver(this.audioServiceReceiver);
         this.audioServiceReceiver = null;
      }
      if (this.ringtoneReceiver != null) {
         this.unregisterReceiver(this.ringtoneReceiver);
         this.ringtoneReceiver = null;
      }
      if (this.playlistReceiver != null) {
         this.unregisterReceiver(this.playlistReceiver);
         this.playlistReceiver = null;
      }
      // The cached title and seek bar views are dropped, so the next use looks them up again.
      // hideRefreshProgress also clears startProgressWhenReady.
      this.titleView = null;
      this.seekBar = null;
      this.hideRefreshProgress();
   }
	
   @Override
   protected void onDestroy() {
      super.onDestroy();
      // A running fetch is canceled so its callbacks do not try to show dialogs after the screen
      // is gone.
      if (this.metadataTask != null) {
         this.metadataTask.cancel(true);
         this.metadataTask = null;
      }
      this.pendingTrack = null;
      // The blink reposts itself and would keep this activity alive.
      if (this.blinkTimer != null) {
         this.blinkTimer.stop();
      }
      // Dropped last, after the fetch and blink that could still use the service.
      this.audioService = null;
   }
	
   @Override
   protected void onRestart() {
      super.onRestart();
      // Coming back from stopped, an expandable list is re-expanded or reloaded by the manager's
      // stored status, since the receivers were unregistered and missed any broadcasts in between.
      if (this.playlistExpandable) {
         AdManager.resume();
         PlaylistStatus status = Audio93484_PlaylistManager.getStoredStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED) {
            // A saved file younger than one day is accepted.
            this.loadPlaylist(DEFAULT_MAX_AGE);
         }
      }
   }
	
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setToolbarTitle(R.string.Audio93484_activity_title);
      // The controls are inflated from a stub. setInflatedId(NO_ID) leaves the inflated root with
      // whatever id its layout gives it. A stub that inflates nothing is hidden.
      ViewStub vs = (ViewStub)this.findViewById(R.id.music_controls);
      if (vs != null) {
         vs.setLayoutResource(R.layout.music_controls);
         vs.setInflatedId(View.NO_ID);
         View inflated = vs.inflate();
         if (inflated == null) {
            vs.setVisibility(View.GONE);
         }
      }
      // Buttons are looked up only if not yet cached, and each found one sends its clicks to
      // onClick.
      if (this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }
      if (this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }
      if (this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }
      if (this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }
      ImageButton ib = (ImageButton)this.findViewById(R.id.prev);
      if (ib != null) {
         ib.setOnClickListener(this);
      }
      ib = (ImageButton)this.findViewById(R.id.next);
      if (ib != null) {
         ib.setOnClickListener(this);
      }
      ib = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if (ib != null) {
         ib.setOnClickListener(this);
      }
      ib = (ImageButton)this.findViewById(R.id.indicator_repeat);
      if (ib != null) {
         ib.setOnClickListener(this);
      }
      // Fixed size lets the RecyclerView skip re-measuring itself when rows change.
      this.recycler = (RecyclerView)this.findViewById(R.id.recycler);
      this.recycler.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.recycler.setLayoutManager(this.layoutManager);
      if (this.appId == -1) {
         this.appId = AppUtils.getAppId(this);
      }
      boolean gettingTrackInfo = false;
      // Restores the dialog fields, the pending fetch, the status title and the spinner and
      // refresh flags written by onSaveInstanceState.
      if (savedInstanceState != null) {
         this.showingTrackInfo = savedInstanceState.getBoolean(FLD_SHOWING_TRACK_INFO);
         this.lastBadHtml = savedInstanceState.getString(FLD_LAST_BAD7_HTML);
         // gettingTrackInfo records whether a fetch was pending before recreation; it only changes
         // the max age below.
         this.pendingTrack = (AudioItem)savedInstanceState.getParcelable(FLD_GETTING_TRACK_INFO);
         gettingTrackInfo = this.pendingTrack != null;
         this.trackTitle = savedInstanceState.getString(FLD_TITLE);
         this.trackAlbum = savedInstanceState.getString(FLD_ALBUM);
         this.trackArtist = savedInstanceState.getString(FLD_ARTIST);
         this.trackYear = savedInstanceState.getString(FLD_YEAR);
         this.trackShoutcast = savedInstanceState.getString(FLD_SHOUTCAST);
         this.trackDescription = savedInstanceState.getString(FLD_DESCRIPTION);
         this.trackInfoScrollY = savedInstanceState.getInt(FLD_SCROLL_Y, 0);
         this.statusText = savedInstanceState.getString(FLD_STATUS_TEXT);
         // A saved title is shown at once, before the service connects.
         if (this.statusText != null) {
            this.setTrackTitle(this.statusText);
         }
         this.startProgressWhenReady = savedInstanceState.getBoolean(FLD_START_PROGRESS_WHEN_READY);
         this.needRefreshAction = savedInstanceState.getBoolean(FLD_NEED_REFRESH_ACTION);
         this.playlistExpandable = savedInstanceState.getBoolean(FLD_PLAYLIST_IS_EXPANDABLE);
      }
      // Cleared here, before any path below can call refreshList.
      this.pendingAutoPlay = false;
      // A new load or a built list happens only while the manager is not already loading or
      // expanding; otherwise this screen waits for the manager's broadcast.
      if (!Audio93484_PlaylistManager.isLoadingOrExpanding(this)) {
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio93484_track_types, R.array.Audio93484_track_files);
         if (this.playlistExpandable) {
            this.needRefreshAction = true;
            // A restore with the info dialog open or a fetch pending asks for max age 0; any other
            // start accepts a file up to one day old.
            this.loadPlaylist(this.showingTrackInfo || gettingTrackInfo ? 0L : DEFAULT_MAX_AGE);
         }
         else {
            // A list that is not expandable is built straight from the four resource arrays, using
            // the same id string as expandPlaylist.
            Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
            playlistBuilder.id = "Audio93484/playlist_525298_550641_93484";
            Playlist.PlaylistExpander tracksBuilder = playlistBuilder.fromResources(this, R.array.Audio93484_track_files, R.array.Audio93484_track_titles, R.array.Audio93484_track_descriptions, R.array.Audio93484_track_types);
            tracksBuilder.autoMode = Playlist.AutoMode.AUTOMATIC;
            tracksBuilder.shuffleMode = this.getShuffleModePref();
            tracksBuilder.repeatMode = this.getRepeatModePref();
            tracksBuilder.ownerClassName = this.getClass().getName();
            this.playlist = tracksBuilder.build();
            this.refreshList();
         }
      }
      else {
         // A fresh start during a manager job still works out expandability; a restore keeps the
         // saved values.
         if (savedInstanceState == null) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio93484_track_types, R.array.Audio93484_track_files);
            this.needRefreshAction = this.playlistExpandable;
         }
         // A spinner is asked for while an expand is running; it waits in startProgressWhenReady
         // until the menu exists.
         if (Audio93484_PlaylistManager.isExpanding(this)) {
            this.showRefreshProgress();
         }
      }
      // Hardware volume keys then adjust the music stream on this screen.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
      Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
         this.lastRotation = display.getRotation();
      }
      // Color.WHITE here asks applyTint to take the active colour from the toolbar theme.
      this.applyTint(Color.WHITE);
   }
	
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      // Runs on every showDialog, including the re-show after recreation, so the view is filled
      // from the fields rather than from a fetch result.
      if (id == DIALOG_TRACK_INFO) {
         if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
            TextView tv = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
               // An empty or missing title shows the track_has_no_title text.
               if ((this.trackTitle != null) && (this.trackTitle.length() > 0)) {
                  tv.setText(this.trackTitle);
               }
               else {
                  tv.setText(this.getString(R.string.track_has_no_title));
               }
            }
            // Each optional section is a heading, a line and a text. An empty value hides all
            // three so no bare heading is left; the album, year, shoutcast and description
            // sections below follow the same pattern.
            View heading = this.trackInfoView.findViewById(R.id.artist_heading);
            View line = this.trackInfoView.findViewById(R.id.artist_line);
            TextView text = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if ((this.trackArtist != null) && (this.trackArtist.length() > 0)) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }
               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }
               if (text != null) {
                  text.setText(this.trackArtist);
                  text.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }
               if (line != null) {
                  line.setVisibility(View.GONE);
               }
               if (text != null) {
                  text.setVisibility(View.GONE);
               }
            }
            heading = this.trackInfoView.findViewById(R.id.album_heading);
            line = this.trackInfoView.findViewById(R.id.album_line);
            text = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if ((this.trackAlbum != null) && (this.trackAlbum.length() > 0)) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }
               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }
               if (text != null) {
                  text.setText(this.trackAlbum);
                  text.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }
               if (line != null) {
                  line.setVisibility(View.GONE);
               }
               if (text != null) {
                  text.setVisibility(View.GONE);
               }
            }
            heading = this.trackInfoView.findViewById(R.id.year_heading);
            line = this.trackInfoView.findViewById(R.id.year_line);
            text = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if ((this.trackYear != null) && (this.trackYear.length() > 0)) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }
               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }
               if (text != null) {
                  text.setText(this.trackYear);
                  text.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }
               if (line != null) {
                  line.setVisibility(View.GONE);
               }
               if (text != null) {
                  text.setVisibility(View.GONE);
               }
            }
            heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            line = this.trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if ((this.trackShoutcast != null) && (this.trackShoutcast.length() > 0)) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }
               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }
               if (text != null) {
                  text.setText(this.trackShoutcast);
                  text.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }
               if (line != null) {
                  line.setVisibility(View.GONE);
               }
               if (text != null) {
                  text.setVisibility(View.GONE);
               }
            }
            heading = this.trackInfoView.findViewById(R.id.description_heading);
            line = this.trackInfoView.findViewById(R.id.description_line);
            text = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if ((this.trackDescription != null) && (this.trackDescription.length() > 0)) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }
               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }
               if (text != null) {
                  text.setText(this.trackDescription);
                  text.setVisibility(View.VISIBLE);
                  // The scroll is posted so it runs after the dialog has laid out its text; before
                  // layout the content has no height to scroll into.
                  final ScrollView scroller = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                  if (scroller != null) {
                     scroller.post(new Runnable(){
                        @Override
                        public void run(){
                           scroller.scrollTo(0, Audio93484.this.trackInfoScrollY);
                        }
                     });
                  }
               }
            }
            else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }
               if (line != null) {
                  line.setVisibility(View.GONE);
               }
               if (text != null) {
                  text.setVisibility(View.GONE);
               }
            }
         }
      }
      else if (id == DIALOG_GETTING_TRACK_INFO) {
         // Starts the fetch that suits the item: network metadata for a live stream, tags read
         // from an asset's file descriptor, or tags read from a file path.
         AudioItem item = this.pendingTrack;
         if (item != null) {
            if (item.type.isLiveStream()) {
               // A stream that failed last time is not fetched again, and the dialog shows at once
               // with empty metadata.
               if (this.isNewHtml(item.uri)) {
                  this.pendingTrack = item;
                  TrackResultListener listener = new TrackResultListener(item);
                  RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                  // The task is stored before execute so a cancel from the dialog can reach it as
                  // soon as the fetch starts.
                  this.metadataTask = task;
                  task.execute(item.uri);
               }
               else {
                  this.showTrackInfo(item, TrackMetadata.empty());
               }
            }
            else {
               this.pendingTrack = item;
               TrackInfoListener listener = new TrackInfoListener(item);
               if (item.isAsset()) {
                  AssetInfoTask task = new AssetInfoTask(listener);
                  this.metadataTask = task;
                  try {
                     String path = item.uri;
                     // After a restore the playlist may still be loading; this screen's tracks
                     // are in its own folder.
                     String folder = (this.playlist != null) ? this.playlist.folder : "Audio93484";
                     // An empty folder leaves the uri as the asset path. For example, folder
                     // "Audio93484" and uri "a.mp3" give "Audio93484/a.mp3".
                     if ((folder != null) && (!"".equals(folder))) {
                        path = folder + "/" + path;
                     }
                     // openFd throws IOException when the asset cannot be opened; then the fetch
                     // is dropped and the dialog shows with empty metadata.
                     task.execute(this.getAssets().openFd(path));
                  } 
                  catch (IOException e) {
                     e.printStackTrace();
                     this.metadataTask = null;
                     this.pendingTrack = null;
                     if (this.handler != null) {
                        this.handler.post(new ShowTrackInfoTask(item));
                     }
                  }
               }
               else {
                  FileTrackInfoTask task = new FileTrackInfoTask(listener);
                  this.metadataTask = task;
                  task.execute(item.uri);
               }
            }
         }
         else {
            // No pending track, as when the dialog is re-shown after a restore that saved none;
            // the posted error task closes it and shows a toast.
            if (this.handler != null) {
               this.handler.post(new TrackInfoErrorTask());
            }
         }
      }
   }
	
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog = null;
      switch (id) {
         case DIALOG_TRACK_INFO:
            // Inflated once per dialog instance; onPrepareDialog writes into this view.
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dlg, int which) {
                     // Cleared on OK or cancel, so a later save records the dialog as closed.
                     Audio93484.this.showingTrackInfo = false;
                  }
               })
               .setOnCancelListener(new DialogInterface.OnCancelListener(){
                  @Override
                  public void onCancel(DialogInterface dlg) {
                     Audio93484.this.showingTrackInfo = false;
                  }
               })
               .create();
            break;
         case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(this.getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Canceling stops the fetch and removes the dialog so the next request builds it
            // fresh. With no task running nothing is cleared.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
               @Override
               public void onCancel(DialogInterface dialog) {
                  if (Audio93484.this.metadataTask != null) {
                     Audio93484.this.metadataTask.cancel(true);
                     Audio93484.this.metadataTask = null;
                     Audio93484.this.pendingTrack = null;
                     Audio93484.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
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
   public boolean onOptionsItemSelected(MenuItem menuItem) {
      boolean handled = false;
      switch (menuItem.getItemId()) {
         case R.id.share: {
            handled = true;
            // The service's title is used unless it is the no-track placeholder, followed by the
            // uri when the item asks for it. With no service media, the playlist's current item
            // is formatted. The app name is the last resort.
            String text = "";
            if ((this.audioService != null) && (this.audioService.isPrepared())) {
               String title = this.audioService.getNowPlayingText();
               if ((title != null) && (title.length() > 0) && (!title.equals(this.getString(R.string.no_track)))) {
                  text = this.getString(R.string.listening_to, title);
               }
               AudioItem item = this.audioService.getCurrentItem();
               if ((item != null) && (item.hasPublicUri())) {
                  if (text.length() > 0) {
                     text += " ";
                  }
                  text += item.uri;
               }
            }
            else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
               text = this.formatTrackName(this.playlist.getCurrentItem());
            }
            // With nothing else to say, the text names the app.
            if (text.length() == 0) {
               text = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.appId));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            this.startActivity(shareIntent);
            break;
         }
         case R.id.stop:
            handled = true;
            if (this.audioService != null) {
               // Stop goes to the service as a start intent with the service's stop action.
               this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            break;
         case R.id.refresh:
            handled = true;
            // The list position is saved before the re-expand so refreshList can scroll back when
            // the new list arrives.
            this.savePosition();
            this.expandPlaylist();
            break;
         case R.id.shuffle_mode_on:
            // Shuffle picks leave handled false, so the pick also reaches super; the repeat picks
            // count as handled only with a playlist.
            this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
         case R.id.shuffle_mode_off:
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
         case R.id.repeat_mode_off:
            if (this.playlist != null) {
               this.setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
            }
            break;
         case R.id.repeat_mode_single:
            if (this.playlist != null) {
               this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
            }
            break;
         case R.id.repeat_mode_all:
            if (this.playlist != null) {
               this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
            break;
         case R.id.goto_current_track:
            // This screen shows a toast for "go to current track" instead of moving the list.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
      }
      return handled ? true : super.onOptionsItemSelected(menuItem);
   }
	
   @Override 
   public void onCreateContextMenu(ContextMenu menu, int position) {
      // Menu item ids carry the list position and group ids carry the action. No playlist or an
      // invalid position leaves the menu empty.
      if ((this.playlist != null) && (this.playlist.isValidIndex(position))) {
         AudioItem item = this.playlist.getItem(position);
         if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
         }
         else {
            // Without an item at the position, a generic title is used and the info entry is left
            // out.
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         // The ringtone entry needs telephony as well as its switch.
         if ((this.ringtoneMenuEnabled) && (this.hasTelephony())) {
            menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
         }
         if (this.notificationMenuEnabled) {
            menu.add(GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
         }
         if (this.alarmMenuEnabled) {
            menu.add(GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (this.shareMenuEnabled) {
            menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
         }
      }
   }
	
   @Override 
   public boolean onContextItemSelected(MenuItem menuItem) {
      // The item id is the list position set in onCreateContextMenu; -1 means none and the pick
      // goes to super.
      int position = menuItem.getItemId();
      boolean handled = false;
      if (position != -1) {
         handled = true;
         AudioItem item = null;
         switch (menuItem.getGroupId()) {
            // Setting a sound first needs write-settings access, then storage permission. Each
            // branch records the group and position so the permission callbacks can finish the
            // request.
            case GROUP_RINGTONE:
               if (this.ringtoneMenuEnabled) {
                  if (this.canWriteSettings()) {
                     this.requestStoragePermission(GROUP_RINGTONE, position);
                  } 
                  else {
                     this.requestWriteSettingsPermission(GROUP_RINGTONE, position);
                  }
               }
               break;
            case GROUP_NOTIFICATION_SOUND:
               if (this.notificationMenuEnabled) {
                  if (this.canWriteSettings()) {
                     this.requestStoragePermission(GROUP_NOTIFICATION_SOUND, position);
                  } 
                  else {
                     this.requestWriteSettingsPermission(GROUP_NOTIFICATION_SOUND, position);
                  }
               }
               break;
            case GROUP_ALARM_SOUND:
               if (this.alarmMenuEnabled) {
                  if (this.canWriteSettings()) {
                     this.requestStoragePermission(GROUP_ALARM_SOUND, position);
                  } 
                  else {
                     this.requestWriteSettingsPermission(GROUP_ALARM_SOUND, position);
                  }
               }
               break;
            case GROUP_SHARE:
               if (this.shareMenuEnabled) {
                  String text = null;
                  Intent shareIntent = null;
                  // Sharing needs a playlist and an item at the position; either missing shows its
                  // own toast and nothing is shared.
                  if (this.playlist != null) {
                     item = this.playlist.getItem(position);
                     if (item != null) {
                        text = this.formatTrackName(item);
                        if (text.length() == 0) {
                           text = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.appId));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                     }
                     else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     }
                  }
                  else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }
                  if (shareIntent != null) {
                     this.startActivity(shareIntent);
                  }
               }
               break;
            case GROUP_INFO:
               if (this.playlist != null) {
                  item = this.playlist.getItem(position);
                  if (item != null) {
                     item.type.isLiveStream();
                     // The pending track is set first because onPrepareDialog reads it to start
                     // the fetch.
                     this.pendingTrack = item;
                     this.showDialog(DIALOG_GETTING_TRACK_INFO);
                  }
               }
               break;
            case GROUP_DOWNLOAD_AND_PLAY:
               if (this.playlist != null) {
                  item = this.playlist.getItem(position);
                  // Only cacheable items that are not live streams are downloaded. The bound
                  // service is used when present; otherwise a DOWNLOAD intent with the uri and an
                  // AUTOPLAY extra starts the cache service.
                  if ((item != null) && (item.isCacheable()) && (!item.type.isLiveStream())) {
                     if (this.cacheService != null) {
                        this.cacheService.download(item.uri, false, true);
                     }
                     else {
                        Intent intent = new Intent("com.fennorex.ajmalmatkhotbamsmoaa.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.FROM_URI", item.uri);
                        intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.AUTOPLAY", true);
                        this.startService(intent);
                     }
                  }
               }
               break;
            case GROUP_DOWNLOAD:
               if (this.playlist != null) {
                  item = this.playlist.getItem(position);
                  if ((item != null) && (item.isCacheable()) && (!item.type.isLiveStream())) {
                     if (this.cacheService != null) {
                        this.cacheService.download(item.uri, false, false);
                     }
                     else {
                        Intent intent = new Intent("com.fennorex.ajmalmatkhotbamsmoaa.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.FROM_URI", item.uri);
                        intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.AUTOPLAY", false);
                        this.startService(intent);
                     }
                  }
               }
               break;
            case GROUP_CANCEL_DOWNLOAD:
               // Canceling needs the bound cache service; there is no intent fallback.
               if ((this.playlist != null) && (this.cacheService != null)) {
                  item = this.playlist.getItem(position);
                  if (item != null) {
                     this.cacheService.cancelDownload(item.uri);
                  }
               }
               break;
            case GROUP_PLAY:
               this.playTrack(position);
               break;
            case GROUP_PLAY_DOWNLOAD:
               this.playTrack(position);
               break;
            case GROUP_PAUSE:
               // Pause and stop act only when the service holds this playlist and the position is
               // its current track.
               if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(position))) {
                  this.audioService.startIndex = 0;
                  this.audioService.setAutoPlay(false);
                  this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
               }
               break;
            case GROUP_STOP:
               if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(position))) {
                  this.audioService.startIndex = 0;
                  this.audioService.setAutoPlay(false);
                  this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
               }
               break;
            case GROUP_CLEAR_PROGRESS:
               // On the current track the player also seeks to 0; on any other track only the
               // cache record's progress is reset. The list redraws only when something changed.
               if ((this.audioService != null) && (this.playlist != null)) {
                  boolean listChanged = false;
                  if ((this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(position))) {
                     this.audioService.startIndex = 0;
                     this.audioService.setAutoPlay(false);
                     this.audioService.seekTo(0);
                     if (this.cacheService != null) {
                        this.cacheService.setItemProgress(this.playlist.getUri(position), 0);
                     }
                     listChanged = true;
                  }
                  else if (this.cacheService != null) {
                     this.cacheService.setItemProgress(this.playlist.getUri(position), 0);
                     listChanged = true;
                  }
                  if (listChanged) {
                     RecyclerView.Adapter adapter = this.recycler.getAdapter();
                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }
               break;
            case GROUP_DELETE_DOWNLOAD:
               if (this.playlist != null) {
                  item = this.playlist.getItem(position);
                  if (item != null) {
                     // Deletion uses the bound service when present, else a DELETE intent with the
                     // uri.
                     if (this.cacheService != null) {
                        this.cacheService.deleteItem(item.uri);
                     }
                     else {
                        Intent intent = new Intent("com.fennorex.ajmalmatkhotbamsmoaa.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.FROM_URI", item.uri);
                        this.startService(intent);
                     }
                  }
               }
               break;
            default:
               // Unknown groups fall through to super.
               handled = false;
               break;
         }
      }
      if (!handled) {
         handled = super.onContextItemSelected(menuItem);
      }
      return handled;
   }
	
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (requestCode == REQUEST_WRITE_SETTINGS) {
         // Back from the write-settings screen: if access was granted, the stashed request moves
         // on to the storage step; if not, it is dropped.
         if (this.canWriteSettings()) {
            if ((this.permissionType != -1) && (this.permissionPosition != -1)) {
               this.requestStoragePermission(this.permissionType, this.permissionPosition);
            }
         }
         else {
            this.permissionType = -1;
            this.permissionPosition = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }
	
   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }
	
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // The request code is the menu group passed to requestPermissions, and each group maps to
      // its RingtoneManager type. The stashed type and position are forgotten after any result.
      switch (requestCode) {
         case GROUP_RINGTONE:
            // An empty result array, as after an interrupted request, counts as denied.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
               this.setAsRingtone(this.permissionPosition, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         case GROUP_NOTIFICATION_SOUND:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
               this.setAsRingtone(this.permissionPosition, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         case GROUP_ALARM_SOUND:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
               this.setAsRingtone(this.permissionPosition, RingtoneManager.TYPE_ALARM);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      this.permissionType = -1;
      this.permissionPosition = -1;
   }
	
   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState){
      super.onRestoreInstanceState(savedInstanceState);
   }
	
   @Override
   protected void onResume() {
      super.onResume();
   }
	
   @Override 
   public Object onRetainCustomNonConfigurationInstance() {
      // Marks that a configuration change is under way; nothing beyond what super returns is
      // retained.
      this.retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }
	
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // Saved only while a fetch is open; its absence on restore tells onCreate that no fetch was
      // pending.
      if (this.pendingTrack != null) {
         outState.putParcelable(FLD_GETTING_TRACK_INFO, this.pendingTrack);
      }
      outState.putString(FLD_LAST_BAD7_HTML, this.lastBadHtml);
      outState.putBoolean(FLD_SHOWING_TRACK_INFO, this.showingTrackInfo);
      // The scroll offset is read live from the view only while the dialog shows; otherwise
      // nothing is saved and onCreate restores 0.
      if (this.showingTrackInfo) {
         if (this.trackInfoView != null) {
            View sv = this.trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
               this.trackInfoScrollY = sv.getScrollY();
               outState.putInt(FLD_SCROLL_Y, this.trackInfoScrollY);
            }
         }
      }
      outState.putString(FLD_TITLE, this.trackTitle);
      outState.putString(FLD_ALBUM, this.trackAlbum);
      outState.putString(FLD_ARTIST, this.trackArtist);
      outState.putString(FLD_YEAR, this.trackYear);
      outState.putString(FLD_SHOUTCAST, this.trackShoutcast);
      outState.putString(FLD_DESCRIPTION, this.trackDescription);
      outState.putBoolean(FLD_START_PROGRESS_WHEN_READY, this.startProgressWhenReady);
      outState.putBoolean(FLD_NEED_REFRESH_ACTION, this.needRefreshAction);
      outState.putBoolean(FLD_PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);
      outState.putString(FLD_STATUS_TEXT, this.statusText);
   }
	
   @Override
   protected void onUserLeaveHint() {
   }
	
   private void updateSeekBar() {
      // Looked up on every call because onStop drops the reference.
      this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      if (this.seekBar != null) {
         // Enabled only when the service holds this screen's playlist; playback of another list
         // leaves the bar disabled.
         if ((this.audioService != null) && (this.isPlayingCurrent())) {
            this.seekBar.setEnabled(true);
            if (this.audioService.isPrepared()) {
               this.seekBar.setMax(this.audioService.getDuration());
               // The title is taken from the service only when titleView is unset, as after onStop
               // or playTrack.
               if (this.titleView == null) {
                  this.setTrackTitle(this.audioService.getNowPlayingText());
               }
               int curPos = this.audioService.getPosition();
               if (curPos != -1) {
                  this.seekBar.setProgress(curPos);
                  this.setCurrentTime(TimeFormatter.format(curPos));
               }
               else {
                  this.seekBar.setProgress(0);
                  this.setCurrentTime("0:00");
               }
               int duration = this.audioService.getDuration();
               if (duration != -1) {
                  this.setTotalTime(TimeFormatter.format(duration));
               }
               else {
                  this.setTotalTime("0:00");
               }
               if (this.audioService.isPlaying()) {
                  // Starts the one-second poll; progressUpdater keeps it going while playing.
                  this.seekBar.postDelayed(this.progressUpdater, 1000L);
               }
            }
            else {
               this.seekBar.setProgress(0);
            }
            // A new listener replaces the old one on each call. A drag seeks only while this
            // playlist is playing, but the time label follows the thumb either way.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
               @Override
               public void onStartTrackingTouch(SeekBar seekBar2) {
               }
               @Override
               public void onProgressChanged(SeekBar seekBar2, int progress, boolean fromUser) {
                  if ((fromUser) && (Audio93484.this.audioService != null)) {
                     if (Audio93484.this.isPlayingCurrent()) {
                        Audio93484.this.audioService.seekTo(progress);
                     }
                     Audio93484.this.setCurrentTime(TimeFormatter.format(progress));
                  }
               }
               @Override
               public void onStopTrackingTouch(SeekBar seekBar2) {
               }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
         }
         else {
            this.seekBar.setEnabled(false);
         }
      }
   }
	
   private void resetSeekBar() {
      // Looks the bar up if onStop dropped it; the label is reset even without a bar.
      if (this.seekBar == null) {
         this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      }
      if (this.seekBar != null) {
         this.seekBar.setProgress(0);
      }
      this.setCurrentTime("0:00");
   }
	
   private void startBlinking() {
      if (this.blinkTimer != null) {
         this.blinkTimer.start();
      }
   }
	
   private void stopBlinking() {
      // Stops only when the time view exists, and forces the label visible so a stop during the
      // hidden phase does not leave it blank. With no time view the timer keeps running.
      if ((this.blinkTimer != null) && (this.currentTimeView != null)) {
         this.blinkTimer.stop();
         this.currentTimeView.setVisibility(View.VISIBLE);
      }
   }
	
   private void updateModeButtons() {
      // Both buttons follow the stored preferences, not the service's modes.
      this.updateShuffleButton(this.getShuffleModePref());
      this.updateRepeatButton(this.getRepeatModePref());
   }
	
   private void updateShuffleButton(Playlist.ShuffleMode mode) {
      ImageButton ib = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if (ib != null) {
         switch (mode) {
            // SEQUENTIAL and unknown modes restore the shuffle icon with the inactive tint;
            // SHUFFLE only switches to the active tint and keeps the current drawable.
            case SEQUENTIAL:
               ib.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               ib.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
            case SHUFFLE:
               ib.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               ib.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               ib.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }
	
   private void updateRepeatButton(Playlist.RepeatMode mode) {
      ImageView iv = (ImageView)this.findViewById(R.id.indicator_repeat);
      if (iv != null) {
         switch (mode) {
            // ONE_TRACK swaps in the repeat-one icon; the other modes restore the plain repeat
            // icon. The active tint marks either repeating mode.
            case OFF:
               iv.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               iv.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
            case ONE_TRACK:
               iv.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               iv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
               break;
            case ALL_TRACKS:
               iv.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               iv.setColorFilter(ThemeUtils.resolveColor(this,
                  R.attr.colorPrimary));
               iv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               iv.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               iv.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }
	
   private void updatePlayPauseButtons(boolean avPlaying) {
      // Exactly one of play and pause is visible. Pause shows only when the service plays this
      // screen's playlist; for example, avPlaying true with another list playing still shows play.
      boolean playing = (avPlaying) && (this.isPlayingCurrent());
      if (this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }
      if (this.playButton != null) {
         if (playing) {
            this.playButton.setVisibility(View.GONE);
         }
         else {
            this.playButton.setVisibility(View.VISIBLE);
         }
      }
      if (this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }
      if (this.pauseButton != null) {
         if (playing) {
            this.pauseButton.setVisibility(View.VISIBLE);
         }
         else {
            this.pauseButton.setVisibility(View.GONE);
         }
      }
   }
	
   private void setCurrentTime(String current) {
      // Looked up once and then reused; nothing in this class clears it.
      if (this.currentTimeView == null) {
         this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
      }
      if (this.currentTimeView != null) {
         this.currentTimeView.setText(current);
      }
   }
	
   private void setTotalTime(String total) {
      if (this.totalTimeView == null) {
         this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
      }
      if (this.totalTimeView != null) {
         this.totalTimeView.setText(total);
      }
   }
	
   private void setTrackTitle(String trackTitle) {
      // statusText keeps the text even when the view is missing, so it reaches the Bundle and the
      // no_track comparisons in AudioServiceReceiver.
      this.statusText = trackTitle;
      if (this.titleView == null) {
         this.titleView = (TextView)this.findViewById(R.id.track_title);
      }
      if (this.titleView != null) {
         this.titleView.setText(trackTitle);
      }
   }
	
   /**
    * For example, title "Song", artist "A" and year "1999" give "Song (A, 1999)". The uri is
    * appended when the item asks for it. Without a title, the uri alone is used. The result is
    * always wrapped in the listening_to string.
    */
   private String formatTrackName(AudioItem item) {
      String text;
      if (item != null) {
         text = item.title;
         if ((text != null) && (text.length() > 0)) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = (artist != null) && (artist.length() > 0);
            boolean hasAlbum = (album != null) && (album.length() > 0);
            boolean hasYear = (year != null) && (year.length() > 0);
            // With an album and a year but no artist, title "Song" gives "Song (B, 1999)"; a year
            // alone gives "Song (1999)".
            if (hasArtist || hasAlbum || hasYear) {
               String details = text + " (";
               if (hasArtist) {
                  details = details + artist;
                  if (hasAlbum) {
                     details = details + ", " + album;
                  }
                  if (hasYear) {
                     details = details + ", " + year;
                  }
               }
               else if (hasAlbum) {
                  details = details + album;
                  if (hasYear) {
                     details = details + ", " + year;
                  }
               }
               else if (hasYear) {
                  details = details + year;
               }
               text = details + ")";
            }
            if (item.hasPublicUri()) {
               if (text.length() > 0) {
                  text = text + " ";
               }
               text = text + item.uri;
            }
         }
         else {
            // Without a title the uri stands alone, with no details and no hasPublicUri check.
            String path = item.uri;
            if ((path != null) && (path.length() > 0)) {
               text = item.uri;
            }
            else {
               text = "";
            }
         }
      }
      else {
         text = "";
      }
      return this.getString(R.string.listening_to, text);
   }
	
   private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
      // Called from the fetch callbacks and straight from onPrepareDialog. The fetch state is
      // cleared at once, and the dialog switch is posted so it runs on the main thread after the
      // current call returns.
      this.metadataTask = null;
      this.pendingTrack = null;
      if (this.handler != null) {
         this.handler.post(new Runnable() {
            @Override
            public void run() {
               // The progress dialog is removed, not dismissed, so the next request rebuilds it.
               Audio93484.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
               Audio93484.this.applyTrackMetadata(item, metadata);
               // A new track's description starts at the top.
               Audio93484.this.trackInfoScrollY = 0;
               Audio93484.this.showingTrackInfo = true;
               Audio93484.this.showDialog(DIALOG_TRACK_INFO);
               Audio93484.this.isNewHtml(item.uri);
            }
         });
      }
   }
	
   /**
    * With metadata, the title gets the stream description after a blank line. For a live stream
    * the shoutcast block becomes five lines: online or offline, current and unique listeners, peak,
    * maximum, and bitrate. Artist, album and year come from a file's or an asset's tags; a stream's
    * result has none, so onPrepareDialog hides those sections. The description always comes from
    * the item.
    */
   private void applyTrackMetadata(AudioItem item, TrackMetadata metadata) {
      if ((metadata != null) && (metadata != TrackMetadata.empty())) {
         String newLine = System.getProperty("line.separator");
         if (metadata.getDescription().length() > 0) {
            this.trackTitle = item.title + newLine + newLine + metadata.getDescription();
         }
         else {
            this.trackTitle = item.title;
         }
         // Any nonzero online value counts as online; the listener counts and the bitrate are
         // passed to the format strings as they are.
         this.trackShoutcast = (metadata.online != 0 ? this.getString(R.string.metadata_status_online) : this.getString(R.string.metadata_status_offline)) + newLine + 
                  this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine + 
                  this.getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine + 
                  this.getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine + 
                  this.getString(R.string.metadata_bitrate, metadata.bitrate);
      }
      else {
         this.trackTitle = item.title;
         this.trackShoutcast = "";
      }
      // For files and assets the shoutcast block is blanked even when metadata came back.
      if (!item.type.isLiveStream()) {
         this.trackShoutcast = "";
      }
      // Null metadata empties the tag fields; the empty() instance passes its own values through.
      this.trackArtist = (metadata != null) ? metadata.artist : "";
      this.trackAlbum = (metadata != null) ? metadata.album : "";
      this.trackYear = (metadata != null) ? metadata.year : "";
      this.trackDescription = item.description;
   }
	
   private void applyTint(int color) {
      // Color.WHITE asks for the toolbar theme's active colour, found only when the theme
      // attribute resolves; any other colour is used as given.
      if (color == Color.WHITE) {
         int toolbarThemeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
         if (toolbarThemeRes != 0) {
            this.activeColor = ThemeUtils.getActiveColor(ThemeUtils.getThemeStyle(this, toolbarThemeRes));
         }
      }
      else {
         this.activeColor = color;
      }
      // The inactive colour equals the active one unless the toolbar theme supplies its own
      // derived value.
      this.inactiveColor = this.activeColor;
      int toolbarThemeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (toolbarThemeRes != 0) {
         this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, toolbarThemeRes), this.activeColor);
      }
      // Play, pause, previous, next and the three texts take the active colour; shuffle and repeat
      // start inactive until updateModeButtons sets them.
      ImageView iv = (ImageView)this.findViewById(R.id.play);
      if (iv != null) {
         iv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }
      iv = (ImageView)this.findViewById(R.id.pause);
      if (iv != null) {
         iv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }
      TextView tv = (TextView)this.findViewById(R.id.track_title);
      if (tv != null) {
         tv.setTextColor(this.activeColor);
      }
      tv = (TextView)this.findViewById(R.id.time_current);
      if (tv != null) {
         tv.setTextColor(this.activeColor);
      }
      iv = (ImageView)this.findViewById(R.id.prev);
      if (iv != null) {
         iv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }
      iv = (ImageView)this.findViewById(R.id.next);
      if (iv != null) {
         iv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }
      iv = (ImageView)this.findViewById(R.id.indicator_shuffle);
      if (iv != null) {
         iv.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
      }
      iv = (ImageView)this.findViewById(R.id.indicator_repeat);
      if (iv != null) {
         iv.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
      }
      tv = (TextView)this.findViewById(R.id.time_total);
      if (tv != null) {
         tv.setTextColor(this.activeColor);
      }
   }
	
   @Override
   protected void onToolbarSwatchReady(int bgColor, int textColor) {
      // A background equal to 0xFFFFFFFF leaves the controls' background as it is; the tint is
      // applied either way. A text colour of Color.WHITE makes applyTint use the theme colour
      // instead.
      if (bgColor != 0xFFFFFFFF) {
         this.toolbarColor = bgColor;
         LinearLayout ll = (LinearLayout)this.findViewById(R.id.music_controls);
         if (ll != null) {
            ll.setBackgroundColor(this.toolbarColor);
         }
      }
      this.applyTint(textColor);
   }
	
   private boolean isPlayingCurrent() {
      // True only with a bound service, a playlist and an isSamePlaylist match. The controls and
      // AudioServiceReceiver use it to ignore playback of another list.
      return (this.audioService != null) && (this.playlist != null) && 
               (this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
   }
	
   private boolean canWriteSettings() {
      // Before API 23 writing system settings needs no runtime grant, so it reports true there.
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
   }
	
   private boolean hasTelephony() {
      TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
      // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE, as on a
      // Wi-Fi-only tablet, counts as none.
      return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
   }
	
   private boolean cachedFileExists(String path) {
      // False without a cache service or with an empty path; otherwise the file at the path the
      // service gives for the uri is checked.
      return (this.cacheService != null) && (path != null) && (path.length() > 0) && (new File(this.cacheService.getItemPath(path)).exists());
   }
	
   @Override
   public void onClick(final View view) {
      if (view != null) {
         switch (view.getId()) {
            case R.id.play:
               if (this.audioService != null) {
                  // Hands this playlist to the service and starts it at the playlist's current
                  // index, or at 0 with no playlist.
                  this.audioService.setPlaylist(this.playlist);
                  this.audioService.startIndex = 0;
                  Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                  intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                  intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.PLAYER_TYPE", 0);
                  this.startService(intent);
               }
               break;
            case R.id.pause:
               if (this.audioService != null) {
                  this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
               }
               break;
            case R.id.stop:
               if (this.audioService != null) {
                  this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
               }
               break;
            case R.id.prev:
               // While the service plays this playlist the step goes to the service; otherwise
               // only the local current index moves and the list redraws.
               if (this.isPlayingCurrent()) {
                  this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
               }
               else {
                  if (this.playlist != null) {
                     this.playlist.previous();
                     RecyclerView.Adapter adapter = this.recycler.getAdapter();
                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  }
                  else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }
               }
               break;
            case R.id.next:
               if (this.isPlayingCurrent()) {
                  this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
               }
               else {
                  if (this.playlist != null) {
                     this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                     RecyclerView.Adapter adapter = this.recycler.getAdapter();
                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  }
                  else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }
               }
               break;
            case R.id.indicator_shuffle:
               // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
               if (this.getShuffleModePref() == Playlist.ShuffleMode.SEQUENTIAL) {
                  this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
               }
               else {
                  this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
               }
               break;
            case R.id.indicator_repeat:
               Playlist.RepeatMode repeatMode = this.getRepeatModePref();
               // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
               // step.
               switch (repeatMode) {
                  case OFF:
                     this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                     break;
                  case ONE_TRACK:
                     this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                     break;
                  case ALL_TRACKS:
                     this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                     break;
               }
               break;
         }
      }
   }
	
   @Override
   public void onItemClick(int position) {
      // Negative positions, such as a row no longer in the adapter, are ignored.
      if (position >= 0) {
         this.playTrack(position);
      }
   }
	
   private void playTrack(int position) {
      if (this.playlist != null) {
         // The current index moves even without a service, so the selection shows in the list.
         this.playlist.setCurrentIndex(position);
      }
      AudioListAdapter adapter = (AudioListAdapter)this.recycler.getAdapter();
      // A row counts as playable when the adapter has an item at the position; without an adapter
      // nothing plays.
      boolean isPlayable = 
            (adapter != null ? 
               ((AudioItem)adapter.getItem(position)) : 
               null) != null;
      if ((isPlayable) && (this.audioService != null)) {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.startIndex = 0;
         this.audioService.setAutoPlay(false);
         Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
         intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.TRACK_INDEX", position);
         this.startService(intent);
         // Cleared so updateSeekBar takes the new track's title from the service.
         this.titleView = null;
         // If not yet bound, the same intent is used to bind, and onServiceConnected refreshes the
         // controls; otherwise the bar updates right away.
         if (!this.serviceBound) {
            this.serviceBinding = true;
            this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
         }
         else {
            this.updateSeekBar();
         }
      }
   }
	
   /**
    * Carries the current track over when a reloaded or expanded playlist replaces the one the
    * service holds. If the service holds a different playlist that does not match newPlaylist, it
    * returns early and the service keeps its list. Otherwise the service's own index is kept when
    * it still points at the item the service is playing. If not, the item is looked up in
    * newPlaylist, first by the item and then by its uri. The index is applied only when it is
    * valid there, so -1 leaves newPlaylist's index alone.
    */
   private void syncServicePlaylist(Playlist newPlaylist) {
      if ((this.audioService != null) && (newPlaylist != null)) {
         Playlist servicePlaylist = this.audioService.getPlaylist();
         if (servicePlaylist != null) {
            // Playlist.prepareComparison is called before every isEqualTo check here; keep the two
            // calls together.
            Playlist.prepareComparison();
            // When the service already holds an equal list, the index search is skipped and only
            // the state is copied.
            if (!servicePlaylist.isEqualTo(this.playlist)) {
               if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                  return;
               }
               int index = servicePlaylist.getCurrentIndex();
               if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem()))) {
                  AudioItem item = this.audioService.getCurrentItem();
                  if (item != null) {
                     index = newPlaylist.indexOf(item);
                     if (index == -1) {
                        index = newPlaylist.indexOfUri(item.uri);
                     }
                  }
                  else {
                     index = -1;
                  }
               }
               if (newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }
            // The new list takes over the service's playback state, so a paused or playing track
            // stays marked.
            newPlaylist.playbackState = this.audioService.getState();
         }
         // Reached when the service held no playlist and after a sync; the service then holds
         // newPlaylist.
         this.audioService.setPlaylist(newPlaylist);
         this.audioService.startIndex = 0;
      }
   }
	
   /**
    * Null is never new, and neither is the uri of the last failed fetch.
    */
   private boolean isNewHtml(String uri) {
      // The reference test is a shortcut; equals catches equal text held in another String object.
      return (uri != null) && (uri != this.lastBadHtml) && (!uri.equals(this.lastBadHtml));
   }
	
   private void expandPlaylist() {
      // The manager gets the playlist's id, modes and owner through its static slot and the four
      // resource ids and file name through extras. PlaylistManagerReceiver handles the EXPANDED
      // result, and ERROR with status ERROR_EXPANDING.
      Intent intent = new Intent("com.fennorex.ajmalmatkhotbamsmoaa.Audio93484.PlaylistManager.action.EXPAND", null, 
               this.getApplicationContext(), Audio93484_PlaylistManager.class);
      Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
      builder.id = "Audio93484/playlist_525298_550641_93484";
      builder.autoMode = Playlist.AutoMode.AUTOMATIC;
      builder.shuffleMode = this.getShuffleModePref();
      builder.repeatMode = this.getRepeatModePref();
      builder.ownerClassName = this.getClass().getName();
      // The slot is set before startService, so the manager can read it when it handles the
      // intent.
      Audio93484_PlaylistManager.setCurrentPlaylist(builder.build());
      intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.FILES_RES_ID", R.array.Audio93484_track_files);
      intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio93484_track_titles);
      intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio93484_track_descriptions);
      intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio93484_track_types);
      intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.FILENAME", "Audio93484_playlist.json");
      // The expanded list is saved to the same file that loadPlaylist reads.
      intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(intent);
      // The spinner runs until EXPANDED or ERROR_EXPANDING arrives, or onStop clears it.
      this.showRefreshProgress();
   }
	
   private void savePlaylistFile() {
      Intent intent = new Intent("com.fennorex.ajmalmatkhotbamsmoaa.Audio93484.PlaylistManager.action.SAVE", null, 
               this, Audio93484_PlaylistManager.class);
      intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.FILENAME", "Audio93484_playlist.json");
      // The list travels through the manager's static slot, set before the save intent is sent.
      Audio93484_PlaylistManager.setCurrentPlaylist(this.playlist);
      this.startService(intent);
   }
	
   private void loadPlaylist(long maxAge) {
      // Results come back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; NOT_LOADED makes the receiver
      // start a fresh expand.
      Intent intent = new Intent("com.fennorex.ajmalmatkhotbamsmoaa.Audio93484.PlaylistManager.action.LOAD", null, this, Audio93484_PlaylistManager.class);
      intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.FILENAME", "Audio93484_playlist.json");
      intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      this.startService(intent);
   }
	
   private void refreshList() {
      if (this.recycler != null) {
         // The adapter is created on first use and afterwards only gets the new playlist, so the
         // RecyclerView keeps its adapter.
         if (this.recycler.getAdapter() == null) {
            this.recycler.setAdapter(
               new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio93484));
         }
         else {
            AudioListAdapter adapter = (AudioListAdapter)this.recycler.getAdapter();
            if (adapter != null) {
               adapter.setPlaylist(this.playlist);
            }
         }
         SharedPreferences pref = this.getPreferences(Context.MODE_PRIVATE);
         if (pref != null) {
            // Scrolls to the row savePosition stored, or to row 0 when none was stored.
            int listIndex = pref.getInt(FLD_LIST_INDEX, 0);
            if (this.layoutManager != null) {
               this.layoutManager.scrollToPosition(listIndex);
            }
         }
         if ((this.pendingAutoPlay) && (this.playlist != null) && (this.audioService != null)) {
            boolean isCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            // A pending autoplay starts track 0 when the player is stopped, or when it is paused on
            // another playlist.
            if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!isCurrentPlaylist))) {
               this.playTrack(0);
            }
            // Cleared even when no track started, so autoplay is tried at most once.
            this.pendingAutoPlay = false;
         }
      }
   }
	
   private void showRefreshProgress() {
      // With a refresh item the spinner shows at once; without one the request is kept for
      // onCreateOptionsMenu.
      if (this.refreshItem != null) {
         MenuItemCompat.setActionView(this.refreshItem, R.layout.actionbar_indeterminate_progress);
         this.startProgressWhenReady = false;
      }
      else {
         this.startProgressWhenReady = true;
      }
   }
	
   private void hideRefreshProgress() {
      if (this.refreshItem != null) {
         // The flag is cleared even without an item, so a late onCreateOptionsMenu does not start
         // a stale spinner.
         MenuItemCompat.setActionView(this.refreshItem, null);
      }
      this.startProgressWhenReady = false;
   }
	
   private void savePosition() {
      if (this.layoutManager != null) {
         // The first fully visible row is saved; NO_POSITION, as with an empty list, stores 0.
         int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
         }
         SharedPreferences pref = this.getPreferences(Context.MODE_PRIVATE);
         if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
               editor.putInt(FLD_LIST_INDEX, listIndex);
               if (this.playlist != null) {
                  editor.putString(FLD_PLAYER_STATE, this.playlist.playbackState.name());
                  editor.putInt(FLD_CURRENT_TRACK, this.playlist.getCurrentIndex());
               }
               // commit writes synchronously, so the values are stored before onPause returns.
               editor.commit();
            }
         }
      }
   }
	
   private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
      // The mode goes to the service, the local playlist, the button and the stored preference. A
      // null or empty message shows no toast, as for menu picks.
      if (this.audioService != null) {
         this.audioService.setRepeatMode(mode);
      }
      if (this.playlist != null) {
         this.playlist.repeatMode = mode;
      }
      this.updateRepeatButton(mode);
      SharedPreferences prefs = this.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString(FLD_REPEAT_MODE, mode.name());
            editor.commit();
         }
      }
      if ((msg != null) && (msg.length() > 0)) {
         this.showToast(msg);
      }
   }
	
   private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
      // The local list reshuffles whenever SHUFFLE is chosen. The service's list reshuffles only
      // if there is no local list or hasSameOrder says the two orders differ.
      if (this.playlist != null) {
         this.playlist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            this.playlist.shuffle();
         }
      }
      Playlist servicePlaylist = null;
      if (this.audioService != null) {
         servicePlaylist = this.audioService.getPlaylist();
      }
      if (servicePlaylist != null) {
         servicePlaylist.shuffleMode = mode;
         if ((mode == Playlist.ShuffleMode.SHUFFLE) && 
            (this.playlist != null ? 
               (!servicePlaylist.hasSameOrder(this.playlist)) :
               true)) {
            servicePlaylist.shuffle();
         }
      }
      this.updateShuffleButton(mode);
      SharedPreferences prefs = this.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString(FLD_PLAYLIST_MODE, mode.name());
            editor.commit();
         }
      }
      if ((msg != null) && (msg.length() > 0)) {
         this.showToast(msg);
      }
   }
	
   private Playlist.ShuffleMode getShuffleModePref() {
      // valueOf never returns null, so the fallback chain runs only when prefs is null; a missing
      // key gives SEQUENTIAL.
      Playlist.ShuffleMode mode = null;
      SharedPreferences prefs = this.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
      if (prefs != null) {
         mode = Playlist.ShuffleMode.valueOf(prefs.getString(FLD_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
      }
      if (mode == null) {
         if (this.playlist != null) {
            mode = this.playlist.shuffleMode;
         }
         else if (this.audioService != null) {
            mode = this.audioService.getShuffleMode();
         }
         else {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      return mode;
   }
	
   private Playlist.RepeatMode getRepeatModePref() {
      // Same rule as getShuffleModePref: a missing key gives OFF, and the fallbacks run only
      // without prefs.
      Playlist.RepeatMode mode = null;
      SharedPreferences prefs = this.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
      if (prefs != null) {
         mode = Playlist.RepeatMode.valueOf(prefs.getString(FLD_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
      }
      if (mode == null) {
         if (this.playlist != null) {
            mode = this.playlist.repeatMode;
         }
         else if (this.audioService != null) {
            mode = this.audioService.getRepeatMode();
         }
         else {
            mode = Playlist.RepeatMode.OFF;
         }
      }
      return mode;
   }
	
   private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener,
               DialogInterface.OnCancelListener cancelListener) {
      // One listener serves both buttons and tells them apart by the which argument; a back press
      // goes to cancelListener.
      new AlertDialog.Builder(this)
         .setMessage(msg)
         .setPositiveButton(android.R.string.ok, listener)
         .setNegativeButton(android.R.string.cancel, listener)
         .setOnCancelListener(cancelListener)
         .create().show();
   }
	
   // type is the context menu group of the requested sound
   private void requestStoragePermission(int type, int position) {
      this.permissionType = type;
      this.permissionPosition = position;
      // With the grant already held, the sound is set at once and the stash cleared. Without it,
      // the group is the request code, which onRequestPermissionsResult maps back to a ringtone
      // type; a rationale dialog comes first when the system asks for one.
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            this.showConfirmDialog(this.getString(R.string.file_save_permission_request),
               new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                     switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                           ActivityCompat.requestPermissions(Audio93484.this,
                              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio93484.this.permissionType);
                           break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                           Audio93484.this.permissionType = -1;
                           Audio93484.this.permissionPosition = -1;
                           break;
                     }
                  }
               },
               new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                     Audio93484.this.permissionType = -1;
                     Audio93484.this.permissionPosition = -1;
                  }
               });
         }
         else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
         }
      }
      else {
         switch (type) {
            case GROUP_RINGTONE:
               this.setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
               break;
            case GROUP_NOTIFICATION_SOUND:
               this.setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case GROUP_ALARM_SOUND:
               this.setAsRingtone(position, RingtoneManager.TYPE_ALARM);
               break;
            default:
               break;
         }
         this.permissionType = -1;
         this.permissionPosition = -1;
      }
   }
	
   private void requestWriteSettingsPermission(int type, int position) {
      // Explains the need, then opens the system write-settings screen for this package;
      // onActivityResult picks up the stashed request on return. Decline or cancel clears the
      // stash.
      this.permissionType = type;
      this.permissionPosition = position;
      this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
         new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                     Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                     // The package uri makes the settings screen open for this app alone.
                     intent.setData(Uri.parse("package:com.fennorex.ajmalmatkhotbamsmoaa"));
                     Audio93484.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                     break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                     Audio93484.this.permissionType = -1;
                     Audio93484.this.permissionPosition = -1;
                     break;
               }
            }
         },
         new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
               Audio93484.this.permissionType = -1;
               Audio93484.this.permissionPosition = -1;
            }
         });
   }
	
   // ringtoneType is a RingtoneManager type
   private void setAsRingtone(int position, int ringtoneType) {
      // Checks in order that storage is mounted, a playlist exists, the position is valid, the
      // item is not a stream and, for a ringtone, that telephony exists. Each failed check shows
      // its own toast; otherwise SetRingtoneService gets the item, folder and type.
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
         if (this.playlist != null) {
            AudioItem item;
            if (this.playlist.isValidIndex(position)) {
               item = this.playlist.getItem(position);
            }
            else {
               item = null;
            }
            if (item != null) {
               if (item.type.isLiveStream()) {
                  Toast.makeText(this,
                     this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)),
                     Toast.LENGTH_LONG).show();
               }
               else if ((!this.hasTelephony()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               }
               else {
                  Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.SetRingtoneService.AUDIO_ITEM", item);
                  intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                  intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                  this.startService(intent);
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
         Toast.makeText(this,
            this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)),
            Toast.LENGTH_LONG).show();
      }
   }
	
   /**
    * Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are accepted; any other value throws
    * IllegalArgumentException.
    */
   private String getRingtoneTypeName(int ringtoneType) {
      String name;
      switch (ringtoneType) {
         case RingtoneManager.TYPE_RINGTONE:
            name = this.getString(R.string.ringtone);
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            name = this.getString(R.string.notification_sound);
            break;
         case RingtoneManager.TYPE_ALARM:
            name = this.getString(R.string.alarm_sound);
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
      return name;
   }
	
   private void showToast(final String msg) {
      // One Toast is reused, so quick mode toggles replace its text instead of queuing several
      // toasts; empty messages are ignored.
      if ((msg != null) && (msg.length() > 0)) {
         if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (this.toast != null) {
            this.toast.setText(msg);
            this.toast.show();
         }
      }
   }
	
   /**
    * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts while the
    * screen is started.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (!"com.fennorex.ajmalmatkhotbamsmoaa.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.fennorex.ajmalmatkhotbamsmoaa.SetRingtoneService.ERROR".equals(action);
         }
      }
   }
	
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         // Whether the service should receive the new list.
         boolean updateService = true;
         String action = intent.getAction();
         if ("com.fennorex.ajmalmatkhotbamsmoaa.Audio93484.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // The service is updated only when it holds no playlist or one that matches the
            // current field; a service busy with another list is left alone. The check runs
            // against the old list, before the loaded one replaces it.
            if ((Audio93484.this.audioService == null)
                  || ((Audio93484.this.audioService.getPlaylist() != null) && (!Audio93484.this.audioService.getPlaylist().isSamePlaylist(Audio93484.this.playlist)))) {
               updateService = false;
            }
            // The stored modes override whatever the loaded file held.
            Playlist.RepeatMode repeatMode = Audio93484.this.getRepeatModePref();
            Playlist.ShuffleMode shuffleMode = Audio93484.this.getShuffleModePref();
            Playlist loaded = Audio93484_PlaylistManager.getCurrentPlaylist();
            if (loaded != null) {
               Audio93484.this.playlist = loaded;
               Audio93484.this.playlist.repeatMode = repeatMode;
               Audio93484.this.playlist.shuffleMode = shuffleMode;
               Audio93484.this.syncServicePlaylist(Audio93484.this.playlist);
               Audio93484.this.refreshList();
               Audio93484.this.updateModeButtons();
               // The loaded list is written back at once through the manager.
               Audio93484.this.savePlaylistFile();
               if (updateService) {
                  Audio93484.this.audioService.setPlaylist(Audio93484.this.playlist);
                  Audio93484.this.audioService.startIndex = 0;
               }
               Audio93484.this.updateSeekBar();
               // A paused current track starts blinking again, since the controls were redone for
               // the new list.
               if ((Audio93484.this.audioService != null) && (Audio93484.this.isPlayingCurrent())
                     && (Audio93484.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
                  Audio93484.this.startBlinking();
               }
            }
         }
         else if ("com.fennorex.ajmalmatkhotbamsmoaa.Audio93484.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No usable saved file, so the list is built from scratch.
            Audio93484.this.expandPlaylist();
         }
         else if ("com.fennorex.ajmalmatkhotbamsmoaa.Audio93484.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            if ((Audio93484.this.audioService == null)
                  || ((Audio93484.this.audioService.getPlaylist() != null) && (!Audio93484.this.audioService.getPlaylist().isSamePlaylist(Audio93484.this.playlist)))) {
               updateService = false;
            }
            Playlist.RepeatMode repeatMode = Audio93484.this.getRepeatModePref();
            Playlist.ShuffleMode shuffleMode = Audio93484.this.getShuffleModePref();
            Playlist expanded = Audio93484_PlaylistManager.getCurrentPlaylist();
            if (expanded != null) {
               Audio93484.this.playlist = expanded;
               Audio93484.this.playlist.repeatMode = repeatMode;
               Audio93484.this.playlist.shuffleMode = shuffleMode;
               Audio93484.this.syncServicePlaylist(Audio93484.this.playlist);
               Audio93484.this.refreshList();
               Audio93484.this.updateModeButtons();
               if (updateService) {
                  Audio93484.this.audioService.setPlaylist(Audio93484.this.playlist);
                  Audio93484.this.audioService.startIndex = 0;
               }
            }
            // The spinner stops even when the manager had no list to give.
            Audio93484.this.hideRefreshProgress();
         }
         else if ((!"com.fennorex.ajmalmatkhotbamsmoaa.Audio93484.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
               && ("com.fennorex.ajmalmatkhotbamsmoaa.Audio93484.PlaylistManager.broadcast.ERROR".equals(action))) {
            // Only an ERROR with a STATUS extra is looked at; a PLAYLIST_SAVED broadcast is
            // ignored.
            String statusName = intent.getStringExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.STATUS");
            if (statusName != null) {
               // A status name that PlaylistStatus does not define is ignored. Only
               // ERROR_EXPANDING has an effect here: it stops the refresh spinner.
               PlaylistStatus status;
               try {
                  status = PlaylistStatus.valueOf(statusName);
               }
               catch (IllegalArgumentException e) {
                  return;
               }
               switch (status) {
                  case ERROR_EXPANDING:
                     Audio93484.this.hideRefreshProgress();
                     break;
                  default:
                     break;
               }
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
      /**
       * Every broadcast is ignored unless the service plays this screen's playlist, so another
       * list's playback does not move these controls.
       */
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (Audio93484.this.isPlayingCurrent()) {
            if ("com.fennorex.ajmalmatkhotbamsmoaa.broadcast.STATE_CHANGED".equals(action)) {
               String stateStr = intent.getStringExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.STATE");
               intent.getIntExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.PLAYER_TYPE", 0);
               // A STATE extra that is missing or not a PlaybackState name is ignored.
               AudioService.PlaybackState state;
               try {
                  state = AudioService.PlaybackState.valueOf(stateStr);
               }
               catch (IllegalArgumentException | NullPointerException e) {
                  return;
               }
               switch (state) {
                  // Preparing shows the service's title, shows the pause button and resets the bar
                  // and label to the start.
                  case Preparing:
                     if (Audio93484.this.audioService != null) {
                        Audio93484.this.setTrackTitle(Audio93484.this.audioService.getNowPlayingText());
                     }
                     Audio93484.this.updatePlayPauseButtons(true);
                     Audio93484.this.stopBlinking();
                     if (Audio93484.this.seekBar != null) {
                        Audio93484.this.seekBar.setProgress(0);
                     }
                     Audio93484.this.setCurrentTime("0:00");
                     break;
                  case Stopped:
                     Audio93484.this.resetSeekBar();
                     Audio93484.this.updatePlayPauseButtons(false);
                     Audio93484.this.stopBlinking();
                     // A stop clears the title unless it already reads no_track.
                     if ((Audio93484.this.statusText != null) &&
                        (!Audio93484.this.statusText.equals(Audio93484.this.getString(R.string.no_track)))) {
                        Audio93484.this.setTrackTitle("");
                     }
                     break;
                  case Playing:
                     // updateSeekBar also restarts the one-second poll.
                     Audio93484.this.updateSeekBar();
                     Audio93484.this.updatePlayPauseButtons(true);
                     Audio93484.this.stopBlinking();
                     break;
                  case Paused:
                     Audio93484.this.updatePlayPauseButtons(false);
                     // A pause keeps the play button visible and starts the blink.
                     Audio93484.this.startBlinking();
                     break;
                  default:
                     break;
               }
               // The list redraws after every known state change so the row indicators follow.
               RecyclerView.Adapter adapter = Audio93484.this.recycler.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
            else if ("com.fennorex.ajmalmatkhotbamsmoaa.broadcast.POSITION_CHANGED".equals(action)) {
               if (Audio93484.this.seekBar != null) {
                  // A missing SEEK_POSITION extra moves the bar to 0.
                  int curPos = intent.getIntExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.SEEK_POSITION", 0);
                  Audio93484.this.seekBar.setProgress(curPos);
                  Audio93484.this.setCurrentTime(TimeFormatter.format(curPos));
               }
            }
            else if ("com.fennorex.ajmalmatkhotbamsmoaa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
               String nowPlayingText = intent.getStringExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.NOW_PLAYING_TEXT");
               // Empty text shows no_track. While stopped, new text is blanked unless the title
               // already reads no_track.
               if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                  nowPlayingText = Audio93484.this.getString(R.string.no_track);
               }
               else if ((Audio93484.this.audioService != null) && (Audio93484.this.audioService.getState() == AudioService.PlaybackState.Stopped)
                     && (Audio93484.this.statusText != null)
                     && (!Audio93484.this.statusText.equals(Audio93484.this.getString(R.string.no_track)))) {
                  nowPlayingText = "";
               }
               Audio93484.this.setTrackTitle(nowPlayingText);
            }
            else if ((!"com.fennorex.ajmalmatkhotbamsmoaa.broadcast.TRACK_CHANGED".equals(action))
                  && ("com.fennorex.ajmalmatkhotbamsmoaa.broadcast.ERROR".equals(action))) {
               // An ERROR message replaces the title; TRACK_CHANGED is received but ignored here.
               String message = intent.getStringExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.ERROR_MESSAGE");
               if (message != null) {
                  Audio93484.this.setTrackTitle(message);
               }
            }
         }
      }
   }
	
   // brings the cache states of the playlist items in line with the player
   final class CacheSyncTask extends AsyncTask {
      Audio93484 activity;

      /**
       * Runs in the background and calls the cache service directly. It returns whether any record
       * changed, so onPostExecute redraws the list only then.
       */
      @Override
      protected final Object doInBackground(Object[] params) {
         boolean changed;
         if ((this.activity.playlist != null) && (this.activity.cacheService != null)) {
            // Both cache settings are read once per run, not per row.
            boolean deleteEnabled = CacheSettings.isDeleteEnabled();
            boolean downloadAllowed = CacheSettings.isResumeDownloadsEnabled();
            if (this.activity.audioService != null) {
               boolean isCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
               // With another list playing, the current item becomes AudioItem.empty(), and
               // isCurrentItem is also gated by isCurrentPlaylist below.
               AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
               int count = this.activity.playlist.size();
               changed = false;
               // Cancellation is checked before each row, so onStop ends the loop between rows.
               for (int i = 0; (i < count) && (!this.isCancelled()); i++) {
                  AudioItem item = this.activity.playlist.getItem(i);
                  if (item != null) {
                     String path = item.uri;
                     boolean isCurrentItem = item.isSameAs(currentItem);
                     if (this.activity.cacheService.containsItem(path)) {
                        CacheItem cacheItem = this.activity.cacheService.getItem(path);
                        // A record marked downloaded loses its flag unless deletion is enabled and
                        // the file still exists. For example, with delete disabled every
                        // downloaded flag is cleared.
                        if ((cacheItem.downloaded) && !((deleteEnabled) && (this.activity.cachedFileExists(path)))) {
                           this.activity.cacheService.setItemFlag(path, false);
                           changed = true;
                        }
                        CacheItem.CacheState state = cacheItem.state;
                        // A queued download is resumed only when resuming is allowed and the item
                        // is cacheable and not a stream.
                        if ((downloadAllowed) && (state == CacheItem.CacheState.QUEUED)) {
                           if ((item.isCacheable()) && (!item.type.isLiveStream())) {
                              this.activity.cacheService.download(item.uri, false, false);
                           }
                        }
                        else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && ((!isCurrentPlaylist) || (!isCurrentItem))) {
                           this.activity.cacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }
                     // The current row gets the live status: STREAMING or PLAYING while playing,
                     // PAUSED while paused; a stopped player leaves it as it is.
                     if ((isCurrentPlaylist) && (isCurrentItem)) {
                        if (this.activity.audioService.isPlaying()) {
                           if (this.activity.audioService.isStreaming()) {
                              this.activity.cacheService.setItemStatus(path, CacheItem.CacheState.STREAMING);
                              changed = true;
                           }
                           else {
                              this.activity.cacheService.setItemStatus(path, CacheItem.CacheState.PLAYING);
                              changed = true;
                           }
                        }
                        else if (this.activity.audioService.isPaused()) {
                           this.activity.cacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
                           changed = true;
                        }
                     }
                  }
               }
            }
            else {
               // Without a player only the downloaded flags are checked, by the same rule as
               // above.
               int count = this.activity.playlist.size();
               changed = false;
               for (int i = 0; (i < count) && (!this.isCancelled()); i++) {
                  AudioItem item = this.activity.playlist.getItem(i);
                  if (item != null) {
                     String path = item.uri;
                     if ((this.activity.cacheService.containsItem(path)) && (this.activity.cacheService.getItem(path).downloaded)
                           && !((deleteEnabled) && (this.activity.cachedFileExists(path)))) {
                        this.activity.cacheService.setItemFlag(path, false);
                        changed = true;
                     }
                  }
               }
            }
         }
         else {
            changed = false;
         }
         return changed;
      }

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final void onPostExecute(Object result) {
         // The cast relies on doInBackground returning a Boolean. A canceled task or an unchanged
         // result leaves the list as it is.
         Boolean changed = (Boolean)result;
         if ((!this.isCancelled()) && (changed) && (this.activity.recycler != null)) {
            RecyclerView.Adapter adapter = this.activity.recycler.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }
}
