/*
 * Shows one audio playlist, drives playback through a bound AudioService and keeps the list, seek
 * bar, title and play/pause buttons in step with that service. onStart binds the audio and cache
 * services and registers three broadcast receivers, and onStop undoes each of these, first saving
 * an expandable playlist. A playlist built straight from resource arrays is shown at once. An
 * expandable one comes from Audio93483_PlaylistManager, which loads a cached JSON file or expands
 * the tracks and answers by broadcast, and each result is synced into the service before the list
 * redraws. Context menu actions set ringtones through a two-step permission chain, share track
 * text, show track metadata through wait dialog 3 and info dialog 2, and send download, delete and
 * progress requests to the cache service.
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
 * The activity is its own click, item-click and context-menu listener, so every control button and
 * list row routes back into onClick, onItemClick and onCreateContextMenu in this class.
 */
@SuppressWarnings({"Convert2Diamond", "Convert2Lambda", "SpellCheckingInspection"})
public class Audio93483 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    // Global statics
    private static boolean defaultEnabled = true;
    // Static, so every instance shares it; isParentReachable consults it with the "material" key.
    private static AndromoActivity.ActivityHelper themeChecker = new AndromoActivity.ActivityHelper();

    // Theme colors
    int appId = -1;
    // Last swatch colour from onToolbarSwatchReady, painted onto the music controls background
    // when it is not -1.
    private int toolbarColor;
    // Tint for play, pause, prev, next and the active shuffle and repeat indicators, and the
    // colour of the time and title texts; applyToolbarColors replaces this starting value at the
    // end of onCreate.
    private int activeColor = -536870913;
    // Tint for the shuffle and repeat indicators while their mode is off; applyToolbarColors
    // derives it from activeColor when a toolbar theme exists, and otherwise sets it equal to
    // activeColor.
    private int inactiveColor = -536870913;
    // Text most recently put in the title view by setTrackTitle. It is saved and restored across
    // recreation, and the stop handling compares it with the no_track string to decide whether to
    // blank the title.
    private String statusText;
    // Set when the audio service connects and set back to null in onDestroy, so every use of it
    // checks for null first.
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    // Cache service from the cache binding. CacheSyncTask and the restart and pause-download menu
    // actions need it; the download and delete actions fall back to sending an intent when it is
    // null.
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    // A new task is started on each cache service connection, and onStop cancels it.
    private CacheSyncTask cacheSyncTask;
    // Track info
    private View trackInfoView;
    // Vertical scroll offset of the track info dialog; onSaveInstanceState reads it from the live
    // view and onPrepareDialog reapplies it after the dialog is rebuilt.
    int trackInfoScrollY;
    // Texts shown by track info dialog 2. showTrackInfo fills them, and they are saved with the
    // instance state so the dialog can be refilled after rotation.
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    // Item whose metadata is being fetched while wait dialog 3 is up. A non-null value restored in
    // onCreate makes the playlist load accept a cached file of any age.
    AudioItem gettingTrackInfoItem;
    // Running metadata task, kept so that cancelling the wait dialog and onDestroy can stop it.
    MetadataTask trackInfoTask;
    // Uri of the last live stream whose metadata fetch reported an error, cleared on a successful
    // fetch; isDifferentHtml uses it to skip a second fetch of that same uri.
    volatile String lastBadHtml;
    // Playlist
    private boolean playlistExpandable;
    // Request to play track 0 once both a playlist and the service are present; refreshList or the
    // audio service connection consumes it and sets it back to false.
    private boolean pendingAutoPlay;
    // Retain data when activity is destroyed because of orientation change
    private boolean retainedForConfigChange;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    // Refresh action of the options menu, null until onCreateOptionsMenu runs and also when
    // refresh is not offered; showRefreshProgress swaps a spinner layout into it.
    private MenuItem refreshMenuItem;
    // Records that the spinner was requested while no menu item existed yet, so
    // onCreateOptionsMenu can start it later; saved across recreation.
    private boolean progressAnimating;
    // Whether the refresh menu item is kept; true only for expandable playlists.
    private boolean needRefresh;
    // True while track info dialog 2 is meant to be on screen; its OK button and cancel set it
    // back to false.
    boolean showingTrackInfo;
    // The list shown by this screen. When the service already holds the same playlist, this field
    // is replaced by the service's own object, so index and state changes on one are seen by the
    // other.
    private Playlist playlist;
    // Dropped to null when the cache service disconnects.
    private CacheSession cacheSession;
    // View references are looked up lazily and cleared in onStop or when a new title is needed, so
    // the next use looks them up again.
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    // Pending permission flow: the context menu group (1 ringtone, 2 notification, 3 alarm) and
    // the track waiting for it, with -1 meaning nothing pending. The group id also serves as the
    // permission request code.
    private int pendingGroupId = -1;
    private int pendingTrackIndex = -1;
    // Read again from PodcastPreferences on every onStart.
    private PlayerType playerType = PlayerType.STREAM;
    // A single toast reused by showToast, so a new message replaces the one on screen instead of
    // queuing behind it.
    private Toast toast = null;
    // serviceStarting covers the time between bindService and the connection callback, so onStart
    // does not bind twice. onStop unbinds and resets both flags once a bind was requested.
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    // UI
    private boolean showRingtoneItem = true;
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareItem = true;
    private boolean showShareAction = true;
    // Phase of the pause blink; flipped on each BlinkTimer tick.
    private boolean blinkVisible = false;
    // Created while the activity is constructed, so posted runnables run on that same thread; the
    // metadata callbacks use it to get back to the UI.
    private final Handler handler = new Handler();
    // Rotation of the default display, recorded in onCreate.
    private int displayRotation = -1;
    // Connection to the audio service; its connect callback reconciles this screen's playlist with
    // the one the service already holds.
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder iBinder) {
            // The binder carries the service through serviceRef rather than exposing it directly.
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // A service that was already paused when this screen connected restarts the blinking
            // time display at once.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks takes this playlist without playing it: start index 0
                // and autoplay off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                    if (recyclerAdapter != null) {
                        AudioListAdapter adapter = (AudioListAdapter) recyclerAdapter;
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Autoplay is served here only when a local playlist already exists; otherwise
                // refreshList serves it once the list arrives.
                if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // Both indicators read preferences first, so stored modes win over anything the
            // service reports.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };
    // Connection to the cache service; each connect selects this screen's cache file and starts a
    // CacheSyncTask.
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // Selects this screen's cache record file before the sync task reads any records.
            audioCacheService.selectCacheFile("Audio93483_cache.dat");
            // The list's cache records are brought in line with the service.
            cacheSyncTask = new CacheSyncTask();
            // The task reads the playlist and both services through this field, so it has to be
            // set before execute.
            cacheSyncTask.activity = Audio93483.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // cacheSession is dropped with the connection.
            cacheSession = null;
        }
    };
    // Toggles the current time view while playback is paused. It is started on the Paused state
    // and stopped on Preparing, Playing, Stopped and in onDestroy.
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Blink the current time while paused
            if (currentTimeView != null) {
                // With blinkVisible starting false, the first tick hides the time and the next one
                // shows it again, and so on while the timer runs.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    // Refreshes the seek bar and time label, then reposts itself one second later while the
    // service is playing, so it ends by itself once playback pauses or stops.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // -1 means the service has no position; the label then reads 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    // Checked after each update, so a pause or stop ends the chain of reposts.
                    if (audioService.isPlaying()) {
                        // Repeat every second while playing
                        seekBar.postDelayed(Audio93483.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    public Audio93483() {
        super();
    }

    // Builds share text for an item: title, then artist, album and year in parentheses, then the
    // uri when it is public, all passed into the listening_to string. With no title the uri alone
    // is used, and with neither, or with a null item, an empty string goes into listening_to.
    private String buildTitle(AudioItem audioItem) {
        // Build title
        String newTitle;
        if (audioItem != null) {
            newTitle = audioItem.title;
            if (newTitle != null && newTitle.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                // Missing parts are skipped without stray commas. Example: title "A", artist "B"
                // and year "1999" give "A (B, 1999)"; only album "C" and year "1999" give "A (C,
                // 1999)".
                if (haveArtist || haveAlbum || haveYear) {
                    String details = newTitle + " (";
                    if (haveArtist) {
                        details = details + artist;
                        if (haveAlbum) {
                            details = details + ", " + album;
                        }
                        if (haveYear) {
                            details = details + ", " + year;
                        }
                    } else if (haveAlbum) {
                        details = details + album;
                        if (haveYear) {
                            details = details + ", " + year;
                        }
                    } else if (haveYear) {
                        details = details + year;
                    }
                    newTitle = details + ")";
                }
                // A public uri is appended after a space, such as "A (B) " followed by the uri.
                if (audioItem.hasPublicUri()) {
                    if (newTitle.length() > 0) {
                        newTitle = newTitle + " ";
                    }
                    newTitle = newTitle + audioItem.uri;
                }
            } else {
                // An item with no title falls back to its uri.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    newTitle = audioItem.uri;
                } else {
                    newTitle = "";
                }
            }
        } else {
            newTitle = "";
        }
        // The assembled text is wrapped in the listening_to format string in every case.
        newTitle = getString(R.string.listening_to, newTitle);
        return newTitle;
    }

    // Second step of the set-as-sound chain, after write-settings permission. It records the
    // pending request, then either asks for external storage write permission, first showing a
    // rationale dialog when the platform wants one, or, if already granted, sets the sound at
    // once. The answer to a request arrives in onRequestPermissionsResult with the group id as the
    // request code.
    private void requestWriteStoragePermission(int groupId, int trackIndex) {
        // Record pending operation
        pendingGroupId = groupId;
        pendingTrackIndex = trackIndex;
        // Check if we have WRITE_EXTERNAL_STORAGE permission
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // Explain permission request to user before asking for permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Rationale path: the user confirms in a dialog first, and only OK goes on to the
                // system permission request.
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // pendingGroupId becomes the request code, so
                            // onRequestPermissionsResult knows which sound type to set.
                            case DialogInterface.BUTTON_POSITIVE:
                                // User confirmed. Request permission.
                                ActivityCompat.requestPermissions(Audio93483.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingGroupId);
                                break;
                            // Cancel or any other button drops the pending request, so a later
                            // result cannot act on it.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // User declined request
                                pendingGroupId = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // User declined request
                        pendingGroupId = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, clickListener, cancelListener);
            } else {
                // No rationale needed: the system request is made directly, again with the group
                // id as request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, groupId);
            }
        } else {
            // Permission granted
            // Proceed with file save
            switch (groupId) {
                // Group ids match the context menu groups; any other id sets nothing but still
                // clears the pending state below.
                case 1:
                    // Set as ringtone
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    // Set as notification sound
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    // Set as alarm sound
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            // Clear the pending operation
            pendingGroupId = -1;
            pendingTrackIndex = -1;
        }
    }

    // Asks the playlist manager service to read the cached JSON playlist; a file older than maxAge
    // counts as not loaded. The answer arrives in PlaylistManagerReceiver as PLAYLIST_LOADED or
    // PLAYLIST_NOT_LOADED, and onRestart passes one day.
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.fennorex.ajmalmatkhotbamsmoaa.Audio93483.PlaylistManager.action.LOAD", null, Audio93483.this, Audio93483_PlaylistManager.class);
        intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.FILENAME", "Audio93483_playlist.json");
        intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    // Final step of a metadata fetch. It clears the task fields, then on the handler's thread
    // closes wait dialog 3, fills the trackInfo fields and shows dialog 2, whose views
    // onPrepareDialog fills. Callers pass TrackMetadata.empty() when nothing could be read.
    private void showTrackInfo(AudioItem item, TrackMetadata metadata) {
        // Clear pointer to task
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        // Switch to UI thread
        if (handler != null) {
            handler.post(new Runnable() {
                             @Override
                             public final void run() {
                                 // Cancel "wait" dialog
                                 removeDialog(3);
                                 // Get metadata
                                 if ((metadata != null) && (metadata != TrackMetadata.empty())) {
                                     // Get shoutcast status
                                     String lineSeparator = System.getProperty("line.separator");
                                     // A nonzero online flag reads as online. Each following line
                                     // is added after the platform line separator, giving a
                                     // five-line status block.
                                     String status = (metadata.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                                     status += lineSeparator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                                     status += lineSeparator + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                                     status += lineSeparator + getString(R.string.metadata_max_listeners, metadata.maxListeners);
                                     status += lineSeparator + getString(R.string.metadata_bitrate, metadata.bitrate);
                                     // Save metadata
                                     if (metadata.getDescription().length() > 0) {
                                         trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getDescription();
                                     } else {
                                         trackInfoTitle = item.title;
                                     }
                                     trackInfoShoutcast = status;
                                 } else {
                                     trackInfoTitle = item.title;
                                     trackInfoShoutcast = "";
                                 }
                                 // A file's or an asset's tags carry no stream status.
                                 if (!item.type.isLiveStream()) {
                                     trackInfoShoutcast = "";
                                 }
                                 // Artist, album and year come from a file's or an asset's tags. A
                                 // stream's result has none, so onPrepareDialog hides those sections
                                 // for it.
                                 trackInfoArtist = (metadata != null) ? metadata.artist : "";
                                 trackInfoAlbum = (metadata != null) ? metadata.album : "";
                                 trackInfoYear = (metadata != null) ? metadata.year : "";
                                 // The description always comes from the playlist item, never from
                                 // the fetched metadata.
                                 trackInfoDescription = item.description;
                                 // Fresh info always opens scrolled to the top.
                                 trackInfoScrollY = 0;
                                 showingTrackInfo = true;
                                 showDialog(2);
                                 isDifferentHtml(item.uri);
                             }
                         }
            );
        }
    }

    // SHUFFLE keeps the current drawable and only tints it with the active colour; SEQUENTIAL and
    // any other mode reset the icon and tint it with the inactive colour.
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton image = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    image.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Applies a shuffle mode to both this screen's playlist and the service's, updates the
    // indicator, stores the mode and toasts msg if it is non-empty. getShuffleMode reads
    // preferences first, so the stored value is what menus and later screens see.
    private void setPlaylistMode(Playlist.ShuffleMode mode, String msg) {
        // Update playlist
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // Update service immediately
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // The service's copy is updated too so the next track already follows the new mode.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // If the service list already has the same order as the freshly shuffled local one, it
            // is left alone; shuffling it again would make the two orders differ.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean matchingPlaylists = false;
                if (playlist != null) {
                    matchingPlaylists = servicePlaylist.hasSameOrder(playlist);
                }
                if (!matchingPlaylists) {
                    servicePlaylist.shuffle();
                }
            }
        }
        // Update indicator
        updateShuffleIndicator(mode);
        // Save setting to preferences
        SharedPreferences prefs = getSharedPreferences("com.fennorex.ajmalmatkhotbamsmoaa.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getShuffleMode call right after this sees the
                // new value.
                prefsEditor.commit();
            }
        }
        // Show toast
        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    // OFF shows the plain repeat icon with the inactive tint, ONE_TRACK the repeat-one icon with
    // the active tint, ALL_TRACKS the plain icon with the active tint; any other value is treated
    // like OFF.
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            switch (repeatMode) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    image.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // The service is updated first so playback follows at once, then the local playlist, the
    // indicator and the stored preference.
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        // Update service immediately
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        // Update playlist
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // Update indicator
        updateRepeatIndicator(mode);
        // Save preference
        SharedPreferences prefs = getSharedPreferences("com.fennorex.ajmalmatkhotbamsmoaa.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        // Show toast
        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    // OK and Cancel share one listener that tells them apart by the which argument; Back or a tap
    // outside goes to cancelListener instead.
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        AlertDialog confirmDialog = builder.create();
        confirmDialog.show();
    }

    // Pause is shown only when the service plays and holds this screen's playlist; otherwise play
    // is shown, so another list playing elsewhere still shows play here.
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingCurrent = (isPlaying && isPlayingCurrentPlaylist());
        // Update play button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        // Update pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // True for a non-null uri other than the last failed stream. A null uri counts as not
    // different, which makes onPrepareDialog show the dialog without fetching.
    private boolean isDifferentHtml(String uri) {
        return !((uri == null) || (uri.equals(lastBadHtml)));
    }

    // First step when the app may not write system settings. After confirmation it opens the
    // system write-settings screen for this package with request code 50; onActivityResult checks
    // the permission again and moves on to requestWriteStoragePermission.
    private void requestWriteSettingsPermission(int groupId, int trackIndex) {
        // Record pending operation
        pendingGroupId = groupId;
        pendingTrackIndex = trackIndex;
        // Explain permission request to user before asking for permission
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // User confirmed. Request permission.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: uri makes the settings screen open on this app's own entry.
                        intent.setData(Uri.parse("package:com.fennorex.ajmalmatkhotbamsmoaa"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // User declined request
                        pendingGroupId = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                // User declined request
                pendingGroupId = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, clickListener, cancelListener);
    }

    // Hands a freshly loaded or expanded list to the service without losing its place. If the
    // service holds a different list that is not the same playlist, nothing changes and the
    // service keeps its own list. Otherwise the new list is pointed at the service's current track
    // and copies the service's playback state before being set on the service.
    private void syncPlaylist(Playlist list) {
        if (audioService != null) {
            // Get current audio service playlist
            Playlist servicePlaylist = null;
            // A null list leaves the service untouched.
            if (list != null) {
                servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null) {
                    Playlist.prepareComparison();
                    if (!servicePlaylist.isEqualTo(playlist)) {
                        if (!servicePlaylist.isSamePlaylist(list)) {
                            return;
                        }
                        // Get current track
                        int serviceIndex = servicePlaylist.getCurrentIndex();
                        // The service's index only counts when the item at that index is the one
                        // the service is actually playing.
                        boolean isCurrentTrack = false;
                        if (serviceIndex != -1) {
                            AudioItem currentTrack = servicePlaylist.getItem(serviceIndex);
                            AudioItem currentServiceTrack = audioService.getCurrentItem();
                            isCurrentTrack = AudioItem.areSame(currentTrack, currentServiceTrack);
                        }
                        // Try finding existing track in new playlist
                        int currentTrackIndex = serviceIndex;
                        // Otherwise the playing item is searched for in the new list, first by
                        // reference, then by uri.
                        if (!isCurrentTrack) {
                            currentTrackIndex = -1;
                            // Get current track from service
                            AudioItem currentTrack = audioService.getCurrentItem();
                            if (currentTrack != null) {
                                // Try finding by reference
                                currentTrackIndex = list.indexOf(currentTrack);
                                // Example: the service is playing an item that sits at index 2 of
                                // the new list; indexOf or indexOfUri returns 2 and the new list
                                // starts there.
                                if (currentTrackIndex == -1) {
                                    // Try finding by stream URL
                                    currentTrackIndex = list.indexOfUri(currentTrack.uri);
                                }
                            }
                        }
                        // Set new playlist to start on same local track
                        if (list.isValidIndex(currentTrackIndex)) {
                            // Only a valid index moves the new list; -1 or an out-of-range index
                            // leaves its own current index in place.
                            list.setCurrentIndex(currentTrackIndex);
                        }
                    }
                    // Copied even when the two lists are equal, so the state saved by
                    // savePreferences matches the service.
                    list.playbackState = audioService.getState();
                }
                // Update the service
                audioService.setPlaylist(list);
                // Reached also when the service has no playlist yet, in which case the new list is
                // simply handed over.
                audioService.startIndex = 0;
            }
        }
    }

    // Empty or null messages are ignored; the lazily made toast gets its text replaced each time.
    private void showToast(String msg) {
        if ((msg != null) && (msg.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    // Checks that external storage is mounted, that a playlist and the item exist, that the item
    // is not a live stream and that a ringtone is only set on a device with telephony. It then
    // sends the item, the playlist folder and the type to SetRingtoneService; each failure shows a
    // long toast instead.
    private void setAsRingtone(int trackIndex, int type) {
        // Check for external storage
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Get data
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                // Make sure we got it
                if (item != null) {
                    // Live streams cannot become a sound; the message names the sound type through
                    // getTypeName.
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!(hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE))) {
                        String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        // Start service
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    String message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    // The view is looked up lazily and the call does nothing when the layout lacks it.
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    // Moves the local playlist to the track, hands the whole playlist to the service and sends the
    // play action with the track index. Clearing titleView makes updateSeekBar fetch the now
    // playing text again.
    private void playTrack(int trackIndex) {
        // Select track in playlist
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // The item check goes through the adapter, so trackIndex is a list position; with no
        // adapter item or no service nothing is sent.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
        if ((item != null) && (audioService != null)) {
            // Set up service
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            // Start service to play track
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            titleView = null;
            // If not yet bound, binds now and marks it starting so onStart does not bind again and
            // onStop unbinds; when already bound the seek bar is refreshed instead.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    // Colour -1 takes the active colour from the toolbar theme, any other value is used as it is.
    // The inactive colour is then derived from the active one when a toolbar theme exists, and
    // every control found in the layout is tinted.
    private void applyToolbarColors(int color) {
        // Apply toolbar colors to controls; -1 means use the toolbar theme
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int themeColor = ThemeUtils.getThemeStyle(this, toolbarTheme);
                activeColor = ThemeUtils.getActiveColor(themeColor);
            }
        } else {
            activeColor = color;
        }
        // Start from the active colour so the inactive colour is defined even when no toolbar
        // theme is set.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int themeColor = ThemeUtils.getThemeStyle(this, toolbarTheme);
            inactiveColor = ThemeUtils.getInactiveColor(themeColor, activeColor);
        }
        // Play, pause, prev, next and the texts get the active colour; the shuffle and repeat
        // indicators start with the inactive one until their update methods run.
        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView txt = (TextView) findViewById(R.id.track_title);
        if (txt != null) {
            txt.setTextColor(activeColor);
        }
        txt = (TextView) findViewById(R.id.time_current);
        if (txt != null) {
            txt.setTextColor(activeColor);
        }
        img = (ImageView) findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        txt = (TextView) findViewById(R.id.time_total);
        if (txt != null) {
            txt.setTextColor(activeColor);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    // Any type other than the three RingtoneManager types throws IllegalArgumentException, so
    // callers may pass only those.
    private String getTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    // Builds an empty playlist shell with id, modes and owner class, places it in the manager's
    // static slot and asks the manager service to fill it from the four resource arrays and save
    // it as the JSON file. The answer comes back as PLAYLIST_EXPANDED, and the spinner runs until
    // then.
    private void expandPlaylist() {
        Intent intent = new Intent("com.fennorex.ajmalmatkhotbamsmoaa.Audio93483.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio93483_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio93483/playlist_525298_550641_93483";
        builder.autoMode = Playlist.AutoMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // Placed in the static slot before the intent is sent.
        Audio93483_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.FILES_RES_ID", R.array.Audio93483_track_files);
        intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio93483_track_titles);
        intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio93483_track_descriptions);
        intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio93483_track_types);
        intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.FILENAME", "Audio93483_playlist.json");
        intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    private void setTrackTitle(String title) {
        // Save title
        statusText = title;
        // Set stream info view
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    // Creates the adapter on the first call and later swaps the playlist into it, restores the
    // saved scroll row and serves a pending autoplay. Nothing happens before recyclerView exists.
    private void refreshList() {
        // Make sure we have a recycler view
        if (recyclerView != null) {
            // Set up adapter
            if (recyclerView.getAdapter() == null) {
                AudioListAdapter adapter = new AudioListAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio93483);
                recyclerView.setAdapter(adapter);
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Position list
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            // The row saved by savePreferences; 0 when none was saved.
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // Play if configured
            if (pendingAutoPlay && (playlist != null) && (audioService != null)) {
                boolean serviceMatchesPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay starts only when the service is stopped, or paused on some other list;
                // a service paused on this list keeps its place. The request is consumed either
                // way.
                if (audioService.isStopped() || (audioService.isPaused() && !serviceMatchesPlaylist)) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    // Preferences win: a missing key gives OFF, and a stored name that is not a RepeatMode makes
    // valueOf throw IllegalArgumentException.
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.fennorex.ajmalmatkhotbamsmoaa.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        // The playlist and service fallbacks apply only when no preferences object was returned.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    // Same rules as getRepeatMode: a missing key gives SEQUENTIAL and an unknown stored name
    // throws.
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.fennorex.ajmalmatkhotbamsmoaa.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    // Stores the first fully visible row for refreshList, plus the playlist's state name and
    // current index. Nothing is saved when there is no layout manager.
    private void savePreferences() {
        // Save playlist position
        if (layoutManager != null) {
            // NO_POSITION, as with an empty list, is stored as row 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefEditor = prefs.edit();
                if (prefEditor != null) {
                    prefEditor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // Save player state
                        prefEditor.putString("playerState", playlist.playbackState.name());
                        // Save track
                        prefEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefEditor.commit();
                }
            }
        }
    }

    // Places the current playlist in the manager's static slot and asks the manager service to
    // write the JSON file; the manager answers with PLAYLIST_SAVED.
    private void savePlaylist() {
        // Start service to save playlist
        Intent intent = new Intent("com.fennorex.ajmalmatkhotbamsmoaa.Audio93483.PlaylistManager.action.SAVE",
                null, this, Audio93483_PlaylistManager.class);
        intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.FILENAME", "Audio93483_playlist.json");
        Audio93483_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // True when the service holds the same playlist as this screen, whether it is playing, paused
    // or stopped; most UI updates and all audio broadcasts are gated on it.
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // Settings.System.canWrite exists from API level M; earlier levels need no runtime grant, so
    // true is returned.
    private boolean canWriteSettings() {
        // Check for write settings permission if running Marshmallow
        boolean permissionGranted = true; // Assume permission already granted before Marshmallow
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionGranted = Settings.System.canWrite(Audio93483.this);
        }
        return permissionGranted;
    }

    // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means the device
    // has no phone.
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    // With the menu item present the spinner is shown and the deferred flag cleared; otherwise the
    // flag asks onCreateOptionsMenu to show it later.
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressAnimating = false;
        } else {
            // Start the animation once the menu item exists
            progressAnimating = true;
        }
    }

    // Also clears the deferred flag, so a menu built later does not start a spinner.
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressAnimating = false;
    }

    // Looks up the seek bar each time. It is disabled unless the service holds this playlist;
    // otherwise it gets the duration as range, the position, both time labels and the title if
    // unset, starts progressUpdater while playing, attaches a drag listener and sets the
    // play/pause buttons.
    private void updateSeekBar() {
        // Get SeekBar
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // A layout without a seek bar skips all of this, including the button update.
        if (seekBar != null) {
            // Update UI
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                // Before the player is prepared there is no duration, so only the progress is
                // reset.
                if (audioService.isPrepared()) {
                    // Get track info
                    int duration = audioService.getDuration();
                    // Progress and duration share one unit, so TimeFormatter formats both the same
                    // way.
                    seekBar.setMax(duration);
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // Get current position
                    int currentPosition = audioService.getPosition();
                    // Set position indicators
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }
                    // The updater's first run is one second away, and each run reposts itself
                    // while playback lasts.
                    if (audioService.isPlaying()) {
                        // Kick off and repeat progress updater
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // The drag listener and buttons are still set below even when nothing is
                    // prepared.
                    seekBar.setProgress(0);
                }
                // Assign seek function for drag operations
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only on this playlist; the label follows any
                        // user drag.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                // Seek player
                                audioService.seekTo(progress);
                            }
                            // Set position indicators
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                // Update play/pause button
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Another list playing, or no service, leaves the bar visible but inert.
                seekBar.setEnabled(false);
            }
        }
    }

    // Negative positions such as NO_POSITION are ignored.
    @Override
    public final void onItemClick(int index) {
        if (index >= 0) {
            playTrack(index);
        }
    }

    // The group id names the action and the item id carries the track index; onContextItemSelected
    // reads both back. The track info item needs an item, and the ringtone item also needs
    // telephony.
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int trackIndex) {
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // Track info
                contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Devices without a phone never see the ringtone choice.
            if (showRingtoneItem && hasTelephony()) {
                contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationItem) {
                contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmItem) {
                contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareItem) {
                contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    // Whether the parent screen can be reached is decided by the shared helper with the "material"
    // key.
    @Override
    protected boolean isParentReachable() {
        return themeChecker.canReachParent(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // Request code 50 is the write-settings screen; the permission is checked again rather than
    // read from resultCode.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check write settings permission request
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Permission granted. Continue with pending operation.
                if ((pendingGroupId != -1) && (pendingTrackIndex != -1)) {
                    // Both pending values must still be set, so a request that was cleared
                    // meanwhile does nothing.
                    requestWriteStoragePermission(pendingGroupId, pendingTrackIndex);
                }
            } else {
                // User declined request
                pendingGroupId = -1;
                pendingTrackIndex = -1;
            }
        }
        // Pass up for final processing
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Routes the control buttons. Play hands this playlist to the service and starts at its
    // current index with player type 0; pause and stop just send their action. Prev and next go to
    // the service only when it holds this playlist, and otherwise move the local selection without
    // playing.
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                // Play replaces whatever list the service held with this one.
                if (audioService != null) {
                    // Set up service
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    // Start service to play track
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            Audio93483.this, audioService.getClass());
                    // With no playlist, track 0 is requested.
                    int currentTrack = 0;
                    if (playlist != null) {
                        currentTrack = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.TRACK_INDEX", currentTrack);
                    intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    // Start service to pause track
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            Audio93483.this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    // Start service to stop track
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Audio93483.this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // The service moves only when it holds this playlist; otherwise just the
                // highlighted row moves.
                if (isPlayingCurrentPlaylist()) {
                    // Start service to go to previous track
                    Intent intent = new Intent(audioService.getPrevAction(), null, Audio93483.this, audioService.getClass());
                    startService(intent);
                } else {
                    // A local move redraws the list so the new current row is marked.
                    if (playlist != null) {
                        playlist.previous();
                        // Update UI
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        String message = getString(R.string.error_no_playlist);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    // Start service to go to next track
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio93483.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        // Update UI
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        String message = getString(R.string.error_no_playlist);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Change playlist mode
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    // Toggle: SEQUENTIAL turns to SHUFFLE and any other mode back to SEQUENTIAL,
                    // each with its toast.
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Change repeat mode
                Playlist.RepeatMode currentRepeat = getRepeatMode();
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                switch (currentRepeat) {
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
    }

    // The item id is the track index and the group id the action, as set in onCreateContextMenu.
    // Every known group reports processed even when its flag or missing data stopped it, so only
    // unknown groups and item id -1 reach the superclass.
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean processed = false;
        // -1 would mean the item carries no track, so nothing here applies.
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    // Set as ringtone
                    if (showRingtoneItem) {
                        // Setting a sound needs write-settings permission first, then storage
                        // permission; each step hands on to the next when granted.
                        if (canWriteSettings()) {
                            requestWriteStoragePermission(groupId, trackIndex);
                        } else {
                            requestWriteSettingsPermission(groupId, trackIndex);
                        }
                    }
                    processed = true;
                    break;

                case 2:
                    // Set as notification sound
                    if (showNotificationItem) {
                        if (canWriteSettings()) {
                            requestWriteStoragePermission(groupId, trackIndex);
                        } else {
                            requestWriteSettingsPermission(groupId, trackIndex);
                        }
                    }
                    processed = true;
                    break;

                case 3:
                    // Set as alarm sound
                    if (showAlarmItem) {
                        if (canWriteSettings()) {
                            requestWriteStoragePermission(groupId, trackIndex);
                        } else {
                            requestWriteSettingsPermission(groupId, trackIndex);
                        }
                    }
                    processed = true;
                    break;

                case 4:
                    // Share track
                    if (showShareItem) {
                        // The intent stays null on any failure, so nothing is started after the
                        // error toast.
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String title = buildTitle(audioItem);
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to, AppUtils.getAppName(this, appId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, title);
                            } else {
                                String message = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            String message = getString(R.string.error_no_playlist);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    processed = true;
                    break;

                case 6:
                    // Track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // The item is stored for onPrepareDialog, which starts the fetch when
                            // wait dialog 3 is shown.
                            gettingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    processed = true;
                    break;

                // Download and play: through the bound cache service, or by an intent with
                // autoplay true when not bound.
                case 11:
                    // Download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        // Only cacheable items that are not live streams can be downloaded.
                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent cacheIntent = new Intent("com.fennorex.ajmalmatkhotbamsmoaa.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                        }
                    }
                    processed = true;
                    break;

                // Same as the previous case but with autoplay false.
                case 12:
                    // Download without playing
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent cacheIntent = new Intent("com.fennorex.ajmalmatkhotbamsmoaa.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    processed = true;
                    break;

                // Pausing a download needs the bound cache service; there is no intent fallback.
                case 13:
                    // Pause download
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    processed = true;
                    break;

                // Cases 14 and 15 both play through playTrack.
                case 14:
                    // Play track
                    playTrack(trackIndex);
                    processed = true;
                    break;

                case 15:
                    // Play track from cache
                    playTrack(trackIndex);
                    processed = true;
                    break;

                // Pause applies only when the service holds this playlist and the track is its
                // current one.
                case 16:
                    if (audioService != null) {
                        boolean inCurrentPlaylist = false;
                        if (playlist != null) {
                            inCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                            if (inCurrentPlaylist) {
                                inCurrentPlaylist = playlist.isCurrentIndex(trackIndex);
                            }
                        }
                        // Start index and autoplay are reset before pausing, as in the other
                        // service commands here.
                        if (inCurrentPlaylist) {
                            // Clear service playback position
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            // Pause track
                            Intent intent = new Intent(audioService.getPauseAction(), null, Audio93483.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    processed = true;
                    break;

                case 17:
                    if (audioService != null) {
                        boolean inCurrentPlaylist = false;
                        if (playlist != null) {
                            inCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                            if (inCurrentPlaylist) {
                                inCurrentPlaylist = playlist.isCurrentIndex(trackIndex);
                            }
                        }
                        if (inCurrentPlaylist) {
                            // Clear service playback position
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            // Stop track
                            Intent intent = new Intent(audioService.getStopAction(), null, Audio93483.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    processed = true;
                    break;

                // Restart: on the current track of this playlist it seeks to 0, and in both
                // branches the saved progress in the cache is set to 0. The list is redrawn when
                // anything changed.
                case 18:
                    // Restart track
                    if ((audioService != null) && (playlist != null)) {
                        boolean updated = false;
                        boolean inCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (inCurrentPlaylist) {
                            inCurrentPlaylist = playlist.isCurrentIndex(trackIndex);
                        }
                        // Counts as updated even without the cache service, because the seek alone
                        // changed playback.
                        if (inCurrentPlaylist) {
                            // Clear service playback position
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            // Seek to position zero
                            audioService.seekTo(0);
                            // Reset saved position
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            }
                            updated = true;
                        } else {
                            // Reset saved position
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                                updated = true;
                            }
                        }
                        if (updated) {
                            // Update list
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    processed = true;
                    break;

                // Delete the cached copy, through the bound service or by a delete intent when not
                // bound.
                case 19:
                    // Delete cached file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.fennorex.ajmalmatkhotbamsmoaa.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    processed = true;
                    break;

                default:
                    break;
            }
        }
        if (!processed) {
            processed = super.onContextItemSelected(item);
        }
        return processed;
    }

    // Inflates the controls into the stub, wires the buttons, restores track info and UI flags,
    // then gets the playlist. Expandable lists are loaded through the manager, or left to the
    // manager's running job; others are built from resources and shown at once. Ends with the
    // volume stream, the content ad, the display rotation and the control colours.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Let superclass do more
        super.onCreate(savedInstanceState);
        // Set up toolbar title
        setToolbarTitle(R.string.Audio93483_activity_title);
        // Inflate music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // Inflate the layout
            stub.setInflatedId(ViewStub.NO_ID);
            // NO_ID was set just before, so the inflated layout keeps its own id.
            View inflated = stub.inflate();
            // A failed inflate hides the stub rather than leaving an empty space.
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Set up controls
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The recycler view is required: setHasFixedSize is called on it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean haveTrackInfo = false;
        // appId keeps any value it already has and is only looked up while still -1.
        if (appId == -1) {
            appId = AppUtils.getAppId(this);
        }
        // Restores everything onSaveInstanceState wrote, with the same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                haveTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restore status text
            statusText = savedInstanceState.getString("StatusText");
            // Putting the old status text back avoids a blank title until the service speaks.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restore progress animation status
            progressAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Autoplay is never requested on a fresh start.
        pendingAutoPlay = false;
        // When the manager is already loading or expanding, its broadcast will bring the playlist,
        // so no second load is started.
        if (!Audio93483_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio93483_track_types, R.array.Audio93483_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Load cached playlist; accept any age while track info is pending
                long maxAge = (!showingTrackInfo && !haveTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L;
                // A cached playlist older than the max age is treated as not loaded, which
                // triggers expansion.
                loadPlaylist(maxAge);
            } else {
                // Non-expandable tracks need no service: the list is built synchronously with the
                // stored modes and shown.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio93483/playlist_525298_550641_93483";
                Playlist.PlaylistExpander tracksBuilder = builder.fromResources(this, R.array.Audio93483_track_files, R.array.Audio93483_track_titles, R.array.Audio93483_track_descriptions, R.array.Audio93483_track_types);
                tracksBuilder.autoMode = Playlist.AutoMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                refreshList();
            }
        } else {
            // After recreation these flags were restored above, so they are only computed on a
            // first creation.
            if (savedInstanceState == null) {
                // Playlist manager is already busy
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio93483_track_types, R.array.Audio93483_track_files);
                needRefresh = playlistExpandable;
            }
            // An expansion already running shows the spinner; a load does not.
            if (Audio93483_PlaylistManager.isExpanding(this)) {
                // Show refresh progress animation
                showRefreshProgress();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The rotation is read from the default display.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 uses the toolbar theme's colours until onToolbarSwatchReady supplies a swatch.
        applyToolbarColors(-1);
    }

    // Dialog 2 is track info and dialog 3 the wait spinner; both are built once here and filled in
    // onPrepareDialog each time they are shown.
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                // Track info dialog
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its text and scroll views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }
                        );
                dialog = builder.create();
                break;

            case 3:
                // Create progress dialog
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling while a task runs stops it, drops the item so a restore will
                        // not restart it, and removes the dialog so it is rebuilt next time.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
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

    // Inflates the options menu, pins or removes the share action and keeps refresh only when
    // needed.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate menu resource
        MenuInflater inflater = getMenuInflater();
        // Add music options menu
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Hide share item if configured
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Hide Refresh item if not needed
        if (needRefresh) {
            // The refresh item exists only here, so a spinner asked for earlier starts now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressAnimating) {
                // Show refresh progress animation
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass receives the inflater and the already built menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    // Stops the metadata task and the blink before dropping the service reference.
    @Override
    protected void onDestroy() {
        // Pass up
        super.onDestroy();
        // End additional tasks
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        // The blink reposts itself and would keep this activity alive.
        if (blinkTask != null) {
            blinkTask.stop();
        }
        // Later callbacks then see no service.
        audioService = null;
    }

    // Handles share, stop, refresh, shuffle and repeat choices and the go-to-current item;
    // unhandled items go to the superclass.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        int id = item.getItemId();
        switch (id) {
            case R.id.share:
                // Share current song
                String title = "";
                // A prepared service supplies the now playing text, skipping the no_track
                // placeholder, and the current item's public uri.
                if ((audioService != null) && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, nowPlaying);
                    }
                    // Append link to current track
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.hasPublicUri()) {
                        if (title.length() > 0) {
                            title = title + " ";
                        }
                        title = title + audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    title = buildTitle(playlist.getCurrentItem());
                }
                // Without either source the share text names the app instead.
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppUtils.getAppName(this, appId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);
                processed = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    // Start service to stop track
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio93483.this, audioService.getClass());
                    startService(serviceIntent);
                }
                processed = true;
                break;

            // The scroll row is saved first so the rebuilt list returns to it.
            case R.id.refresh:
                // Save current list position
                savePreferences();
                // Expand all items
                expandPlaylist();
                processed = true;
                break;

            case R.id.shuffle_mode_on:
                // Update playlist
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                // Update playlist
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // The repeat choices act only when there is a playlist.
                if (playlist != null) {
                    // Update playlist
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    // Update playlist
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    // Update playlist
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;

            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                String message = getString(R.string.no_current_track);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                processed = true;
                break;

            default:
                break;
        }
        // Pass up for final processing
        if (!processed) {
            processed = super.onOptionsItemSelected(item);
        }
        return processed;
    }

    // The list position is saved on every pause.
    @Override
    protected void onPause() {
        // Pass up
        super.onPause();
        // Save playlist position
        savePreferences();
        // Clear config change flag
        retainedForConfigChange = false;
    }

    // Runs before each show. For dialog 2 it copies the saved texts into the view and hides each
    // section whose text is null or empty. For dialog 3 it starts the fetch that suits the item: a
    // remote task for live streams, an asset or file task otherwise, with results returning
    // through showTrackInfo.
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled when the dialog is not meant to be showing or was never built.
            if (showingTrackInfo && (trackInfoView != null)) {
                // Set text labels
                // Title
                TextView txt = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (txt != null) {
                    // An empty title falls back to the track_has_no_title text.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        txt.setText(trackInfoTitle);
                    } else {
                        txt.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Artist
                View view = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                txt = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Heading, divider line and text of each section are shown or hidden together.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (txt != null) {
                        txt.setText(trackInfoArtist);
                        txt.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (txt != null) {
                        txt.setVisibility(View.GONE);
                    }
                }
                // Album
                view = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                txt = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (txt != null) {
                        txt.setText(trackInfoAlbum);
                        txt.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (txt != null) {
                        txt.setVisibility(View.GONE);
                    }
                }
                // Year
                view = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                txt = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (txt != null) {
                        txt.setText(trackInfoYear);
                        txt.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (txt != null) {
                        txt.setVisibility(View.GONE);
                    }
                }
                // Shoutcast/internet radio info
                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                txt = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                // Stream status text exists only for live streams, as showTrackInfo blanks it for
                // files and assets.
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (txt != null) {
                        txt.setText(trackInfoShoutcast);
                        txt.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (txt != null) {
                        txt.setVisibility(View.GONE);
                    }
                }
                // Description
                view = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                txt = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (txt != null) {
                        txt.setText(trackInfoDescription);
                        txt.setVisibility(View.VISIBLE);
                        // Scroll to preferred position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after layout has measured the restored
                            // text.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (txt != null) {
                        txt.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Get info on track
            final AudioItem item = gettingTrackInfoItem;
            // The item was stored by the context menu or restored from the saved state.
            if (item != null) {
                // Live streams are queried over the network; files and assets are read for tags.
                if (item.type.isLiveStream()) {
                    // Try opening URL to get track info
                    if (isDifferentHtml(item.uri)) {
                        // A stream that just failed is not queried again; its dialog shows with
                        // item data only.
                        gettingTrackInfoItem = item;
                        MetadataTask.Callback callback = new MetadataTask.Callback() {
                            @Override
                            public final void onMetadataReceived(String source, TrackMetadata metadata) {
                                // Success clears the failure record so the stream can be queried
                                // next time.
                                lastBadHtml = null;
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public final void onMetadataError(String uri, String html) {
                                // The failing uri is remembered and the dialog still shows with
                                // item data only.
                                lastBadHtml = uri;
                                showTrackInfo(item, TrackMetadata.empty());
                            }

                            @Override
                            public final void onMetadataCanceled(String source) {
                                // Whoever cancels the task has already cleared it and removed
                                // the wait dialog.
                            }
                        };
                        // The task is stored before it runs so the wait dialog's cancel can reach
                        // it.
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(item.uri);
                    } else {
                        // Show UI
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    // File and asset errors close the wait dialog with a toast instead of showing
                    // the info dialog.
                    gettingTrackInfoItem = item;
                    MetadataTask.Callback callback = new MetadataTask.Callback() {
                        @Override
                        public final void onMetadataReceived(String source, TrackMetadata metadata) {
                            showTrackInfo(item, metadata);
                        }

                        @Override
                        public final void onMetadataError(String source, String html) {
                            // The wait dialog closes with a toast instead of the info dialog.
                            trackInfoTask = null;
                            // Both fields are cleared before the post so later cancels find
                            // nothing running.
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        Toast.makeText(Audio93483.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }

                        @Override
                        public final void onMetadataCanceled(String source) {
                            // Whoever cancels the task has already cleared it and removed the
                            // wait dialog.
                        }
                    };
                    // Check if asset or file
                    if (item.isAsset()) {
                        // Get track info from asset
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        // Stored before opening the descriptor so a cancel during the open can
                        // reach it.
                        trackInfoTask = assetTask;
                        try {
                            // Get asset path
                            String path = item.uri;
                            // Example: folder "clips" and uri "a.mp3" give the asset path
                            // "clips/a.mp3". A null or empty folder leaves the uri unchanged.
                            // After a restore the playlist may still be loading; this screen's
                            // tracks are in its own folder.
                            String folderName = (playlist != null) ? playlist.folder : "Audio93483";
                            // Example: folder "clips" and uri "a.mp3" give "clips/a.mp3"; a null
                            // or empty folder leaves "a.mp3".
                            if ((folderName != null) && !("".equals(folderName))) {
                                path = folderName + "/" + path;
                            }
                            // Get FD to asset
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            // openFd throws IOException for assets it cannot open as a descriptor,
                            // handled by the catch below.
                            assetTask.execute(afd);
                        } catch (IOException e) {
                            // A failed open still shows the dialog, with empty metadata.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio93483.this.showTrackInfo(item, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Get track info from file
                        FileTrackInfoTask fileTask = new FileTrackInfoTask(callback);
                        // Stored before execute so the wait dialog's cancel can stop it.
                        trackInfoTask = fileTask;
                        fileTask.execute(item.uri);
                    }
                }
            } else if (handler != null) {
                // With no item there is nothing to fetch, so the wait dialog is just removed.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio93483.this.removeDialog(3);
                    }
                });
            }
        }
    }

    // Marks the radio items of the shuffle and repeat submenus that match the stored modes.
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check current shuffle mode
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on item.
                int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        // Check current repeat mode
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int itemId;
                // Unknown modes check the repeat-off item.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                menuItem = subMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        // Pass up for final processing
        return super.onPrepareOptionsMenu(menu);
    }

    // The request code is the group id from requestWriteStoragePermission. An empty or denied
    // result only clears the pending request, and the clear happens for every request code.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty result array, as when the request is interrupted, sets nothing.
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // Permission has been granted.
                        // Set as ringtone;
                        setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;

            case 2:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // Permission has been granted.
                        // Set as notification sound;
                        setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;

            case 3:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // Permission has been granted.
                        // Set as alarm sound;
                        setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;

            default:
                // Pass up
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Clear the pending operation
        pendingGroupId = -1;
        // Cleared in every case, including codes passed to the superclass.
        pendingTrackIndex = -1;
    }

    // For expandable lists, the manager's last recorded status picks an expansion or a load
    // accepting files up to one day old; other statuses do nothing.
    @Override
    protected void onRestart() {
        super.onRestart();
        // Refresh playlist if it can be expanded
        if (playlistExpandable) {
            // The ad resume also happens only for expandable lists.
            AdManager.resume();
            // The status is read from the manager rather than from this activity's fields.
            PlaylistStatus status = Audio93483_PlaylistManager.readStatus(Audio93483.this);
            // EXPANDED leads to a fresh expansion; SAVED reloads the saved file.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        // Pass up
        super.onResume();
    }

    // Records that the activity is being recreated for a configuration change; onPause clears it
    // again.
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // Keys must match the reads in onCreate, including "LastBad7Html".
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save instance state
        super.onSaveInstanceState(outState);
        // Only a pending fetch is saved, so onCreate sees null otherwise.
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Save track info scroll position
        if (showingTrackInfo && (trackInfoView != null)) {
            // The scroll offset is read from the live dialog view; when the dialog is not showing
            // it is not written and onCreate falls back to 0.
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // Save refresh progress animation status
        outState.putBoolean("StartProgressWhenActionReady", progressAnimating);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        // Save playlist status
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // Save status text
        outState.putString("StatusText", statusText);
    }

    // Reads the player type, binds the audio service unless bound or binding, binds the cache
    // service, registers the three receivers once each and refreshes the seek bar. onStop undoes
    // each binding and registration.
    @Override
    protected void onStart() {
        // Pass up
        super.onStart();
        // Get player type from preferences
        playerType = PodcastPreferences.getPlayerType(this);
        // Bind to audio service if not already bound
        if (!serviceBound && !serviceStarting) {
            // Marked before bindService so a second onStart before the connection does not bind
            // twice.
            serviceStarting = true;
            // BIND_AUTO_CREATE creates the service for the binding; the START action and player
            // type 0 travel in the intent.
            Intent playIntent = new Intent("com.fennorex.ajmalmatkhotbamsmoaa.audio.action.START", null, Audio93483.this, AudioService.class);
            playIntent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.PLAYER_TYPE", 0);
            bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind to cache service; onStop unbinds it
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        // Register receivers
        if (audioServiceReceiver == null) {
            // Set up receiver for intents sent by audio service
            IntentFilter filter = new IntentFilter("com.fennorex.ajmalmatkhotbamsmoaa.broadcast.STATE_CHANGED");
            filter.addAction("com.fennorex.ajmalmatkhotbamsmoaa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fennorex.ajmalmatkhotbamsmoaa.broadcast.POSITION_CHANGED");
            filter.addAction("com.fennorex.ajmalmatkhotbamsmoaa.broadcast.TRACK_CHANGED");
            filter.addAction("com.fennorex.ajmalmatkhotbamsmoaa.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // Audio and playlist broadcasts are registered through registerAppReceiver,
                // ringtone ones through registerReceiver.
                registerAppReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            // Set up receiver for intents sent by ringtone service
            IntentFilter filter = new IntentFilter("com.fennorex.ajmalmatkhotbamsmoaa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fennorex.ajmalmatkhotbamsmoaa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                // The ringtone receiver ignores both of its broadcasts, so its registration has no
                // visible effect.
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            // Register receiver to listen for playlist broadcasts
            IntentFilter filter = new IntentFilter("com.fennorex.ajmalmatkhotbamsmoaa.Audio93483.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fennorex.ajmalmatkhotbamsmoaa.Audio93483.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fennorex.ajmalmatkhotbamsmoaa.Audio93483.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fennorex.ajmalmatkhotbamsmoaa.Audio93483.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fennorex.ajmalmatkhotbamsmoaa.Audio93483.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerAppReceiver(playlistManagerReceiver, filter);
            }
        }
        // Update seek bar
        updateSeekBar();
    }

    // Saves an expandable list unless the manager is already saving or expanding it, cancels the
    // cache sync, unbinds both services, unregisters receivers and drops view references so
    // onStart finds them again.
    @Override
    protected void onStop() {
        super.onStop();
        // Saving while the manager writes or expands would race with its own save.
        if (playlistExpandable && !Audio93483_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // End additional tasks
        if (cacheSyncTask != null) {
            // Cancelling lets the sync loop stop between tracks and skips its redraw.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Disconnect from service if bound or still binding
        if (serviceStarting) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        // onStart binds the cache service each time, so it is unbound even before it connected.
        unbindService(cacheServiceConnection);
        // The cache binding is made on every onStart, so it is undone on every onStop.
        cacheBound = false;
        if (audioServiceReceiver != null) {
            // Unregister the message receiver
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            // Unregister the message receiver
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            // Unregister the message receiver
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Release references on views
        titleView = null;
        seekBar = null;
        // Removes the spinner and clears the deferred flag.
        hideRefreshProgress();
    }

    // A swatch of -1 leaves the controls' background unchanged; the title text colour becomes the
    // active control colour, and -1 there again means the theme colour.
    @Override
    protected void onToolbarSwatchReady(int rgb, int titleTextColor) {
        // Save toolbar color in case we need it later
        if (rgb != -1) {
            toolbarColor = rgb;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        // Runs in every case, so control tints follow the toolbar text.
        applyToolbarColors(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // Called by the superclass to set this screen's layout.
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Handles the playlist manager's answers. A loaded or expanded list replaces the local one,
    // keeps the stored modes, is synced into the service and shown; a missing cache triggers
    // expansion; an expansion error stops the spinner.
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Before replacing the list, playNewList records whether the service had no list or
            // this one, so the new list can be handed over below.
            if ("com.fennorex.ajmalmatkhotbamsmoaa.Audio93483.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the new list to the service unless it is playing another list
                boolean playNewList = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                // Save repeat and shuffle status from current list
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                // Get loaded list
                Playlist list = Audio93483_PlaylistManager.getCurrentPlaylist();
                // A null current playlist from the manager leaves everything unchanged.
                if (list != null) {
                    // Update list
                    playlist = list;
                    // Restore repeat and shuffle status
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // Sync playlist with audio service
                    syncPlaylist(playlist);
                    // Refresh list
                    Audio93483.this.refreshList();
                    // Update indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Save cached playlist for consistency
                    savePlaylist();
                    // The service takes the new list only when it had none or the old one; another
                    // list keeps playing.
                    if (playNewList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Update SeekBar
                    updateSeekBar();
                    // After a load onto a paused service, the blinking time resumes.
                    if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            } else if ("com.fennorex.ajmalmatkhotbamsmoaa.Audio93483.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No cached playlist; build it
                Audio93483.this.expandPlaylist();
            } else if ("com.fennorex.ajmalmatkhotbamsmoaa.Audio93483.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Hand the new list to the service unless it is playing another list
                boolean playNewList = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                // Save repeat and shuffle status from current list
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                // Get loaded list
                Playlist list = Audio93483_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    // Update list
                    playlist = list;
                    // Restore repeat and shuffle status
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // Sync playlist with audio service
                    syncPlaylist(playlist);
                    // Refresh list
                    Audio93483.this.refreshList();
                    // Update indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Expansion follows the same steps as a load, but does not save the list
                    // again.
                    if (playNewList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when the manager returned no list.
                hideRefreshProgress();
            } else if ("com.fennorex.ajmalmatkhotbamsmoaa.Audio93483.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.fennorex.ajmalmatkhotbamsmoaa.Audio93483.PlaylistManager.broadcast.ERROR".equals(action)) {
                // An error without a status extra is ignored.
                String status = intent.getStringExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // An unknown status name is ignored. Only an expansion error needs a UI change.
                    PlaylistStatus stat;
                    // Status names that are not PlaylistStatus values end the handling.
                    try {
                        stat = PlaylistStatus.valueOf(status);
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                    switch (stat) {
                        case ERROR_EXPANDING:
                            // Stop refresh progress
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // Both ringtone broadcasts are received but change nothing in the UI.
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fennorex.ajmalmatkhotbamsmoaa.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.fennorex.ajmalmatkhotbamsmoaa.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Ignores every broadcast while the service holds another playlist. State changes drive the
    // buttons, the blink and the seek bar, then redraw the list rows; position and text broadcasts
    // update the seek bar and title; errors replace the title.
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Gated first, so a list playing in another screen never touches this one.
            if (isPlayingCurrentPlaylist()) {
                if ("com.fennorex.ajmalmatkhotbamsmoaa.broadcast.STATE_CHANGED".equals(action)) {
                    // The state extra carries a PlaybackState name.
                    String state = intent.getStringExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.STATE");
                    intent.getIntExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.PLAYER_TYPE", 0);
                    // A STATE extra that is missing or not a PlaybackState name is ignored.
                    AudioService.PlaybackState playbackState;
                    try {
                        // A missing name gives a null that valueOf rejects, and a wrong name is
                        // rejected the same way; both end the handling.
                        playbackState = AudioService.PlaybackState.valueOf(state);
                    } catch (IllegalArgumentException | NullPointerException e) {
                        return;
                    }
                    switch (playbackState) {
                        case Preparing:
                            // Invalidate title
                            if (audioService != null) {
                                // A new track gets its title from the service as it starts
                                // preparing.
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            // Set button state
                            updatePlayPauseButtons(true);
                            // Time display is forced visible, so a stopped blink never leaves it
                            // hidden.
                            if ((blinkTask != null) && (currentTimeView != null)) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // Reset seek bar
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        case Playing:
                            // Continue updating position
                            updateSeekBar();
                            // Update buttons
                            updatePlayPauseButtons(true);
                            if ((blinkTask != null) && (currentTimeView != null)) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Pause keeps the position and starts the blink.
                        case Paused:
                            // Update buttons
                            updatePlayPauseButtons(false);
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                            break;

                        // Stop resets the bar and time, and clears the title unless it already
                        // shows no_track.
                        case Stopped:
                            // Reset seek bar
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if ((blinkTask != null) && (currentTimeView != null)) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // A title showing no_track is kept; any other text is blanked.
                            if ((Audio93483.this.statusText != null) &&
                                    !Audio93483.this.statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        default:
                            break;
                    }
                    // Update UI
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    // Rows show per-track play state, so every state change redraws the list.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.fennorex.ajmalmatkhotbamsmoaa.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra reads as 0.
                        int position = intent.getIntExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        // Set position indicators
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.fennorex.ajmalmatkhotbamsmoaa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty or missing text becomes no_track; while the service is stopped, new
                    // text is blanked unless the title already shows no_track.
                    String text = intent.getStringExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.NOW_PLAYING_TEXT");
                    if ((text != null) && (text.length() != 0)) {
                        if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                                && (Audio93483.this.statusText != null)
                                && !Audio93483.this.statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = getString(R.string.no_track);
                    }
                    setTrackTitle(text);
                } else if ("com.fennorex.ajmalmatkhotbamsmoaa.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.fennorex.ajmalmatkhotbamsmoaa.broadcast.ERROR".equals(action)) {
                    // A message replaces the title only when the extra is present.
                    String message = intent.getStringExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    // Receives cache broadcasts but does nothing with them.
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache broadcasts need no handling here
        }
    }

    // Background pass over the playlist that reconciles cache records. It clears downloaded flags
    // for missing files, and for every downloaded item when auto clean is off, restarts queued
    // downloads and sets play states to match the service. Returns whether any record changed;
    // onPostExecute then redraws the list.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; all reads of playlist and services go through it.
         */
        Audio93483 activity;

        @Override
        protected Object doInBackground(Object[] unused) {
            boolean updated;
            // Without a playlist or cache service there is nothing to reconcile and false is
            // returned.
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // Find out what we're supposed to do
                boolean autoCleanCache = CacheSettings.isDeleteEnabled();
                // Both settings are read once per run.
                boolean autoDownload = CacheSettings.isResumeDownloadsEnabled();
                if (activity.audioService != null) {
                    // Determine if service is playing our list
                    boolean serviceMatch = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Find current service track, if any
                    AudioItem currentServiceItem = serviceMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    // Set up to loop through playlist
                    int trackCount = activity.playlist.size();
                    // Starts false, and any change below sets it true.
                    updated = false;
                    // Cancellation is checked before each track, so onStop ends the loop early.
                    for (int track = 0; (track < trackCount) && !isCancelled(); track++) {
                        AudioItem item = activity.playlist.getItem(track);
                        if (item != null) {
                            String pathname = item.uri;
                            // Determine if this is the service's current track
                            boolean currentTrack = item.isSameAs(currentServiceItem);
                            // Get cache record
                            if (activity.audioCacheService.containsItem(pathname)) {
                                // Flags and states are read from the record once per track.
                                CacheItem cacheItem = activity.audioCacheService.getItem(pathname);
                                // Clear the downloaded flag if the cached file is gone
                                if (cacheItem.downloaded) {
                                    // With auto clean off the flag is cleared for any downloaded
                                    // item; with it on only when the uri is empty or the cached
                                    // file no longer exists.
                                    if (!autoCleanCache || (activity.audioCacheService == null) ||
                                            (pathname == null) || (pathname.length() <= 0) ||
                                            !new File(activity.audioCacheService.getItemPath(pathname)).exists()) {
                                        activity.audioCacheService.setItemFlag(pathname, false);
                                        updated = true;
                                    }
                                }
                                // Sync auto download queue
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items restart only when auto download is enabled and the
                                // item can be cached.
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) {
                                    // Sync service playback status
                                    if (serviceMatch && currentTrack) {
                                        // Skip - Do not need to change other track states if our playlist is selected
                                    } else {
                                        // A stale playing or streaming record for a track the
                                        // service is not playing here is reset to STOPPED.
                                        activity.audioCacheService.setItemStatus(pathname, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // Sync service playing current track even if not cached
                            if (serviceMatch && currentTrack) {
                                // The service's current track gets STREAMING or PLAYING while
                                // playing, and PAUSED when paused; a stopped service changes
                                // nothing.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(pathname, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(pathname, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    // Paused is recorded even when the track has no cache record.
                                    activity.audioCacheService.setItemStatus(pathname, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Looping through playlist with no reference to service playlist.
                    int trackCount = activity.playlist.size();
                    updated = false;
                    // With no service connected, only the downloaded flags are checked.
                    for (int track = 0; (track < trackCount) && !isCancelled(); track++) {
                        AudioItem item = activity.playlist.getItem(track);
                        if (item != null) {
                            String pathname = item.uri;
                            // Clear the downloaded flag if the cached file is gone
                            if (activity.audioCacheService.containsItem(pathname) && activity.audioCacheService.getItem(pathname).downloaded) {
                                // Same rule as in the service branch.
                                if (!autoCleanCache || (activity.audioCacheService == null) ||
                                        (pathname == null) || (pathname.length() <= 0) ||
                                        !new File(activity.audioCacheService.getItemPath(pathname)).exists()) {
                                    activity.audioCacheService.setItemFlag(pathname, false);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
                // Nothing was compared, so nothing changed.
                updated = false;
            }
            return updated;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * AsyncTask runs this on the main thread; a cancelled task skips the redraw.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            // Update UI
            if (!isCancelled()) {
                // Redraws only when a record changed and the list still exists.
                if (updated && (activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
