/*
 * Shows a track list with a music control bar and drives a bound AudioService by sending it
 * start-service intents for play, pause, stop, previous and next. onStart binds AudioService and
 * AudioCacheService and registers broadcast receivers. onStop unbinds them, unregisters the
 * receivers and, for an expandable playlist, saves it. The playlist either comes back from
 * Audio93490_PlaylistManager, which loads or expands it and hands it over through a static slot
 * announced by broadcast, or is built at once from resource arrays; syncServicePlaylist and the
 * play connection then reconcile it with the playlist the service already holds. Shuffle and
 * repeat modes live in shared preferences and are read again on each use, while CacheSyncTask
 * brings cache flags and row states in line with playback whenever the cache service connects.
 * Long-press menus lead to ringtone, notification and alarm settings behind permission steps, to
 * sharing, and to a track info dialog filled by metadata tasks.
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

public class Audio93490 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean
        firstRun = true;
        
    /**
     * Static and shared by every instance of this activity; only isParentReachable uses it.
     */
    private static ActivityHelper
        helper = new ActivityHelper();
        
    /**
     * Each receiver is created and registered in onStart, then unregistered and nulled in onStop,
     * so null means not registered and a repeated onStart does not register twice.
     */
    private PlaylistManagerReceiver
        playlistManagerReceiver;
        
    private AudioServiceReceiver
        audioServiceReceiver;
        
    private SetRingtoneReceiver
        setRingtoneReceiver;
        
    /**
     * Started when the cache service connects, then cancelled and cleared in onStop so it stops
     * working through the services once they are unbound.
     */
    private CacheSyncTask
        cacheTask;

    /**
     * Set from the binder when the play service connects and cleared only in onDestroy, so after
     * onStop it still points at the last connected service; most controls do nothing while it is
     * null.
     */
    private AudioService
        audioService;
        
    /**
     * Set when the cache service connects. While it is null, download and delete actions fall back
     * to intents and cancel does nothing.
     */
    private AudioCacheService
        audioCacheService;
    
    /**
     * The playlist shown in the list. It is replaced by the service's own instance when both are
     * the same playlist, and by the manager's result on PLAYLIST_LOADED and PLAYLIST_EXPANDED.
     */
    private Playlist
        playlist;
        
    /**
     * Looked up lazily; updatePlayPauseButtons keeps exactly one of the two visible.
     */
    private ImageButton
        playButton,
        pauseButton;
        
    protected RecyclerView
        recyclerView;
        
    protected LinearLayoutManager
        layoutManager;
        
    /**
     * Cached view lookups. titleView is nulled in onStop and playTrackAt so that the next
     * updateSeekBar writes the title again.
     */
    private TextView
        totalTimeView,
        currentTimeView,
        titleView;
        
    /**
     * Looked up again on every updateSeekBar call and nulled in onStop; the service receiver looks
     * it up again when it finds it null.
     */
    private SeekBar
        seekBar;
        
    /**
     * Non-null only when the menu was built with the refresh item kept; showRefreshProgress and
     * hideRefreshProgress swap its action view.
     */
    private MenuItem
        refreshMenuItem;
        
    /**
     * The last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * as StatusText and compared with the no_track string to decide whether a stop clears the
     * title.
     */
    private String
        statusText;
        
    /**
     * Inflated each time dialog 2 is created; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll offset.
     */
    private View
        trackInfoView;
        
    /**
     * A single toast is reused, so quick indicator taps replace its text instead of queuing
     * several toasts.
     */
    private Toast
        toast = null;
        
    /**
     * Written by showTrackInfo, read by onPrepareDialog for dialog 2, and carried across
     * recreation through the instance state bundle.
     */
    String
        trackInfoTitle,
        trackInfoAlbum,
        trackInfoArtist,
        trackInfoYear,
        trackInfoShoutcast,
        trackInfoDescription;
        
    /**
     * -1 means nothing is pending. Paired with pendingPermissionCode, it keeps the track index
     * while a permission dialog, the settings screen or a permission request is in progress.
     */
    private int
        pendingPermissionTrack = -1;
   
    private CacheSession
        trackInfoLoader;
   
    /**
     * activeColor and inactiveColor hold a fixed starting value until applyToolbarColors replaces
     * them. pendingPermissionCode holds 1, 2 or 3 for ringtone, notification or alarm, or -1 when
     * nothing is pending.
     */
    private int
        swatchColor,
        activeColor = -0x20000001,
        inactiveColor = -0x20000001,
        pendingPermissionCode = -1,
        displayRotationValue = -1;
        
    /**
     * playlistExpandable selects the manager path for the playlist, and refreshPending keeps the
     * refresh menu item. progressRunning records a spinner asked for before that item existed. The
     * show flags gate both the context menu entries and their handlers.
     */
    private boolean
        playlistExpandable,
        progressRunning,
        refreshPending,
        pendingAutoPlay,
        retainedInstance,
        showRingtoneOption = true,
        showNotificationOption = true,
        showAlarmOption = true,
        showShareOption = true,
        showShareMenu = true;
        
    /**
     * True from when showTrackInfo opens dialog 2 until its OK button or cancel; it is saved so a
     * recreated activity prepares the dialog again.
     */
    boolean
        showingTrackInfo;
        
    /**
     * Read from PodcastPreferences on each start.
     */
    private PlayerType
        playerType = PlayerType.STREAM;
        
    /**
     * appNameRes stays -1 until onCreate resolves the app id. trackInfoScrollY is the
     * description's scroll offset, restored when dialog 2 is prepared.
     */
    int
        appNameRes = -1,
        trackInfoScrollY;
    
    /**
     * The metadata task in flight, kept so the progress dialog's cancel and onDestroy can cancel
     * it. It is cleared when its result or error arrives.
     */
    MetadataTask
        infoTask;
   
    /**
     * serviceBinding becomes true when bindService is called for the play service and becomes
     * false again only in onStop. serviceBound becomes true on connection. Together the two keep
     * onStart from binding twice.
     */
    private boolean
        blinkVisible = false,
        serviceBound = false,
        serviceBinding = false,
        cacheServiceBound;
    
    /**
     * The uri of the last stream whose metadata fetch failed. volatile makes the write from the
     * error callback visible to the thread that reads it.
     */
    volatile String
        lastBadHtml;
        
    /**
     * The track whose info is being fetched. While it is set it is saved as GettingTrackInfo, so a
     * recreated activity starts the fetch again.
     */
    AudioItem
        pendingTrackItem;

    // Toggles the visibility of the current time text on each tick.
    private BlinkTimer
        blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Audio93490.this.currentTimeView != null) {
                    if (Audio93490.this.blinkVisible) {
                        Audio93490.this.currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else {
                        Audio93490.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    
                    // The flag flips after each tick, so it can be left either way when the timer
                    // stops; the pause paths that stop the timer set the view VISIBLE themselves.
                    Audio93490.this.blinkVisible = !Audio93490.this.blinkVisible;
                }
            }
        });

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isParentReachable() {
        // Decided by the shared helper for the material style.
        return helper.canReachParent(this, "material");
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Binding for the cache service. On connection it selects this screen's cache file and starts
     * a CacheSyncTask; on disconnection it only clears the bound flag and the loader.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference to the service instance, which is cast without a check,
            // so this binding must come from AudioCacheService.
            Audio93490.this.audioCacheService =
                (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audio93490.this.cacheServiceBound = true;
            // The cache file is chosen before the sync task starts, because the task looks items
            // up by uri in the service.
            Audio93490.this.audioCacheService.selectCacheFile("Audio93490_cache.dat");
            
            // The list's cache flags and states are brought up to date with the service.
            Audio93490.this.cacheTask = new CacheSyncTask();
            // The task reads the playlist and both services through this reference from its
            // background thread.
            Audio93490.this.cacheTask.activity = Audio93490.this;
            Audio93490.this.cacheTask.execute();
        }

        public final void onServiceDisconnected(ComponentName name) {
            Audio93490.this.cacheServiceBound = false;
            Audio93490.this.trackInfoLoader = null;
        }
    };
    
    /**
     * Binding for the play service. On connection it refreshes the controls, then decides whether
     * the service takes this playlist or this screen takes the service's instance.
     */
    private ServiceConnection playServiceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Audio93490.this.audioService = 
                (AudioService) ((ServiceBinder) service).serviceRef.get();

            Audio93490.this.serviceBound = true;
           
            // This runs before the playlist hand-over below, so the bar is enabled only if the
            // service already held this playlist.
            Audio93490.this.updateSeekBar();
            
            // A paused service shows a steady time instead of a blinking one.
            if (Audio93490.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if (Audio93490.this.blinkTimer != null) {
                    Audio93490.this.blinkTimer.stop();
                }
                if (Audio93490.this.currentTimeView != null) {
                    Audio93490.this.currentTimeView.setVisibility(View.VISIBLE);
                }
            }
           
            if (Audio93490.this.playlist != null && Audio93490.this.audioService != null) {
                Playlist
                    adoptedPlaylist = Audio93490.this.audioService.getPlaylist();
                    
                // A service with no playlist, or an empty one, is given this one without starting
                // playback; a different non-empty playlist in the service is left alone. Example:
                // a service whose playlist is null takes this screen's list with start index 0 and
                // autoplay off.
                if (adoptedPlaylist == null || adoptedPlaylist.size() == 0) {
                    Audio93490.this.audioService.setPlaylist(Audio93490.this.playlist);
                    Audio93490.this.audioService.startIndex = 0;
                    Audio93490.this.audioService.setAutoPlay(false);
                }
                else if (Audio93490.this.playlist.isSamePlaylist(adoptedPlaylist)) {
                    // Adopting the service's instance keeps the current index and playback state
                    // in one object that both sides see, and the adapter is pointed at that
                    // instance too.
                    Audio93490.this.playlist = adoptedPlaylist;
                    Audio93490.this.audioService.startIndex = 0;
                    Audio93490.this.audioService.setAutoPlay(false);
                    
                    AudioListAdapter
                        adapter = (AudioListAdapter) Audio93490.this.recyclerView.getAdapter();
                        
                    if (adapter != null) {
                        adapter.setPlaylist(adoptedPlaylist);
                    }
                }
                
                // A requested auto play starts the first track once the service is known, and the
                // flag is cleared so it runs only once.
                if (Audio93490.this.pendingAutoPlay) {
                    Audio93490.this.playTrackAt(0);
                    Audio93490.this.pendingAutoPlay = false;
                }
            }
            
            // The indicators are redrawn from the stored modes once the connection is up.
            Audio93490.this.updateShuffleIndicator(Audio93490.this.getShuffleMode());
            Audio93490.this.updateRepeatIndicator(Audio93490.this.getRepeatMode());
        }
        
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps the old reference until onDestroy.
            Audio93490.this.serviceBound = false;
        }
    };

    /**
     * Shows dialog 2 for an item with the given metadata and closes progress dialog 3. The work is
     * posted to the handler, so it runs on the thread that created the activity whatever thread
     * the metadata callback uses.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        if (Audio93490.this.infoTask != null) {
            Audio93490.this.infoTask = null;
        }
        
        // Cleared before posting, so onSaveInstanceState stops saving it and a recreated activity
        // does not fetch again.
        Audio93490.this.pendingTrackItem = null;
                
        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    
                    // removeDialog drops the progress dialog entirely, so the next request creates
                    // a fresh one through onCreateDialog.
                    Audio93490.this.removeDialog(3);
                    
                    String
                        lineSeparator = System.getProperty("line.separator");
                    
                    // TrackMetadata.empty() is compared by identity. onPrepareDialog passes it
                    // after a stream's fetch failed before or an asset could not be opened.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        if (metadata.getDescription().length() > 0) {
                            // Example: title "Intro" and description "Talk" give "Intro", two line
                            // separators, then "Talk".
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getDescription();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        
                        // Only real stream metadata fills this section: online status, then
                        // current and unique listeners, peak, maximum and bitrate, one per line.
                        trackInfoShoutcast =
                           (metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + 
                           lineSeparator + getString(
                           R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners
                           ) + lineSeparator + getString(
                           R.string.metadata_peak_listeners, metadata.peakListeners
                           ) + lineSeparator + getString(
                           R.string.metadata_max_listeners, metadata.maxListeners
                           ) + lineSeparator + getString(
                           R.string.metadata_bitrate, metadata.bitrate
                        );
                    }
                    
                    // A file's or an asset's tags carry no stream status.
                    if (!item.type.isLiveStream()) {
                        trackInfoShoutcast = "";
                    }
                    
                    // Artist, album and year come from a file's or an asset's tags. A stream's
                    // metadata has none, so their sections stay hidden for it.
                    trackInfoArtist = metadata != null ? metadata.artist : "";
                    trackInfoAlbum = metadata != null ? metadata.album : "";
                    trackInfoYear = metadata != null ? metadata.year : "";
                    trackInfoDescription = item.description;
                    
                    // New info starts scrolled to the top; only an offset saved across recreation
                    // is restored.
                    Audio93490.this.trackInfoScrollY = 0;
                    Audio93490.this.showingTrackInfo = true;
                    // onPrepareDialog then copies the trackInfo fields into the dialog's views,
                    // and the dialog's OK button or cancel clears showingTrackInfo.
                    Audio93490.this.showDialog(2);
                    
                    Audio93490.this.isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }
    
    /**
     * Returns the shuffle mode stored under PLAYLIST_MODE in the AudioActivity preferences file,
     * the file that setShuffleMode writes.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode
            playlistMode = null;

        final SharedPreferences
            preferences = this.getSharedPreferences("com.fennorex.ajmalmatkhotbamsmoaa.AudioActivity", Context.MODE_PRIVATE);
            
        if (preferences != null) {
            // The default makes a missing key SEQUENTIAL, and valueOf throws
            // IllegalArgumentException for a stored name that is not a ShuffleMode constant.
            // Example: with nothing stored, SEQUENTIAL is returned without consulting the
            // playlist.
            playlistMode = Playlist.ShuffleMode.valueOf(
                preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())
            );
        }
        
        // Reached only when no preferences object came back. The playlist's mode is then preferred
        // to the service's, and SEQUENTIAL is the last resort.
        if (playlistMode == null) {
            if (this.playlist != null) {
                playlistMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                playlistMode = this.audioService.getShuffleMode();
            }
            else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        
        return playlistMode;
    }

    /**
     * Returns the repeat mode stored under REPEAT_MODE in the same preferences file, defaulting to
     * OFF when the key is missing.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode
            repeatMode = null;
            
        final SharedPreferences
            preferences = getSharedPreferences("com.fennorex.ajmalmatkhotbamsmoaa.AudioActivity", Context.MODE_PRIVATE);
            
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())
            );
        }
        
        // As for shuffle, the playlist and the service are consulted only when there are no
        // preferences.
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        
        return repeatMode;
    }
    
    /**
     * Applies a shuffle mode to this playlist and to the service's, redraws the indicator, stores
     * the mode and shows the message if there is one.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, final String toastMessage) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            // Only SHUFFLE reorders; SEQUENTIAL just records the mode on the playlist.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
       
        Playlist
            servicePlaylist = null;

        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
       
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when there is no activity playlist or
                // hasSameOrder reports a difference from it, so a list already in the order
                // produced above is not reordered again.
                if (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
       
        updateShuffleIndicator(mode);
       
        SharedPreferences
            preferences = this.getSharedPreferences(
                "com.fennorex.ajmalmatkhotbamsmoaa.AudioActivity", Context.MODE_PRIVATE
            );
            
        if (preferences != null) {
            SharedPreferences.Editor
                editor = preferences.edit();
                
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes before returning, so the next getShuffleMode call reads the new
                // mode.
                editor.commit();
            }
        }
        
        // Menu selections pass null and stay silent; indicator taps pass a message.
        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }
    
    /**
     * SHUFFLE tints the indicator in the active colour. SEQUENTIAL and any other value restore the
     * plain icon in the inactive colour.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
        ImageButton
            img = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (img != null) {
            switch(mode) {
                case SHUFFLE:
                    img.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                    
                case SEQUENTIAL:
                default:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    img.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the playlist, then redraws, stores and reports it
     * in the same way as setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, final String toastMessage) {
        if (this.audioService != null) {
            // The service is told through its setter, while the playlist only has its field set.
            this.audioService.setRepeatMode(mode);
        }
       
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
       
        SharedPreferences
            preferences = this.getSharedPreferences("com.fennorex.ajmalmatkhotbamsmoaa.AudioActivity", Context.MODE_PRIVATE);
            
        if (preferences != null) {
            SharedPreferences.Editor
                editor = preferences.edit();
                
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        
        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }
    
    /**
     * ONE_TRACK swaps in the repeat-one icon. ALL_TRACKS and OFF share the repeat icon and differ
     * only in tint.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        ImageView
            img = (ImageView) findViewById(R.id.indicator_repeat);
            
        if (img != null) {
            switch(mode) {
                case ONE_TRACK:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    img.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                    
                case ALL_TRACKS:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    img.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                    
                case OFF:
                default:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    /**
     * Tints the control bar. Play, pause, previous, next, the title and both times get the active
     * colour. The shuffle and repeat indicators get the inactive colour until their update methods
     * tint an active mode.
     */
    private void applyToolbarColors(final int color) {
        final ImageView
            play,
            pause,
            prev,
            next,
            indicatorShuffle,
            indicatorRepeat;
            
        final TextView
            trackTitle,
            currentTime,
            totalTime;
        
        // -1 asks for the colour from the toolbar theme; if that theme attribute is missing, the
        // previous activeColor is kept.
        if (color == -1) {
            int
                themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            
            if (themeRes != 0) {
                this.activeColor = ThemeUtils.getActiveColor(ThemeUtils.getThemeStyle(this, themeRes));
            }
        }
        else {
            this.activeColor = color;
        }
        
        // Without a toolbar theme, the inactive tint equals the active one.
        this.inactiveColor = this.activeColor;
        
        int
            themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            
        if (themeRes != 0) {
            // The inactive tint is derived from the theme style and the active colour.
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, themeRes), this.activeColor);
        }
       
        play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        
        pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        
        trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.activeColor);
        }
        
        currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.activeColor);
        }
        
        prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        
        next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        
        indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        
        indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        
        totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.activeColor);
        }
    }
        
    /**
     * Remembers the request, then acts at once if storage write permission is already held, or
     * asks for it otherwise. The action code doubles as the request code, so
     * onRequestPermissionsResult can map 1, 2 and 3 back to ringtone, notification and alarm.
     */
    private void requestFileSavePermission(final int code, final int track) {
        this.pendingPermissionCode = code;
        this.pendingPermissionTrack = track;

        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            
            // When a rationale is due, the request waits until the user presses OK in an
            // explanation dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored action code becomes the request code.
                                ActivityCompat.requestPermissions(Audio93490.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio93490.this.pendingPermissionCode
                                );
                                break;
                            
                            default:
                                // The negative button shares this listener, so any answer other
                                // than OK drops the pending request.
                                Audio93490.this.pendingPermissionCode = -1;
                                Audio93490.this.pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        Audio93490.this.pendingPermissionCode = -1;
                        Audio93490.this.pendingPermissionTrack = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, code
                );
            }
        }
        else {
            // Example: code 2 with track 5 sets track 5 as the notification sound immediately.
            switch(code) {
                case 1:
                    this.setAsRingtone(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                    
                case 2:
                    this.setAsRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                    
                case 3:
                    this.setAsRingtone(track, RingtoneManager.TYPE_ALARM);
                    break;
                    
                default:
                    break;
            }
            
            // Cleared after acting directly. On the asking paths the fields stay set until the
            // permission result arrives or the user refuses.
            this.pendingPermissionCode = -1;
            this.pendingPermissionTrack = -1;
        }
    }
    
    /**
     * Shows an explanation dialog asking for the system write-settings permission. OK opens the
     * system screen with request code 50, and onActivityResult continues with the storage
     * permission step.
     */
    private void requestWriteSettingsPermission(final int code, final int track) {
        this.pendingPermissionCode = code;
        this.pendingPermissionTrack = track;
        
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent
                            intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        // The package: uri opens the write-settings page for this app's own
                        // package.
                        intent.setData(Uri.parse("package:com.fennorex.ajmalmatkhotbamsmoaa"));
                        Audio93490.this.startActivityForResult(intent, 50);
                        break;
                        
                    default:
                        // Any other button forgets the pending action.
                        Audio93490.this.pendingPermissionCode = -1;
                        Audio93490.this.pendingPermissionTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                Audio93490.this.pendingPermissionCode = -1;
                Audio93490.this.pendingPermissionTrack = -1;
            }
        });
    }
    

    /**
     * Maps a RingtoneManager type to its display name for messages. Any other type throws, and the
     * callers pass only the three constants.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        String
            name;
            
        switch(ringtoneType) {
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

    /**
     * Checks, in this order, for mounted external storage, a playlist, a valid index and an item
     * that is not a live stream, then starts SetRingtoneService with the item, the playlist folder
     * and the type. Each failed check shows its own long toast instead.
     */
    private void setAsRingtone(final int index, final int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem
                    item = null;
                    
                // An index outside the playlist, including -1, leaves item null and ends at the
                // could-not-get-item toast.
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }
                
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(
                            R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)
                        ), Toast.LENGTH_LONG).show();
                    }
                    else if (this.hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent
                            intent = new Intent(this, SetRingtoneService.class);
                            
                        // The item travels as a parcelable extra, just as it does in the saved
                        // instance state.
                        intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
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
            Toast.makeText(this, this.getString(
                R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Inflates the list menu, promotes or removes share, and keeps refresh only for a playlist
     * that can be refreshed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater
            inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        // When sharing is shown, the item is forced into the toolbar with the share icon.
        if (this.showShareMenu) {
            final MenuItem
                item = menu.findItem(R.id.share);
                
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // refreshPending is set for expandable playlists, and refreshing one expands it again from
        // resources.
        if (this.refreshPending) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner asked for before the menu existed is shown now; showRefreshProgress then
            // clears progressRunning.
            if (this.progressRunning) {
                this.showRefreshProgress();
            }
        }
        else {
            // A removed item leaves refreshMenuItem null, so later spinner calls only set
            // progressRunning.
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem
            shuffleItem = menu.findItem(R.id.shuffle_mode);
            
        if (shuffleItem != null) {
            final SubMenu
                subMenu = shuffleItem.getSubMenu();
                
            if (subMenu != null) {
                // Any mode other than SEQUENTIAL checks the "on" entry.
                final MenuItem
                    checkedItem = subMenu.findItem(
                        this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on
                    );
                    
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        
        final MenuItem
            repeatItem = menu.findItem(R.id.repeat_mode);
            
        if (repeatItem != null) {
            final SubMenu
                subMenu = repeatItem.getSubMenu();
                
            if (subMenu != null) {
                int
                    checkedId;
                    
                switch(this.getRepeatMode()) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                        
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                        
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                        
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                
                final MenuItem
                    checkedItem = subMenu.findItem(checkedId);
                    
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles toolbar and overflow items. Any item not marked handled is also passed to the base
     * class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean
            handled = false;
            
        switch (item.getItemId()) {
            case R.id.share:
                // The share text is built from the best source available, with the app name as the
                // fallback.
                String
                    shareMessage = "";
                    
                // A prepared service's now-playing text comes first, and its no_track placeholder
                // counts as no text.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    final String
                        titleText = this.audioService.getNowPlayingText();
                    
                    if (titleText != null && titleText.length() > 0 &&
                        !titleText.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, titleText);
                    }
                    
                    final AudioItem 
                        currentItem = this.audioService.getCurrentItem();
                        
                    if (currentItem != null && currentItem.hasPublicUri()) {
                        // Example: text "Song" with a public uri U gives listening_to applied to
                        // "Song", then a space and U.
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }
                        
                        shareMessage += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareMessage = buildNowPlayingText(this.playlist.getCurrentItem());
                }
                
                // When nothing is known about a track, the message names the app instead.
                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, AppUtils.getAppName(this, this.appNameRes));
                }
                
                final Intent
                    shareIntent = new Intent(Intent.ACTION_SEND);
                    
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(shareIntent);
                handled = true;
                break;
                
            case R.id.stop:
                // The stop goes to the service as a start intent with the service's own stop
                // action, not as a direct call.
                if (this.audioService != null) {
                    final Intent
                        serviceIntent = new Intent(
                            this.audioService.getStopAction(),
                            null, Audio93490.this,
                            this.audioService.getClass()
                        );
                    
                    startService(serviceIntent);
                }
                
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first, so refreshTrackList scrolls back to it when
                // the expanded list arrives.
                this.saveListPosition();
                
                // Refresh expands the playlist again from its resource arrays.
                this.expandPlaylist();
                
                handled = true;
                break;
                
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
                
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // Without a playlist, the repeat items are not handled here and go to the base
                // class.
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
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        
        return handled || super.onOptionsItemSelected(item);
    }
    
    /**
     * True only for a non-null uri that differs from the last stream whose fetch failed;
     * onPrepareDialog uses it to decide whether to fetch a stream's metadata.
     */
    private boolean isDifferentFromLastHtml(final String uri) {
        return uri != null && !uri.equals(Audio93490.this.lastBadHtml);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the return from the write-settings screen opened by
        // requestWriteSettingsPermission.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                // If the permission is now held, the remembered action continues with the storage
                // permission step.
                if (pendingPermissionCode != -1 && pendingPermissionTrack != -1) {
                    requestFileSavePermission(this.pendingPermissionCode, this.pendingPermissionTrack);
                }
            }
            else {
                // Otherwise the pending action is dropped.
                this.pendingPermissionCode = -1;
                this.pendingPermissionTrack = -1;
            }
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1, 2 and 3 are the action codes from requestFileSavePermission, and a grant
     * sets the remembered track as that kind of sound.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                // An empty result array counts as a denial, and a denial does nothing further.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
                
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
                
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
                   
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        
        // The pending fields are cleared after every result, including codes handed to the base
        // class.
        this.pendingPermissionCode = -1;
        this.pendingPermissionTrack = -1;
    }
        
    /**
     * Shows a message with OK and cancel. Both buttons share clickListener, which tells them apart
     * by its which argument; back or an outside tap goes to cancelListener.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
        .create().show();
    }
    
    /**
     * Shows play or pause, never both. Playing counts only if the service holds this playlist; for
     * example, another screen's list playing leaves play visible here.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean
            isPlaying = (playing && this.serviceHoldsThisPlaylist());
            
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        
        if (this.playButton != null) {
            if (!isPlaying) {
                this.playButton.setVisibility(View.VISIBLE);
            }
            else {
                this.playButton.setVisibility(View.GONE);
            }
        }
        
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        
        if (this.pauseButton != null) {
            if (isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Binds the playlist to the list, restores the saved scroll position and honours a pending
     * auto play.
     */
    private void refreshTrackList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                // The first call creates the adapter, passing this activity as the context and as
                // both listener interfaces it implements; later calls only swap the adapter's
                // playlist.
                this.recyclerView.setAdapter(new AudioListAdapter(
                    this, this, this, this.playlist, R.layout.audio_list_row_audio93490
                ));
            }
            else {
                final AudioListAdapter
                    adapter = (AudioListAdapter) this.recyclerView.getAdapter();
                    
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            
            // getPreferences is this activity's own file, separate from the mode preferences;
            // saveListPosition writes listIndex into it.
            final SharedPreferences
                preferences = this.getPreferences(MODE_PRIVATE);
                
            if (preferences != null) {
                final int
                    listIndex = preferences.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (this.pendingAutoPlay && this.playlist != null && this.audioService != null) {
                final boolean
                    sameTracks = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    
                // Playback starts only when the service is stopped, or paused on a different
                // playlist, so a paused track of this playlist is not restarted.
                if (this.audioService.isStopped() ||
                    (this.audioService.isPaused() && !sameTracks)) {
                    this.playTrackAt(0);
                }
                
                // The request is cleared whether or not playback started.
                this.pendingAutoPlay = false;
            }
        }
    }

    /**
     * Assumes a phone when no TelephonyManager is returned; only PHONE_TYPE_NONE counts as no
     * phone.
     */
    private boolean hasTelephony() {
        boolean
            hasPhone = true;
            
        final TelephonyManager
            tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
            
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasPhone = false;
        }
        
        return hasPhone;
    }
    
    /**
     * Below API 23 this returns true, because the system call exists only from that level.
     */
    private boolean canWriteSettings() {
        boolean
            canWrite = true;
            
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        
        return canWrite;
    }
    
    /**
     * Null or empty messages are ignored; otherwise the shared toast gets the new text and is
     * shown again.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            
            if (this.toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    
    /**
     * Swaps the refresh item's view for a progress view. Without the item, progressRunning records
     * the request so that onCreateOptionsMenu shows it later, and onSaveInstanceState keeps it
     * across recreation.
     */
    private void showRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(
                this.refreshMenuItem, R.layout.actionbar_indeterminate_progress
            );
            
            this.progressRunning = false;
        }
        else {
            this.progressRunning = true;
        }
    }
    
    /**
     * True only when both exist and the service's playlist is the same playlist as this one; most
     * controls and broadcast handling are gated on it.
     */
    private boolean serviceHoldsThisPlaylist() {
        return (Audio93490.this.audioService != null && Audio93490.this.playlist != null && Audio93490.this.playlist.isSamePlaylist(Audio93490.this.audioService.getPlaylist()));
    }

    /**
     * True when the cache service is bound and a file exists at the service's path for the uri; a
     * null or empty uri gives false.
     */
    private boolean cacheFileExists(final String uri) {
        return this.audioCacheService != null && uri != null && uri.length() > 0 &&
            new File(this.audioCacheService.getItemPath(uri)).exists();
    }

    /**
     * Dispatches clicks from the control bar by view id.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int
                id = view.getId();
                
            // Play, pause and stop are sent as start intents carrying the service's own action
            // names, so the service decides what each one does.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    Intent
                        serviceIntent;
                        
                    // The service is given this playlist before every play, so pressing play here
                    // takes over from another screen's list.
                    Audio93490.this.audioService.setPlaylist(Audio93490.this.playlist);
                    Audio93490.this.audioService.startIndex = 0;
                    
                    serviceIntent = new Intent(
                        this.audioService.getPlayAction(), null,
                        Audio93490.this, this.audioService.getClass()
                    );

                    // Playback starts at the playlist's current track; without a playlist the
                    // index is 0.
                    serviceIntent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.TRACK_INDEX", Audio93490.this.playlist != null ? Audio93490.this.playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.PLAYER_TYPE", 0);
                    
                    startService(serviceIntent);
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    final Intent
                        serviceIntent = new Intent(
                            this.audioService.getPauseAction(), null, Audio93490.this,
                            this.audioService.getClass()
                        );
                    
                    startService(serviceIntent);
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    final Intent
                        serviceIntent = new Intent(
                            this.audioService.getStopAction(), null, Audio93490.this,
                            this.audioService.getClass()
                        );
                    
                    startService(serviceIntent);
                }
            }
            else if (id == R.id.prev) {
                // When the service plays this playlist, previous is sent to it. Otherwise only the
                // local selection moves and the list is redrawn, with no playback.
                if (this.serviceHoldsThisPlaylist()) {
                    Intent
                        serviceIntent;

                    serviceIntent = new Intent(
                        this.audioService.getPrevAction(), null,
                        Audio93490.this, this.audioService.getClass()
                    );
                    
                    startService(serviceIntent);
                }
                else {
                    if (Audio93490.this.playlist != null) {
                        Audio93490.this.playlist.previous();
                        RecyclerView.Adapter
                            adapter = Audio93490.this.recyclerView.getAdapter();
                            
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                // Next follows the same rule as previous: it goes to the service when the service
                // plays this list, otherwise the playlist advances locally without playback.
                if (this.serviceHoldsThisPlaylist()) {
                    Intent
                        serviceIntent;
                    
                    serviceIntent = new Intent(
                        this.audioService.getNextAction(), null,
                        Audio93490.this, this.audioService.getClass()
                    );
                    
                    startService(serviceIntent);
                }
                else {
                    if (Audio93490.this.playlist != null) {
                        Audio93490.this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter
                            adapter = Audio93490.this.recyclerView.getAdapter();
                            
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // A tap turns any mode other than SEQUENTIAL off.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on)
                    );
                }
                else {
                    this.setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off)
                    );
                }
            }
            else if (id == R.id.indicator_repeat) {
                final Playlist.RepeatMode
                    mode = this.getRepeatMode();
                    
                // Taps cycle OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                switch(mode) {
                    case OFF:
                        setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)
                        );
                        break;

                    case ONE_TRACK:
                        setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)
                        );
                        break;
                        
                    case ALL_TRACKS:
                        setRepeatMode(
                            Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)
                        );
                        break;

                    default:
                        break;
                }
            }
        }
    }
    
    /**
     * Writes the elapsed time, looking the view up on first use.
     */
    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }
    
    /**
     * Created with the activity on the main thread, so runnables posted from metadata callbacks
     * run on the UI thread.
     */
    private final Handler
        handler = new Handler();
        
    /**
     * statusText is set even when the view is missing, so the text still reaches the saved state.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    /**
     * Stores the first fully visible row, and with a playlist also its playback state and current
     * track, in the activity's own preferences; refreshTrackList reads listIndex back.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int
                listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            
            // NO_POSITION, as with an empty list, is stored as 0.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            final SharedPreferences
                preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                final SharedPreferences.Editor
                    editor = preferences.edit();

                if (editor != null) { 
                    editor.putInt("listIndex", listIndex);
                    
                    if (this.playlist != null) {
                        editor.putString(
                            "playerState", this.playlist.playbackState.name()
                        );
                        editor.putInt(
                            "currentTrack", this.playlist.getCurrentIndex()
                        );
                    }
                    
                    // commit writes before returning, so a list refresh straight afterwards sees
                    // the new index.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Refreshes the seek bar, time texts, title and play/pause buttons from the service; the bar
     * is enabled only while the service holds this playlist.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (this.seekBar != null) {
            if (Audio93490.this.audioService != null && this.serviceHoldsThisPlaylist()) {
                this.seekBar.setEnabled(true);
                // Until the service is prepared, the bar stays at 0 and the time texts are left as
                // they were.
                if (Audio93490.this.audioService.isPrepared()) {
                    
                    int
                        duration, position;
                        
                    // The bar's range is the track duration, so progress and position use the same
                    // unit.
                    this.seekBar.setMax(
                        Audio93490.this.audioService.getDuration()
                    );
                    
                    // titleView is null after onStop or playTrackAt, so the title is written only
                    // then.
                    if (this.titleView == null) {
                        setTrackTitle(
                            Audio93490.this.audioService.getNowPlayingText()
                        );
                    }
                    
                    position = Audio93490.this.audioService.getPosition();
                    // -1 means the service has no position, and it is shown as 0:00.
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(
                            TimeFormatter.format(position)
                        );
                    }
                    else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    
                    duration = Audio93490.this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTimeText(
                            TimeFormatter.format(duration)
                        );
                    }
                    else {
                        this.setTotalTimeText("0:00");
                    }
                    
                    if (Audio93490.this.audioService.isPlaying()) {
                        // The updater reposts itself every second while the service plays.
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek; progress set from code also calls this
                        // method, with fromUser false. Seeking happens only when the service plays
                        // this playlist, but the time text follows the drag either way.
                        if (fromUser && Audio93490.this.audioService != null) {
                            if (serviceHoldsThisPlaylist()) {
                                Audio93490.this.audioService.seekTo(progress);
                            }
                            
                            setCurrentTimeText(
                                TimeFormatter.format(progress)
                            );
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });
                
                this.updatePlayPauseButtons(Audio93490.this.audioService.isPlaying());
            }
            else {
                this.seekBar.setEnabled(false);
            }
        }
    }
	
    /**
     * Runs about once a second while the service plays, copying its position into the bar and the
     * elapsed time, and stops reposting once playback stops.
     */
    private Runnable
        progressUpdater = new Runnable() {
            public void run() {
                if (Audio93490.this.audioService != null) {
                    int
                        position;
                        
                    if (Audio93490.this.seekBar != null) {
                        position = Audio93490.this.audioService.getPosition();
                        if (position != -1) {
                            Audio93490.this.seekBar.setProgress(position);
                            Audio93490.this.setCurrentTimeText(
                                TimeFormatter.format(position)
                            );
                        }
                        else { 
                            Audio93490.this.seekBar.setProgress(position);
                            Audio93490.this.setCurrentTimeText("0:00");
                        }
                        
                        if (Audio93490.this.audioService.isPlaying()) {
                            Audio93490.this.seekBar.postDelayed(Audio93490.this.progressUpdater, 1000L);
                        }
                    }
                }
            }
        };

    /**
     * Writes the duration text, looking the view up on first use.
     */
    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }
    
    /**
     * Restores the refresh item's normal view and clears the pending-spinner flag, so a recreated
     * activity does not show the spinner again.
     */
    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        
        this.progressRunning = false;
    }
    
    /**
     * Asks the playlist manager to save this playlist to this screen's JSON file; the manager's
     * answer arrives as a PLAYLIST_SAVED or ERROR broadcast.
     */
    private void savePlaylist() {
        Intent
            intent;
        
        intent = new Intent(
            "com.fennorex.ajmalmatkhotbamsmoaa.Audio93490.PlaylistManager.action.SAVE", 
            null, this, Audio93490_PlaylistManager.class
        );
        
        intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.FILENAME", "Audio93490_playlist.json");
        
        // The playlist is handed over through the manager's static slot before the intent is sent,
        // because the intent carries only the file name.
        Audio93490_PlaylistManager.setCurrentPlaylist(this.playlist);
        
        startService(intent);
    }
    
    /**
     * Asks the manager to load the saved playlist, passing maxAge as the age limit in
     * milliseconds. The answer is PLAYLIST_LOADED, with the playlist in the static slot, or
     * PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
     */
    private void loadPlaylist(final long maxAge) {
        Intent
            intent;
        
        intent = new Intent(
            "com.fennorex.ajmalmatkhotbamsmoaa.Audio93490.PlaylistManager.action.LOAD", 
            null, this, Audio93490_PlaylistManager.class
        );
        
        intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.FILENAME", "Audio93490_playlist.json");
        intent.putExtra(
            "com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge
        );
        
        startService(intent);
    }
    
    /**
     * Builds a playlist from an expander that holds only this screen's id, modes and owner, puts
     * it in the manager's slot, and sends the resource arrays for the manager to expand; the
     * result is announced by PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Playlist.PlaylistExpander
            expander;
            
        Intent
            intent;
        
        intent = new Intent(
            "com.fennorex.ajmalmatkhotbamsmoaa.Audio93490.PlaylistManager.action.EXPAND",
            null, getApplicationContext(),
            Audio93490_PlaylistManager.class
        );
        
        expander = new Playlist.PlaylistExpander(this);
        
        // The same id is set in onCreate's direct build, so both paths produce playlists with one
        // id.
        expander.id = "Audio93490/playlist_525298_550641_93490";
        expander.autoMode = Playlist.AutoMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClassName = this.getClass().getName();

        // The manager receives the playlist through its static slot; the intent carries the four
        // array resource ids.
        Audio93490_PlaylistManager.setCurrentPlaylist(
            expander.build()
        );
        
        intent.putExtra(
            "com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.FILES_RES_ID", R.array.Audio93490_track_files
        );
        intent.putExtra(
            "com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio93490_track_titles
        );
        intent.putExtra(
            "com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio93490_track_descriptions
        );
        intent.putExtra(
            "com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio93490_track_types
        );
        intent.putExtra(
            "com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.FILENAME", "Audio93490_playlist.json"
        );
        // The manager is asked to save the expanded list as well.
        intent.putExtra(
            "com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true
        );
        
        startService(intent);
        
        // The spinner shows until the PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status
        // hides it.
        showRefreshProgress();
    }
    
    /**
     * Runs the context menu action for one track. Every known group is reported handled, even when
     * its option is off or a check fails, so the base class sees only unknown groups.
     */
    private boolean onContextItemSelectedInternal(android.view.MenuItem item) {
        boolean
            handled = false;

        int
            index;
        
        index = item.getItemId();
        // The item id carries the track index and the group carries the action, as
        // onCreateContextMenu adds them. An id of NO_POSITION goes to super.
        if (index != RecyclerView.NO_POSITION) {
            final int
                group = item.getGroupId();
                
            switch(group) {
                case 1:
                    // The write-settings step comes first when canWriteSettings is false, and
                    // onActivityResult then resumes with requestFileSavePermission; otherwise the
                    // storage step starts directly.
                    if (this.showRingtoneOption) {
                        if (this.canWriteSettings()) {
                            this.requestFileSavePermission(1, index);
                        }
                        else {
                            this.requestWriteSettingsPermission(1, index);
                        }
                    }
                    handled = true;
                    break;
                    
                case 2:
                    if (this.showNotificationOption) {
                        if (this.canWriteSettings()) {
                            this.requestFileSavePermission(2, index);
                        }
                        else {
                            this.requestWriteSettingsPermission(2, index);
                        }
                    }
                    handled = true;
                    break;

                case 3:
                    if (this.showAlarmOption) {
                        if (this.canWriteSettings()) {
                            this.requestFileSavePermission(3, index);
                        }
                        else {
                            this.requestWriteSettingsPermission(3, index);
                        }
                    }
                    handled = true;
                    break;
                    
                case 4:
                    if (this.showShareOption) {
                        Intent
                            intent = null;
                        
                        String
                            titleText;
                            
                        // Sharing from this menu describes the long-pressed track, not the one
                        // playing.
                        if (this.playlist != null) {
                            final AudioItem
                                audioItem = this.playlist.getItem(index);
                            
                            if (audioItem != null) {
                                titleText = this.buildNowPlayingText(audioItem);
                                if (titleText.length() == 0) {
                                    titleText = getString(R.string.listening_to, AppUtils.getAppName(this, this.appNameRes));
                                }
                                
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, titleText);
                            }
                            else {
                                Toast.makeText(
                                    this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG
                                ).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                    break;
                    
                case 6:
                    if (this.playlist != null) {
                        final AudioItem
                            audioItem = this.playlist.getItem(index);
                         
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // The item is stored for onPrepareDialog, which starts the metadata
                            // task when dialog 3 is shown.
                            this.pendingTrackItem = audioItem;
                            this.showDialog(3);
                        }
                    }
                    handled = true;
                    break;
                    
                case 11: // Queue for auto download.
                    if (this.playlist != null) {
                        AudioItem
                            audioItem = this.playlist.getItem(index);

                        // Live streams and items that cannot be cached are skipped without a
                        // message.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // A bound service gets a direct call; otherwise a DOWNLOAD intent
                            // starts the cache service. This case passes true where Mark for
                            // download passes false, both in the call and in the AUTOPLAY extra.
                            if (this.audioCacheService != null) {
                                audioCacheService.download(
                                    audioItem.uri, false, true
                                );
                            }
                            else {
                                final Intent
                                    intent = new Intent(
                                        "com.fennorex.ajmalmatkhotbamsmoaa.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class
                                );
                                intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }
                        }
                    }

                    handled = true;
                    break;
                    
                case 12: // Mark for download.
                    if (this.playlist != null) {
                        final AudioItem
                            audioItem = this.playlist.getItem(index);

                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                audioCacheService.download(
                                    audioItem.uri, false, false
                                );
                            }
                            else {
                                final Intent
                                    intent = new Intent(
                                        "com.fennorex.ajmalmatkhotbamsmoaa.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class
                                    );
                                intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }

                    handled = true;
                    break;
                    
                case 13: // Cancel download.
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem
                            audioItem = this.playlist.getItem(index);
                        
                        if (audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    handled = true;
                    break;
                    
                case 14: // Play.
                    this.playTrackAt(index);
                    handled = true;
                    break;
                    
                case 15: // Play from cache.
                    // Play from cache starts playback the same way as Play.
                    this.playTrackAt(index);
                    handled = true;
                    break;
                    
                case 16: // Pause.
                    if (this.audioService != null && this.playlist != null) {
                        // Pause and stop act only on the row that is the current track of the
                        // playlist the service holds.
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && 
                            this.playlist.isCurrentIndex(index)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            
                            final Intent
                                serviceIntent = new Intent(
                                    this.audioService.getPauseAction(),
                                    null, Audio93490.this,
                                    this.audioService.getClass()
                                );
                                
                            startService(serviceIntent);
                        }
                    }
                    handled = true;
                    break;
                    
                case 17: // Stop.
                    if (this.audioService != null && this.playlist != null) {
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && 
                            this.playlist.isCurrentIndex(index)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            
                            final Intent
                                serviceIntent = new Intent(
                                    this.audioService.getStopAction(),
                                    null, Audio93490.this,
                                    this.audioService.getClass()
                                );
                                
                            startService(serviceIntent);
                        }
                    }
                    handled = true;
                    break;
                    
                case 18: // Rewind.
                    if (this.audioService != null && this.playlist != null) {
                        boolean
                            update = false;
                            
                        // Rewinding the playing track seeks the service to 0 and resets its stored
                        // progress. Any other row only has its stored progress reset, which needs
                        // the cache service.
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && 
                            this.playlist.isCurrentIndex(index)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemProgress(
                                    this.playlist.getUri(index), 0
                                );
                            }
                            update = true;
                        }
                        else if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getUri(index), 0);
                            update = true;
                        }
                        
                        // The list is redrawn only when something was reset.
                        if (update) {
                            final RecyclerView.Adapter
                                adapter = Audio93490.this.recyclerView.getAdapter();
                                
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                    
                case 19: // Delete.
                    if (this.playlist != null) {
                        AudioItem
                            audioItem = this.playlist.getItem(index);

                        if (audioItem != null) {
                            // A bound service deletes directly; otherwise a DELETE intent with the
                            // uri starts the cache service.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteItem(audioItem.uri);
                            }
                            else {
                                final Intent
                                    intent = new Intent(
                                        "com.fennorex.ajmalmatkhotbamsmoaa.AudioCache.action.DELETE", null,
                                        this.getApplicationContext(), AudioCacheService.class
                                    );
                                intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.FROM_URI", audioItem.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                    
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        
        return handled;
    }
    
    /**
     * Follows AudioService broadcasts for state, position, now-playing text and errors, and
     * updates the control bar and the list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String
                action = intent.getAction();
                
            // Every broadcast is ignored while the service holds another playlist, so these
            // controls follow only their own list.
            if (Audio93490.this.serviceHoldsThisPlaylist()) {
                if ("com.fennorex.ajmalmatkhotbamsmoaa.broadcast.STATE_CHANGED".equals(action)) {
                    AudioService.PlaybackState
                        state;
                        
                    String
                        stateName = intent.getStringExtra(
                            "com.fennorex.ajmalmatkhotbamsmoaa.extra.STATE"
                        );
                        
                    intent.getIntExtra(
                        "com.fennorex.ajmalmatkhotbamsmoaa.extra.PLAYER_TYPE", 0
                    );
     
                    // A missing or unknown name is ignored; the service always sends the STATE
                    // extra with a PlaybackState constant name.
                    try {
                        state = AudioService.PlaybackState.valueOf(
                            stateName
                        );
                    }
                    catch (IllegalArgumentException | NullPointerException e) {
                        return;
                    }
                    
                    switch(state) {
                        case Paused:
                            Audio93490.this.updatePlayPauseButtons(false);
                            if (Audio93490.this.blinkTimer != null) {
                                Audio93490.this.blinkTimer.stop();
                            }
                            if (Audio93490.this.currentTimeView != null) {
                                Audio93490.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                            
                        // Preparing shows the new title, the pause button and a bar reset to 0:00.
                        case Preparing:
                            if (Audio93490.this.audioService != null) {
                                Audio93490.this.setTrackTitle(
                                    Audio93490.this.audioService.getNowPlayingText()
                                );
                            }
                            
                            Audio93490.this.updatePlayPauseButtons(true);
                            if (Audio93490.this.blinkTimer != null && Audio93490.this.currentTimeView != null) {
                                Audio93490.this.blinkTimer.start();
                                Audio93490.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            
                            if (Audio93490.this.seekBar != null) {
                                Audio93490.this.seekBar.setProgress(0);
                            }
                            
                            Audio93490.this.setCurrentTimeText("0:00");
                            break;

                        case Playing:
                            // updateSeekBar restarts the once-a-second updater when the service is
                            // playing.
                            Audio93490.this.updateSeekBar();
                            Audio93490.this.updatePlayPauseButtons(true);
                            if (Audio93490.this.blinkTimer != null && Audio93490.this.currentTimeView != null) {
                                Audio93490.this.blinkTimer.start();
                                Audio93490.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                            
                        case Stopped:
                            if (Audio93490.this.seekBar == null) {
                                Audio93490.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            
                            if (Audio93490.this.seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            
                            Audio93490.this.setCurrentTimeText("0:00");
                            Audio93490.this.updatePlayPauseButtons(false);
                            if (Audio93490.this.blinkTimer != null && Audio93490.this.currentTimeView != null) {
                                Audio93490.this.blinkTimer.start();
                                Audio93490.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
   
                            // The title is cleared unless it already is the no_track text.
                            // Example: a stop while a song name is shown leaves an empty title.
                            if (Audio93490.this.statusText != null && !Audio93490.this.statusText.equals(getString(R.string.no_track))) {
                                Audio93490.this.setTrackTitle("");
                            }
                            break;

                        default:
                            break;
                    }
                    
                    // The list is redrawn after each state change, so its rows rebind with the new
                    // state.
                    final RecyclerView.Adapter
                        adapter = Audio93490.this.recyclerView.getAdapter();
        
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.fennorex.ajmalmatkhotbamsmoaa.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio93490.this.seekBar != null) {
                        int
                            seekPosition = intent.getIntExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.SEEK_POSITION", 0);
                            
                        // A position broadcast moves the bar and the elapsed time directly.
                        seekBar.setProgress(seekPosition);
                        Audio93490.this.setCurrentTimeText(
                            TimeFormatter.format(seekPosition)
                        );
                    }
                }
                else if ("com.fennorex.ajmalmatkhotbamsmoaa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String
                        text = intent.getStringExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.NOW_PLAYING_TEXT");
                        
                    // Empty text shows no_track. New text that arrives while the service is
                    // stopped is blanked, unless the title already reads no_track.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    }
                    else {
                        if (Audio93490.this.audioService != null) {
                            if (Audio93490.this.audioService.getState() == AudioService.PlaybackState.Stopped &&
                                Audio93490.this.statusText != null && !Audio93490.this.statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                    
                    Audio93490.this.setTrackTitle(text);
                }
                else if ("com.fennorex.ajmalmatkhotbamsmoaa.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.fennorex.ajmalmatkhotbamsmoaa.broadcast.ERROR".equals(action)) {
                    String
                        message = intent.getStringExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.ERROR_MESSAGE");
                        
                    if (message != null) {
                        // An error message replaces the title.
                        Audio93490.this.setTrackTitle(message);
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
    
    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String
                action = intent.getAction();
                
            if ("com.fennorex.ajmalmatkhotbamsmoaa.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.fennorex.ajmalmatkhotbamsmoaa.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    
    /**
     * Brings cache flags and row states in line with the services on a background thread and
     * reports whether anything changed, so onPostExecute redraws the list only when needed. The
     * loops stop early once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; the background thread reads the playlist and both services through
         * it.
         */
        Audio93490
            activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean
                changed = false,
                cleanStale, downloadQueued;
            
            AudioItem
                audioItem;
            
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                // Both settings are read once per run.
                cleanStale = CacheSettings.isDeleteEnabled();
                downloadQueued = CacheSettings.isResumeDownloadsEnabled();
                
                // Without the play service no item can be current, so only the download flags are
                // checked.
                if (this.activity.audioService == null) {
                    for (int index = 0, count = this.activity.playlist.size();
                        index < count && ! isCancelled(); ++index) {
                        
                        audioItem = this.activity.playlist.getItem(index);
                        if (audioItem == null) {
                            continue;
                        }
                        
                        final String
                            audioUri = audioItem.uri;
                            
                        // A downloaded item's flag is cleared unless the delete setting is on and
                        // its file exists. Example: a downloaded item with delete on and its file
                        // present keeps the flag; the same item with its file gone has it cleared.
                        if (this.activity.audioCacheService.containsItem(audioUri) &&
                            this.activity.audioCacheService.getItem(audioUri).downloaded &&
                            !(cleanStale && this.activity.cacheFileExists(audioUri))) {
                            this.activity.audioCacheService.setItemFlag(audioUri, false);
                            changed = true;
                        }
                    }
                }
                else {
                    final boolean
                        isPlayingList = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                        
                    // AudioItem.empty() takes the place of the service's item when the service
                    // plays another list.
                    final AudioItem
                        currentItem = isPlayingList ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    
                    for (int index = 0, count = this.activity.playlist.size();
                        index < count && ! isCancelled(); ++index) {
                        
                        audioItem = this.activity.playlist.getItem(index);
                        if (audioItem == null) {
                            continue;
                        }
                        
                        final String
                            audioUri = audioItem.uri;
                            
                        final boolean
                            isCurrentItem = audioItem.isSameAs(currentItem);
                            
                        if (this.activity.audioCacheService.containsItem(audioUri)) {
                            final CacheItem
                                cacheItem = this.activity.audioCacheService.getItem(audioUri);
                            
                            if (cacheItem.downloaded && !(cleanStale && this.activity.cacheFileExists(audioUri))) {
                                this.activity.audioCacheService.setItemFlag(audioUri, false);
                                changed = true;
                            }

                            final CacheItem.CacheState
                                cacheState = cacheItem.state;
                            
                            // With resume on, a QUEUED item that can be cached and is not a stream
                            // is requested again, with the same arguments as Mark for download.
                            if (downloadQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                    this.activity.audioCacheService.download(audioItem.uri, false, false);
                                }
                            }
                            else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
                                (!isPlayingList || !isCurrentItem)) {
                                // A row left PLAYING or STREAMING that is not this list's current
                                // item in the service is reset to STOPPED.
                                this.activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current item of the playing list then takes its state from the
                        // service; a service that is neither playing nor paused leaves the item as
                        // it was set above.
                        if (isPlayingList && isCurrentItem) {
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    this.activity.audioCacheService.setItemStatus(
                                        audioUri, CacheItem.CacheState.STREAMING
                                    );
                                    changed = true;
                                }
                                else {
                                    this.activity.audioCacheService.setItemStatus(
                                        audioUri, CacheItem.CacheState.PLAYING
                                    );
                                    changed = true;
                                }
                            }
                            else if (this.activity.audioService.isPaused()) {
                                this.activity.audioCacheService.setItemStatus(
                                    audioUri, CacheItem.CacheState.PAUSED
                                );
                                changed = true;
                            }
                        }
                    }
                }
            }
            
            return changed;
        }

        @Override
        protected final void onCancelled() {}
        
        @Override
        protected final void onPostExecute(Object result) {
            final Boolean
                changedResult = (Boolean) result;

            // A cancelled run, or one that changed nothing, leaves the list alone; the cast relies
            // on doInBackground returning a Boolean.
            if (!isCancelled() && changedResult && this.activity.recyclerView != null) {
                RecyclerView.Adapter
                    adapter;
                    
                adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * Hands a playlist to the service, first carrying over the service's current track and
     * playback state when the service already holds the same playlist.
     */
    private void syncServicePlaylist(final Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            final Playlist
                servicePlaylist = this.audioService.getPlaylist();
                
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                
                // Lists that compare equal skip the index search but still get the playback state
                // below.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        // A different playlist in the service is left in place, and nothing is
                        // handed over.
                        return;
                    }
                    
                    int
                        serviceIndex = servicePlaylist.getCurrentIndex();
                        
                    // The service's own index is trusted only while the item at that index matches
                    // the service's current item. Otherwise the current item is searched for in
                    // the new list, first as an item and then by uri.
                    if (serviceIndex == -1 ||
                        !AudioItem.areSame(
                            servicePlaylist.getItem(serviceIndex), this.audioService.getCurrentItem()
                        )) {
                        final AudioItem
                            serviceItem = this.audioService.getCurrentItem();
                            
                        if (serviceItem != null) {
                            serviceIndex = playlist.indexOf(serviceItem);
                            if (serviceIndex == -1) {
                                serviceIndex = playlist.indexOfUri(serviceItem.uri);
                            }
                        }
                        else {
                            serviceIndex = -1;
                        }
                    }
                    
                    // Example: a current item found at 5 in the new list makes 5 the current
                    // index; if isValidIndex rejects the result, the current index is left as it
                    // was.
                    if (playlist.isValidIndex(serviceIndex)) {
                        playlist.setCurrentIndex(serviceIndex);
                    }
                }

                playlist.playbackState = this.audioService.getState();
            }
            
            // A service without a playlist is given this one directly.
            this.audioService.setPlaylist(playlist);
            this.audioService.startIndex = 0;
        }
    }
    
    /**
     * Handles the playlist manager's results. A loaded or expanded playlist replaces this screen's
     * list, with the stored modes applied, and is passed to the service; a missing saved playlist
     * triggers expansion; an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist
                loadedPlaylist;
            
            final String
                action = intent.getAction();
            
            boolean
                playlistSynced = false;
            
            Playlist.RepeatMode
                repeatMode;
                
            Playlist.ShuffleMode
                shuffleMode;
            
            if ("com.fennorex.ajmalmatkhotbamsmoaa.Audio93490.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the field is replaced, so it compares the service with the
                // playlist shown until now; a service without a playlist also counts as in step.
                if (Audio93490.this.audioService != null &&
                    (Audio93490.this.audioService.getPlaylist() == null ||
                    Audio93490.this.audioService.getPlaylist().isSamePlaylist(Audio93490.this.playlist))) {
                    playlistSynced = true;
                }
                
                repeatMode = Audio93490.this.getRepeatMode();
                shuffleMode = Audio93490.this.getShuffleMode();
                
                loadedPlaylist = Audio93490_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The stored modes override those of the loaded playlist.
                    Audio93490.this.playlist = loadedPlaylist;
                    Audio93490.this.playlist.repeatMode = repeatMode;
                    Audio93490.this.playlist.shuffleMode = shuffleMode;
                    
                    Audio93490.this.syncServicePlaylist(Audio93490.this.playlist);
                    
                    Audio93490.this.refreshTrackList();
                    Audio93490.this.updateShuffleIndicator(Audio93490.this.getShuffleMode());
                    Audio93490.this.updateRepeatIndicator(Audio93490.this.getRepeatMode());
                    // The loaded playlist is written back through the manager at once.
                    Audio93490.this.savePlaylist();
                    
                    if (playlistSynced) {
                        // playlist here is the outer field, which now holds the loaded list.
                        Audio93490.this.audioService.setPlaylist(playlist);
                        Audio93490.this.audioService.startIndex = 0;
                    }
                    
                    Audio93490.this.updateSeekBar();
                    
                    // A paused service shows a steady time, as it does on connection.
                    if (Audio93490.this.audioService != null && Audio93490.this.serviceHoldsThisPlaylist()) {
                        if (Audio93490.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (Audio93490.this.blinkTimer != null) {
                                Audio93490.this.blinkTimer.stop();
                            }
                            if (Audio93490.this.currentTimeView != null) {
                                Audio93490.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            }
            else if ("com.fennorex.ajmalmatkhotbamsmoaa.Audio93490.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be used, the playlist is built again from
                // resources.
                Audio93490.this.expandPlaylist();
            }
            else if ("com.fennorex.ajmalmatkhotbamsmoaa.Audio93490.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio93490.this.audioService != null &&
                    (Audio93490.this.audioService.getPlaylist() == null ||
                    Audio93490.this.audioService.getPlaylist().isSamePlaylist(Audio93490.this.playlist))) {
                    playlistSynced = true;
                }

                repeatMode = Audio93490.this.getRepeatMode();
                shuffleMode = Audio93490.this.getShuffleMode();

                loadedPlaylist = Audio93490_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio93490.this.playlist = loadedPlaylist;
                    Audio93490.this.playlist.repeatMode = repeatMode;
                    Audio93490.this.playlist.shuffleMode = shuffleMode;

                    Audio93490.this.syncServicePlaylist(Audio93490.this.playlist);

                    Audio93490.this.refreshTrackList();
                    Audio93490.this.updateShuffleIndicator(Audio93490.this.getShuffleMode());
                    Audio93490.this.updateRepeatIndicator(Audio93490.this.getRepeatMode());
                    
                    if (playlistSynced) {
                        Audio93490.this.audioService.setPlaylist(playlist);
                        Audio93490.this.audioService.startIndex = 0;
                    }
                }

                // The spinner is hidden even when no playlist came back.
                Audio93490.this.hideRefreshProgress();
            }
            else if ("com.fennorex.ajmalmatkhotbamsmoaa.Audio93490.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.fennorex.ajmalmatkhotbamsmoaa.Audio93490.PlaylistManager.broadcast.ERROR".equals(action)) {
                String
                    errorMessage = intent.getStringExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.STATUS");
                    
                if (errorMessage != null) {
                    // A status that is not a PlaylistStatus constant name is ignored. Only
                    // ERROR_EXPANDING needs handling, because it is the one that leaves the
                    // spinner running.
                    PlaylistStatus
                        status;

                    try {
                        status = PlaylistStatus.valueOf(errorMessage);
                    }
                    catch (IllegalArgumentException e) {
                        return;
                    }

                    switch(status) {
                        case ERROR_EXPANDING:
                            Audio93490.this.hideRefreshProgress();
                            break;
                            
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return this.onContextItemSelectedInternal(item);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Builds the screen: inflates the control bar, wires its buttons and the list, restores saved
     * state, and starts getting the playlist either through the manager or directly from
     * resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean
            checkInfo;
            
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio93490_activity_title);
        
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated view with the id from its own layout instead of the stub's
            // id.
            stub.setInflatedId(View.NO_ID);
            final View inflated = stub.inflate();
            
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        
        final ImageButton
            prevButton = (ImageButton) findViewById(R.id.prev),
            nextButton = (ImageButton) findViewById(R.id.next),
            shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle),
            repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
            
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        
        recyclerView = (RecyclerView) findViewById(
            R.id.recycler
        );

        // setHasFixedSize lets the list skip re-measuring itself when the adapter's contents
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(
            layoutManager
        );

        if (this.appNameRes == -1) {
            // Resolved once; the share fallbacks name the app through it.
            this.appNameRes = AppUtils.getAppId(this);
        }
        
        checkInfo = false;
        
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match those written in onSaveInstanceState.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            
            // checkInfo is true when a metadata fetch was under way at save time.
            checkInfo = this.pendingTrackItem != null;
            
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            
            // A spinner requested before recreation is shown once the menu exists.
            this.progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        // pendingAutoPlay starts false on every creation.
        this.pendingAutoPlay = false;
        
        // When isLoadingOrExpanding reports work in progress, no request is sent and the list
        // waits for the manager's broadcast.
        if (!Audio93490_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio93490_track_types, R.array.Audio93490_track_files);
            
            if (this.playlistExpandable) {
                // Expandable playlists get the refresh menu item.
                this.refreshPending = true;
                
                // A saved playlist may be up to 24 hours old.
                // Zero is passed while track info is showing or being fetched.
                long
                    maxAge = DateUtils.DAY_IN_MILLIS;
                
                if (this.showingTrackInfo || checkInfo) {
                    maxAge = 0;
                }

                this.loadPlaylist(maxAge);
            }
            else {
                Playlist.PlaylistExpander
                    expander;
                    
                expander = new Playlist.PlaylistExpander(this);
            
                expander.id = "Audio93490/playlist_525298_550641_93490";
                
                expander = expander.fromResources(
                    this, R.array.Audio93490_track_files, R.array.Audio93490_track_titles, R.array.Audio93490_track_descriptions, R.array.Audio93490_track_types
                );
                
                expander.autoMode = Playlist.AutoMode.AUTOMATIC;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                // A playlist that cannot be expanded is built directly and shown at once, since no
                // broadcast will deliver it.
                this.playlist = expander.build();
                this.refreshTrackList();
            }
        }
        else {
        	// After recreation the saved flags stand; a fresh start works them out from resources.
        	if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio93490_track_types, R.array.Audio93490_track_files);
                this.refreshPending = this.playlistExpandable;
            }
            
            if (Audio93490_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }
        
        // Ensure that the volume controls affect the music stream.
        
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout
            adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        WindowManager
            wm = (WindowManager) this.getSystemService(WINDOW_SERVICE);
        Display
            display = null;
            
        display = wm.getDefaultDisplay();
            
        if (display != null) {
            // Recorded once, at creation.
            this.displayRotationValue = display.getRotation();
        }
        
        // -1 derives the colours from the toolbar theme; onToolbarSwatchReady repaints later with
        // the swatch's title colour.
        this.applyToolbarColors(-1);
    }
     
    /**
     * Builds a track's long-press menu, using the group for the action and the item id for the
     * track index, the pair that onContextItemSelectedInternal reads back.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            final AudioItem
                audioItem = this.playlist.getItem(index);
                
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info is offered only when the item exists; a missing item gets the generic
                // header.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            
            // The ringtone entry needs telephony, matching the check in setAsRingtone.
            if (this.showRingtoneOption && this.hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
           
            if (this.showNotificationOption) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
           
            if (this.showAlarmOption) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
           
            if (this.showShareOption) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    /**
     * Creates dialog 2 for track info and dialog 3 for the progress shown while the info is
     * fetched; other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog
            dialog;
            
        switch (id) {
            case 2:
                // The view is inflated with each new dialog and kept so onPrepareDialog can fill
                // it.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(
                    this.trackInfoView
                ).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Both ways of closing clear showingTrackInfo, so the dialog is not
                        // prepared again after recreation.
                        Audio93490.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        Audio93490.this.showingTrackInfo = false;
                    }
                }).create();
                break;
                
            case 3:
                ProgressDialog
                    progressDialog = new ProgressDialog(this);
             
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling acts only while a task is in flight: it cancels the task,
                        // forgets the item and removes the dialog.
                        if (Audio93490.this.infoTask != null) {
                            Audio93490.this.infoTask.cancel(true);
                            Audio93490.this.infoTask = null;
                            Audio93490.this.pendingTrackItem = null;
                            Audio93490.this.removeDialog(3);
                        }
                    }
                });
                
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For dialog 2, fills the views from the trackInfo fields. For dialog 3, picks and starts the
     * metadata task for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        TextView
            textView;

        if (id == 2) {
            // Runs each time dialog 2 is shown; the fields come from showTrackInfo or from the
            // saved state.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        textView.setText(this.trackInfoTitle);
                    }
                    else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                final View
                    artistHeading = this.trackInfoView.findViewById(R.id.artist_heading),
                    artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView
                    artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    
                // Each optional section hides its heading, line and text together when its value
                // is null or empty; artist, album, year, shoutcast and description all follow this
                // pattern.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                final View
                    albumHeading = this.trackInfoView.findViewById(R.id.album_heading),
                    albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView
                    albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);

                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                final View
                    yearHeading = this.trackInfoView.findViewById(R.id.year_heading),
                    yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView
                    yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);

                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                final View
                    shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading),
                    shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView
                    shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);

                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                
                final View
                    descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading),
                    descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView
                    descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);

                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        
                        final ScrollView
                            scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text is laid out. Example: a
                            // description scrolled to 300 before recreation comes back at 300.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, Audio93490.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            final AudioItem
                audioItem = this.pendingTrackItem;
                
            // A null item, for instance after showTrackInfo has already cleared it, removes the
            // progress dialog instead.
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // isDifferentFromLastHtml is false both for the last failed stream and for a
                    // null uri, and both show empty metadata without fetching.
                    if (this.isDifferentFromLastHtml(audioItem.uri)) {
                        this.pendingTrackItem = audioItem;
                    
                        final MetadataTask.Callback
                            callback = new MetadataTask.Callback() {
                                public void onMetadataReceived(String source, TrackMetadata metadata) {
                                    Audio93490.this.showTrackInfo(audioItem, metadata);
                                }

                                public void onMetadataError(String source, String html) {
                                    // The stream is remembered, so the next request shows empty
                                    // metadata at once instead of fetching again.
                                    Audio93490.this.lastBadHtml = audioItem.uri;
                                    Audio93490.this.infoTask = null;
                                    Audio93490.this.pendingTrackItem = null;

                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            public void run() {
                                                Audio93490.this.removeDialog(3);
                                                Toast.makeText(Audio93490.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }

                                // Only the progress dialog's cancel listener cancels the task, and
                                // it clears the task and removes the dialog itself.
                                public void onMetadataCanceled(String source) {}
                            };

                        final RemoteTrackInfoTask
                            remoteTask = new RemoteTrackInfoTask(callback);
                            
                        // Kept so the progress dialog's cancel and onDestroy can cancel it.
                        this.infoTask = remoteTask;
                        remoteTask.execute(audioItem.uri);
                    }
                    else {
                        this.showTrackInfo(audioItem, TrackMetadata.empty());
                    }
                }
                else {
                    this.pendingTrackItem = audioItem;
                    
                    final MetadataTask.Callback
                        callback = new MetadataTask.Callback() {
                            public void onMetadataReceived(String source, TrackMetadata metadata) {
                                Audio93490.this.showTrackInfo(audioItem, metadata);
                            }

                            public void onMetadataError(String source, String html) {
                                Audio93490.this.infoTask = null;
                                Audio93490.this.pendingTrackItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            Audio93490.this.removeDialog(3);
                                            Toast.makeText(Audio93490.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }

                            public void onMetadataCanceled(String source) {}
                        };

                    // Tracks that are not assets are read from their uri by a file task.
                    if (!audioItem.isAsset()) {
                        final FileTrackInfoTask
                            fileTask = new FileTrackInfoTask(callback);
                            
                        this.infoTask = fileTask;
                        fileTask.execute(audioItem.uri);
                    }
                    else {
                        final AssetInfoTask
                            assetTask = new AssetInfoTask(callback);
                            
                        this.infoTask = assetTask;
                        
                        try {
                            String
                                folder,
                                assetPath;
                            
                            assetPath = audioItem.uri;
                            
                            // After a restore the playlist may still be loading; this
                            // screen's tracks are in its own folder.
                            folder = (this.playlist != null) ? this.playlist.folder : "Audio93490";
                            if (folder != null && !"".equals(folder)) {
                                // Example: folder "Audio93490" and uri "intro.mp3" give
                                // "Audio93490/intro.mp3".
                                assetPath = folder + "/" + assetPath;
                            }

                            assetTask.execute(this.getAssets().openFd(assetPath));
                        }
                        catch (IOException e) {
                            // An asset that cannot be opened still gets the dialog, with empty
                            // metadata.
                            e.printStackTrace();
                            
                            this.infoTask = null;
                            this.pendingTrackItem = null;
                            
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        Audio93490.this.showTrackInfo(audioItem, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    }
                }
            }
            else {
                // The removal is posted, so it happens after the current showDialog call returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            Audio93490.this.removeDialog(3);
                        }
                    });
                }
            }
        }
    }
    
    /**
     * Releases what onStart acquired, saves an expandable playlist when the manager is idle, and
     * stops the cache sync and the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Saving is skipped while isSavingOrExpanding reports the manager busy.
        if (this.playlistExpandable && !Audio93490_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        
        if (this.cacheTask != null) {
            // cancel(true) also interrupts the background thread if it is running, and the loops
            // check isCancelled as well.
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        
        // A bind still waiting for its connection is released too. serviceBinding is cleared as
        // well, so onStart binds again.
        if (this.serviceBinding) {
            // serviceBinding stays true after the connection arrives, so this branch also unbinds
            // a connected service.
            this.unbindService(this.playServiceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        
        // onStart binds the cache service each time, so it is unbound even before it connected.
        this.unbindService(this.cacheServiceConnection);
        this.cacheServiceBound = false;
        
        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        
        if (this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        
        // Both views are looked up again after the restart.
        this.titleView = null;
        this.seekBar = null;
        
        this.hideRefreshProgress();
    }

    /**
     * Binds both services, registers the three receivers and refreshes the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();
        
        this.playerType = PodcastPreferences.getPlayerType(this);
        
        // The two flags prevent a second bind while one is pending or active.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent
                audioServiceIntent = new Intent(
                    "com.fennorex.ajmalmatkhotbamsmoaa.audio.action.START", null, this,
                    AudioService.class
                );
                
            audioServiceIntent.putExtra(
                "com.fennorex.ajmalmatkhotbamsmoaa.extra.PLAYER_TYPE", 0
            );
                
            // The connection callback comes later, so the updateSeekBar call below sees the
            // service reference left from before, or null on an activity's first start.
            bindService(audioServiceIntent, this.playServiceConnection, BIND_AUTO_CREATE);
        }
        
        // The cache service is bound on every start and unbound on every stop, and each new
        // connection runs a new sync.
        bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, BIND_AUTO_CREATE);
        
        if (this.audioServiceReceiver == null) {
            IntentFilter
                filter = new IntentFilter(
                    "com.fennorex.ajmalmatkhotbamsmoaa.broadcast.STATE_CHANGED"
                );
                
            filter.addAction(
                "com.fennorex.ajmalmatkhotbamsmoaa.broadcast.NOW_PLAYING_TEXT_CHANGED"
            );
                
            filter.addAction(
                "com.fennorex.ajmalmatkhotbamsmoaa.broadcast.POSITION_CHANGED"
            );
            
            filter.addAction(
                "com.fennorex.ajmalmatkhotbamsmoaa.broadcast.TRACK_CHANGED"
            );
            
            filter.addAction(
                "com.fennorex.ajmalmatkhotbamsmoaa.broadcast.ERROR"
            );
            
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerAppReceiver(this.audioServiceReceiver, filter);
            }
        }
       
        if (this.setRingtoneReceiver == null) {
            IntentFilter
                filter = new IntentFilter("com.fennorex.ajmalmatkhotbamsmoaa.SetRingtoneService.RINGTONE_SET");
           
            filter.addAction("com.fennorex.ajmalmatkhotbamsmoaa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        
        if (this.playlistManagerReceiver == null) {
            IntentFilter
                filter = new IntentFilter("com.fennorex.ajmalmatkhotbamsmoaa.Audio93490.PlaylistManager.broadcast.PLAYLIST_LOADED");
           
            filter.addAction(
                "com.fennorex.ajmalmatkhotbamsmoaa.Audio93490.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
            );
            filter.addAction(
                "com.fennorex.ajmalmatkhotbamsmoaa.Audio93490.PlaylistManager.broadcast.PLAYLIST_SAVED"
            );
            filter.addAction(
                "com.fennorex.ajmalmatkhotbamsmoaa.Audio93490.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
            );
            filter.addAction(
                "com.fennorex.ajmalmatkhotbamsmoaa.Audio93490.PlaylistManager.broadcast.ERROR"
            );
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.registerAppReceiver(this.playlistManagerReceiver, filter);
            }
        }
        
        this.updateSeekBar();
    }

    /**
     * Receives the toolbar swatch. -1 means there is no swatch and the control bar keeps its
     * background, but the colours are still applied from titleColor.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        LinearLayout
            layout;
        
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            
            layout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.swatchColor);
            }
        }
            
        this.applyToolbarColors(titleColor);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Negative indexes are ignored; any other row starts playing.
     */
    @Override
    public void onItemClick(int index) {
        if (index >= 0) {
            this.playTrackAt(index);
        }
    }

    /**
     * Makes a track current and asks the service to play it, binding first if the service has not
     * connected.
     */
    private void playTrackAt(final int index) {
        Intent
            streamIntent;
            
        if (this.playlist != null) {
            // The index is set before the item lookup, so the selection changes even when nothing
            // can play.
            this.playlist.setCurrentIndex(index);
        }
        
        AudioListAdapter
            adapter = (AudioListAdapter) this.recyclerView.getAdapter();
                
        AudioItem
            audioItem = null;
            
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(index);
        }
        
        // Without a bound service, only the selection changes.
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
           
            streamIntent = new Intent(
                this.audioService.getPlayAction(), null,
                Audio93490.this, this.audioService.getClass()
            );

            streamIntent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.TRACK_INDEX", index);
            
            this.startService(streamIntent);
            
            // Nulling titleView lets updateSeekBar write the new track's title.
            this.titleView = null;
            
            // If the service has not connected yet, binding with the play intent lets the
            // connection callback refresh the controls.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(
                    streamIntent, this.playServiceConnection, BIND_AUTO_CREATE
                );
            }
            else {
                this.updateSeekBar();
            }
        }
    }
    
    /**
     * Builds the share text. Example: title "Intro", album "Live" and artist "Band" give "Intro
     * (Live, Band)", with the uri appended when hasPublicUri is true. Without a title the uri alone
     * is used.
     */
    private String buildNowPlayingText(final AudioItem item) {
        String
            nowPlayingTitle;
            
        if (item != null) {
            nowPlayingTitle = item.title;
            if (nowPlayingTitle != null && nowPlayingTitle.length() > 0) {
                final String
                    album = item.album,
                    artist = item.artist,
                    year = item.year;
                    
                boolean
                    haveAlbum, haveArtist, haveYear;
                    
                haveAlbum = album != null && album.length() > 0;
                haveArtist = artist != null && artist.length() > 0;
                haveYear = year != null && year.length() > 0;
                
                // Album, artist and year are joined by commas in that order, skipping empty ones.
                // Example: only year "1999" gives "Intro (1999)".
                if (haveAlbum || haveArtist || haveYear) {
                    nowPlayingTitle += " (";
                    
                    if (haveAlbum) {
                        nowPlayingTitle += album;
                        if (haveArtist) {
                            nowPlayingTitle += ", " + artist;
                        }
                        if (haveYear) {
                            nowPlayingTitle += ", " + year;
                        }
                    }
                    else if (haveArtist) {
                        nowPlayingTitle += artist;
                        if (haveYear) {
                            nowPlayingTitle += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        nowPlayingTitle += year;
                    }
                    
                    nowPlayingTitle += ")";
                }
                
                if (item.hasPublicUri()) {
                    if (nowPlayingTitle.length() > 0) {
                        nowPlayingTitle += " ";
                    }
                    
                    nowPlayingTitle += item.uri;
                }
            }
            else {
                String
                    uri = item.uri;

                if (uri == null || uri.length() == 0) {
                    nowPlayingTitle = "";
                }
                else {
                    nowPlayingTitle = item.uri;
                }
            }
        }
        else {
            nowPlayingTitle = "";
        }
        
        // Every result, even an empty one, is wrapped in the listening_to string.
        return getString(R.string.listening_to, nowPlayingTitle);
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set here and cleared in onPause.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels any metadata fetch, stops the blink and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        
        this.pendingTrackItem = null;

        // The blink reposts itself and would keep this activity alive.
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
        this.audioService = null;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving here keeps the list position however the screen is left.
        this.saveListPosition();

        retainedInstance = false;
    }
    
    /**
     * Saves the track info, any fetch in progress, the spinner and menu flags, and the title.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        
        int
            scrollY;
        
        View
            view;
        
        // The item is saved only while a fetch is pending; onCreate restarts the fetch when it
        // finds it.
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        
        outState.putString("LastBad7Html", this.lastBadHtml);
        
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        
        // The scroll offset is read only while the dialog shows; otherwise no offset is written
        // and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                scrollY = view.getScrollY();
                this.trackInfoScrollY = scrollY;
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }
        
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.progressRunning);
        outState.putBoolean("NeedRefreshAction", this.refreshPending);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }
    
    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * On return to the screen, an expandable playlist is refreshed according to the manager's last
     * status: EXPANDED expands again and SAVED reloads with a one-day limit, while any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        PlaylistStatus
            status;
        
        super.onRestart();

        if (this.playlistExpandable) {
            AdManager.resume();
            status = Audio93490_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
}
