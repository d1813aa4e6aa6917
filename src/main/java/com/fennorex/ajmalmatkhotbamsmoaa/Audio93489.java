/*
 * Shows one screen's audio playlist as a list with a playback control bar, playing tracks through
 * a bound AudioService and caching them through a bound AudioCacheService. The playlist is either
 * built at once from resource arrays or, when it is expandable, loaded or expanded by
 * Audio93489_PlaylistManager, whose answers arrive as broadcasts to PlaylistManagerReceiver.
 * AudioServiceReceiver updates the seek bar, title, buttons and blinking time label, but only
 * while the service holds this playlist. Row context menus set a track as a system sound after a
 * write-settings then storage-permission chain, share it, show its metadata, or manage its cache
 * entry.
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

/**
 * Acts as the click listener for every control button wired in onCreate and as the adapter's
 * row-click and context-menu listener, so user actions funnel into onClick, onItemClick,
 * onCreateContextMenu and onContextItemSelected.
 */
public class Audio93489 extends AndromoActivity
  implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
  protected RecyclerView recyclerView;
  /**
   * Created in onCreate. saveListPosition reads the first fully visible row from it, and
   * updateList scrolls back to the saved row through it.
   */
  protected LinearLayoutManager layoutManager;
  /**
   * -1 means not yet resolved. onCreate replaces it with AppUtils.getAppId, and both share paths
   * pass it to AppUtils.getAppName to build the fallback text when no track text is available.
   */
  int defaultTitle = -1;

  private static boolean trackingEnabled = true;
  /**
   * Static, so one helper serves every instance; isParentReachable is where this class uses it.
   */
  private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
  private int toolbarColor;
  /**
   * Set true in onRetainCustomNonConfigurationInstance, which runs when the activity is recreated
   * for a configuration change, and reset to false in every onPause.
   */
  private boolean configChanging;
  /**
   * The list this screen shows. It stays null until onCreate builds it from resources or a
   * PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast supplies it, so most methods check it for null
   * first. onServiceConnected may replace it with the service's own instance when both describe
   * the same playlist.
   */
  private Playlist currentPlaylist;
  /**
   * While true, the next onServiceConnected or updateList starts track 0 and then clears it;
   * onCreate resets it to false.
   */
  private boolean pendingPlay;
  /**
   * Pending sound action and row, -1 when none. Together they carry a ringtone (1), notification
   * (2) or alarm (3) request across the write-settings screen and the permission dialogs, and they
   * are cleared once the request ends in any way.
   */
  private int pendingRequestCode = -1;
  private int pendingItemIndex = -1;

  /**
   * Created with the activity on the main thread, so runnables posted from metadata callbacks run
   * on that thread, where dialogs are shown and removed.
   */
  private final Handler handler = new Handler();
  /**
   * Read again in each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * One Toast is kept and its text replaced in showToast, so mode-change messages reuse a single
   * toast object.
   */
  private Toast toast = null;

  /**
   * applyColors overwrites both. primaryColor tints the play, pause, previous and next icons, the
   * title and time labels and the active shuffle and repeat indicators; secondaryColor tints the
   * inactive indicators.
   */
  private int primaryColor = -536870913;
  private int secondaryColor = -536870913;

  /**
   * Looked up lazily and kept; updatePlayPause swaps their visibility.
   */
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * serviceBound is set only by onServiceConnected. serviceBinding is set before each bindService
   * of the audio connection, so onStart does not bind a second time and onStop knows there is a
   * binding to release, even one that has not connected yet.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;

  /**
   * The three sound flags and shareEnabled decide both which context menu entries appear and
   * whether the chosen action runs; shareMenuEnabled decides whether the toolbar share item stays
   * or is removed.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;
  /**
   * Set from the binder in onServiceConnected and cleared only in onDestroy, so it keeps its
   * reference across a disconnect.
   */
  private AudioService audioService;
  /**
   * Set when the cache service connects. While it is null, the cache actions send intents to the
   * service instead, or do nothing.
   */
  private AudioCacheService cacheService;
  private CacheSession cacheSession;
  private boolean cacheBound;
  /**
   * Each receiver field is non-null exactly while its receiver is registered: onStart creates and
   * registers it, onStop unregisters it and sets the field back to null.
   */
  private PlaylistManagerReceiver playlistManagerReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Created anew for each cache connection and cancelled in onStop.
   */
  private CacheSyncTask syncTask;
  /**
   * Inflated by onCreateDialog(2); onPrepareDialog fills its rows and onSaveInstanceState reads
   * its scroll offset.
   */
  private View infoView;
  /**
   * Vertical scroll offset of the info dialog's scroll view. showTrackInfo resets it to 0 for new
   * info; it survives recreation through the bundle and is reapplied by a posted scrollTo in
   * onPrepareDialog.
   */
  int infoScrollY;
  /**
   * True from showTrackInfo until the info dialog is dismissed with OK or cancelled;
   * onPrepareDialog fills the dialog only while it is true.
   */
  boolean showingTrackInfo;
  /**
   * The six track info strings are filled by setTrackInfo, shown by onPrepareDialog and carried
   * across recreation in the bundle.
   */
  String trackTitle;
  String trackAlbum;
  String trackArtist;
  String trackYear;
  String trackShoutcast;
  String trackDescription;
  /**
   * The item whose info is being fetched; non-null means a fetch is pending. It is saved as a
   * parcel so onCreate can tell a fetch was in flight, and onPrepareDialog(3) reads it to start
   * the fetch.
   */
  AudioItem pendingItem;
  /**
   * The running metadata fetch, cancelled when the progress dialog is cancelled or the activity is
   * destroyed, and cleared by showTrackInfo.
   */
  MetadataTask metadataTask;
  /**
   * Uri of the last live stream whose metadata fetch failed. It is volatile because the error
   * callback writes it and hasNewHtml reads it.
   */
  volatile String lastBadHtml;
  /**
   * Visibility the next blink tick gives the current time label.
   */
  private boolean blinkVisible = false;
  /**
   * Views are found lazily and cached. onStop clears titleView and seekBar, and playTrack clears
   * titleView, so the next updateSeekBar looks them up again and rewrites the title from the
   * service.
   */
  private TextView titleView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private SeekBar seekBar;
  /**
   * Whether the options menu keeps its refresh item; true only for an expandable playlist, and
   * carried across recreation.
   */
  private boolean needRefreshAction;
  private boolean playlistExpandable;
  /**
   * Set when showProgress runs before the options menu exists; onCreateOptionsMenu replays
   * showProgress once refreshItem is known.
   */
  private boolean progressPending;
  /**
   * The refresh menu item, or null when the menu has none; showProgress and hideProgress swap its
   * action view.
   */
  private MenuItem refreshItem;
  /**
   * Display rotation recorded in onCreate, -1 until then.
   */
  private int lastRotation = -1;
  /**
   * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
   * the bundle and compared with the no_track placeholder before the title is cleared on stop.
   */
  private String statusText;

  private ServiceConnection audioConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder must be a ServiceBinder whose serviceRef holds an AudioService; any other
      // binder makes these casts throw ClassCastException.
      Audio93489.this.audioService = ((AudioService)((ServiceBinder)binder).serviceRef.get());
      Audio93489.this.serviceBound = true;

      // The seek bar can reflect real progress only once the service reference exists.
      Audio93489.this.updateSeekBar();

      // A paused service keeps the time label steady instead of blinking.
      if (Audio93489.this.audioService.getState() == AudioService.PlaybackState.Paused)
        Audio93489.this.stopBlinking();
      if ((Audio93489.this.currentPlaylist != null) && (Audio93489.this.audioService != null)) {
        Playlist servicePlaylist = Audio93489.this.audioService.getPlaylist();

        // A service holding a non-empty copy of this same playlist is adopted, so the list shows
        // the service's current track and state. A different non-empty playlist is left untouched.
        // An empty or missing one receives this screen's playlist with autoplay off, so nothing
        // starts by itself.
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
          if (Audio93489.this.currentPlaylist.isSamePlaylist(servicePlaylist)) {
            Audio93489.this.currentPlaylist = servicePlaylist;
            Audio93489.this.audioService.startIndex = 0;
            Audio93489.this.audioService.setAutoPlay(false);
            AudioListAdapter adapter = (AudioListAdapter)Audio93489.this.recyclerView.getAdapter();
            if (adapter != null)
              adapter.setPlaylist(servicePlaylist);
          }
        } else {
          Audio93489.this.audioService.setPlaylist(Audio93489.this.currentPlaylist);
          Audio93489.this.audioService.startIndex = 0;
          Audio93489.this.audioService.setAutoPlay(false);
        }
        // Starts track 0 when a play was asked for before the service connected.
        if (Audio93489.this.pendingPlay) {
          Audio93489.this.playTrack(0);
          Audio93489.this.pendingPlay = false;
        }
      }
      // The shuffle and repeat indicators are refreshed because the playlist may just have been
      // replaced.
      Audio93489.this.updateIcons();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the flag is cleared; audioService keeps its reference until onDestroy.
      Audio93489.this.serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      // The cache file is selected as soon as the service connects, and the list's cache entries
      // are then brought in line with it. A disconnect drops the cache session.
      Audio93489.this.cacheService = ((AudioCacheService)((ServiceBinder)binder).serviceRef.get());
      Audio93489.this.cacheBound = true;
      Audio93489.this.cacheService.selectCacheFile("Audio93489_cache.dat");
      // A new task is needed for each connection because an AsyncTask instance can be executed
      // only once.
      Audio93489.this.syncTask = new CacheSyncTask();
      // The task reads the activity's playlist and services through this field, so it must be set
      // before execute.
      Audio93489.this.syncTask.activity = Audio93489.this;
      Audio93489.this.syncTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      Audio93489.this.cacheBound = false;
      Audio93489.this.cacheSession = null;
    }
  };

  // Toggles the current time label on each tick while blinking.
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run() {
      // INVISIBLE keeps the label's space, so the controls row does not shift while blinking.
      if (Audio93489.this.currentTimeView != null) {
        if (Audio93489.this.blinkVisible)
          Audio93489.this.currentTimeView.setVisibility(View.VISIBLE);
        else
          Audio93489.this.currentTimeView.setVisibility(View.INVISIBLE);
        // Flipping after each tick makes two ticks one full on-and-off cycle.
        Audio93489.this.blinkVisible = (!Audio93489.this.blinkVisible);
      }
    }
  });

  /**
   * Polls the service once a second and reposts itself only while the service reports playing, so
   * pausing or stopping ends the loop until updateSeekBar posts it again.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run() {
      if (Audio93489.this.audioService == null) {
        return;
      }
      if (Audio93489.this.seekBar == null) {
        return;
      }
      int position = Audio93489.this.audioService.getPosition();
      // -1 means the service has no position, and the label then reads 0:00 instead of a formatted
      // time.
      if (position != -1) {
        Audio93489.this.seekBar.setProgress(position);
        Audio93489.this.setCurrentTime(TimeFormatter.format(position));
      } else {
        Audio93489.this.seekBar.setProgress(position);
        Audio93489.this.setCurrentTime("0:00");
      }
      if (Audio93489.this.audioService.isPlaying())
        Audio93489.this.seekBar.postDelayed(Audio93489.this.progressUpdater, 1000L);
    }
  };

  /**
   * Builds "title (artist, album, year)", leaving out empty parts. For example, title "Song",
   * artist "A", year "1999" and no album give "Song (A, 1999)". Tracks with a public uri add a
   * space and their uri. With no title the uri is used, and with neither the text is empty. The
   * result is always wrapped in listening_to.
   */
  private String getShareText(AudioItem item)
  {
    String text;

    // A null item gives listening_to wrapped around an empty string.
    if (item != null) {
      text = item.title;
      if ((text != null) && (text.length() > 0)) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;

        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);

        if (hasArtist || hasAlbum || hasYear) {
          text = text + " (";
          // Parts are joined with ", " in the order artist, album, year. Example: album "B" and
          // year "2001" without an artist give "Song (B, 2001)"; artist "A" alone gives "Song
          // (A)".
          if (hasArtist) {
            text = text + artist;
            if (hasAlbum) {
              text = text + ", " + album;
            }
            if (hasYear)
              text = text + ", " + year;
          } else if (hasAlbum) {
            text = text + album;
            if (hasYear)
              text = text + ", " + year;
          } else if (hasYear) {
            text = text + year;
          }
          text = text + ")";
        }
        if (item.hasPublicUri())
          text = text + (text.length() > 0 ? " " : "") + item.uri;
      }
      else if ((item.uri != null) && (item.uri.length() > 0)) {
        text = item.uri;
      } else {
        text = "";
      }
    } else {
      text = "";
    }
    return getString(R.string.listening_to, text);
  }

  /**
   * pendingRequestCode and pendingItemIndex are stored before asking, so
   * onRequestPermissionsResult knows which action and row to finish. If permission is already
   * granted, the action runs at once and the pending state is cleared.
   */
  private void requestStoragePermission(int requestCode, int itemIndex)
  {
    this.pendingRequestCode = requestCode;
    this.pendingItemIndex = itemIndex;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // When the system says a rationale should be shown, the explanation dialog comes first, and
      // its OK button makes the real request with the stored request code.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            // Any answer other than positive, and any cancel, drops the pending request.
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              ActivityCompat.requestPermissions(Audio93489.this,
                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                Audio93489.this.pendingRequestCode);
              break;
            case DialogInterface.BUTTON_NEGATIVE:
            default:
              Audio93489.this.pendingRequestCode = -1;
              Audio93489.this.pendingItemIndex = -1;
              break;
            }
          }
        }
        , new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            Audio93489.this.pendingRequestCode = -1;
            Audio93489.this.pendingItemIndex = -1;
          }
        });
      }
      else {
        // Without a rationale the system prompt opens directly; its answer comes back in
        // onRequestPermissionsResult under the same request code.
        ActivityCompat.requestPermissions(this,
          new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
          requestCode);
      }
    }
    else {
      // Request codes map to sound types: 1 → ringtone, 2 → notification, 3 → alarm.
      // onRequestPermissionsResult uses the same mapping.
      switch (requestCode) {
      case 1:
        setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE); break;
      case 2:
        setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION); break;
      case 3:
        setAsSound(itemIndex, RingtoneManager.TYPE_ALARM); break;
      default:
        break;
      }

      this.pendingRequestCode = -1;
      this.pendingItemIndex = -1;
    }
  }

  /**
   * Asks Audio93489_PlaylistManager to load the playlist saved in Audio93489_playlist.json,
   * passing maxAge in milliseconds. The reply arrives as PLAYLIST_LOADED, which adopts the
   * manager's playlist, or PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
   */
  private void loadPlaylist(long maxAge)
  {
    Intent intent = new Intent("com.fennorex.ajmalmatkhotbamsmoaa.Audio93489.PlaylistManager.action.LOAD",
      null, this, Audio93489_PlaylistManager.class);
    intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.FILENAME",
      "Audio93489_playlist.json");
    intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * Null or empty metadata leaves only the item title and a blank stream block. Otherwise the
   * description follows the title after two line separators. The stream block, for a live stream
   * only, has one line each for status, current/unique listeners, peak, max and bitrate.
   */
  private void setTrackInfo(AudioItem item, TrackMetadata metadata)
  {
    // The comparison with TrackMetadata.empty() is by reference, so only that same object counts
    // as empty here.
    if ((metadata == null) || (metadata == TrackMetadata.empty())) {
      this.trackTitle = item.title;
      this.trackShoutcast = "";
    } else {
      String lineSeparator = System.getProperty("line.separator");
      if (metadata.getDescription().length() > 0) {
        // Example: title "Talk" and description "Notes" give "Talk", two line separators, then
        // "Notes".
        this.trackTitle = (item.title + lineSeparator + lineSeparator + metadata.getDescription());
      } else {
        this.trackTitle = item.title;
      }
      // An online value other than 0 picks the online string; the other five values fill formatted
      // resource strings, one per line.
      this.trackShoutcast = ((metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate, metadata.bitrate));
    }

    // A file's or an asset's tags carry no stream status.
    if (!item.type.isLiveStream())
      this.trackShoutcast = "";

    // Artist, album and year come from a file's or an asset's tags. A stream's result has none, so
    // onPrepareDialog hides those rows for it.
    this.trackArtist = metadata != null ? metadata.artist : "";
    this.trackAlbum = metadata != null ? metadata.album : "";
    this.trackYear = metadata != null ? metadata.year : "";
    // The description row always comes from the item itself, while a metadata description, when
    // present, is appended to the title instead.
    this.trackDescription = item.description;
  }

  /**
   * Runs when a metadata fetch ends. The task and pending item are cleared at once, then the
   * dialog work is posted to the handler: removeDialog(3) discards the progress dialog so a later
   * showDialog(3) builds and prepares a fresh one, and showDialog(2) makes onPrepareDialog fill
   * the info rows from the fields set just before.
   */
  private void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
  {
    this.metadataTask = null;

    this.pendingItem = null;

    if (this.handler == null)
      return;
    this.handler.post(new Runnable()
    {
      @Override
      public final void run() {
        Audio93489.this.removeDialog(3);
        Audio93489.this.setTrackInfo(item, metadata);
        Audio93489.this.infoScrollY = 0;
        Audio93489.this.showingTrackInfo = true;
        Audio93489.this.showDialog(2);
        Audio93489.this.hasNewHtml(item.uri);
      }
    });
  }

  /**
   * Hands a freshly loaded or expanded playlist to the service while keeping its place. With no
   * service or no playlist it does nothing. If the service's playlist differs from currentPlaylist
   * and is a different playlist altogether, the service is left alone; otherwise the current index
   * is taken over from the service and the playback state copied before the handover.
   */
  private void syncServicePlaylist(Playlist playlist)
  {
    if ((this.audioService == null) || (playlist == null))
      return;
    Playlist servicePlaylist = this.audioService.getPlaylist();
    if (servicePlaylist != null) {
      Playlist.prepareComparison();
      if (!servicePlaylist.isEqualTo(this.currentPlaylist)) {
        if (!servicePlaylist.isSamePlaylist(playlist)) {
          return;
        }
        // The service's own index is trusted only while it still points at the service's current
        // item; otherwise that item is looked up in the new playlist, first as an item, then by
        // uri. Example: a playing track that moved from row 2 to row 5 is found at 5. An index the
        // new playlist rejects leaves its current index unchanged.
        int index = servicePlaylist.getCurrentIndex();
        if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem()))) {
          AudioItem currentItem = this.audioService.getCurrentItem();
          if (currentItem != null) {
            index = playlist.indexOf(currentItem);
            if (index == -1) {
              index = playlist.indexOfUri(currentItem.uri);
            }
          } else {
            index = -1;
          }
        }
        if (playlist.isValidIndex(index)) {
          playlist.setCurrentIndex(index);
        }
      }
      playlist.playbackState = this.audioService.getState();
    }
    this.audioService.setPlaylist(playlist);
    this.audioService.startIndex = 0;
  }

  private void setTrackTitle(String title)
  {
    // Recorded before the view lookup, so the text survives in the bundle even when the layout has
    // no title view yet.
    this.statusText = title;
    if (this.titleView == null)
      this.titleView = ((TextView)findViewById(R.id.track_title));
    if (this.titleView != null)
      this.titleView.setText(title);
  }

  /**
   * Reads REPEAT_MODE from the shared "AudioActivity" preferences file, defaulting to OFF. Since
   * getString supplies a default, the playlist and service fallbacks apply only when no
   * preferences object is returned. A stored name that is not a RepeatMode constant makes valueOf
   * throw IllegalArgumentException.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode repeatMode = null;

    SharedPreferences preferences = getSharedPreferences("com.fennorex.ajmalmatkhotbamsmoaa.AudioActivity", MODE_PRIVATE);
    if (preferences != null) {
      repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (repeatMode == null) {
      if (this.currentPlaylist != null) repeatMode = this.currentPlaylist.repeatMode; else
        repeatMode = this.audioService != null ? this.audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
    }
    return repeatMode;
  }

  /**
   * Same lookup as getRepeatMode, for PLAYLIST_MODE with a SEQUENTIAL default, and with the same
   * valueOf rule for unknown stored names.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode shuffleMode = null;

    SharedPreferences preferences = getSharedPreferences("com.fennorex.ajmalmatkhotbamsmoaa.AudioActivity", MODE_PRIVATE);
    if (preferences != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (shuffleMode == null) {
      if (this.currentPlaylist != null) shuffleMode = this.currentPlaylist.shuffleMode; else
        shuffleMode = this.audioService != null ? this.audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
  }

  /**
   * A NO_POSITION result (no row fully visible) is stored as 0. These keys go to the activity's own
   * preferences, not the shared file that holds the shuffle and repeat modes.
   */
  private void saveListPosition()
  {
    if (this.layoutManager == null)
      return;
    int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
    if (position == RecyclerView.NO_POSITION) {
      position = 0;
    }
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putInt("listIndex", position);
        if (this.currentPlaylist != null) {
          // The playlist's playbackState must be non-null here, since name() is called on it.
          editor.putString("playerState", this.currentPlaylist.playbackState.name());
          editor.putInt("currentTrack", this.currentPlaylist.getCurrentIndex());
        }
        // commit writes synchronously, so the values are stored before onPause returns.
        editor.commit();
      }
    }
  }

  /**
   * False when the cache service is not bound or the uri is null or empty; otherwise asks the
   * service for the item's cache path and checks that the file exists on disk.
   */
  private boolean cachedFileExists(String uri)
  {
    return (this.cacheService != null) && (uri != null) && (uri.length() > 0) && (new File(this.cacheService.getItemPath(uri)).exists());
  }

  /**
   * False for a null uri or for the stream recorded in lastBadHtml. Example: after a failed fetch
   * for stream X, the next info request for X shows the title alone at once instead of fetching
   * again.
   */
  private boolean hasNewHtml(String uri)
  {
    return (uri != null) && (!uri.equals(this.lastBadHtml));
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected void onToolbarSwatchReady(int swatchColor, int titleColor)
  {
    // -1 means no swatch, and the controls bar then keeps its background.
    if (swatchColor != -1)
    {
      this.toolbarColor = swatchColor;
      LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
      if (controls != null)
        controls.setBackgroundColor(this.toolbarColor);
    }
    // A titleColor of -1 makes applyColors fall back to the toolbar theme's active color.
    applyColors(titleColor);
  }

  /**
   * Resolves primaryColor from the argument, or from the toolbar theme's active color when the
   * argument is -1, then derives secondaryColor as the theme's inactive color for that primary, or
   * primary itself when the theme attribute is unset (resource id 0). SRC_IN keeps each icon's
   * shape and fills it with the color. Views missing from the layout are skipped.
   */
  private void applyColors(int color)
  {
    if (color == -1)
    {
      int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (themeResId != 0) {
        this.primaryColor = ThemeUtils.getActiveColor(ThemeUtils.getThemeStyle(this, themeResId));
      }
    }
    else {
      this.primaryColor = color;
    }
    this.secondaryColor = this.primaryColor;
    int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (themeResId != 0) {
      this.secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, themeResId), this.primaryColor);
    }
    ImageView playIcon = (ImageView)findViewById(R.id.play);
    if (playIcon != null) {
      playIcon.setColorFilter(this.primaryColor,
        PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
    if (pauseIcon != null) {
      pauseIcon.setColorFilter(this.primaryColor,
        PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitleText = (TextView)findViewById(R.id.track_title);
    if (trackTitleText != null) {
      trackTitleText.setTextColor(this.primaryColor);
    }
    TextView currentTimeText = (TextView)findViewById(R.id.time_current);
    if (currentTimeText != null)
      currentTimeText.setTextColor(this.primaryColor);
    ImageView prevIcon = (ImageView)findViewById(R.id.prev);
    if (prevIcon != null) {
      prevIcon.setColorFilter(this.primaryColor,
        PorterDuff.Mode.SRC_IN);
    }
    ImageView nextIcon = (ImageView)findViewById(R.id.next);
    if (nextIcon != null) {
      nextIcon.setColorFilter(this.primaryColor,
        PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleIcon != null) {
      shuffleIcon.setColorFilter(this.secondaryColor,
        PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatIcon != null) {
      repeatIcon.setColorFilter(this.secondaryColor,
        PorterDuff.Mode.SRC_IN);
    }
    TextView totalTimeText = (TextView)findViewById(R.id.time_total);
    if (totalTimeText != null) {
      totalTimeText.setTextColor(this.primaryColor);
    }
  }

  /**
   * Makes index the playlist's current track and, only when the adapter has an item there and the
   * service is connected, hands the playlist to the service and starts it with TRACK_INDEX. A
   * started service is not destroyed when the activity unbinds. If not yet bound, the bind's
   * onServiceConnected refreshes the seek bar; otherwise it is refreshed here.
   */
  private void playTrack(int index)
  {
    if (this.currentPlaylist != null)
      this.currentPlaylist.setCurrentIndex(index);
    AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
    AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
    if ((item != null) && (this.audioService != null)) {
      this.audioService.setPlaylist(this.currentPlaylist);
      this.audioService.startIndex = 0;
      this.audioService.setAutoPlay(false);
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.TRACK_INDEX", index);
      startService(intent);
      // Clearing the cached view makes updateSeekBar rewrite the title with the new track's
      // now-playing text.
      this.titleView = null;
      if (!this.serviceBound) {
        this.serviceBinding = true;
        bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
      } else
        updateSeekBar();
    }
  }

  /**
   * type must be RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM, matching
   * getSoundTypeName. External storage must report MEDIA_MOUNTED and live streams are rejected,
   * each with a toast.
   */
  private void setAsSound(int index, int type) {
    if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
      return;
    }
    if (this.currentPlaylist == null) {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    // An index outside the playlist is reported like a missing item.
    AudioItem item = this.currentPlaylist.isValidIndex(index) ? this.currentPlaylist.getItem(index) : null;
    if (item == null) {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
    }
    if (item.type.isLiveStream()) {
      Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
      return;
    }
    // Only ringtones need the hasTelephony check. Notification and alarm sounds go straight to
    // SetRingtoneService.
    if ((hasTelephony()) || (type != RingtoneManager.TYPE_RINGTONE)) {
      // The item, the playlist's folder and the sound type travel to SetRingtoneService in this
      // intent.
      Intent intent = new Intent(this, SetRingtoneService.class);
      intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.SetRingtoneService.AUDIO_ITEM",
        item);
      intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.SetRingtoneService.AUDIO_FOLDER",
        this.currentPlaylist.folder);
      intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.SetRingtoneService.RINGTONE_TYPE", type);
      startService(intent);
      return;
    }
    // Reached only for a ringtone on a device without telephony.
    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
  }

  /**
   * Throws IllegalArgumentException for any type other than TYPE_RINGTONE, TYPE_NOTIFICATION or
   * TYPE_ALARM.
   */
  private String getSoundTypeName(int type)
  {
    String name = null;
    switch (type) {
    case RingtoneManager.TYPE_RINGTONE:
      name = getString(R.string.ringtone); break;
    case RingtoneManager.TYPE_NOTIFICATION:
      name = getString(R.string.notification_sound); break;
    case RingtoneManager.TYPE_ALARM:
      name = getString(R.string.alarm_sound); break;
    default:
      throw new IllegalArgumentException("Invalid type: " + type);
    }
    return name;
  }

  /**
   * Builds a playlist from an expander carrying only this screen's id, modes and owner class,
   * publishes it through Audio93489_PlaylistManager.setCurrentPlaylist, and starts EXPAND with the
   * ids of the four track resource arrays and the file to save to afterwards. The spinner stays
   * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status calls hideProgress.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.fennorex.ajmalmatkhotbamsmoaa.Audio93489.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Audio93489_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.id = "Audio93489/playlist_525298_550641_93489";
    expander.autoMode = Playlist.AutoMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    Audio93489_PlaylistManager.setCurrentPlaylist(expander.build());

    intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.FILES_RES_ID", R.array.Audio93489_track_files);
    intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio93489_track_titles);
    intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio93489_track_descriptions);
    intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio93489_track_types);
    intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.FILENAME", "Audio93489_playlist.json");
    intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);

    showProgress();
  }

  /**
   * Replaces the refresh item's icon with an indeterminate progress view. Before the options menu
   * exists there is no item, so the request is remembered in progressPending and replayed by
   * onCreateOptionsMenu.
   */
  private void showProgress()
  {
    if (this.refreshItem != null) {
      MenuItemCompat.setActionView(this.refreshItem,
        R.layout.actionbar_indeterminate_progress);
      this.progressPending = false;
    } else {
      this.progressPending = true;
    }
  }

  /**
   * The label is made visible, so stopping in its hidden phase does not leave it hidden.
   */
  private void stopBlinking() {
    if (this.blinkTimer != null) {
      this.blinkTimer.stop();
    }
    if (this.currentTimeView != null) {
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void startBlinking()
  {
    // Both the timer and the label must exist; the label starts visible and the timer's ticks then
    // alternate it.
    if ((this.blinkTimer != null) && (this.currentTimeView != null)) {
      this.blinkTimer.start();
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * A null action view restores the refresh item's normal icon.
   */
  private void hideProgress() {
    if (this.refreshItem != null)
      MenuItemCompat.setActionView(this.refreshItem, null);
    this.progressPending = false;
  }

  /**
   * Stores the pending action, then asks the user to open the system write-settings screen for
   * this package. Request code 50 brings the answer to onActivityResult, which continues into
   * requestStoragePermission with the stored values; declining or cancelling clears them.
   */
  private void requestWriteSettings(int requestCode, int itemIndex)
  {
    this.pendingRequestCode = requestCode;
    this.pendingItemIndex = itemIndex;
    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
          intent.setData(Uri.parse("package:com.fennorex.ajmalmatkhotbamsmoaa"));
          Audio93489.this.startActivityForResult(intent, 50);
          break;
        case DialogInterface.BUTTON_NEGATIVE:
        default:
          Audio93489.this.pendingRequestCode = -1;
          Audio93489.this.pendingItemIndex = -1;
          break;
        }
      }
    }
    , new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog) {
        Audio93489.this.pendingRequestCode = -1;
        Audio93489.this.pendingItemIndex = -1;
      }
    });
  }

  /**
   * Publishes currentPlaylist through the manager's setter before starting SAVE, since the intent
   * carries only the file name. The PLAYLIST_SAVED broadcast that may follow leads to no action in
   * PlaylistManagerReceiver.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.fennorex.ajmalmatkhotbamsmoaa.Audio93489.PlaylistManager.action.SAVE",
        null, this, Audio93489_PlaylistManager.class);

    intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.FILENAME", "Audio93489_playlist.json");
    Audio93489_PlaylistManager.setCurrentPlaylist(this.currentPlaylist);

    startService(intent);
  }

  /**
   * Looks the seek bar up again if onStop dropped it, then shows position 0 and 0:00.
   */
  private void resetProgress()
  {
    if (this.seekBar == null) {
      this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    }
    if (this.seekBar != null) {
      this.seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  private void updateIcons()
  {
    updateShuffleIcon(getShuffleMode());
    updateRepeatIcon(getRepeatMode());
  }

  /**
   * Creates the adapter on first use with this activity as click and context-menu listener, and
   * later only swaps its playlist. It then scrolls back to the row saved by saveListPosition, 0 by
   * default. A pending play starts track 0 only when the service is stopped, or paused on another
   * playlist; a paused copy of this playlist is left for the user to resume.
   */
  private void updateList()
  {
    if (this.recyclerView == null)
      return;
    if (this.recyclerView.getAdapter() == null) {
      this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.currentPlaylist,
        R.layout.audio_list_row_audio93489));
    } else {
      AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
      if (adapter != null)
        adapter.setPlaylist(this.currentPlaylist);
    }
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null) {
      int listIndex = preferences.getInt("listIndex", 0);
      if (this.layoutManager != null)
        this.layoutManager.scrollToPosition(listIndex);
    }
    if ((this.pendingPlay) && (this.currentPlaylist != null) && (this.audioService != null)) {
      boolean samePlaylist = this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist());
      if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist)))
        playTrack(0);
      this.pendingPlay = false;
    }
  }

  /**
   * Before API 23 the write-settings permission is granted at install, so true is returned without
   * a check.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * True when there is no TelephonyManager or the phone type is not PHONE_TYPE_NONE (no radio).
   */
  private boolean hasTelephony()
  {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return (telephonyManager == null) ||
      (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  private void showToast(String message)
  {
    // Null or empty messages show nothing.
    if ((message == null) || (message.length() <= 0))
      return;
    if (this.toast == null) {
      this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    }
    if (this.toast != null) {
      this.toast.setText(message);
      this.toast.show();
    }
  }

  /**
   * True only when the service exists and holds the same playlist as this screen. The seek bar,
   * the previous and next buttons and the service broadcasts act on playback only under this
   * condition, so another screen's playback does not drive this one.
   */
  private boolean isPlaybackActive()
  {
    return (this.audioService != null) &&
      (this.currentPlaylist != null) &&
      (this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist()));
  }

  private void setTotalTime(String time)
  {
    if (this.totalTimeView == null) {
      this.totalTimeView = ((TextView)findViewById(R.id.time_total));
    }
    if (this.totalTimeView != null)
      this.totalTimeView.setText(time);
  }

  /**
   * Pause shows only when playing and the service holds this playlist; otherwise Play shows. The
   * two buttons toggle between VISIBLE and GONE.
   */
  private void updatePlayPause(boolean playing)
  {
    boolean playerReady = playing && isPlaybackActive();
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null) {
      if (playerReady)
        this.playButton.setVisibility(View.GONE);
      else
        this.playButton.setVisibility(View.VISIBLE);
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null) {
      if (playerReady)
        this.pauseButton.setVisibility(View.VISIBLE);
      else
        this.pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * OK and Cancel share one listener, which tells them apart by its which argument; the cancel
   * listener covers back presses and outside taps.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, listener)
      .setNegativeButton(android.R.string.cancel, listener)
      .setOnCancelListener(cancelListener)
      .create()
      .show();
  }

  /**
   * Applies the mode to the service and the local playlist, redraws the indicator and stores the
   * mode name under REPEAT_MODE in the shared file, which getRepeatMode reads back. Menu choices
   * pass a null message, so only the indicator button shows a toast.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(repeatMode);
    }
    if (this.currentPlaylist != null) {
      this.currentPlaylist.repeatMode = repeatMode;
    }

    updateRepeatIcon(repeatMode);
    SharedPreferences preferences = getSharedPreferences("com.fennorex.ajmalmatkhotbamsmoaa.AudioActivity", MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0))
      showToast(message);
  }

  /**
   * OFF uses the plain repeat drawable in the inactive color, ONE_TRACK the repeat-one drawable in
   * the primary color, ALL_TRACKS the plain drawable in the primary color; any other value is
   * drawn like OFF.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
  {
    ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
    if (indicator != null)
      switch (repeatMode) {
      case OFF:
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        indicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN); break;
      case ONE_TRACK:
        indicator.setImageDrawable(getResources()
          .getDrawable(R.drawable.ic_repeat_one_black_24dp));
        indicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN); break;
      case ALL_TRACKS:
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        indicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN); break;
      default:
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        indicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
      }
  }

  /**
   * Shuffling the service's playlist is skipped when it already has the order of currentPlaylist,
   * which has just been shuffled.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
  {
    if (this.currentPlaylist != null) {
      // Choosing SHUFFLE reorders the local playlist at once; choosing SEQUENTIAL only records the
      // mode.
      this.currentPlaylist.shuffleMode = shuffleMode;

      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        this.currentPlaylist.shuffle();
      }
    }
    Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      // The service's playlist gets the same mode, and is shuffled only when there is no local
      // list or its order differs from the freshly shuffled local one.
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        if ((this.currentPlaylist == null) || (!servicePlaylist.hasSameOrder(this.currentPlaylist))) {
          servicePlaylist.shuffle();
        }
      }
    }
    updateShuffleIcon(shuffleMode);
    // Stored under PLAYLIST_MODE in the shared file, so getShuffleMode reads the choice back
    // later.
    SharedPreferences preferences = getSharedPreferences("com.fennorex.ajmalmatkhotbamsmoaa.AudioActivity", MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0))
      showToast(message);
  }

  /**
   * SHUFFLE only recolors whatever drawable is already set with the primary color; SEQUENTIAL and
   * any other value set the shuffle drawable in the inactive color.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
  {
    ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (indicator != null) {
      switch (shuffleMode) {
      case SEQUENTIAL:
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        indicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN); break;
      case SHUFFLE:
        indicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN); break;
      default:
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        indicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN); break;
      }
    }
  }

  private void setCurrentTime(String time)
  {
    if (this.currentTimeView == null) {
      this.currentTimeView = ((TextView)findViewById(R.id.time_current));
    }
    if (this.currentTimeView != null)
      this.currentTimeView.setText(time);
  }

  @Override
  protected boolean isParentReachable()
  {
    return activityHelper.canReachParent(this, "material");
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(
      R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  /**
   * Sets up the control bar, list and button listeners, restores dialog and menu state from the
   * bundle, then obtains the playlist. When the manager is idle, an expandable list is requested
   * from it and arrives later by broadcast, while a fixed list is built from resources and shown
   * at once. When the manager is still loading or expanding, no new request is made and that
   * running operation's broadcast supplies the playlist.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Audio93489_activity_title);

    ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
    if (controlsStub != null) {
      // NO_ID as the inflated id keeps whatever id the inflated controls layout declares itself.
      controlsStub.setLayoutResource(R.layout.music_controls);
      controlsStub.setInflatedId(View.NO_ID);
      View controls = controlsStub.inflate();
      if (controls == null) {
        controlsStub.setVisibility(View.GONE);
      }
    }
    if (this.playButton == null)
      this.playButton = ((ImageButton)findViewById(R.id.play));
    if (this.playButton != null)
      this.playButton.setOnClickListener(this);
    if (this.pauseButton == null)
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    if (this.pauseButton != null)
      this.pauseButton.setOnClickListener(this);
    ImageButton skipButton = (ImageButton)findViewById(R.id.prev);
    if (skipButton != null) {
      skipButton.setOnClickListener(this);
    }
    skipButton = (ImageButton)findViewById(R.id.next);
    if (skipButton != null)
      skipButton.setOnClickListener(this);
    ImageButton indicatorButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (indicatorButton != null) {
      indicatorButton.setOnClickListener(this);
    }
    indicatorButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (indicatorButton != null) {
      indicatorButton.setOnClickListener(this);
    }
    this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    // The list's own size does not depend on its contents, which lets RecyclerView skip relayouts
    // when rows change.
    this.recyclerView.setHasFixedSize(true);

    this.layoutManager = new LinearLayoutManager(this);

    this.recyclerView.setLayoutManager(this.layoutManager);

    if (this.defaultTitle == -1) {
      this.defaultTitle = AppUtils.getAppId(this);
    }

    boolean restoringTrackInfo = false;

    // Restores track info dialog state and the playlist flags. restoringTrackInfo becomes true when
    // the dialog was showing or a metadata fetch was in flight.
    if (savedInstanceState != null) {
      this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      restoringTrackInfo = this.showingTrackInfo;
      // The key "LastBad7Html" must match the one written in onSaveInstanceState.
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      this.pendingItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
      if (this.pendingItem != null) {
        restoringTrackInfo = true;
      }

      this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackYear = savedInstanceState.getString("TrackInfoYear");
      this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
      this.infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null)
        setTrackTitle(this.statusText);
      this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    this.pendingPlay = false;

    // A new load or expansion is not requested while one is still running.
    if (!Audio93489_PlaylistManager.isLoadingOrExpanding(this))
    {
      // Whether the track resource arrays describe an expandable playlist decides between the
      // manager path and building the list directly.
      this.playlistExpandable = Playlist.isExpandable(this,
        R.array.Audio93489_track_types,
        R.array.Audio93489_track_files);

      if (this.playlistExpandable) {
        this.needRefreshAction = true;
        // The max age is one day. It is 0 when a track info dialog was open or a metadata fetch was
        // pending before recreation.
        loadPlaylist((!this.showingTrackInfo) && (!restoringTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
      } else {
        // A fixed playlist is built synchronously from the four resource arrays, tagged with this
        // screen's id and the stored modes, and shown at once.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio93489/playlist_525298_550641_93489";
        expander = expander.fromResources(this,
          R.array.Audio93489_track_files,
          R.array.Audio93489_track_titles,
          R.array.Audio93489_track_descriptions,
          R.array.Audio93489_track_types);

        expander.autoMode = Playlist.AutoMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        this.currentPlaylist = expander.build();

        updateList();
      }
    }
    else {
      // On a fresh start the flags are computed here; after recreation the bundle values are kept.
      if (savedInstanceState == null) {
        boolean expandable = Playlist.isExpandable(this,
          R.array.Audio93489_track_types,
          R.array.Audio93489_track_files);
        this.playlistExpandable = expandable;
        this.needRefreshAction = expandable;
      }
      // Shows the spinner for an expansion that is still running.
      if (Audio93489_PlaylistManager.isExpanding(this))
        showProgress();
    }

    // The hardware volume keys control playback volume on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      this.lastRotation = display.getRotation();
    }
    // Until the toolbar swatch arrives, colors come from the toolbar theme.
    applyColors(-1);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // The share item is pinned to the toolbar when enabled, otherwise removed.
    if (this.shareMenuEnabled) {
      MenuItem share = menu.findItem(R.id.share);
      if (share != null) {
        share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        share.setIcon(R.drawable.ic_share_black_24dp);
      }
    }
    else {
      menu.removeItem(R.id.share);
    }
    // refreshItem is captured here because showProgress and hideProgress act on it; without a
    // refresh action the item is removed and the field cleared.
    if (this.needRefreshAction) {
      this.refreshItem = menu.findItem(R.id.refresh);
      if (this.progressPending)
        showProgress();
    } else {
      this.refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // Checks the shuffle and repeat submenu entries that match the stored modes; an unknown repeat
    // mode checks the off entry.
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu shuffleMenu = shuffleItem.getSubMenu();
      if (shuffleMenu != null) {
        int currCheck = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
          : R.id.shuffle_mode_on;
        MenuItem checkItem = shuffleMenu.findItem(currCheck);
        if (checkItem != null) {
          checkItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu repeatMenu = repeatItem.getSubMenu();
      if (repeatMenu != null) {
        int currCheck;
        switch (getRepeatMode()) {
        case OFF:
          currCheck = R.id.repeat_mode_off;
          break;
        case ONE_TRACK:
          currCheck = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          currCheck = R.id.repeat_mode_all;
          break;
        default:
          currCheck = R.id.repeat_mode_off;
          break;
        }
        MenuItem checkItem = repeatMenu.findItem(currCheck);
        if (checkItem != null) {
          checkItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // result stays false for the shuffle entries and for repeat entries without a playlist, so
    // super.onOptionsItemSelected also receives those.
    boolean result = false;
    switch (item.getItemId()) {
    case R.id.share: {
      // Priority: the service's track title (unless it is the no_track placeholder), plus the uri
      // when it is public. Next comes the playlist's current item, and last the app title.
      String shareText = "";
      if ((this.audioService != null) && (this.audioService.isPrepared())) {
        String nowPlaying = this.audioService.getNowPlayingText();
        if ((nowPlaying != null) && (nowPlaying.length() > 0)
          && (!nowPlaying.equals(getString(R.string.no_track))))
          shareText = getString(R.string.listening_to, nowPlaying);
        AudioItem currItem = this.audioService.getCurrentItem();
        if ((currItem != null) && (currItem.hasPublicUri()))
          shareText = shareText + (shareText.length() > 0 ? " " : "") + currItem.uri;
      } else if ((this.currentPlaylist != null) &&
        (this.currentPlaylist.getCurrentIndex() != -1)) {
        shareText = getShareText(this.currentPlaylist.getCurrentItem());
      }
      // When no source gave any text, the app name resolved from defaultTitle is shared.
      if (shareText.length() == 0)
        shareText = getString(R.string.listening_to,
          AppUtils.getAppName(this, this.defaultTitle));
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, shareText);
      startActivity(intent);
      result = true;
      break;
    }
    case R.id.stop:
      if (this.audioService != null) {
        Intent intent = new Intent(this.audioService.getStopAction(), null, this,
          this.audioService.getClass());
        startService(intent);
      }
      result = true;
      break;
    case R.id.refresh:
      // The scroll position is saved first so updateList restores it when the expanded playlist
      // arrives.
      saveListPosition();
      expandPlaylist();
      result = true;
      break;
    case R.id.shuffle_mode_on:
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      break;
    case R.id.shuffle_mode_off:
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      break;
    case R.id.repeat_mode_off:
      if (this.currentPlaylist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        result = true;
      } break;
    case R.id.repeat_mode_single:
      if (this.currentPlaylist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        result = true;
      } break;
    case R.id.repeat_mode_all:
      if (this.currentPlaylist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        result = true;
      } break;
    // Always reports that there is no current track.
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      result = true;
      break;
    default:
      break;
    }

    return (result) || (super.onOptionsItemSelected(item));
  }

  /**
   * Binds the audio service with START and PLAYER_TYPE 0 unless a bind is already made or pending,
   * binds the cache service on every start, and registers each receiver once. Audio and playlist
   * broadcasts use registerAppReceiver, ringtone broadcasts use registerReceiver; onStop undoes
   * all three. The seek bar is then refreshed for the service state known so far.
   */
  @Override
  protected void onStart()
  {
    super.onStart();

    this.playerType = PodcastPreferences.getPlayerType(this);

    if ((!this.serviceBound) && (!this.serviceBinding)) {
      this.serviceBinding = true;
      Intent intent = new Intent("com.fennorex.ajmalmatkhotbamsmoaa.audio.action.START", null, this,
        AudioService.class);
      intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.PLAYER_TYPE", 0);
      bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
    }
    bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
    if (this.audioServiceReceiver == null) {
      IntentFilter intentFilter =
        new IntentFilter("com.fennorex.ajmalmatkhotbamsmoaa.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.fennorex.ajmalmatkhotbamsmoaa.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.fennorex.ajmalmatkhotbamsmoaa.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.fennorex.ajmalmatkhotbamsmoaa.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.fennorex.ajmalmatkhotbamsmoaa.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null)
        registerAppReceiver(this.audioServiceReceiver, intentFilter);
    }

    if (this.ringtoneReceiver == null) {
      IntentFilter intentFilter =
        new IntentFilter("com.fennorex.ajmalmatkhotbamsmoaa.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.fennorex.ajmalmatkhotbamsmoaa.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null)
        registerReceiver(this.ringtoneReceiver, intentFilter);
    }

    if (this.playlistManagerReceiver == null) {
      IntentFilter intentFilter =
        new IntentFilter("com.fennorex.ajmalmatkhotbamsmoaa.Audio93489.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.fennorex.ajmalmatkhotbamsmoaa.Audio93489.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.fennorex.ajmalmatkhotbamsmoaa.Audio93489.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.fennorex.ajmalmatkhotbamsmoaa.Audio93489.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.fennorex.ajmalmatkhotbamsmoaa.Audio93489.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null)
        registerAppReceiver(this.playlistManagerReceiver, intentFilter);
    }

    updateSeekBar();
  }

  /**
   * Looks the seek bar up again on each call. It is enabled only while the service holds this
   * playlist; before the service is prepared it just shows 0. Once prepared, the maximum is the
   * duration and the bar and labels show position and duration, with -1 from the service shown as
   * 0 and 0:00. The progress loop starts when playing, and the play and pause buttons follow the
   * service.
   */
  private void updateSeekBar() {
    this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (this.seekBar != null) {
      if (this.audioService != null && isPlaybackActive()) {
        this.seekBar.setEnabled(true);

        if (this.audioService.isPrepared()) {
          this.seekBar.setMax(this.audioService.getDuration());

          // The title is rewritten only after titleView was cleared, as by playTrack or onStop, so
          // a fresh now-playing text replaces the old one.
          if (this.titleView == null)
            setTrackTitle(this.audioService.getNowPlayingText());

          int time = this.audioService.getPosition();
          if (time != -1) {
            this.seekBar.setProgress(time);
            setCurrentTime(TimeFormatter.format(time));
          } else {
            this.seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          time = this.audioService.getDuration();
          if (time != -1)
            setTotalTime(TimeFormatter.format(time));
          else {
            setTotalTime("0:00");
          }
          if (this.audioService.isPlaying()) {
            this.seekBar.postDelayed(this.progressUpdater, 1000L);
          }
        } else {
          this.seekBar.setProgress(0);
        }
        // Only user drags seek, and only while this playlist is active; the current time label
        // follows the thumb in either case.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
          {
            @Override
            public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
            {
              if ((fromUser) && (Audio93489.this.audioService != null)) {
                if (Audio93489.this.isPlaybackActive())
                  Audio93489.this.audioService.seekTo(progress);
                Audio93489.this.setCurrentTime(TimeFormatter.format(progress));
              }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar bar) {
            }
          });
        updatePlayPause(this.audioService.isPlaying());
      } else {
        this.seekBar.setEnabled(false);
      }
    }
  }

  /**
   * The item id is the list row, as set by onCreateContextMenu, and the group id selects the
   * action; an id of -1 goes to super.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int itemIndex = item.getItemId();
    if (itemIndex == -1) {
      return super.onContextItemSelected(item);
    }
    switch (item.getGroupId()) {
    // For sound groups 1 to 3 the group number is also the request code. Without write-settings
    // access the chain starts on the system settings screen and resumes in onActivityResult;
    // otherwise it goes straight to the storage permission.
    case 1:
      if (this.ringtoneEnabled) {
        if (canWriteSettings()) {
          requestStoragePermission(1, itemIndex);
        } else {
          requestWriteSettings(1, itemIndex);
        }
      }
      return true;
    case 2:
      if (this.notificationEnabled) {
        if (canWriteSettings()) {
          requestStoragePermission(2, itemIndex);
        } else {
          requestWriteSettings(2, itemIndex);
        }
      }
      return true;
    case 3:
      if (this.alarmEnabled) {
        if (canWriteSettings()) {
          requestStoragePermission(3, itemIndex);
        } else {
          requestWriteSettings(3, itemIndex);
        }
      }
      return true;
    // Shares the row's track text, falling back to the app name, or shows a toast when there is no
    // playlist or no item at that row.
    case 4:
      if (this.shareEnabled) {
        Intent intent = null;
        if (this.currentPlaylist != null) {
          AudioItem audioItem = this.currentPlaylist.getItem(itemIndex);
          if (audioItem != null) {
            String shareText = getShareText(audioItem);
            if (shareText.length() == 0)
              shareText = getString(R.string.listening_to,
                  AppUtils.getAppName(this, this.defaultTitle));
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
          } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                .show();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        if (intent != null) {
          startActivity(intent);
        }
      }
      return true;
    // The fetch itself starts in onPrepareDialog(3), which reads pendingItem.
    case 6: {
      if (this.currentPlaylist == null)
        return true;
      AudioItem audioItem = this.currentPlaylist.getItem(itemIndex);
      if (audioItem == null)
        return true;
      audioItem.type.isLiveStream();
      this.pendingItem = audioItem;
      showDialog(3);
      return true;
    }
    // Groups 11 and 12 differ only in the last download argument and the AUTOPLAY extra: true for
    // 11, false for 12. Non-cacheable items and live streams are ignored. Without a bound cache
    // service, the same request goes out as a DOWNLOAD intent.
    case 11: {
      if (this.currentPlaylist == null)
        return true;
      AudioItem audioItem = this.currentPlaylist.getItem(itemIndex);
      if ((audioItem == null) || (!audioItem.isCacheable()) || (audioItem.type.isLiveStream()))
        return true;
      if (this.cacheService != null) {
        this.cacheService.download(audioItem.uri, false, true);
      } else {
        Intent intent = new Intent(
            "com.fennorex.ajmalmatkhotbamsmoaa.AudioCache.action.DOWNLOAD", null,
            getApplicationContext(), AudioCacheService.class);
        intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.FROM_URI",
            audioItem.uri);
        intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.AUTOPLAY", true);
        startService(intent);
      }
      return true;
    }
    case 12: {
      if (this.currentPlaylist == null)
        return true;
      AudioItem audioItem = this.currentPlaylist.getItem(itemIndex);
      if ((audioItem == null) || (!audioItem.isCacheable()) || (audioItem.type.isLiveStream()))
        return true;
      if (this.cacheService != null) {
        this.cacheService.download(audioItem.uri, false, false);
      } else {
        Intent intent = new Intent(
            "com.fennorex.ajmalmatkhotbamsmoaa.AudioCache.action.DOWNLOAD", null,
            getApplicationContext(), AudioCacheService.class);
        intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.FROM_URI",
            audioItem.uri);
        intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.AUTOPLAY", false);
        startService(intent);
      }
      return true;
    }
    // Cancelling needs the bound cache service; without it nothing happens.
    case 13: {
      if ((this.currentPlaylist == null) || (this.cacheService == null))
        return true;
      AudioItem audioItem = this.currentPlaylist.getItem(itemIndex);
      if (audioItem != null) {
        this.cacheService.cancelDownload(audioItem.uri);
      }
      return true;
    }
    // Groups 14 and 15 both start the row's track.
    case 14:
      playTrack(itemIndex);
      return true;
    case 15:
      playTrack(itemIndex);
      return true;
    case 16:
      // Pause (16) and stop (17) act only on this screen's playlist in the service and its
      // current row.
      if ((this.audioService != null) && (this.currentPlaylist != null)
          && (this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist()))
          && (this.currentPlaylist.isCurrentIndex(itemIndex))) {
        this.audioService.startIndex = 0;
        this.audioService.setAutoPlay(false);
        startService(new Intent(this.audioService.getPauseAction(), null, this,
            this.audioService.getClass()));
      }
      return true;
    case 17:
      if ((this.audioService != null) && (this.currentPlaylist != null)
          && (this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist()))
          && (this.currentPlaylist.isCurrentIndex(itemIndex))) {
        this.audioService.startIndex = 0;
        this.audioService.setAutoPlay(false);
        startService(new Intent(this.audioService.getStopAction(), null, this,
            this.audioService.getClass()));
      }
      return true;
    case 18: {
      if ((this.audioService == null) || (this.currentPlaylist == null))
        return true;
      // progressReset records whether progress was reset. The service only seeks to 0 when it is
      // playing this playlist and the item is the current one. The list is redrawn only if
      // something changed.
      boolean progressReset = false;
      if ((this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist()))
          && (this.currentPlaylist.isCurrentIndex(itemIndex))) {
        this.audioService.startIndex = 0;
        this.audioService.setAutoPlay(false);
        this.audioService.seekTo(0);
        if (this.cacheService != null) {
          this.cacheService.setItemProgress(this.currentPlaylist.getUri(itemIndex), 0);
        }
        progressReset = true;
      } else if (this.cacheService != null) {
        this.cacheService.setItemProgress(this.currentPlaylist.getUri(itemIndex), 0);
        progressReset = true;
      }
      if (progressReset) {
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      return true;
    }
    // Deletes the row's cache entry, through the bound service or, when unbound, through a DELETE
    // intent.
    case 19: {
      if (this.currentPlaylist == null)
        return true;
      AudioItem audioItem = this.currentPlaylist.getItem(itemIndex);
      if (audioItem != null) {
        if (this.cacheService != null) {
          this.cacheService.deleteItem(audioItem.uri);
        } else {
          Intent intent = new Intent(
              "com.fennorex.ajmalmatkhotbamsmoaa.AudioCache.action.DELETE", null,
              getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.FROM_URI",
              audioItem.uri);
          startService(intent);
        }
      }
      return true;
    }
    default:
      return super.onContextItemSelected(item);
    }
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks that the activity is being recreated for a configuration change.
    this.configChanging = true;

    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view)
  {
    if (view == null) {
      return;
    }

    int id = view.getId();
    // Play hands this playlist to the service and starts at its current index, or 0 without a
    // playlist.
    if (id == R.id.play) {
      if (this.audioService != null) {
        this.audioService.setPlaylist(this.currentPlaylist);
        this.audioService.startIndex = 0;
        Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
          this.audioService.getClass());
        int trackIndex = this.currentPlaylist != null ? this.currentPlaylist.getCurrentIndex() : 0;
        intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.PLAYER_TYPE", 0);
        startService(intent);
      }
    } else if (id == R.id.pause) {
      if (this.audioService != null)
        startService(new Intent(this.audioService.getPauseAction(), null, this,
          this.audioService.getClass()));
    } else if (id == R.id.stop) {
      if (this.audioService != null)
        startService(new Intent(this.audioService.getStopAction(), null, this,
          this.audioService.getClass()));
    } else if (id == R.id.prev) {
      // Previous and next move the service when it holds this playlist; otherwise only the local
      // current row moves and the list is redrawn, with nothing played.
      if (isPlaybackActive()) {
        startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
      } else if (this.currentPlaylist != null) {
        this.currentPlaylist.previous();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.next) {
      if (isPlaybackActive()) {
        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
      } else if (this.currentPlaylist != null) {
        this.currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.indicator_shuffle) {
      // The indicator toggles between sequential and shuffle, with a toast each way.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      else
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    } else if (id == R.id.indicator_repeat) {
      // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
      Playlist.RepeatMode repeatMode = getRepeatMode();
      switch (repeatMode) {
      case OFF:
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        break;
      case ONE_TRACK:
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        break;
      case ALL_TRACKS:
        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
        break;
      default:
        break;
      }
    }
  }

  @Override
  public final void onItemClick(int position)
  {
    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    if (position >= 0) {
      playTrack(position);
    }
  }

  @Override
  public final void onCreateContextMenu(ContextMenu menu, int position)
  {
    // Nothing is added for a row outside the playlist, and the info entry needs a real item.
    if ((this.currentPlaylist != null) &&
      (this.currentPlaylist.isValidIndex(position))) {
      AudioItem item = this.currentPlaylist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, Menu.NONE,
          R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry uses the same hasTelephony check as setAsSound. The item id is the list
      // position, which onContextItemSelected reads back.
      if ((this.ringtoneEnabled) && (hasTelephony()))
        menu.add(1, position, Menu.NONE,
          R.string.audio_context_menu_ringtone);
      if (this.notificationEnabled)
        menu.add(2, position, Menu.NONE,
          R.string.audio_context_menu_notification_sound);
      if (this.alarmEnabled)
        menu.add(3, position, Menu.NONE,
          R.string.audio_context_menu_alarm_sound);
      if (this.shareEnabled) {
        menu.add(4, position, Menu.NONE,
          R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    // Saves the scroll row, playback state and current track each time the screen leaves the
    // foreground.
    saveListPosition();
    this.configChanging = false;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // 50 is the write-settings screen opened by requestWriteSettings. Example: "Set as alarm" on
    // row 4 stores 3 and 4; when the user returns with access granted, requestStoragePermission(3,
    // 4) continues and ends in setAsSound(4, TYPE_ALARM). Without access the pending values are
    // cleared.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if ((this.pendingRequestCode != -1) &&
          (this.pendingItemIndex != -1))
          requestStoragePermission(this.pendingRequestCode, this.pendingItemIndex);
      }
      else {
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable playlists are refreshed here: an EXPANDED status leads to a new expansion, a
    // SAVED status to a load with a one-day max age, and any other status to nothing.
    if (this.playlistExpandable) {
      AdManager.resume();
      PlaylistStatus status = Audio93489_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED)
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
    }
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    // A running fetch is cancelled with interruption allowed.
    if (this.metadataTask != null) {
      this.metadataTask.cancel(true);
      this.metadataTask = null;
    }
    this.pendingItem = null;
    // The blink reposts itself and would keep this activity alive.
    if (this.blinkTimer != null)
      this.blinkTimer.stop();
    this.audioService = null;
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // pendingItem is stored only while a fetch is in flight; its presence makes onCreate treat the
    // info as being restored and load the playlist with max age 0.
    if (this.pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", this.pendingItem);
    }
    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    // The scroll offset is read from the live dialog only while it shows; otherwise the key is
    // absent and onCreate restores 0.
    if ((this.showingTrackInfo) && (this.infoView != null)) {
      View scrollView = this.infoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        this.infoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.infoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackTitle);
    outState.putString("TrackInfoAlbum", this.trackAlbum);
    outState.putString("TrackInfoArtist", this.trackArtist);
    outState.putString("TrackInfoYear", this.trackYear);
    outState.putString("TrackInfoShoutcast", this.trackShoutcast);
    outState.putString("TrackInfoDescription", this.trackDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Saving is skipped while the manager is already saving or expanding.
    if ((this.playlistExpandable) && (!Audio93489_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylist();
    }
    // A cancelled AsyncTask does not call onPostExecute, so the list is not redrawn after this
    // point.
    if (this.syncTask != null) {
      this.syncTask.cancel(true);
      this.syncTask = null;
    }
    // A bind still waiting for its connection is released too.
    if (this.serviceBinding) {
      unbindService(this.audioConnection);
      this.serviceBound = false;
      this.serviceBinding = false;
    }
    // onStart binds the cache service each time, so it is unbound even before it connected.
    unbindService(this.cacheConnection);
    this.cacheBound = false;
    if (this.audioServiceReceiver != null) {
      unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.ringtoneReceiver != null) {
      unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.playlistManagerReceiver != null) {
      unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }
    // Views are dropped so the next lookups find current ones, and updateSeekBar rewrites the
    // title because titleView is null.
    this.titleView = null;
    this.seekBar = null;
    hideProgress();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * Managed dialogs: 3 is the indeterminate progress shown while track info is fetched, 2 the info
   * dialog built on infoView. The info dialog is not removed on dismiss, so later showDialog(2)
   * calls reuse it and onPrepareDialog refills its rows.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog result = null;
    switch (id) {
    case 3: {
      ProgressDialog progress = new ProgressDialog(this);
      result = progress;
      progress.setMessage(getString(R.string.getting_track_info));
      progress.setIndeterminate(true);
      progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface dialog) {
          // Removing dialog 3 makes the next showDialog(3) build and prepare a fresh one, which
          // starts a new fetch.
          if (Audio93489.this.metadataTask != null) {
            Audio93489.this.metadataTask.cancel(true);
            Audio93489.this.metadataTask = null;
            Audio93489.this.pendingItem = null;
            Audio93489.this.removeDialog(3);
          }
        }
      });
      break;
    }
    case 2: {
      this.infoView = LayoutInflater
          .from(this)
          .inflate(
              R.layout.audio_track_info,
              null);

      // OK and cancel both end the showing state, so onSaveInstanceState no longer records it.
      result = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
          .setView(this.infoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
              Audio93489.this.showingTrackInfo = false;
            }
          }).setOnCancelListener(
              new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                  Audio93489.this.showingTrackInfo = false;
                }
              }).create();
      break;
    }
    default:
      result = super.onCreateDialog(id);
      break;
    }
    return result;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    // Each info row (heading, divider, text) is shown only when its value is non-empty. Otherwise
    // it is GONE, so no empty headings appear.
    if (id == 2) {
      if ((this.showingTrackInfo) &&
        (this.infoView != null)) {
        TextView textView = (TextView)this.infoView.findViewById(R.id.title_text);
        if (textView != null) {
          // An empty or null title shows the track_has_no_title text instead.
          if ((this.trackTitle != null) && (this.trackTitle.length() > 0))
            textView.setText(this.trackTitle);
          else
            textView.setText(getString(R.string.track_has_no_title));
        }
        View artistHeading = this.infoView.findViewById(R.id.artist_heading);
        View artistLine = this.infoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)this.infoView.findViewById(R.id.artist_text);
        if ((this.trackArtist != null) && (this.trackArtist.length() > 0)) {
          if (artistHeading != null)
            artistHeading.setVisibility(View.VISIBLE);
          if (artistLine != null)
            artistLine.setVisibility(View.VISIBLE);
          if (artistText != null) {
            artistText.setText(this.trackArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null)
            artistHeading.setVisibility(View.GONE);
          if (artistLine != null)
            artistLine.setVisibility(View.GONE);
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }
        View albumHeading = this.infoView.findViewById(R.id.album_heading);
        View albumLine = this.infoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)this.infoView.findViewById(R.id.album_text);
        if ((this.trackAlbum != null) && (this.trackAlbum.length() > 0)) {
          if (albumHeading != null)
            albumHeading.setVisibility(View.VISIBLE);
          if (albumLine != null)
            albumLine.setVisibility(View.VISIBLE);
          if (albumText != null) {
            albumText.setText(this.trackAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null)
            albumHeading.setVisibility(View.GONE);
          if (albumLine != null)
            albumLine.setVisibility(View.GONE);
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }
        View yearHeading = this.infoView.findViewById(R.id.year_heading);
        View yearLine = this.infoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)this.infoView.findViewById(R.id.year_text);
        if ((this.trackYear != null) && (this.trackYear.length() > 0)) {
          if (yearHeading != null)
            yearHeading.setVisibility(View.VISIBLE);
          if (yearLine != null)
            yearLine.setVisibility(View.VISIBLE);
          if (yearText != null) {
            yearText.setText(this.trackYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null)
            yearHeading.setVisibility(View.GONE);
          if (yearLine != null)
            yearLine.setVisibility(View.GONE);
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }
        View shoutcastHeading = this.infoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.infoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)this.infoView.findViewById(R.id.shoutcast_text);
        if ((this.trackShoutcast != null) && (this.trackShoutcast.length() > 0)) {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.VISIBLE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.VISIBLE);
          if (shoutcastText != null) {
            shoutcastText.setText(this.trackShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.GONE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.GONE);
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }
        View descriptionHeading = this.infoView.findViewById(R.id.description_heading);
        View descriptionLine = this.infoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)this.infoView.findViewById(R.id.description_text);
        if ((this.trackDescription != null) && (this.trackDescription.length() > 0)) {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.VISIBLE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.VISIBLE);
          if (descriptionText != null) {
            descriptionText.setText(this.trackDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // The saved offset is applied through the scroll view's own message queue rather than
            // inside this callback; it is restored only when a description row is shown.
            final ScrollView scrollView =
              (ScrollView)this.infoView.findViewById(R.id.scrollview);

            if (scrollView != null)
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, Audio93489.this.infoScrollY);
                }
              });
          }
        }
        else {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.GONE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.GONE);
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == 3) {
      // The fetch target is taken from pendingItem, which the context menu (group 6) or a restored
      // bundle sets. When it is null, the progress dialog is removed on the next main-thread turn
      // instead of inside this callback, and a toast says the track info could not be got.
      final AudioItem item = this.pendingItem;
      if (item != null) {
        // A live stream is fetched remotely only if it has not failed before; a stream that failed
        // gets TrackMetadata.empty() at once, which shows the item's title with no stream block.
        if (item.type.isLiveStream()) {
          if (hasNewHtml(item.uri)) {
            this.pendingItem = item;
            MetadataTask.Callback metadataReceiver = new MetadataTask.Callback()
            {
              @Override
              public final void onMetadataReceived(String source, TrackMetadata metadata) {
                Audio93489.this.showTrackInfo(item, metadata);
              }

              @Override
              public final void onMetadataError(String source, String html) {
                // Recording the stream makes hasNewHtml false for it, so the next request skips the
                // fetch.
                Audio93489.this.lastBadHtml = item.uri;
                Audio93489.this.showTrackInfo(item, null);
              }

              // Cancelling ends the fetch without opening the info dialog.
              @Override
              public final void onMetadataCanceled(String source)
              {
                Audio93489.this.metadataTask = null;
                Audio93489.this.pendingItem = null;
              }
            };
            RemoteTrackInfoTask task = new RemoteTrackInfoTask(metadataReceiver);
            this.metadataTask = task;
            task.execute(item.uri);
          } else
            showTrackInfo(item, TrackMetadata.empty());
        } else {
          this.pendingItem = item;
          MetadataTask.Callback metadataReceiver = new MetadataTask.Callback()
          {
            @Override
            public final void onMetadataReceived(String source, TrackMetadata metadata) {
              Audio93489.this.showTrackInfo(item, metadata);
            }

            @Override
            public final void onMetadataError(String source, String html) {
              Audio93489.this.showTrackInfo(item, null);
            }

            @Override
            public final void onMetadataCanceled(String source)
            {
              Audio93489.this.metadataTask = null;
              Audio93489.this.pendingItem = null;
            }
          };
          // Assets are opened as file descriptors from the app's assets; any other item is read by
          // FileTrackInfoTask from its uri.
          if (item.isAsset())
          {
            AssetInfoTask task = new AssetInfoTask(metadataReceiver);
            this.metadataTask = task;
            try
            {
              String path = item.uri;
              // After a restore the playlist may still be loading; this screen's tracks are in
              // its own folder.
              String folder = (this.currentPlaylist != null) ? this.currentPlaylist.folder : "Audio93489";

              // Example: folder "Audio93489" and uri "track.mp3" open "Audio93489/track.mp3"; a
              // null or empty folder leaves the uri as it is.
              if ((folder != null) && (!"".equals(folder))) {
                path = folder + "/" + path;
              }

              task.execute(getAssets().openFd(path));
            } catch (IOException e) {
              // When the asset cannot be opened, the info dialog still opens with the title alone,
              // posted like the other results.
              e.printStackTrace();

              this.metadataTask = null;
              this.pendingItem = null;
              if (this.handler != null)
                this.handler.post(new Runnable()
                {
                  @Override
                  public final void run() {
                    Audio93489.this.showTrackInfo(item, null);
                  }
                });
            }
          }
          else {
            FileTrackInfoTask task = new FileTrackInfoTask(metadataReceiver);
            this.metadataTask = task;

            task.execute(item.uri);
          }
        }
      }
      else if (this.handler != null) {
        this.handler.post(new Runnable()
        {
          @Override
          public final void run() {
            Audio93489.this.removeDialog(3);
            Toast.makeText(Audio93489.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
          }
        });
      }
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Each sound request code runs its action only when the first result is a grant; a denial or
    // an empty result array, as for an interrupted request, does nothing further. The pending
    // values are cleared in every case.
    switch (requestCode) {
    case 1:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
      break;
    case 2:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case 3:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    this.pendingRequestCode = -1;
    this.pendingItemIndex = -1;
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  /**
   * Receives the service broadcasts registered in onStart, and does nothing while the service
   * holds another playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if (!Audio93489.this.isPlaybackActive())
        return;
      if ("com.fennorex.ajmalmatkhotbamsmoaa.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.STATE");
        intent.getIntExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.PLAYER_TYPE", 0);
        // A STATE extra that is missing or not a PlaybackState name is ignored.
        AudioService.PlaybackState playbackState;
        try {
          playbackState = AudioService.PlaybackState.valueOf(state);
        } catch (IllegalArgumentException | NullPointerException e) {
          return;
        }
        // Preparing and Playing show the pause button and blink the time label; Stopped resets
        // progress, shows play, blinks and clears a title other than the no_track placeholder;
        // Paused shows play and holds the label steady. After any valid state the list is redrawn
        // so rows can show it.
        switch (playbackState) {
        case Preparing:
          if (Audio93489.this.audioService != null)
            Audio93489.this.setTrackTitle(Audio93489.this.audioService.getNowPlayingText());
          Audio93489.this.updatePlayPause(true);
          Audio93489.this.startBlinking();
          if (Audio93489.this.seekBar != null)
            Audio93489.this.seekBar.setProgress(0);
          Audio93489.this.setCurrentTime("0:00");
          break;
        case Stopped:
          Audio93489.this.resetProgress();
          Audio93489.this.updatePlayPause(false);
          Audio93489.this.startBlinking();
          if ((Audio93489.this.statusText != null) &&
            (!Audio93489.this.statusText.equals(Audio93489.this.getString(R.string.no_track))))
            Audio93489.this.setTrackTitle("");
          break;
        case Playing:
          Audio93489.this.updateSeekBar();
          Audio93489.this.updatePlayPause(true);
          Audio93489.this.startBlinking();
          break;
        case Paused:
          Audio93489.this.updatePlayPause(false);
          Audio93489.this.stopBlinking();
          break;
        default:
          break;
        }
        RecyclerView.Adapter adapter = Audio93489.this.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      } else if ("com.fennorex.ajmalmatkhotbamsmoaa.broadcast.POSITION_CHANGED".equals(action)) {
        if (Audio93489.this.seekBar != null) {
          // A missing position extra counts as 0.
          int position = intent.getIntExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.SEEK_POSITION", 0);
          Audio93489.this.seekBar.setProgress(position);
          Audio93489.this.setCurrentTime(TimeFormatter.format(position));
        }
      } else if ("com.fennorex.ajmalmatkhotbamsmoaa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlaying = intent.getStringExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.NOW_PLAYING_TEXT");
        // An empty now-playing text shows the no_track placeholder; a non-empty one is blanked
        // while the service is stopped and the title is not the placeholder, so a stopped player
        // keeps an empty title.
        if ((nowPlaying == null) || (nowPlaying.length() == 0))
          nowPlaying = Audio93489.this.getString(R.string.no_track);
        else if ((Audio93489.this.audioService != null) && (Audio93489.this.audioService.getState() == AudioService.PlaybackState.Stopped) &&
          (Audio93489.this.statusText != null) &&
          (!Audio93489.this.statusText.equals(Audio93489.this.getString(R.string.no_track))))
          nowPlaying = "";
        Audio93489.this.setTrackTitle(nowPlaying);
      } else if ((!"com.fennorex.ajmalmatkhotbamsmoaa.broadcast.TRACK_CHANGED".equals(action))
        && ("com.fennorex.ajmalmatkhotbamsmoaa.broadcast.ERROR".equals(action))) {
        // Only ERROR reaches this branch, and its message, when present, replaces the title;
        // TRACK_CHANGED changes nothing here.
        String message = intent.getStringExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.ERROR_MESSAGE");
        if (message != null)
          Audio93489.this.setTrackTitle(message);
      }
    }
  }

  /**
   * Brings the cache entries of the playlist's items in line with the files on disk and with what
   * the service is playing, on a worker thread. doInBackground returns true when it wrote any flag
   * or status, and onPostExecute then redraws the list unless the task was cancelled.
   */
  final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
  {
    /**
     * Set by the cache connection before execute; the worker thread reads the playlist and both
     * services through it.
     */
    Audio93489 activity;

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Boolean result) {
      if ((!isCancelled()) && (result) &&
        (this.activity.recyclerView != null)) {
        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }

    @Override
    protected final Boolean doInBackground(Object[] unused)
    {
      boolean result;

      if ((this.activity.currentPlaylist != null) && (this.activity.cacheService != null)) {
        boolean verifyFiles = CacheSettings.isDeleteEnabled();
        boolean autoQueue = CacheSettings.isResumeDownloadsEnabled();

        // With a connected service, entries are also corrected for playback; without one only the
        // downloaded flags are checked.
        if (this.activity.audioService != null) {
          boolean isCurrentPlaylist = this.activity.currentPlaylist
            .isSamePlaylist(this.activity.audioService.getPlaylist());
          AudioItem currItem = isCurrentPlaylist ? this.activity.audioService
            .getCurrentItem() : AudioItem.empty();
          int sz = this.activity.currentPlaylist.size();
          result = false;
          // isCancelled is checked before each item, so the cancel in onStop ends the loop early.
          for (int i = 0; (i < sz) && (!isCancelled()); ++i) {
            AudioItem item = this.activity.currentPlaylist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean isCurrItem = item.isSameAs(currItem);

              if (this.activity.cacheService.containsItem(uri)) {
                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                // Clears the flag of a downloaded item unless verification is on and its cached
                // file exists.
                if ((cacheItem.downloaded) && (!(verifyFiles && this.activity.cachedFileExists(uri))))
                {
                  this.activity.cacheService.setItemFlag(uri, false);
                  result = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // With resuming enabled, a QUEUED entry is downloaded again unless it is a live
                // stream or not cacheable; such requests do not set the result. Any other entry
                // still marked PLAYING or STREAMING is reset to STOPPED unless it is the service's
                // current item in this playlist.
                if ((autoQueue) && (state == CacheItem.CacheState.QUEUED)) {
                  if ((item.isCacheable()) && (!item.type.isLiveStream()))
                    this.activity.cacheService.download(item.uri, false, false);
                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                  && ((!isCurrentPlaylist) || (!isCurrItem))) {
                  this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                  result = true;
                }
              }

              // The current item of this playlist then takes its status from the service:
              // STREAMING or PLAYING while playing, PAUSED while paused, and unchanged otherwise.
              if ((isCurrentPlaylist) && (isCurrItem)) {
                if (this.activity.audioService.isPlaying()) {
                  if (this.activity.audioService.isStreaming()) {
                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                    result = true;
                  } else {
                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                    result = true;
                  }
                } else if (this.activity.audioService.isPaused()) {
                  this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                  result = true;
                }
              }
            }
          }
        } else {
          int sz = this.activity.currentPlaylist.size();
          result = false;
          for (int i = 0; (i < sz) && (!isCancelled()); ++i) {
            AudioItem item = this.activity.currentPlaylist.getItem(i);
            if (item != null) {
              String uri = item.uri;

              // Without a service, downloaded flags are cleared by the same rule as above.
              if ((this.activity.cacheService.containsItem(uri)) && (this.activity.cacheService.getItem(uri).downloaded) &&
                (!(verifyFiles && this.activity.cachedFileExists(uri)))) {
                this.activity.cacheService.setItemFlag(uri, false);
                result = true;
              }
            }
          }
        }
      }
      else {
        if (this.activity.currentPlaylist != null) {
          AudioCacheService service = this.activity.cacheService;
        }
        result = false;
      }
      return result;
    }
  }

  /**
   * Handles the playlist manager's replies to the load, expand and save requests this activity
   * sends.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      boolean updateService = true;
      String action = intent.getAction();

      if ("com.fennorex.ajmalmatkhotbamsmoaa.Audio93489.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // updateService is decided against the playlist held before this broadcast: false without
        // a service, or when the service holds a non-null playlist that is not this screen's. When
        // true, the new playlist is handed to the service again after syncServicePlaylist.
        if ((Audio93489.this.audioService == null)
          || ((Audio93489.this.audioService.getPlaylist() != null) && (!Audio93489.this.audioService.getPlaylist().isSamePlaylist(Audio93489.this.currentPlaylist))))
          updateService = false;
        // The stored shuffle and repeat choices override whatever modes the manager's playlist
        // carried.
        Playlist.RepeatMode repeatMode = Audio93489.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio93489.this.getShuffleMode();
        // Read through the same manager accessor pair that expandPlaylist and savePlaylist publish
        // through; a null result leaves the screen unchanged.
        Playlist playlist = Audio93489_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
          Audio93489.this.currentPlaylist = playlist;
          Audio93489.this.currentPlaylist.repeatMode = repeatMode;
          Audio93489.this.currentPlaylist.shuffleMode = shuffleMode;
          Audio93489.this.syncServicePlaylist(Audio93489.this.currentPlaylist);
          Audio93489.this.updateList();
          Audio93489.this.updateIcons();
          Audio93489.this.savePlaylist();
          if (updateService) {
            Audio93489.this.audioService.setPlaylist(Audio93489.this.currentPlaylist);
            Audio93489.this.audioService.startIndex = 0;
          }
          Audio93489.this.updateSeekBar();
          // A paused service holding this playlist keeps the time label steady.
          if ((Audio93489.this.audioService != null) && (Audio93489.this.isPlaybackActive())
            && (Audio93489.this.audioService.getState() == AudioService.PlaybackState.Paused))
            Audio93489.this.stopBlinking();
        }
      } else if ("com.fennorex.ajmalmatkhotbamsmoaa.Audio93489.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // With nothing to load, the playlist is expanded from its resources instead.
        Audio93489.this.expandPlaylist();
      } else if ("com.fennorex.ajmalmatkhotbamsmoaa.Audio93489.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        if ((Audio93489.this.audioService == null)
          || ((Audio93489.this.audioService.getPlaylist() != null) && (!Audio93489.this.audioService.getPlaylist().isSamePlaylist(Audio93489.this.currentPlaylist))))
          updateService = false;
        Playlist.RepeatMode repeatMode = Audio93489.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio93489.this.getShuffleMode();
        Playlist playlist = Audio93489_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
          Audio93489.this.currentPlaylist = playlist;
          Audio93489.this.currentPlaylist.repeatMode = repeatMode;
          Audio93489.this.currentPlaylist.shuffleMode = shuffleMode;
          Audio93489.this.syncServicePlaylist(Audio93489.this.currentPlaylist);
          Audio93489.this.updateList();
          Audio93489.this.updateIcons();
          if (updateService) {
            Audio93489.this.audioService.setPlaylist(Audio93489.this.currentPlaylist);
            Audio93489.this.audioService.startIndex = 0;
          }
        }
        // The spinner is hidden even when the manager returned no playlist.
        Audio93489.this.hideProgress();
      } else if ((!"com.fennorex.ajmalmatkhotbamsmoaa.Audio93489.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
        && ("com.fennorex.ajmalmatkhotbamsmoaa.Audio93489.PlaylistManager.broadcast.ERROR".equals(action))) {
        String status = intent.getStringExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.STATUS");
        if (status != null) {
          // A status string that is not a PlaylistStatus name is ignored. Only ERROR_EXPANDING
          // changes the UI.
          PlaylistStatus playlistStatus;
          try {
            playlistStatus = PlaylistStatus.valueOf(status);
          } catch (IllegalArgumentException e) {
            return;
          }
          switch (playlistStatus) {
          case ERROR_EXPANDING:
            Audio93489.this.hideProgress();
            break;
          default:
            break;
          }
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if (!"com.fennorex.ajmalmatkhotbamsmoaa.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.fennorex.ajmalmatkhotbamsmoaa.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
}
