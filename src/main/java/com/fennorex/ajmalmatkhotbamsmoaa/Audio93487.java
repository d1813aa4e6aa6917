/*
 * Shows one playlist of audio tracks in a list with transport controls and drives playback through
 * a bound AudioService. onCreate either builds the playlist from resource arrays or asks the
 * Audio93487_PlaylistManager service to load or expand it, and PlaylistManagerReceiver later swaps
 * the result into the playlist field and hands it to the service. onStart binds the audio and
 * cache services and registers three receivers, which onStop unregisters after unbinding.
 * AudioServiceReceiver keeps the seek bar, times, title and play/pause buttons in step with
 * service broadcasts. Context menu actions set sounds, share, cache files, or fetch track info
 * through dialog 3 and show it in dialog 2.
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
 * Three listener roles meet here: onClick serves the transport buttons, onItemClick receives row
 * taps from AudioListAdapter, and onCreateContextMenu(ContextMenu, int) builds the long-press menu
 * for a row index.
 */
public class Audio93487 extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener
{
    /**
     * Both keys live in the shared preferences file named
     * "com.fennorex.ajmalmatkhotbamsmoaa.AudioActivity" and hold an enum constant's name(),
     * written by setPlaylistMode and setRepeatMode and read back with valueOf by getPlaylistMode
     * and getRepeatMode.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    private static boolean firstLaunch = true;
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    /**
     * Holds the vibrant swatch color from onToolbarSwatchReady, which also paints the music
     * controls panel with it.
     */
    private int toolbarColor;

    /**
     * Set when a bind to the audio service is issued and cleared only in onStop, not when the
     * connection arrives. onStart checks it together with serviceBound so it does not bind twice,
     * and onStop relies on it to call unbindService for audioConnection.
     */
    private boolean serviceStarting = false;
    /**
     * True while dialog 2 is meant to be on screen: set just before showDialog(2) and cleared by
     * that dialog's OK button or cancel. It is saved in the bundle and makes onCreate load the
     * playlist with a max age of 0, and onPrepareDialog fills the dialog only while it is true.
     */
    private boolean showingTrackInfo;
    /**
     * When true, the next service connection or refreshList starts track 0; each of those paths
     * resets it once it has acted, and onCreate resets it on every creation.
     */
    private boolean resumePending;
    /**
     * Set by onRetainCustomNonConfigurationInstance when the activity is kept across a
     * configuration change, and cleared again in onPause.
     */
    private boolean configChanging;
    /**
     * Remembers a request to show refresh progress made while refreshMenuItem did not exist yet;
     * onCreateOptionsMenu replays it through showRefreshProgress. Saved in the bundle as
     * "StartProgressWhenActionReady".
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it follows playlistExpandable
     * whenever onCreate computes that value.
     */
    private boolean refreshNeeded;
    /**
     * Result of Playlist.isExpandable over the track types and files arrays. When true, the
     * playlist is loaded or expanded through the manager service instead of being built inline,
     * onStop saves it, and onRestart may reload or expand it.
     */
    private boolean playlistExpandable;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.canReachParent(this, "material");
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set from the binder in audioConnection.onServiceConnected and nulled in onDestroy; it stays
     * null until the asynchronous bind completes, so callers test it before use.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * -1 means the app id has not been looked up; onCreate fills it once, and the share actions
     * use it to get the app name for their fallback label.
     */
    int appId = -1;

    /**
     * The list this screen displays; it is replaced by the inline build in onCreate, by the
     * manager's current playlist on PLAYLIST_LOADED or PLAYLIST_EXPANDED, or by the service's own
     * instance when the service already holds the same playlist.
     */
    private Playlist playlist;
    private CacheSession cacheSession;
    /**
     * Together with pendingItemId this carries a sound request across the write-settings screen
     * and the storage permission dialog: the code is the menu group (1 ringtone, 2 notification, 3
     * alarm) and the item id is the track index. Both return to -1 when the flow finishes or is
     * declined.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;
    /**
     * Starts as STREAM and is refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused by showToast, which sets the new text on it and shows
     * it again.
     */
    private Toast toast = null;

    /**
     * Root of the track info layout, inflated in onCreateDialog(2); onPrepareDialog fills it and
     * onSaveInstanceState reads the scroll position from its ScrollView.
     */
    private View trackInfoView;
    /**
     * These fields hold the text shown in dialog 2 and are saved and restored with the activity. A
     * null or empty album, artist, year, shoutcast or description value hides that section of the
     * dialog, and trackInfoScrollY is the offset the description's ScrollView is scrolled back to.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched for dialog 3; non-null means a fetch is under way. It
     * is parcelled into the bundle, so after recreation onCreate sees that a fetch was pending and
     * onPrepareDialog(3) can start it again.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it; the task callbacks and showTrackInfo clear it.
     */
    MetadataTask trackInfoTask;
    /**
     * Holds the uri of the last live stream whose metadata fetch reported an error; isHtmlChanged
     * compares against it so that stream is not fetched again and gets empty metadata instead.
     */
    volatile String lastBadHtml;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the toolbar title
        setToolbarTitle(R.string.Audio93487_activity_title);

        // Inflate ViewStub for audio controls
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        // The music_controls stub may be missing from the layout; then no controls panel is
        // inflated and every later lookup of a control view returns null, which the control code
        // tolerates.
        if (controlsStub != null) {

            // Do other stub settings as necessary
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            controlsStub.setInflatedId(View.NO_ID);

            // Inflate it
            View controlsPanel = controlsStub.inflate();

            // Did inflation fail?
            if (controlsPanel == null) {

                // Set visibility to gone
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Set up click listeners for play controls
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        // Play and pause are cached in fields because updatePlayPauseButtons toggles their
        // visibility later; prev, next, shuffle and repeat only need the click listener, so they
        // stay local.
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton!= null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton!= null) nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton!= null) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton!= null) repeatButton.setOnClickListener(this);

        // Set up recycler
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize lets the RecyclerView skip resizing itself when the adapter content
        // changes. recyclerView is used here without a null check, so the layout set by
        // setContentView must contain R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Initialize colors
        if (appId == -1)
            appId = AppUtils.getAppId(this);

        // Get saved state
        boolean gettingTrackInfo = false;
        // Reads back the keys written by onSaveInstanceState; the key strings must match exactly,
        // including "LastBad7Html".
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A parcelled item means the info fetch was still running when the old instance went
            // away; gettingTrackInfo then forces a max age of 0 for the playlist load below.
            gettingTrackInfo = pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored status text goes straight to the title view so it is not blank until
            // the next NOW_PLAYING_TEXT_CHANGED broadcast.
            if (statusText != null)
                setTrackTitle(statusText);
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Cleared on every creation, so neither the service connection nor refreshList auto-plays
        // unless something sets it again later.
        resumePending = false;

        // Generate or load the playlist if the manager has none ready yet
        if (!Audio93487_PlaylistManager.isLoadingOrExpanding(this)) {

            // Only reached while the manager is idle, so the expandable check is recomputed here
            // instead of trusting the restored value.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio93487_track_types, R.array.Audio93487_track_files);

            // Re-init flags and cycle
            if (playlistExpandable) {
                // Keeps the refresh item in the options menu for expandable playlists.
                refreshNeeded = true;
                // The one-day limit drops to 0 when the activity comes back with the info dialog
                // showing or still being fetched.
                long maxAgeMillis = (showingTrackInfo || gettingTrackInfo) ? 0 : DateUtils.DAY_IN_MILLIS;
                // The playlist field stays null for now; PlaylistManagerReceiver fills it on
                // PLAYLIST_LOADED or calls expandPlaylist on PLAYLIST_NOT_LOADED. Example: on a
                // fresh start maxAgeMillis is DateUtils.DAY_IN_MILLIS, and it is 0 on recreation
                // with dialog 2 showing or a fetch pending.
                loadPlaylist(maxAgeMillis);
            }
            else {

                // Generate the playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The id string matches the one expandPlaylist gives its expander.
                expander.id = "Audio93487/playlist_525298_550641_93487";
                // fromResources returns the expander to use, so the result is reassigned before
                // the modes and owner are set on it.
                expander = expander.fromResources(this, R.array.Audio93487_track_files, R.array.Audio93487_track_titles, R.array.Audio93487_track_descriptions, R.array.Audio93487_track_types);
                expander.autoMode = Playlist.AutoMode.AUTOMATIC;
                // Shuffle and repeat come from preferences, so the new list starts with the user's
                // last saved choices.
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                // Refresh the adapter
                refreshList();
            }
        }
        else {

            // If full generation was requested before
            if (savedInstanceState == null) {
                // On a fresh start while the manager is busy, there is no bundle to restore the
                // flags from, so they are computed here; on recreation the restored values are
                // kept.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio93487_track_types, R.array.Audio93487_track_files);
                // If the manager is expanding, showRefreshProgress below either swaps the refresh
                // item for a spinner or sets progressPending so onCreateOptionsMenu does it once
                // the menu exists.
                refreshNeeded = playlistExpandable;
            }

            // Check to see if generation is still ongoing...
            if (Audio93487_PlaylistManager.isExpanding(this)) {

                // ..if so, start the progress bar until it's finished
                showRefreshProgress();
            }
        }

        // Set the volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // And ad layout
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // Initialize rotation
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        // displayRotation keeps its initial -1 when no default display is returned.
        Display display = wm.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // Initialize color controls
        applyToolbarColors(-1);
    }

    /**
     * Binds to the audio and cache services and registers the three receivers that onStop removes.
     * The null checks depend on onStop nulling each receiver after unregistering it.
     */
    @Override
    protected void onStart() {
        // The audio bind is issued only when neither bound nor already binding; the cache service
        // is bound unconditionally, and onStop unbinds it unconditionally to match.
        super.onStart();

        // Reread on every start so a change made elsewhere takes effect when returning to this
        // screen.
        playerType = PodcastPreferences.getPlayerType(this);

        // If we're not bound to the audio service, bind/start it
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            // The START action intent with PLAYER_TYPE 0 is used only for binding;
            // BIND_AUTO_CREATE creates the service if needed, and audioService stays null until
            // onServiceConnected runs.
            Intent serviceIntent = new Intent("com.fennorex.ajmalmatkhotbamsmoaa.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind the cache service too
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Create and register the audio activity receiver
        if (audioReceiver == null) {
            // AudioServiceReceiver reacts to these five actions only while the service is playing
            // this screen's playlist, as decided by isPlayingPlaylist.
            IntentFilter audioFilter = new IntentFilter("com.fennorex.ajmalmatkhotbamsmoaa.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.fennorex.ajmalmatkhotbamsmoaa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.fennorex.ajmalmatkhotbamsmoaa.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.fennorex.ajmalmatkhotbamsmoaa.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.fennorex.ajmalmatkhotbamsmoaa.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                registerAppReceiver(audioReceiver, audioFilter);
        }

        // Create and register the ringtone receiver
        if (ringtoneReceiver == null) {
            // The ringtone receiver is registered with registerReceiver, while the audio and
            // playlist receivers go through registerAppReceiver; onStop removes all three with
            // unregisterReceiver.
            IntentFilter ringtoneFilter = new IntentFilter("com.fennorex.ajmalmatkhotbamsmoaa.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.fennorex.ajmalmatkhotbamsmoaa.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, ringtoneFilter);
        }

        // Create and register the playlist receiver
        if (playlistReceiver == null) {
            // PlaylistManagerReceiver handles the loaded, not loaded, saved, expanded and error
            // outcomes of the manager's work started by loadPlaylist, expandPlaylist and
            // savePlaylist.
            IntentFilter playlistFilter = new IntentFilter("com.fennorex.ajmalmatkhotbamsmoaa.Audio93487.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.fennorex.ajmalmatkhotbamsmoaa.Audio93487.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.fennorex.ajmalmatkhotbamsmoaa.Audio93487.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.fennorex.ajmalmatkhotbamsmoaa.Audio93487.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.fennorex.ajmalmatkhotbamsmoaa.Audio93487.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerAppReceiver(playlistReceiver, playlistFilter);
        }

        // Start/resume progress update timer
        updateSeekBar();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Keys written here must match the ones onCreate reads. "GettingTrackInfo" is written only
        // when pendingTrackItem is non-null, so onCreate's null test tells whether a fetch was
        // under way.
        super.onSaveInstanceState(savedInstanceState);

        // Save track we're getting info for, and state of info dialog
        if (pendingTrackItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live ScrollView only while dialog 2 shows; otherwise
        // "TrackInfoScrollY" is not written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // Saved so onCreate can put the title text back before any broadcast arrives.
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the manager service to load the playlist file; the result is not returned here but
     * handled by PlaylistManagerReceiver. The file name must match the one expandPlaylist and
     * savePlaylist pass so all three work on the same file.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.fennorex.ajmalmatkhotbamsmoaa.Audio93487.PlaylistManager.action.LOAD", null, this, Audio93487_PlaylistManager.class);
        intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.FILENAME", "Audio93487_playlist.json");
        // onCreate passes DateUtils.DAY_IN_MILLIS or 0 and onRestart passes
        // DateUtils.DAY_IN_MILLIS.
        intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Hands the manager a new playlist shell (id, modes and owner but no tracks) through the
     * static setter, then starts the EXPAND action with the four resource array ids. The shell is
     * set before startService so it is in place when the intent is delivered.
     */
    private void expandPlaylist() {
        // Uses the application context for the intent, unlike loadPlaylist and savePlaylist, which
        // use the activity.
        Intent intent = new Intent("com.fennorex.ajmalmatkhotbamsmoaa.Audio93487.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio93487_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio93487/playlist_525298_550641_93487";
        expander.autoMode = Playlist.AutoMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio93487_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.FILES_RES_ID", R.array.Audio93487_track_files);
        intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio93487_track_titles);
        intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio93487_track_descriptions);
        intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio93487_track_types);
        intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.FILENAME", "Audio93487_playlist.json");
        // Asks the manager to write the file after expanding, which is why the PLAYLIST_EXPANDED
        // branch of the receiver does not call savePlaylist.
        intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner stays until PLAYLIST_EXPANDED or an ERROR broadcast with status
        // ERROR_EXPANDING reaches hideRefreshProgress, or until onStop hides it.
        showRefreshProgress();
    }

    /**
     * The manager saves whatever playlist it holds as current, so this screen's list is handed
     * over through the static setter before the SAVE intent starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fennorex.ajmalmatkhotbamsmoaa.Audio93487.PlaylistManager.action.SAVE", null, this, Audio93487_PlaylistManager.class);
        intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.FILENAME", "Audio93487_playlist.json");

        Audio93487_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Only expandable playlists are saved, and not while the manager is saving or expanding,
        // so a new save does not start while that work is still running.
        if (playlistExpandable) {
            if (!Audio93487_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        // Cancelling stops the task's item loop at its next isCancelled check and makes
        // onPostExecute skip the adapter refresh.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still waiting for its connection is released too.
        if (serviceStarting) {
            unbindService(audioConnection);
            // serviceBound is cleared even if the connection had arrived, so the next onStart
            // binds again and a fresh onServiceConnected reconciles the playlists.
            serviceBound = false;
            serviceStarting = false;
        }

        // onStart binds the cache service each time, so it is unbound even before it connected.
        unbindService(cacheConnection);
        // cacheService itself is not cleared here; the next onStart's bind replaces it when the
        // connection arrives.
        cacheBound = false;

        // Each receiver is nulled after unregistering so onStart's null checks create and register
        // it again.
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Nulled so setTrackTitle and updateSeekBar look the views up again with findViewById
        // after the activity comes back.
        trackTitleView = null;
        seekBar = null;

        // Also clears progressPending, so after a restart progress is shown only when onCreate or
        // a new expand asks for it.
        hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancelling the metadata task and clearing pendingTrackItem keeps a late callback from
        // acting on this finished activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        // The blink reposts itself and would keep this activity alive.
        if (blinkTimer != null)
            blinkTimer.stop();

        // The reference is dropped here rather than on disconnect, since onServiceDisconnected
        // only clears serviceBound.
        audioService = null;
    }

    @Override
    protected void onPause() {
        // savePosition stores the list position in preferences before the screen may be left.
        // configChanging is then cleared; onRetainCustomNonConfigurationInstance sets it again
        // during a configuration change, which runs after onPause.
        super.onPause();

        // Save position in the list
        savePosition();

        // Set the flag
        configChanging = false;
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
    protected void onRestart() {
        super.onRestart();

        // Full refresh check
        if (playlistExpandable) {

            // Only reached for expandable playlists; the stored manager status then picks the
            // refresh path.
            AdManager.resume();

            // EXPANDED runs a full expand again and SAVED reloads the file with a one-day limit;
            // any other status leaves the playlist as it is.
            PlaylistStatus status = Audio93487_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Request code 50 is the one requestWriteSettings uses to open the system write-settings
     * screen. resultCode is not consulted; canWriteSettings decides. Example: ringtone chosen for
     * track 4 sets pendingRequestCode 1 and pendingItemId 4; if the permission is now granted,
     * checkStoragePermission(1, 4) continues the flow, otherwise both reset to -1.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request write settings permission
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both values must be set; one of them still at -1 means no sound request is
                // waiting and nothing continues.
                if (pendingRequestCode != -1 && pendingItemId != -1)
                    checkStoragePermission(pendingRequestCode, pendingItemId);
            }
            else {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }

        // Let AndromoActivity handle other results
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * vibrantSwatchColor -1 means no swatch, so the panel background is left unchanged; textColor
     * is passed on either way, and -1 makes applyToolbarColors derive colors from the toolbar
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantSwatchColor, int textColor) {

        // Calculate control colors
        if (vibrantSwatchColor != -1) {
            toolbarColor = vibrantSwatchColor;

            // Set music panel background
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            // findViewById(R.id.music_controls) returns the panel inflated from the stub, since
            // the stub was replaced by it in onCreate.
            if (musicControlsLayout != null)
                musicControlsLayout.setBackgroundColor(toolbarColor);
        }

        // Update control colors
        applyToolbarColors(textColor);
    }

    /**
     * Computes activeColor and inactiveColor and tints the controls: play, pause, prev, next,
     * title and both times get activeColor, while shuffle and repeat start with inactiveColor.
     * onCreate passes -1 so the theme decides. updateShuffleIcon and updateRepeatIcon later retint
     * those two indicators by mode.
     */
    private void applyToolbarColors(int toolbarTextColor) {

        // Calculate active & inactive shades
        if (toolbarTextColor == -1) {
            // With -1 and no toolbar theme attribute, activeColor keeps its current value, which
            // starts as the field's initial value.
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {

                // Get active color
                activeColor = ThemeUtils.getThemeStyle(this, toolbarThemeId);

                // Calculate brighter/darker variant
                activeColor = ThemeUtils.getActiveColor(activeColor);
            }
        }
        else {
            // A real text color from the toolbar swatch is used as is.
            activeColor = toolbarTextColor;
        }

        // Set inactive variant
        inactiveColor = activeColor;
        // inactiveColor starts equal to activeColor and becomes a theme-derived variant only when
        // the toolbar theme attribute resolves.
        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, toolbarThemeId), activeColor);

        // Set control colors
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(activeColor);
        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setTextColor(activeColor);
        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null)
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setTextColor(activeColor);
    }

    // Audio controls

    private int activeColor = -536870913;
    /**
     * Both colors are written by applyToolbarColors and read by the icon update methods, so those
     * methods tint correctly only after applyToolbarColors has run.
     */
    private int inactiveColor = -536870913;
    /**
     * The play and pause buttons are found lazily and kept; updatePlayPauseButtons shows exactly
     * one of them at a time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * True between onServiceConnected and onServiceDisconnected or onStop; playTrack binds again
     * when it is false.
     */
    private boolean serviceBound = false;
    /**
     * These flags gate both adding the context menu entries and acting on a chosen entry for
     * groups 1 to 4.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Decides whether onCreateOptionsMenu keeps the share item as an always-shown icon or removes
     * it.
     */
    private boolean shareIconVisible = true;

    /**
     * Flipped on each blink tick; the tick shows the current time view when it is true and hides
     * it when it is false, so the view alternates.
     */
    private boolean blinkVisible = false;
    /**
     * Started when playback is paused to flash the current time as a pause indicator, and stopped
     * on Preparing, Playing, Stopped and in onDestroy, where each stop in the receiver also makes
     * the time view visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        // Nothing toggles while currentTimeView is null, which is the case until setCurrentTime
        // has looked it up.
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted
     * from metadata callbacks run their dialog and view work there.
     */
    private final Handler handler = new Handler();

    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;

    /**
     * Last text given to setTrackTitle; saved across recreation and compared with
     * R.string.no_track when deciding whether to clear the title.
     */
    private String statusText;
    /**
     * The cache reconciliation task started on each cache service connection and cancelled in
     * onStop.
     */
    private AudioCacheTask cacheTask;

    /**
     * The binder is expected to be a ServiceBinder whose serviceRef holds the AudioService
     * instance.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {

            // Get service reference
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
            // Controls are refreshed right after the reference is set, so updateSeekBar can enable
            // the seek bar when the service is already on this playlist.
            serviceBound = true;

            // Update control state
            updateSeekBar();

            // Start blink effect if necessary
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                // If the service is already paused when the connection arrives, the time starts
                // blinking without waiting for a STATE_CHANGED broadcast.
                if (blinkTimer != null)
                    blinkTimer.start();
            }

            // Reconciles lists: a service with no list or an empty list receives this one; a
            // service already on the same playlist keeps its instance and this screen adopts it so
            // both share one position and state; a service on another playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();

                // Does service have a list yet?
                if (serviceList == null || serviceList.size() == 0) {

                    // Load the list into the service
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // If not, are the two lists the same?
                else if (playlist.isSamePlaylist(serviceList)) {

                    // Take over the service's list
                    playlist = serviceList;
                    // After adopting the service's list the adapter is pointed at the same
                    // instance, so rows reflect the service's current index.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    // Re-apply the list to the adapter
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(serviceList);
                }

                // A pending resume is honored only when a playlist exists at connection time;
                // otherwise the flag stays set for refreshList.
                if (resumePending) {
                    playTrack(0);
                    resumePending = false;
                }
            }

            // Icons are drawn from the saved preferences, not from the service's modes.
            updateShuffleIcon(getPlaylistMode());
            updateRepeatIcon(getRepeatMode());
        }

        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag changes; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    private boolean cacheBound = false;
    private ServiceConnection cacheConnection = new ServiceConnection() {

        // The cache service is selected on CACHE_FILENAME before the reconciliation task starts,
        // so the task's lookups run against that cache file.
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            // Get service reference
            cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
            cacheBound = true;

            // Select the proper session
            cacheService.selectCacheFile(CACHE_FILENAME);

            // Bring the list's cache entries up to date with the service
            cacheTask = new AudioCacheTask();
            // Runs on every connection, that is once per onStart, so cache flags and states are
            // reconciled each time the screen returns.
            cacheTask.execute();
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // cacheService itself is not cleared on disconnect; only the bound flag and
            // cacheSession are.
            cacheSession = null;
        }
    };
    private void setTrackTitle(String title) {
        // statusText is updated even when the title view is missing, so onSaveInstanceState still
        // has the latest text.
        statusText = title;
        // The view is looked up lazily because onStop nulls trackTitleView and the controls panel
        // may be absent.
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }
    /**
     * Lazy lookup like setTrackTitle; a missing view makes the call a no-op.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }
    private void setTotalTime(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }
    /**
     * Polls the service once per 1000 ms while it reports isPlaying, updating the seek bar and
     * current time; it stops rescheduling itself on pause or stop, and updateSeekBar posts it
     * again. A position of -1 means the service has none, and the label then shows "0:00".
     */
    private Runnable seekUpdater = new Runnable() {

        public void run() {
            if (audioService != null) {
                if (seekBar != null) {

                    // Get the current track position from the service
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // Reschedule
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Moves this playlist's cursor to index, then hands the whole list to the service and starts
     * it with TRACK_INDEX. Nothing is started when there is no adapter or no item at index, or
     * while audioService is still null.
     */
    private void playTrack(int index) {

        // Make index the current track
        if (playlist != null)
            playlist.setCurrentIndex(index);

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // The adapter is asked for the item rather than the playlist, so the index is checked
        // against what the list rows show.
        AudioItem targetItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (targetItem != null) {
            if (audioService != null) {

                // Pass real list to service, which will make it the current
                audioService.setPlaylist(playlist);
                // startIndex 0 and auto-play off are set together each time the list is handed to
                // the service, the same pattern used in onServiceConnected.
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                // Play it
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The track to play travels in the intent, not in startIndex.
                intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.TRACK_INDEX", index);
                startService(intent);

                // Bind/start the audio service
                trackTitleView = null;
                // trackTitleView is nulled just before this, which makes updateSeekBar read the
                // now-playing text from the service again. If the bind was dropped, the play
                // intent doubles as the bind intent and the connection callback refreshes the
                // controls.
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * True only when the service exists and its list is the same playlist as this screen's; the
     * receivers and controls use it so playback of a different list does not drive these controls.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Shows pause only when playing is true and the service is on this playlist; otherwise play is
     * shown. Example: the service is playing another playlist, so play stays visible here.
     */
    private void updatePlayPauseButtons(boolean playing) {

        // Update play/pause buttons
        boolean showPause = playing && isPlayingPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the manager's outcomes. On PLAYLIST_LOADED and PLAYLIST_EXPANDED the manager's
     * current playlist replaces this screen's list, keeps the user's shuffle and repeat modes, and
     * is handed to the service when the service was on the old version. PLAYLIST_NOT_LOADED starts
     * a full expand, and an ERROR with status ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * serviceHasOriginal is computed before playlist is replaced, because it compares the
         * service's list with the old one; it is false when there is no service.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            // Get the action
            String action = intent.getAction();

            // New list was loaded
            if ("com.fennorex.ajmalmatkhotbamsmoaa.Audio93487.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Did the original list make it to the service?
                boolean serviceHasOriginal = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // Get repeat and shuffle modes
                Playlist.RepeatMode newRepeatMode = getRepeatMode();
                // Modes are read from preferences before the swap and applied to the new list, so
                // the modes stored in the loaded file do not override the user's current choice.
                Playlist.ShuffleMode newShuffleMode = getPlaylistMode();

                // Make it the current list
                Playlist newList = Audio93487_PlaylistManager.getCurrentPlaylist();
                // A null current playlist from the manager leaves everything as it is, including
                // the spinner in this branch.
                if (newList != null) {

                    playlist = newList;

                    // Apply repeat and shuffle modes to new list
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;

                    // syncPlaylist moves the service to the new list while keeping the track it is
                    // on, and returns early if the service is on a different playlist.
                    syncPlaylist(playlist);

                    // Re-apply the adapter to the recycler, to get fresh data
                    refreshList();

                    // Update shuffle and repeat buttons
                    updateShuffleIcon(getPlaylistMode());
                    // After the list and icons are refreshed, savePlaylist writes the list with
                    // its new modes back to the file.
                    updateRepeatIcon(getRepeatMode());

                    // Save a copy
                    savePlaylist();

                    // If the service had the first version, hand it the new one
                    if (serviceHasOriginal) {
                        // Handed over again even though syncPlaylist may already have done so, so
                        // a service that held no list also gets it.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Update visuals and transport controls
                    updateSeekBar();

                    // Start blink effect if necessary
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        // Mirrors onServiceConnected: a service already paused on this playlist
                        // starts the blink at once.
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            }
            // Got no list, need to cycle
            else if ("com.fennorex.ajmalmatkhotbamsmoaa.Audio93487.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // Initiate a full refresh
                expandPlaylist();
            }
            // Got new list, need to sync
            else if ("com.fennorex.ajmalmatkhotbamsmoaa.Audio93487.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Did the original list make it to the service?
                boolean serviceHasOriginal = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // Get shuffle and repeat modes
                Playlist.RepeatMode newRepeatMode = getRepeatMode();
                // Same as the loaded branch, except that no save follows, since expandPlaylist
                // asked the manager to save after expanding.
                Playlist.ShuffleMode newShuffleMode = getPlaylistMode();

                // Make new version the current list
                Playlist newList = Audio93487_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {

                    playlist = newList;

                    // Apply repeat and shuffle modes to new list
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;

                    // Keeps the service's current track in the expanded list, as in the loaded
                    // branch.
                    syncPlaylist(playlist);

                    // Re-apply the adapter to the recycler, to get fresh data
                    refreshList();

                    // Update shuffle and repeat buttons
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());

                    // If the service had the first version, hand it the new one
                    if (serviceHasOriginal) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner is hidden even when the manager had no playlist to hand over.
                hideRefreshProgress();
            }
            // Saved a list
            else if ("com.fennorex.ajmalmatkhotbamsmoaa.Audio93487.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            // Error
            else if ("com.fennorex.ajmalmatkhotbamsmoaa.Audio93487.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as a PlaylistStatus constant name.
                String statusCode = intent.getStringExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    // A status name with no PlaylistStatus constant is ignored.
                    PlaylistStatus status;
                    try {
                        status = PlaylistStatus.valueOf(statusCode);
                    }
                    catch (IllegalArgumentException e) {
                        return;
                    }
                    // Only ERROR_EXPANDING changes anything here; other error statuses are
                    // ignored.
                    switch (status) {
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

    /**
     * Replaces the refresh item's view with the indeterminate progress layout. Without the menu
     * yet, it only sets progressPending, and onCreateOptionsMenu calls this again once
     * refreshMenuItem exists.
     */
    private void showRefreshProgress() {

        // Set actionbar progress items if we have the menu
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    /**
     * Setting the action view to null puts the normal refresh item back; progressPending is
     * cleared either way so a later menu creation does not show the spinner.
     */
    private void hideRefreshProgress() {

        // Hide actionbar progress items
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, null);
        progressPending = false;
    }

    /**
     * Only the three RingtoneManager types are valid; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String soundTypeName = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return soundTypeName;
    }

    /**
     * Builds the share text for an item. With a title, the label is the title plus a parenthesized
     * list of the non-empty artist, album and year joined by ", ", followed by the uri when
     * hasPublicUri is true. Example: title "Intro" with album "Live" and no artist or year gives
     * "Intro (Live)". Without a title, the uri alone is used; with neither, the label stays empty
     * before being wrapped in R.string.listening_to.
     */
    private String buildTrackLabel(AudioItem audioItem) {

        // Build label
        String label = "";
        if (audioItem != null) {

            // Check ID3 tag stuff
            if (audioItem.title != null && audioItem.title.length() > 0) {
                label = audioItem.title;

                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The parenthesis is added only when at least one of the three parts exists, so a
                // bare title stays "Intro".
                if (hasArtist || hasAlbum || hasYear) {
                    label += " (";
                    if (hasArtist) {
                        label += artist;
                        if (hasAlbum) {
                            label += ", " + album;
                        }
                        if (hasYear) {
                            label += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        label += album;
                        if (hasYear) {
                            label += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        label += year;
                    }
                    label += ")";
                }

                // The uri is appended only for items with a title; an untitled item already uses
                // the uri as its whole label below.
                if (audioItem.hasPublicUri()) {
                    if (label.length() > 0)
                        label += " ";
                    label += audioItem.uri;
                }
            }
            else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                label = audioItem.uri;
            }
        }

        // Set share text
        return getString(R.string.listening_to, label);
    }

    /**
     * Preferences come first; the playlist, then the service, then OFF are consulted only when the
     * lookup leaves repeatMode null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.fennorex.ajmalmatkhotbamsmoaa.AudioActivity", Context.MODE_PRIVATE);
        // The stored text is the enum name written by setRepeatMode; a missing key yields OFF's
        // name.
        if (sharedPreferences != null)
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));

        // Did not find it in prefs
        if (repeatMode == null) {

            // Get repeat mode from playlist if we have one
            if (playlist != null)
                repeatMode = playlist.repeatMode;

                // Get repeat mode from service
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();

                // Default to off
            else repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: preferences first, then the playlist, the service, and
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.fennorex.ajmalmatkhotbamsmoaa.AudioActivity", Context.MODE_PRIVATE);
        // The stored text is the enum name written by setPlaylistMode; a missing key yields
        // SEQUENTIAL's name.
        if (sharedPreferences != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));

        // Did not find it in prefs
        if (shuffleMode == null) {

            // Get shuffle mode from playlist if we have one
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;

                // Get shuffle mode from service
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();

                // Default to sequential
            else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Writes to the activity's own preferences from getPreferences, unlike the mode settings,
     * which live in the shared "AudioActivity" file; refreshList reads "listIndex" back to scroll
     * the list.
     */
    private void savePosition() {
        if (layoutManager != null) {

            // Save list position in preferences
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // No completely visible row, for example an empty list, is stored as 0 so the later
            // scrollToPosition gets a valid value.
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    // Playback state and current index are written only when a playlist exists.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * A negative index, such as RecyclerView.NO_POSITION, is ignored.
     */
    @Override
    public void onItemClick(int index) {
        // Ignore negative indexes
        if (index >= 0) {

            // Play the item at index
            playTrack(index);
        }
    }

    /**
     * Each entry's item id is the track index and its group id selects the action, which
     * onContextItemSelected reads back: 6 track info, 1 ringtone, 2 notification sound, 3 alarm
     * sound, 4 share. An index the playlist rejects adds no entries at all.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {

        // Set index as context menu item ID
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // The info entry is added only when the playlist returns an item; otherwise the
                // header falls back to the generic menu title.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires telephony, so devices where hasTelephony returns
            // false do not offer it.
            if (ringtoneMenuEnabled && hasTelephony())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Empty or null messages are dropped before the toast is created.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Below API 23 (M) no runtime write-settings permission exists, so the result is always true
     * there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Stores the pending request before the dialog so onActivityResult can resume it. The positive
     * button opens the system write-settings screen for this package with request code 50; the
     * negative button and cancel clear the pending pair.
     */
    private void requestWriteSettings(final int requestCode, final int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            // showConfirmDialog wires this one listener to both buttons, so the
                            // switch on which tells OK from Cancel.
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The uri must name this app's package for the settings screen to
                                // open this app's entry.
                                intent.setData(Uri.parse("package:com.fennorex.ajmalmatkhotbamsmoaa"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Back or an outside tap also ends the flow, so the pending pair does not
                        // leak into a later request.
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                });
    }

    /**
     * A null TelephonyManager counts as having telephony; only a PHONE_TYPE_NONE device, such as
     * one without a phone radio, returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Request codes 1, 2 and 3 come from menu groups 1 to 3 and map to the ringtone, notification
     * and alarm sound types. The item is read from pendingItemId because requestPermissions carries
     * no item.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An interrupted request delivers empty result arrays, so the length check comes
                // before reading the first grant.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared for every request code, including codes handed to the
        // superclass.
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * Stores the pending pair first, so the rationale dialog and onRequestPermissionsResult can
     * find the track after the request. When the storage permission is already granted, the sound
     * is set at once; otherwise the permission is requested, after a rationale dialog when Android
     * says one should be shown.
     */
    private void checkStoragePermission(final int requestCode, final int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;

        // Check permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Check rationale
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog's OK button starts the same request the else branch makes
                // directly; Cancel and back clear the pending pair.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode equals requestCode here, and it comes
                                        // back unchanged in onRequestPermissionsResult to pick the
                                        // sound type.
                                        ActivityCompat.requestPermissions(Audio93487.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                            }
                        });
            }
            else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {

            // Permission already granted, continue with call
            switch (requestCode) {
                // Codes outside 1 to 3 fall through the switch without setting anything.
                case 1:
                    setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The flow ends here when no permission prompt was needed.
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and a telephony-capable device for ringtones. Each failure shows its own
     * toast and nothing is started.
     */
    private void setAsSound(int itemId, int type) {

        // getSoundTypeName throws for a type other than the three RingtoneManager types, so
        // callers pass only those; the mounted-storage check is done first.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {

                // Get selected item
                AudioItem audioItem = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;
                // An index the playlist rejects yields no item and the could-not-get-item toast.
                if (audioItem != null) {

                    // Can't set live streams
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    // Check telephony
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {

                        // Hand the item to the ringtone service
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        // The service receives the item, the playlist folder and the sound type;
                        // its outcome arrives as RINGTONE_SET or ERROR at SetRingtoneReceiver.
                        setRingtoneIntent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.SetRingtoneService.AUDIO_ITEM", audioItem);
                        setRingtoneIntent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtoneIntent);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Creates the adapter on first use with this activity as context and both listeners, or
     * otherwise points the existing adapter at the current playlist, then scrolls to the saved
     * "listIndex". A pending resume plays track 0 when the service is stopped, or paused on a
     * different list; a service paused on this list is left to resume where it was.
     */
    private void refreshList() {
        if (this.recyclerView != null) {

            if (recyclerView.getAdapter() == null) {

                // Create the adapter
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio93487));
            }
            else {

                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            // Get last saved position
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                // Defaults to 0 when savePosition has never run.
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }

            if (resumePending && (playlist != null && audioService != null)) {
                boolean isLoadedList = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: service paused on this list gives isLoadedList true, so nothing plays;
                // service paused on another list plays track 0 here.
                if (audioService.isStopped()
                        || (audioService.isPaused()
                        && !isLoadedList)) {
                    playTrack(0);
                }
                resumePending = false;
            }
        }
    }

    /**
     * Builds a two-button confirm dialog for the settings and storage permission flows.
     */
    private void showConfirmDialog(String messageText, final DialogInterface.OnClickListener onPositiveListener, DialogInterface.OnCancelListener onCancelListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(messageText);
        builder.setPositiveButton(android.R.string.ok, onPositiveListener);
        // The same listener is given to both buttons, so it must switch on which to tell them
        // apart.
        builder.setNegativeButton(android.R.string.cancel, onPositiveListener);
        // The cancel listener covers leaving the dialog with back or an outside tap, which does
        // not reach the button listener.
        builder.setOnCancelListener(onCancelListener);

        // Create and show dialog
        builder.create().show();
    }

    /**
     * Moves the service to newList while keeping the track it is on. Nothing happens without a
     * service or a list. When the service already holds a list that is another playlist and fails
     * isEqualTo, the early return leaves the service untouched. A service with no list simply
     * receives newList.
     */
    private void syncPlaylist(Playlist newList) {

        if (audioService != null && newList != null) {

            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // Playlist.prepareComparison runs before any of the comparisons that follow.
                Playlist.prepareComparison();

                // Index matching is skipped when the service's list passes isEqualTo against
                // this.playlist. Otherwise the track the service is playing must be located again
                // in newList.
                if (!serviceList.isEqualTo(this.playlist)) {

                    // Only a version of the same list may replace the service's list
                    if (!serviceList.isSamePlaylist(newList))
                        return;

                    // Are playing the same track?
                    int newListIndex = serviceList.getCurrentIndex();
                    // An index of -1, or an item at that index that differs from the service's
                    // current item, means the service's cursor cannot be copied and the track must
                    // be searched for.
                    if (newListIndex == -1 || !AudioItem.areSame(serviceList.getItem(newListIndex), audioService.getCurrentItem())) {

                        // Nope, so find the track service is playing
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        if (serviceTrack != null) {
                            // Searched first by item and then by uri. Example: the service plays a
                            // track at index 5 of the old list and that track sits at index 6 of
                            // newList, so indexOf returns 6 and newList's cursor moves to 6.
                            newListIndex = newList.indexOf(serviceTrack);
                            if (newListIndex == -1)
                                newListIndex = newList.indexOfUri(serviceTrack.uri);
                        }
                        else {
                            // With no current item on the service nothing is searched, and newList
                            // keeps its own cursor because -1 fails isValidIndex.
                            newListIndex = -1;
                        }
                    }

                    // Restore new index
                    if (newList.isValidIndex(newListIndex))
                        newList.setCurrentIndex(newListIndex);
                }

                // The new list takes the service's playback state, so list rows draw the same
                // playing or paused state.
                newList.playbackState = audioService.getState();
            }

            // Give it the new list
            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }

    /**
     * Every action is ignored unless the service is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Get the action
            String action = intent.getAction();

            // Are we playing the current list?
            if (isPlayingPlaylist()) {

                // Check action
                if ("com.fennorex.ajmalmatkhotbamsmoaa.broadcast.STATE_CHANGED".equals(action)) {

                    // Get new state
                    String stateName = intent.getStringExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.STATE");
                    // The player type extra is read with a default of 0.
                    int mediaPlayerType = intent.getIntExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.PLAYER_TYPE", 0);

                    // A missing or unknown state name is ignored.
                    AudioService.PlaybackState state;
                    // valueOf throws IllegalArgumentException for an unknown name and
                    // NullPointerException for a missing one; both end the handling.
                    try {
                        state = AudioService.PlaybackState.valueOf(stateName);
                    }
                    catch (IllegalArgumentException | NullPointerException e) {
                        return;
                    }

                    // Update status and controls
                    switch (state) {
                        // Preparing shows the pause button and resets position and time to zero
                        // before the track starts, so the previous track's values do not linger.
                        case Preparing:

                            // Set track title
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());

                            // Switch to pause button
                            updatePlayPauseButtons(true);

                            // Stop blink effect
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // Reset controls
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            break;
                        // Playing refreshes the seek bar, which also restarts the once-per-second
                        // updater.
                        case Playing:

                            // Reset controls
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            // Stop blink effect
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused starts the blink without touching the seek bar, so the last
                        // position stays visible.
                        case Paused:

                            // Reset controls
                            updatePlayPauseButtons(false);

                            // Blink current time as a 'paused' indicator
                            if (blinkTimer != null)
                                blinkTimer.start();
                            break;
                        // The seek bar is looked up again here because onStop nulls the field and
                        // a broadcast can arrive before updateSeekBar has run.
                        case Stopped:

                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");

                            // Reset controls
                            updatePlayPauseButtons(false);

                            // Stop blink effect
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // Reset 'status information' text
                            if (!(statusText == null
                                    || statusText.equals(getString(R.string.no_track)))) {
                                // The title is cleared unless it is null or already
                                // R.string.no_track. Example: after "Intro" stops, the title
                                // becomes empty.
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }

                    // Update player indicator
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    // Every handled state change redraws all rows so the playing indicator follows
                    // the service.
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                // Check action
                else if ("com.fennorex.ajmalmatkhotbamsmoaa.broadcast.POSITION_CHANGED".equals(action)) {

                    // Positions from this broadcast are applied only while the seek bar reference
                    // is set.
                    if (seekBar != null) {

                        // Get position, set both controls
                        int position = intent.getIntExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                }
                // Check action
                else if ("com.fennorex.ajmalmatkhotbamsmoaa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                    // Get status
                    String nowPlayingText = intent.getStringExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no-track string. A non-empty text arriving while
                    // the service is stopped is blanked when the title already shows something
                    // other than no-track.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {

                        // Clear the text if status already shows something else
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            nowPlayingText = "";
                    }

                    // Set status field text
                    setTrackTitle(nowPlayingText);

                }
                // Check action
                else if ("com.fennorex.ajmalmatkhotbamsmoaa.broadcast.TRACK_CHANGED".equals(action)) {
                }
                // Check action
                else if ("com.fennorex.ajmalmatkhotbamsmoaa.broadcast.ERROR".equals(action)) {
                    // A non-null error message replaces the title.
                    String errorMessage = intent.getStringExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's entries with this playlist off the main thread and returns a
     * boxed Boolean telling onPostExecute whether anything changed.
     */
    final class AudioCacheTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object... params) {

            // Prepare task result object
            boolean hasChange = false;

            // If a playlist is loaded and the service is connected
            if (playlist != null && cacheService != null) {

                // Cache global preferences
                boolean deleteUnmarked = CacheSettings.isDeleteEnabled();
                // Both settings are read once, before the loop, from CacheSettings.
                boolean allowDownloads = CacheSettings.isResumeDownloadsEnabled();

                // If the service is running
                if (audioService != null) {

                    // Keep track of currently playing item (if any)
                    boolean isPlayingList = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service is on another list, isCurrentItem is computed against
                    // AudioItem.empty() instead of a service item.
                    AudioItem currentItem = isPlayingList ? audioService.getCurrentItem() : AudioItem.empty();

                    // For each item in the list
                    int listSize = playlist.size();
                    // The loop stops early when cancelled, and onPostExecute then skips the
                    // refresh.
                    for (int itemIndex = 0; itemIndex < listSize && !isCancelled(); itemIndex++) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {

                            String itemUri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);

                            if (cacheService.containsItem(itemUri)) {

                                // Unmark marked items whose file is not kept
                                CacheItem cacheItem = cacheService.getItem(itemUri);
                                // A downloaded entry keeps its flag only when delete is enabled,
                                // the uri is non-empty and the cached file exists at the service's
                                // path. Example: delete disabled gives a flag cleared and a change
                                // recorded.
                                if (cacheItem.downloaded) {
                                    if (!(deleteUnmarked && cacheService != null && itemUri != null && itemUri.length() > 0 && new File(cacheService.getItemPath(itemUri)).exists())) {
                                        cacheService.setItemFlag(itemUri, false);
                                        hasChange = true;
                                    }
                                }

                                // Requeue queued downloads
                                CacheItem.CacheState itemState = cacheItem.state;
                                // With downloads allowed, a QUEUED entry is downloaded again if
                                // the item is cacheable and not a live stream; no change is
                                // recorded for it.
                                if (allowDownloads
                                        && itemState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        cacheService.download(audioItem.uri, false, false);
                                    }
                                }
                                // Stop items that are not the current track
                                else if ((itemState == CacheItem.CacheState.PLAYING
                                        || itemState == CacheItem.CacheState.STREAMING)
                                        && !(isPlayingList && isCurrentItem)) {
                                    // A PLAYING or STREAMING entry that is not the service's
                                    // current track on this list is set to STOPPED.
                                    cacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    hasChange = true;
                                }
                            }

                            // Get playback status
                            if (isPlayingList && isCurrentItem) {
                                // The current track's entry gets STREAMING or PLAYING while the
                                // service plays, depending on isStreaming, or PAUSED while paused;
                                // a stopped service leaves the entry as it is.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
                                        hasChange = true;
                                    }
                                    else {
                                        cacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
                                        hasChange = true;
                                    }
                                }
                                else if (audioService.isPaused()) {
                                    cacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    hasChange = true;
                                }
                            }
                        }
                    }
                }
                // If not, cleanup unmarked items
                else {

                    // For each cached item
                    int listSize = playlist.size();
                    // Without a service only the flag-clearing pass runs, since there is no
                    // current track to match.
                    for (int itemIndex = 0; itemIndex < listSize && !isCancelled(); itemIndex++) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {

                            // Unmark marked items whose file is not kept
                            String itemUri = audioItem.uri;
                            if (cacheService.containsItem(itemUri)) {
                                CacheItem cacheItem = cacheService.getItem(itemUri);
                                if (cacheItem.downloaded) {
                                    if (!(deleteUnmarked && cacheService != null && itemUri != null && itemUri.length() > 0 && new File(cacheService.getItemPath(itemUri)).exists())) {
                                        cacheService.setItemFlag(itemUri, false);
                                        hasChange = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return hasChange;
        }

        @Override
        protected void onPostExecute(Object result) {

            // The result is the Boolean returned by doInBackground.
            Boolean hasChange = (Boolean)result;

            // Did we finish before getting cancelled
            if (!isCancelled() && hasChange) {

                // Update player indicator
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Get the action
            String action = intent.getAction();

            if ("com.fennorex.ajmalmatkhotbamsmoaa.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.fennorex.ajmalmatkhotbamsmoaa.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    /**
     * Looks the seek bar up on every call, because onStop nulls the field. The bar is enabled only
     * while the service plays this playlist; once the service is prepared, max, position, title
     * and times come from it and the updater is posted while playing. An unprepared service shows
     * progress 0.
     */
    private void updateSeekBar() {

        // Initialize seek bar
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {

            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when the view reference was
                    // cleared, as onStop and playTrack do.
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    // Get the current track position from the service
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    // Reschedule own handler
                    if (audioService.isPlaying()) {
                        // Posting through the seek bar starts the once-per-second seekUpdater,
                        // which keeps posting itself only while the service plays.
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    // Only user drags seek, and only while the service is still on this playlist
                    // at drag time; the time label follows the drag either way.
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        // If the user changed the position, adjust current time
                        if (fromUser && audioService != null) {

                            // Seek in the current track
                            if (isPlayingPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                // Called only on the enabled path, where audioService is known to be non-null.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // With no service, or a service on another list, the bar is disabled and the
                // play/pause buttons are not touched.
                seekBar.setEnabled(false);
            }
        }
    }
    @Override
    public void onClick(View view) {

        if (view != null) {

            // Check id
            int viewId = view.getId();
            // Play hands the whole list to the service and asks for this list's current index, or
            // 0 without a playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {

                    // Pass real list to service, which will make it the current
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            else if (viewId == R.id.stop) {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            else if (viewId == R.id.prev) {
                // Previous and next go to the service only while it plays this list; otherwise
                // only this playlist's cursor moves and the rows redraw, without any playback.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast naming the new
                // state.
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with a
                // toast.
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
    }

    /**
     * SEQUENTIAL and unknown modes set the plain shuffle drawable tinted inactiveColor; SHUFFLE
     * only retints the current drawable with activeColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {

        // Set icon and color
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to this list and the service's list, updates the icon, saves it to
     * preferences, and shows newModeText when it is non-empty; the options menu passes null, so it
     * shows no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String newModeText) {

        // Set in active list
        if (playlist != null) {
            // Switching to SHUFFLE reshuffles this list each time; SEQUENTIAL only changes the
            // mode field.
            playlist.shuffleMode = shuffleMode;

            // Create new shuffle order
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Set in service's list
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            // The service's list is reshuffled only when its order differs from this list's;
            // without a playlist here it is always reshuffled.
            serviceList.shuffleMode = shuffleMode;

            // Shuffle the service's list unless it shares the active list's order
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !serviceList.hasSameOrder(playlist) : true)) {
                serviceList.shuffle();
            }
        }

        // Set shuffle indicator
        updateShuffleIcon(shuffleMode);

        // Save to preferences
        SharedPreferences sharedPreferences = getSharedPreferences("com.fennorex.ajmalmatkhotbamsmoaa.AudioActivity", Context.MODE_PRIVATE);
        // commit writes the name synchronously, so getPlaylistMode sees the new value at once.
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        // Give feedback
        if (newModeText != null && newModeText.length() > 0)
            showToast(newModeText);
    }

    /**
     * OFF and unknown modes use the plain repeat drawable in inactiveColor; ONE_TRACK and
     * ALL_TRACKS both end up tinted activeColor and differ by drawable.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service and on this list, redraws the icon, saves the name to
     * preferences, and shows newRepeatText when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String newRepeatText) {

        // Set in service
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        // Set in active list
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        // Set repeat indicator
        updateRepeatIcon(repeatMode);

        // Save repeat mode in prefs
        SharedPreferences sharedPreferences = getSharedPreferences("com.fennorex.ajmalmatkhotbamsmoaa.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        // Give feedback
        if (newRepeatText != null && newRepeatText.length() > 0)
            showToast(newRepeatText);
    }

    /**
     * onCreate uses R.id.recycler from this layout without a null check, so audio_main must
     * contain it.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets configChanging, which onPause had cleared, before the activity is kept across the
     * configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Save configuration change state
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * The cache file the cache service selects each time it connects, before AudioCacheTask runs.
     */
    private static final String CACHE_FILENAME = "Audio93487_cache.dat";

    // Context menu
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index and the group id picks the action; an id of -1 and
        // unknown groups go to the superclass.
        boolean result = true;
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch(item.getGroupId()) {
                // Groups 1 to 3 run the sound flow: write-settings permission first, then storage
                // permission. Example: group 2 on track 7 with settings writable calls
                // checkStoragePermission(2, 7), which, if storage is granted, calls setAsSound(7,
                // TYPE_NOTIFICATION).
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(1, trackIndex);
                        }
                        else
                            requestWriteSettings(1, trackIndex);
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(2, trackIndex);
                        }
                        else
                            requestWriteSettings(2, trackIndex);
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(3, trackIndex);
                        }
                        else
                            requestWriteSettings(3, trackIndex);
                    }
                    break;
                // Share builds the label from the chosen item; the app-name label is used only if
                // the built label is empty.
                case 4:
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;

                        if (playlist != null) {

                            // Get selected item
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {

                                // Build label
                                String label = buildTrackLabel(audioItem);

                                // Fall back to the app label
                                if (label.length() == 0) {
                                    label = getString(R.string.listening_to, AppUtils.getAppName(this, appId));
                                }

                                // Open share intent
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, label);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Track info records the item and opens progress dialog 3; onPrepareDialog(3)
                // starts the actual fetch.
                case 6:
                    if (playlist != null) {

                        // Get selected item
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {

                            audioItem.type.isLiveStream();
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Groups 11 and 12 start a download of a cacheable, non-live item: through the
                // bound cache service, or with a DOWNLOAD intent when it is not bound. The bound
                // call's last argument matches the AUTOPLAY extra, true for 11 and false for 12.
                case 11:
                    if (playlist != null) {

                        // Get selected item
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isCacheable()) {

                            // Make sure this is not live stream
                            if (!audioItem.type.isLiveStream()) {

                                // Start caching
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true);
                                }
                                else {

                                    // Start service
                                    Intent startIntent = new Intent("com.fennorex.ajmalmatkhotbamsmoaa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    startIntent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.FROM_URI", audioItem.uri);
                                    startIntent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.AUTOPLAY", true);
                                    startService(startIntent);
                                }
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {

                        // Get selected item
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isCacheable()) {

                            // Make sure this is not live stream
                            if (!audioItem.type.isLiveStream()) {

                                // Start caching
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, false);
                                }
                                else {

                                    // Start service
                                    Intent startIntent = new Intent("com.fennorex.ajmalmatkhotbamsmoaa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    startIntent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.FROM_URI", audioItem.uri);
                                    startIntent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.AUTOPLAY", false);
                                    startService(startIntent);
                                }
                            }
                        }
                    }
                    break;
                // Cancelling a download needs the bound cache service; without it the choice does
                // nothing.
                case 13:
                    if (playlist != null && cacheService != null) {

                        // Get selected item
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                        	cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the chosen track.
                case 14:
                    playTrack(trackIndex);
                    break;
                case 15:
                    playTrack(trackIndex);
                    break;
                // Groups 16 and 17 pause or stop only when the chosen track is the current one on
                // the service's copy of this playlist.
                case 16:
                    if (audioService != null
                            && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null
                            && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        // Rewind seeks the service to 0 only for the current track of this list;
                        // another track only has its cached progress reset. Rows redraw only when
                        // something was rewound.
                        boolean isCurrentListItem = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(trackIndex);

                        // Did we rewind anything?
                        boolean isDataChanged = false;
                        if (isCurrentListItem) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            }
                            isDataChanged = true;
                        }
                        // Rewind item on another list
                        else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            isDataChanged = true;
                        }

                        if (isDataChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Delete goes through the bound cache service, or a DELETE intent when it is not
                // bound.
                case 19:
                    if (playlist != null) {

                        // Get selected item
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {

                            // Delete the cached file
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            }
                            else {

                                // Start service
                                Intent startIntent = new Intent("com.fennorex.ajmalmatkhotbamsmoaa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.FROM_URI", audioItem.uri);
                                startService(startIntent);
                            }
                        }
                    }
                    break;
                // Unknown groups return the superclass's answer directly.
                default:
                    return super.onContextItemSelected(item);
            }
        }
        else{
            result = super.onContextItemSelected(item);
        }

        return result;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is pinned as an icon or removed, and the refresh item is kept only when
        // refreshNeeded is true, so refreshMenuItem stays null otherwise.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Update active options to show state
        if (shareIconVisible) {

            // Get share option and set icon
            MenuItem shareOption = menu.findItem(R.id.share);
            if (shareOption != null) {
                shareOption.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareOption.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {

            // Keep refresh so we can show progress
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is shown now, after refreshMenuItem is
            // set.
            if (progressPending)
                showRefreshProgress();
        }
        else {

            // Remove refresh
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Check the current shuffle mode
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // The submenu check marks follow preferences: the off item for SEQUENTIAL and the
                // on item for any other mode.
                MenuItem modeItem = subMenu.findItem(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }

        // Check the current repeat mode
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                // Unknown repeat modes check the off item.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int modeItemId;
                switch (repeatMode) {
                    case OFF:
                        modeItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        modeItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        modeItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem modeItem = subMenu.findItem(modeItemId);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that leave result false also reach super.onOptionsItemSelected; this holds for
        // both shuffle items and for the repeat items when there is no playlist.
        boolean result = false;

        switch (item.getItemId()) {
            // Going to the current track only shows the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                result = true;
                break;
            // A prepared service supplies the label: its now-playing text unless empty or
            // no-track, plus the current item's uri when it is public. Only without a prepared
            // service is the playlist's current item used, and the app-name label applies when
            // both leave it empty.
            case R.id.share:

                String label = "";

                // Check service first
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        label = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasPublicUri()) {
                        if (label.length() > 0)
                            label += " ";
                        label += audioItem.uri;
                    }
                }

                // If service had no items, try to build label from currently selected item
                else if (playlist != null && playlist.getCurrentIndex() != -1) {

                    // Get selected item
                    AudioItem audioItem = playlist.getCurrentItem();

                    // Build label
                    label = buildTrackLabel(audioItem);
                }

                // Fall back to the app label
                if (label.length() == 0) {
                    label = getString(R.string.listening_to, AppUtils.getAppName(this, appId));
                }

                // Open share intent
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, label);
                startActivity(shareIntent);

                result = true;
                break;
            // The list position is saved before the full expand so refreshList can scroll back
            // when the new list arrives.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                result = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
        }

        // Keep trying ancestors
        return result || super.onOptionsItemSelected(item);
    }
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            // Dialog 2 shows track info; its OK button and cancel both clear showingTrackInfo, and
            // onPrepareDialog fills the view each time it is shown.
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
                // inflated views.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            // Dialog 3 is the indeterminate progress while a metadata task runs; cancelling it
            // cancels the task and removes the dialog, but only when a task exists.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialog 2 is filled only while showingTrackInfo is true; dialog 3 starts the metadata
        // fetch for pendingTrackItem.
        super.onPrepareDialog(id, dialog);

        // Showing info
        if (id == 2) {

            // Make sure everything exists and has been set
            if (showingTrackInfo && trackInfoView != null) {

                // Get text for title field
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                // A missing or empty title shows the no-title string instead of hiding the field.
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    }
                    else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Get text for album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                // The album, artist, year, shoutcast and description blocks follow one rule:
                // heading, line and text are visible only when the text is non-empty, and all
                // three are gone otherwise.
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                // Get artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                // Get year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                // Get shoutcast info
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                // Get description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll restore is posted so it runs after the dialog has laid out
                        // its content; it happens only when a description is shown.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }
        // Getting info
        else if (id == 3) {

            // The item is captured in a final local because the callbacks below run later and
            // pendingTrackItem may change by then.
            final AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {

                if (audioItem.type.isLiveStream()) {
                    // A live stream is fetched only when its uri differs from lastBadHtml. The uri
                    // stored there is the last stream whose fetch failed, and it gets empty
                    // metadata without a new request.
                    if (isHtmlChanged(audioItem.uri)) {

                        // Save item we're getting info for
                        pendingTrackItem = audioItem;

                        // Remember streams without metadata, then show what we have
                        MetadataTask.Callback listener = new MetadataTask.Callback() {

                            @Override
                            public void onMetadataReceived(String source, TrackMetadata metadata) {
                                // Live stream metadata goes through showTrackInfo, which builds
                                // the shoutcast section from it.
                                showTrackInfo(audioItem, metadata);
                            }

                            @Override
                            public void onMetadataError(String source, String html) {
                                // Storing the uri makes isHtmlChanged false for this stream, so
                                // the next request shows empty metadata without fetching.
                                lastBadHtml = audioItem.uri;
                                showTrackInfo(audioItem, null);
                            }

                            @Override
                            public void onMetadataCanceled(String source) {
                                // A cancelled fetch closes the progress dialog and clears the
                                // pending state without showing info.
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                removeDialog(3);
                            }
                        };

                        // Start task
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(audioItem.uri);
                    }
                    else {

                        // Pretend we got empty metadata
                        showTrackInfo(audioItem, TrackMetadata.empty());
                    }
                }
                else {

                    // Save item we're getting info for
                    pendingTrackItem = audioItem;

                    // Show the file's tags once the task is done
                    MetadataTask.Callback listener = new MetadataTask.Callback() {

                        // For files and assets the dialog shows the tags the task read. The
                        // shoutcast text is set to "" so that section stays hidden.
                        @Override
                        public void onMetadataReceived(String source, TrackMetadata metadata) {
                            // The pending state is cleared and dialog 3 removed before dialog 2 is
                            // shown.
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                            hideRefreshProgress();

                            // The title and description come from the playlist item; album, artist
                            // and year come from the tags the task read.
                            trackInfoTitle = audioItem.title;
                            trackInfoAlbum = metadata.album;
                            trackInfoArtist = metadata.artist;
                            trackInfoYear = metadata.year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = audioItem.description;
                            trackInfoScrollY = 0;

                            showingTrackInfo = true;
                            showDialog(2);
                        }

                        @Override
                        public void onMetadataError(String source, String html) {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                            Toast.makeText(Audio93487.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onMetadataCanceled(String source) {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    };

                    // If the track is an asset
                    if (audioItem.isAsset()) {
                        // Assets are opened as file descriptors from the app's assets; an
                        // IOException skips the task and shows the dialog with no metadata.
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String assetPath = audioItem.uri;
                            // A non-empty playlist folder is prefixed with "/"; for example,
                            // folder "music" and uri "intro.mp3" open "music/intro.mp3". A null or
                            // empty folder leaves the uri as the path.
                            // After a restore the playlist may still be loading; this
                            // screen's tracks are in its own folder.
                            String assetFolder = (playlist != null) ? playlist.folder : "Audio93487";
                            if (assetFolder != null && !"".equals(assetFolder))
                                assetPath = assetFolder + "/" + assetPath;

                            // Start task
                            task.execute(getAssets().openFd(assetPath));
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                // Posted so the dialog change runs after onPrepareDialog has
                                // returned.
                                handler.post(new Runnable() {

                                    public void run() {
                                        hideRefreshProgress();
                                        showTrackInfo(audioItem, null);
                                    }
                                });
                            }
                        }
                    }
                    else {

                        // Start task
                        FileTrackInfoTask task = new FileTrackInfoTask(listener);
                        // Items that are neither live streams nor assets are read by
                        // FileTrackInfoTask from their uri.
                        trackInfoTask = task;
                        task.execute(audioItem.uri);
                    }
                }
            }
            // Error: no track selected
            else {
                // Without a pending item, dialog 3 is removed in a posted runnable, after
                // onPrepareDialog returns, and an error toast is shown.
                if (handler != null) {
                    handler.post(new Runnable() {

                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Audio93487.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Clears the fetch state at once, then on the main thread closes dialog 3, fills the trackInfo
     * fields and shows dialog 2. Artist, album and year are always emptied on this path, so only
     * title, shoutcast and description sections can appear.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {

        // No longer doing this
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                public void run() {

                    // Close progress
                    removeDialog(3);

                    // Create title+id string
                    String lineSeparator = System.getProperty("line.separator");

                    // Do we have metadata?
                    String nowPlaying = "";
                    String shoutcast = "";
                    // Null, or a reference equal to TrackMetadata.empty(), takes the no-metadata
                    // branch.
                    if (metadata != null && metadata != TrackMetadata.empty()) {

                        // Read now playing tag
                        nowPlaying = metadata.getDescription();

                        // Add now playing to rest of title/id info
                        if (nowPlaying.length() > 0) {
                            // Example: title "Intro" with now-playing text "Song" gives "Intro",
                            // two line separators, then "Song".
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + nowPlaying;
                        }
                        else {
                            trackInfoTitle = audioItem.title;
                        }

                        // Online
                        shoutcast += (metadata.online != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline));

                        // Shoutcast stats
                        shoutcast += lineSeparator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                                + lineSeparator + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + lineSeparator + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + lineSeparator + getString(R.string.metadata_bitrate, metadata.bitrate)
                        ;
                    }

                    // No metadata
                    else {
                        // Without metadata the shoutcast section stays hidden because its text is
                        // empty.
                        trackInfoTitle = audioItem.title;
                        shoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcast;
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    // Show it
                    showingTrackInfo = true;
                    // showingTrackInfo is set before showDialog(2) because onPrepareDialog fills
                    // the view only while it is true.
                    showDialog(2);

                    isHtmlChanged(audioItem.uri);
                }
            });
        }
    }

    /**
     * True for any non-null uri that differs from lastBadHtml. A null uri never counts as changed.
     */
    private boolean isHtmlChanged(String html) {
        return html != null && !html.equals(lastBadHtml);
    }
}
