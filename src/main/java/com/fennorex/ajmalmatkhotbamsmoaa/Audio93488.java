/*
 * Shows one screen's track list with a play, pause, previous and next bar, and drives playback
 * through a bound AudioService while a bound AudioCacheService tracks downloaded copies.
 * onCreate() either builds the playlist straight from the Audio93488 resource arrays or asks
 * Audio93488_PlaylistManager to load or expand it, and PlaylistManagerReceiver installs the result
 * when the manager broadcasts it. onStart() binds both services and registers three receivers, and
 * onStop() undoes all of it in the same pairs. The controls, the seek bar and the service
 * broadcasts take effect only while the service holds a playlist that isSamePlaylist() matches
 * with currentPlaylist. Context menu entries run per-track actions: setting a ringtone after the
 * write-settings and storage permission steps, sharing, a track info dialog filled by metadata
 * tasks, and cache commands.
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
import android.content.res.Resources;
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
 * The activity is the click listener for every button on the control bar and also receives the
 * adapter's row clicks and context menu requests. A row click therefore arrives at onItemClick()
 * with its position, and a long press arrives at onCreateContextMenu() with the track index.
 */
public class Audio93488 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Static, so every instance of this screen shares one helper; isParentReachable() is its only
     * user here.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

    private int toolbarColor;

    /**
     * Each receiver field is null exactly while that receiver is unregistered. onStart() registers
     * only when the field is null, and onStop() unregisters and clears it, so the pair never
     * registers twice or unregisters one that was never registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Started afresh each time the cache service connects and cancelled in onStop(), so a sync
     * never keeps running after the cache service is unbound.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * True when the resource arrays ask for a playlist that has to be expanded. It picks the
     * manager path in onCreate(), makes onStop() save the list and makes onRestart() reload or
     * expand it; it is also kept in the saved instance state.
     */
    private boolean playlistExpandable;
    /**
     * When set, whichever of onServiceConnected() and refreshAdapter() sees it first with both a
     * playlist and a service starts track 0 and clears it, so playback starts at most once.
     */
    private boolean pendingAutoPlay;
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action from the options menu. It is null before the menu exists and whenever the
     * refresh entry was removed, which is why showRefreshProgress() has to be able to defer its
     * spinner.
     */
    private MenuItem refreshItem;
    /**
     * Records that a spinner was asked for while refreshItem was still null, so
     * onCreateOptionsMenu() can show it once the item exists.
     */
    private boolean refreshInProgress;
    /**
     * Decides whether the options menu keeps its refresh entry; it is true only for an expandable
     * playlist.
     */
    private boolean needRefresh;
    /**
     * The last text handed to setTrackTitle(). It is kept even when the title view is missing, so
     * it survives in the instance state and can be compared with the no_track string by the
     * receiver.
     */
    private String statusText;

    private Playlist currentPlaylist;
    /**
     * Taken from the binder in onServiceConnected(). It is not cleared on disconnect, only in
     * onDestroy(), so most code checks serviceBound or serviceHoldsThisPlaylist() rather than
     * relying on this alone.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheSession cacheStore;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * A value of -1 means nothing is pending. Otherwise it holds the action code (1 ringtone, 2
     * notification, 3 alarm) and pendingRequestArg holds the track index, both carried across the
     * confirm dialog, the system settings screen and the permission result.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;
    /**
     * Starting value kept until applyColors() runs at the end of onCreate(). The active color goes
     * to the play, pause, previous and next buttons and the text views, the inactive one to the
     * shuffle and repeat indicators while they are off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound is true only between onServiceConnected() and a disconnect or onStop().
     * bindRequested is true from the bindService() call until onStop() unbinds, so onStart() and
     * playTrack() do not bind again while a connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate which context menu entries are offered and whether the share action is
     * shown in the toolbar; onContextItemSelected() checks them again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * The visibility the blink runnable applies on its next tick; it flips after every tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created together with the activity, so posted runnables run on the UI thread; the metadata
     * callbacks use it to remove and show dialogs.
     */
    private final Handler handler = new Handler();

    private int rotation = -1;

    /**
     * -1 until onCreate() fills it from AppUtils.getAppId(); the share actions use it to name the
     * app when they have no other text.
     */
    int defaultTitleRes = -1;
    /**
     * True from the moment dialog 2 is shown until it is dismissed with OK or cancelled. It is
     * saved with the instance state, so onPrepareDialog() only fills the dialog while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The view inflated into dialog 2. onPrepareDialog() fills it and onSaveInstanceState() reads
     * its scroll offset.
     */
    View trackInfoView;
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched while progress dialog 3 is up. It is parcelled into the
     * instance state so a restored dialog 3 can start the fetch again.
     */
    AudioItem pendingItem;
    MetadataTask metadataTask;
    /**
     * Compared with a track's URL by isNewHtml(), and saved and restored under the key
     * LastBad7Html. It is volatile so a write made inside a metadata callback is seen by the UI
     * thread whatever thread the callback runs on.
     */
    volatile String lastHtml;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.  Because we have bound to a explicit
            // service that we know is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
            audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
            // Set before anything else so the calls below, and any broadcast handled afterwards,
            // see the service as usable.
            serviceBound = true;

            // The seek bar was disabled in onStart() because no service was connected yet; this
            // enables it and shows the position if the service holds this playlist.
            updateSeekBar();

            // A service that is already paused restarts the blinking time display, so a screen
            // reopened during a pause shows the paused state straight away.
            if (audioService.getState() == AudioService.PlaybackState.Paused)
                if (blinkTimer != null)
                    blinkTimer.start();

            // currentPlaylist is still null while an expandable playlist is being loaded. In that
            // case the service is reconciled later, when PlaylistManagerReceiver gets the playlist
            // and calls syncPlaylist().
            if (currentPlaylist != null) {
                if (audioService != null) {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        // When the service holds a different, non-empty playlist, neither side is
                        // changed and the service keeps playing its own list. The controls stay
                        // inactive because serviceHoldsThisPlaylist() is false.
                        if (currentPlaylist.isSamePlaylist(servicePlaylist)) {
                            // The playlist has not been modified so use the service's playlist
                            currentPlaylist = servicePlaylist;
                            // The same two settings are applied every time this activity hands a
                            // playlist to the service or adopts the service's one.
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            // The adapter is switched to the service's instance so the rows show
                            // the service's current index and state instead of a copy that no
                            // longer moves.
                            final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    else {
                        // When the service holds no playlist or an empty one, this screen's list
                        // is handed over, which makes serviceHoldsThisPlaylist() true and
                        // activates the controls without starting playback.
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    }

                    if (pendingAutoPlay) {
                        playTrack(0);
                        pendingAutoPlay = false;
                    }
                }
            }

            // The icons follow the stored preferences, not the service, so the indicators match
            // what the menu shows as checked.
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.  Because we have bound to a explicit
            // service that we know is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
            cacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
            cacheBound = true;

            // Load cache
            cacheService.selectCacheFile("Audio93488_cache.dat");

            // The list's cache flags and states are brought up to date with the service.
            cacheSyncTask = new CacheSyncTask();
            // The owner is set before execute() because doInBackground() reads the playlist and
            // both services through it.
            cacheSyncTask.owner = Audio93488.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            cacheBound = false;
            cacheStore = null;
        }
    };

    /**
     * The single test behind the controls, the seek bar and the broadcast handling. It is false
     * when either the service or the playlist is null, so callers can rely on it before using
     * audioService.
     */
    private boolean serviceHoldsThisPlaylist() {
        return (audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Sets the playlist's current index, hands the playlist to the service and sends the service
     * its play action with the track index. startService() is used so playback goes on after this
     * screen unbinds. Without an adapter item at that index, or before the service has connected,
     * only the playlist's current index changes.
     */
    private void playTrack(final int trackIndex) {
        // Force-load the current playlist into the service
        if (currentPlaylist != null)
            currentPlaylist.setCurrentIndex(trackIndex);

        final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        final AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            final Intent startIntent = new Intent(audioService.getPlayAction(),
                    null,
                    Audio93488.this,
                    audioService.getClass());
            startIntent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.TRACK_INDEX", trackIndex);
            startService(startIntent);
            // Clearing the cached title view makes the next updateSeekBar() look the view up again
            // and write the service's now-playing text into it.
            titleView = null;

            // The same intent is used to bind when no connection exists. bindRequested is set so
            // onStop() knows there is a binding to release.
            if (!serviceBound) {
                bindRequested = true;
                bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * The seek bar is looked up on every call because onStop() clears the cached field. It is
     * enabled only while the service holds this playlist; otherwise it is disabled and left as it
     * is.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && serviceHoldsThisPlaylist()) {
                seekBar.setEnabled(true);

                // Duration and position are asked for only once the service reports it is
                // prepared; before that the bar just resets to 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    final int mediaPosition = audioService.getPosition();
                    // The service reports -1 when it has no position, and that is shown as 0:00
                    // instead of being formatted.
                    if (mediaPosition != -1) {
                        seekBar.setProgress(mediaPosition);
                        setCurrentTime(TimeFormatter.format(mediaPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTime(TimeFormatter.format(duration));
                    else
                        setTotalTime("0:00");

                    if (audioService.isPlaying()) {
                        // Starts the once-a-second refresh. progressUpdater posts itself again
                        // only while the service is playing, so the chain ends on its own after a
                        // pause or a stop.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else
                    seekBar.setProgress(0);

                // The listener is replaced on every call, so calling this repeatedly leaves only
                // one listener attached.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek. The setProgress() calls made by the updater
                        // and by the receiver report fromUser as false, so they never feed back
                        // into seekTo().
                        if (fromUser) {
                            if (audioService != null) {
                                if (serviceHoldsThisPlaylist())
                                    audioService.seekTo(progress);

                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                final boolean audioServiceReady = (audioService != null);
                // Shows pause while the service is playing and play otherwise; updateControls()
                // applies the same playlist check once more.
                updateControls(audioServiceReady && audioService.isPlaying());
            } else
                seekBar.setEnabled(false);
        }
    }

    /**
     * Runs off the UI thread and brings the cache service's per-item flags and states in line with
     * reality for every track of the owner's playlist. It returns a Boolean that says whether
     * anything changed, and onPostExecute() refreshes the list only in that case. With an audio
     * service it also marks the current item as playing, streaming or paused; without one it only
     * checks downloaded flags.
     */
    final class CacheSyncTask extends AsyncTask {
        @Override
        protected final Object doInBackground(final Object parms[]) {
            boolean statusChanged = false;
            if (owner.currentPlaylist != null && owner.cacheService != null) {
                // When CacheSettings.isDeleteEnabled() is false, fileExists is false for every
                // item, so each downloaded flag in the loop below is cleared.
                final boolean storageReady = CacheSettings.isDeleteEnabled();
                final boolean autoResume = CacheSettings.isResumeDownloadsEnabled();

                if (owner.audioService != null) {
                    final boolean audioServicePlaylist = owner.currentPlaylist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service is playing another playlist, no item of this list may count
                    // as current, so the comparison is made against AudioItem.empty().
                    final AudioItem currentTrack = (audioServicePlaylist ?
                            owner.audioService.getCurrentItem() :
                            AudioItem.empty());
                    final int trackCount = owner.currentPlaylist.size();
                    // The loop checks isCancelled() on every step, so the cancel(true) issued in
                    // onStop() ends it at the next track.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        final AudioItem item = owner.currentPlaylist.getItem(i);
                        if (item != null) {
                            final String itemUrl = item.uri;
                            // When the service is playing another playlist, currentTrack is
                            // AudioItem.empty(), so no item here counts as current and every
                            // PLAYING or STREAMING state below gets stopped.
                            final boolean currentItem = item.isSameAs(currentTrack);
                            if (owner.cacheService.containsItem(itemUrl)) {
                                final CacheItem cacheItem = owner.cacheService.getItem(itemUrl);
                                if (cacheItem.downloaded) {
                                    // Keep the cached flag only if the cached file can be verified
                                    final boolean fileExists = storageReady &&
                                            (owner.cacheService != null &&
                                            itemUrl != null &&
                                            itemUrl.length() > 0 &&
                                            new File(owner.cacheService.getItemPath(itemUrl)).exists());
                                    if (!fileExists) {
                                        owner.cacheService.setItemFlag(itemUrl, false);
                                        statusChanged = true;
                                    }
                                }

                                final CacheItem.CacheState state = cacheItem.state;
                                // A queued download is resumed without setting statusChanged; only
                                // flag and state changes lead to a list refresh.
                                if (autoResume && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        // Queued downloads can auto-resume
                                        owner.cacheService.download(item.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // The stop is applied before the current-item block below. For
                                    // example, a current item stored as PLAYING while the service
                                    // is now paused skips this stop and then becomes PAUSED.
                                    if (!audioServicePlaylist || !currentItem) {
                                        // Playing or streaming items that are no longer active should be stopped
                                        owner.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                        statusChanged = true;
                                    }
                                }
                            }

                            // Set current track playing, streaming or paused status
                            if (audioServicePlaylist && currentItem) {
                                if (owner.audioService.isPlaying()) {
                                    // Playing or streaming item
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.STREAMING);
                                        statusChanged = true;
                                    } else {
                                        owner.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.PLAYING);
                                        statusChanged = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    // Paused item
                                    owner.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.PAUSED);
                                    statusChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service nothing can be current, so only the downloaded
                    // flags are checked against the files on storage.
                    final int trackCount = owner.currentPlaylist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        final AudioItem item = owner.currentPlaylist.getItem(i);
                        if (item != null) {
                            final String itemUrl = item.uri;
                            if (owner.cacheService.containsItem(itemUrl)) {
                                final CacheItem cacheItem = owner.cacheService.getItem(itemUrl);
                                if (cacheItem.downloaded) {
                                    // Keep the cached flag only if the cached file can be verified
                                    final boolean fileExists = storageReady &&
                                            (owner.cacheService != null &&
                                            itemUrl != null &&
                                            itemUrl.length() > 0 &&
                                            new File(owner.cacheService.getItemPath(itemUrl)).exists());
                                    if (!fileExists) {
                                        owner.cacheService.setItemFlag(itemUrl, false);
                                        statusChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (owner.currentPlaylist != null) {
                    final AudioCacheService service = owner.cacheService;
                }
            }

            // Boxed to a Boolean by autoboxing; onPostExecute() casts it back.
            return statusChanged;
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // Runs on the UI thread. A cancelled sync leaves the adapter untouched because the
            // activity may already be stopping.
            final boolean wasCancelled = isCancelled();
            final Boolean statusChanged = (Boolean)result;
            if (!wasCancelled) {
                if (statusChanged && owner.recyclerView != null) {
                    final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Set by cacheConnection right before execute(); the task has no other way to reach the
         * activity's state.
         */
        Audio93488 owner;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Toggles the current time on each tick to show that playback is paused. Every caller that
     * stops it before onDestroy() also forces the label visible, so it is never left hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick flips the current-time label between visible and invisible. Callers that stop
        // the timer set the label visible themselves.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * The view lookup is cached in titleView. statusText is updated even when the view is missing,
     * so onSaveInstanceState() and the receiver still see the latest text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Looked up lazily and cached. Unlike titleView and seekBar this reference is not cleared in
     * onStop().
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Posted through the seek bar, so it runs on the UI thread. Every second it copies the service
     * position into the bar and the label. Once the service stops playing it does not post itself
     * again, and updateSeekBar() has to start it anew.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int newPosition = audioService.getPosition();
                    // -1 from the service means no position, and the label shows 0:00 for it.
                    if (newPosition != -1) {
                        seekBar.setProgress(newPosition);
                        setCurrentTime(TimeFormatter.format(newPosition));
                    } else {
                        seekBar.setProgress(newPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Handles the audio service's broadcasts. Every action is ignored unless the service holds
     * this playlist, so playback started from another playlist never moves these controls or
     * titles.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (serviceHoldsThisPlaylist()) {
                if ("com.fennorex.ajmalmatkhotbamsmoaa.broadcast.STATE_CHANGED".equals(action)) {
                    final String stateString = intent.getStringExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.STATE");
                    final int activeType = intent.getIntExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.PLAYER_TYPE",
                            0);
                    // A STATE extra that is missing or not the name of a PlaybackState constant
                    // is ignored.
                    AudioService.PlaybackState state;
                    try {
                        state = AudioService.PlaybackState.valueOf(stateString);
                    } catch (IllegalArgumentException | NullPointerException e) {
                        return;
                    }
                    // Preparing and Playing show the pause button and stop the blink; Paused shows
                    // play and starts the blink; Stopped resets the bar and the time.
                    switch (state) {
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            // Preparing already counts as playing for the buttons, so pause
                            // appears before audio is heard.
                            updateControls(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            break;

                        case Playing:
                            updateSeekBar();
                            updateControls(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            updateControls(false);
                            if (blinkTimer != null)
                                blinkTimer.start();
                            break;

                        case Stopped:
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            updateControls(false);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // After a stop the title is cleared, unless it already reads no_track,
                            // so the stopped track's name does not stay on screen.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        default:
                            break;
                    }

                    // The rows are refreshed after every state change so each row can show the new
                    // playback state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else if ("com.fennorex.ajmalmatkhotbamsmoaa.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra counts as 0 and moves the bar back to the
                        // start.
                        int position = intent.getIntExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.fennorex.ajmalmatkhotbamsmoaa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty or missing text shows no_track. Non-empty text is shown unless the
                    // service is stopped and the title already holds something other than
                    // no_track; then the title is cleared. For example, with the service Stopped
                    // and the title "Song", a new text leaves the local statusText as "" and the
                    // title becomes empty.
                    String nowPlayingText = intent.getStringExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.NOW_PLAYING_TEXT");
                    String statusText = "";
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (audioService == null ||
                                audioService.getState() != AudioService.PlaybackState.Stopped ||
                                Audio93488.this.statusText == null ||
                                Audio93488.this.statusText.equals(getString(R.string.no_track))) {
                            statusText = nowPlayingText;
                        }
                    } else {
                        statusText = getString(R.string.no_track);
                    }
                    setTrackTitle(statusText);
                } else if ("com.fennorex.ajmalmatkhotbamsmoaa.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do
                } else if ("com.fennorex.ajmalmatkhotbamsmoaa.broadcast.ERROR".equals(action)) {
                    // Errors replace the title text; a missing message leaves the title unchanged.
                    String errorText = intent.getStringExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.ERROR_MESSAGE");
                    if (errorText != null) {
                        // Display the error message in the title view
                        setTrackTitle(errorText);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.fennorex.ajmalmatkhotbamsmoaa.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.fennorex.ajmalmatkhotbamsmoaa.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts. Loaded and expanded playlists become
     * currentPlaylist; a missing saved file starts an expansion; ERROR_EXPANDING only ends the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            final boolean loaded = "com.fennorex.ajmalmatkhotbamsmoaa.Audio93488.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            final boolean expanded = "com.fennorex.ajmalmatkhotbamsmoaa.Audio93488.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action);
            if (loaded || expanded) {

                // Worked out before currentPlaylist is replaced, so it says whether the service
                // was playing the old list or held no list at all; in either case the new list is
                // handed over below.
                final boolean audioServicePlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(currentPlaylist)));
                final Playlist.RepeatMode repeatMode = loadRepeatMode();
                final Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                final Playlist playlist = Audio93488_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    // Modes from the stored preferences replace whatever the loaded or expanded
                    // file carried.
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    // Moves the new list's current index onto the track the service is on, then
                    // makes it the service's playlist.
                    syncPlaylist(currentPlaylist);
                    refreshAdapter();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    // A loaded list is saved back at once. An expanded one is not, because
                    // expandPlaylist() asks the manager to save after expanding.
                    if (loaded)
                        savePlaylist();
                    // Calls syncPlaylist()'s setPlaylist() a second time on purpose-neutral terms:
                    // the service ends up with this exact instance and a start index of 0.
                    if (audioServicePlaylist) {
                        // The audio service was playing this playlist
                        // so we need to rebind to a new playlist
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }

                    if (loaded) {
                        updateSeekBar();
                        // After a load the seek bar is brought up to date, and a paused service
                        // starts the blink again because the earlier state broadcasts came before
                        // this playlist matched.
                        if (audioService != null && serviceHoldsThisPlaylist()
                                && audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null)
                                blinkTimer.start();
                        }
                    }
                }

                // Only the expansion was showing the refresh spinner, so only an expanded result
                // hides it.
                if (expanded)
                    hideRefreshProgress();
            } else if ("com.fennorex.ajmalmatkhotbamsmoaa.Audio93488.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist, expand it
                expandPlaylist();
            } else if ("com.fennorex.ajmalmatkhotbamsmoaa.Audio93488.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.fennorex.ajmalmatkhotbamsmoaa.Audio93488.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusText = intent.getStringExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // A STATUS extra that names no PlaylistStatus constant is ignored. Only
                    // ERROR_EXPANDING ends the refresh spinner.
                    final PlaylistStatus status;
                    try {
                        status = PlaylistStatus.valueOf(statusText);
                    } catch (IllegalArgumentException e) {
                        return;
                    }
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
     * playing is forced to false unless the service holds this playlist. Then exactly one of play
     * and pause is visible: pause while playing, play otherwise.
     */
    private void updateControls(boolean playing) {
        playing = (playing && serviceHoldsThisPlaylist());
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * One Toast is reused, so quick shuffle or repeat toggles replace the text instead of stacking
     * toasts. Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * -1 takes the active color from the toolbar theme; any other value is used as is. The
     * inactive color is derived from the active one through the same theme, and equals the active
     * color when no toolbar theme is set.
     */
    private void applyColors(int newColor) {
        // -1 means the color is taken from the toolbar theme
        if (newColor == -1) {
            final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getActiveColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
            }
        } else
            activeColor = newColor;
        inactiveColor = activeColor;

        final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, toolbarTheme), activeColor);
        }

        ImageView imageView;
        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView;

        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // The shuffle and repeat indicators get the inactive color here. updateShuffleIcon() and
        // updateRepeatIcon() give them the active color when their mode is on.
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Stores the request, then either runs setAsSound() at once when storage write is already
     * granted or asks for the permission. The answer comes back in onRequestPermissionsResult()
     * with the same request code, which reads the track index from pendingRequestArg.
     */
    private void requestStoragePermission(final int requestCode, final int requestArg) {
        pendingRequestCode = requestCode;
        pendingRequestArg = requestArg;
        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                // Ask for permission
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode equals requestCode here, since it was
                                        // set at the top of the method and only the cancel paths
                                        // change it.
                                        ActivityCompat.requestPermissions(Audio93488.this,
                                                new String[] { permission },
                                                Audio93488.this.pendingRequestCode);
                                        break;
                                    default:
                                        // OK and Cancel share this listener, so any button other
                                        // than OK drops the pending request.
                                        Audio93488.this.pendingRequestCode = -1;
                                        Audio93488.this.pendingRequestArg = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                Audio93488.this.pendingRequestCode = -1;
                                Audio93488.this.pendingRequestArg = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[] { permission },
                        requestCode);
            }
        } else {
            // Codes 1, 2 and 3 map to ringtone, notification and alarm. The same mapping is used
            // in onRequestPermissionsResult() and in the context menu groups.
            switch (requestCode) {
                case 1:
                    setAsSound(requestArg, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(requestArg, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(requestArg, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Cleared after the direct call so a later permission or settings result cannot replay
            // this request.
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * One listener serves OK and Cancel and tells them apart by the button passed to it; the
     * cancel listener covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Before API 23 writing system settings is granted at install, so only newer systems are
     * asked.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A device that reports PHONE_TYPE_NONE cannot take a ringtone, and onCreateContextMenu() and
     * setAsSound() then leave the ringtone entry out or refuse it.
     */
    private boolean hasTelephony() {
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Without a telephony manager, telephony is assumed to be available
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Opens the system's write-settings screen for this package with request code 50.
     * onActivityResult() checks again and, once allowed, continues with requestStoragePermission()
     * using the saved code and track index.
     */
    private void requestWriteSettings(final int requestCode, final int requestArg) {
        pendingRequestCode = requestCode;
        pendingRequestArg = requestArg;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                final Intent writePermissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                writePermissionIntent.setData(Uri.parse("package:com.fennorex.ajmalmatkhotbamsmoaa"));
                                Audio93488.this.startActivityForResult(writePermissionIntent, 50);
                                break;
                            }
                            default:
                                Audio93488.this.pendingRequestCode = -1;
                                Audio93488.this.pendingRequestArg = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        Audio93488.this.pendingRequestCode = -1;
                        Audio93488.this.pendingRequestArg = -1;
                    }
                });
    }

    /**
     * Checks that storage is mounted, that the playlist has an item at this index, that it is not
     * a live stream and, for ringtones, that the device has telephony. Then SetRingtoneService is
     * started with the item, the playlist folder and the type. Every failed check shows a toast
     * and stops there.
     */
    private void setAsSound(final int position, final int type) {
        final String extStoreState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extStoreState)) {
            if (currentPlaylist != null) {
                final AudioItem item = (currentPlaylist.isValidIndex(position) ?
                        currentPlaylist.getItem(position) :
                        null);
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(Audio93488.this, SetRingtoneService.class);
                            intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.SetRingtoneService.AUDIO_ITEM", item);
                            // The folder goes with the item, presumably so the service can find
                            // assets relative to it, matching the path rule used for asset
                            // metadata below.
                            intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                            intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    } else {
                        Toast.makeText(Audio93488.this,
                                getString(R.string.unable_to_set_live_stream,
                                        soundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Audio93488.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else
                Toast.makeText(Audio93488.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
        } else {
            // Cannot write to external storage
            Toast.makeText(Audio93488.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            soundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return ("Audio");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Binds the audio service once per start, binds the cache service every time and registers the
     * receivers. updateSeekBar() at the end disables the bar until the service connects.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested stays true while a bind from playTrack() is still waiting for its
        // connection, so no second binding is made.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            final Intent bindIntent = new Intent("com.fennorex.ajmalmatkhotbamsmoaa.audio.action.START",
                    null,
                    Audio93488.this,
                    AudioService.class);
            // PLAYER_TYPE 0 is the same value onClick() sends with its play action.
            bindIntent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Bound unconditionally, which is why onStop() always unbinds the cache connection.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.fennorex.ajmalmatkhotbamsmoaa.broadcast.STATE_CHANGED");
            filter.addAction("com.fennorex.ajmalmatkhotbamsmoaa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fennorex.ajmalmatkhotbamsmoaa.broadcast.POSITION_CHANGED");
            filter.addAction("com.fennorex.ajmalmatkhotbamsmoaa.broadcast.TRACK_CHANGED");
            filter.addAction("com.fennorex.ajmalmatkhotbamsmoaa.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                this.registerAppReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.fennorex.ajmalmatkhotbamsmoaa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fennorex.ajmalmatkhotbamsmoaa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                this.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            final IntentFilter filter =
                    new IntentFilter("com.fennorex.ajmalmatkhotbamsmoaa.Audio93488.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fennorex.ajmalmatkhotbamsmoaa.Audio93488.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fennorex.ajmalmatkhotbamsmoaa.Audio93488.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fennorex.ajmalmatkhotbamsmoaa.Audio93488.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fennorex.ajmalmatkhotbamsmoaa.Audio93488.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                this.registerAppReceiver(playlistReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable playlist, cancels the cache sync, unbinds both services and unregisters
     * the receivers, the reverse of onStart().
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist if it was expandable
        if (playlistExpandable) {
            // Skipped while the manager is already saving or expanding, since a save started now
            // would come in between.
            if (!Audio93488_PlaylistManager.isSavingOrExpanding(Audio93488.this))
                savePlaylist();
        }

        // Cancelled before the cache service is unbound, because doInBackground() reads it through
        // the owner.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding once a bind was requested, also while it waits for its connection. The service
        // keeps running if it was also started.
        if (bindRequested) {
            this.unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // onStart binds the cache service each time, so it is unbound even before it connected.
        this.unbindService(cacheConnection);
        cacheBound = false;

        if (audioServiceReceiver != null) {
            this.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            this.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            this.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The seek bar and title view are looked up again on the next start; the layout may have
        // changed in between.
        titleView = null;
        seekBar = null;

        // Also clears refreshInProgress, so a spinner deferred before the stop is not shown later.
        hideRefreshProgress();
    }

    /**
     * Cancels a running metadata fetch and drops the item so no callback can open a dialog on a
     * destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        // The blink reposts itself and would keep this activity alive.
        if (blinkTimer != null)
            blinkTimer.stop();
        // Released here rather than in onServiceDisconnected(), so the reference stays usable
        // between a disconnect and destruction.
        audioService = null;
    }

    /**
     * The controls stub is inflated first because every control button lives inside it. Then the
     * list is set up, saved state restored, and the playlist either built at once or requested
     * from the manager. Colors are applied last, once all the views exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio93488_activity_title);
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated root keeps the id from its own layout.
            // onToolbarSwatchReady() finds the controls by R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            final View stubView = stub.inflate();
            if (stubView == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button;
        button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The rows do not change the RecyclerView's own size, which lets it skip relayouts when
        // the adapter data changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultTitleRes == -1)
            defaultTitleRes = AppUtils.getAppId(this);

        boolean showTrackInfoPending = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // Either an info fetch was running or the info dialog was open, so the playlist load
            // below is asked with a maximum age of 0.
            showTrackInfoPending = (pendingItem != null || showingTrackInfo);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            // Restored so that onCreateOptionsMenu() shows the spinner again for an expansion
            // still in progress.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingAutoPlay = false;
        // The manager is already working for this screen, for example after a rotation, so no
        // second load or expansion is started. Expandability is only worked out again on a fresh
        // start.
        if (Audio93488_PlaylistManager.isExpanding(Audio93488.this)) {
            // Playlist manager already working for us
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(Audio93488.this,
                        R.array.Audio93488_track_types,
                        R.array.Audio93488_track_files);
                needRefresh = playlistExpandable;
            }

            // The spinner only makes sense while the manager is still loading or expanding; it may
            // also be saving by now.
            if (Audio93488_PlaylistManager.isLoadingOrExpanding(Audio93488.this)) {
                showRefreshProgress();
            }
        } else {
            // A playlist that needs no expansion is built synchronously from the resource arrays
            // and shown at once.
            playlistExpandable = Playlist.isExpandable(Audio93488.this,
                    R.array.Audio93488_track_types,
                    R.array.Audio93488_track_files);
            if (!playlistExpandable) {
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio93488/playlist_525298_550641_93488";
                final Playlist.PlaylistExpander loaded = expander.fromResources(this,
                        R.array.Audio93488_track_files,
                        R.array.Audio93488_track_titles,
                        R.array.Audio93488_track_descriptions,
                        R.array.Audio93488_track_types);
                loaded.autoMode = Playlist.AutoMode.AUTOMATIC;
                loaded.shuffleMode = loadShuffleMode();
                loaded.repeatMode = loadRepeatMode();
                loaded.ownerClassName = getClass().getName();
                // build() turns the configured expander into the playlist that the adapter and the
                // service share.
                currentPlaylist = loaded.build();

                refreshAdapter();
            } else {
                needRefresh = true;
                // An expandable playlist is loaded from its saved file, at most a day old.
                // While a track info dialog is open or being restored, 0 is passed instead.
                loadPlaylistFile(!showingTrackInfo && !showTrackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            }
        }
        // Makes the volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Read once here; nothing else shown updates it.
        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // -1 makes applyColors() take the active color from the toolbar theme until
        // onToolbarSwatchReady() supplies a real one.
        applyColors(-1);
    }

    /**
     * A toolbar color of -1 leaves the control bar background unchanged. The text color is passed
     * on to applyColors(), where -1 again falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int toolbarTextColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(this.toolbarColor);
        }

        applyColors(toolbarTextColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * 50 is the request code used by requestWriteSettings(). When the user has now allowed writing
     * settings, the chain goes on to the storage permission only if both the code and the track
     * index are still pending.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestArg != -1)
                    requestStoragePermission(pendingRequestCode, pendingRequestArg);
            } else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The track index comes from pendingRequestArg. An empty grantResults, as after an interrupted
     * request, or a denial does nothing. The pending request is cleared for every code, including
     * those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * Builds "title (artist, album, year)" with only the parts that are present. For example,
     * title "Song", artist "A" and year "Y" give "Song (A, Y)". A web link also appends " " and
     * its URI. Without a title only the URI is used. The result is always wrapped in the
     * listening_to text.
     */
    private String describeItem(AudioItem item) {
        // With neither a title nor a URI the description stays empty, and only the listening_to
        // wrapper remains.
        String description = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                description = item.title;

                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;

                final boolean hasArtist = (artist != null && artist.length() > 0);
                final boolean hasAlbum = (album != null && album.length() > 0);
                final boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    description += " (";
                    if (hasArtist) {
                        description += artist;

                        if (hasAlbum) {
                            description += ", " + album;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasAlbum) {
                        description += album;
                        if (hasYear)
                            description += ", " + year;
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                }

                // A public URI is appended even when the description ends with the bracketed part,
                // separated by a single space.
                if (item.hasPublicUri()) {
                    if (description.length() > 0)
                        description += " ";
                    description += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0)
                description = item.uri;
        }

        description = getString(R.string.listening_to, description);
        return (description);
    }

    /**
     * Asks the manager to read Audio93488_playlist.json with the given maximum age. The answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
     */
    private void loadPlaylistFile(long maxAge) {
        final Intent intent = new Intent("com.fennorex.ajmalmatkhotbamsmoaa.Audio93488.PlaylistManager.action.LOAD",
                null,
                Audio93488.this,
                Audio93488_PlaylistManager.class);
        intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.FILENAME", "Audio93488_playlist.json");
        intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    /**
     * Fills the fields read by onPrepareDialog(). result is compared by identity with
     * TrackMetadata.empty(), so only that exact instance counts as "no data". A status other than 0
     * reads as online, and only a live stream shows it. Artist, album and year come from a file's
     * or an asset's tags. A stream's result has none, so those sections stay hidden for it.
     */
    private void applyTrackInfo(AudioItem item, TrackMetadata result) {
        final String lineSeparator = System.getProperty("line.separator");
        // An empty description keeps the plain title; otherwise the description follows after a
        // blank line.
        if (result != null && result != TrackMetadata.empty()) {
            if (result.getDescription().length() > 0)
                trackInfoTitle = item.title + lineSeparator + lineSeparator +
                        result.getDescription();
            else
                trackInfoTitle = item.title;

            final String onlineString =
                    (result.online != 0 ? getString(R.string.metadata_status_online) :
                            getString(R.string.metadata_status_offline));
            // For example, online with 3 current and 2 unique listeners, peak 10, max 50 and
            // bitrate 128 gives five lines: the status, then one line each for current, peak, max
            // and bitrate.
            trackInfoShoutcast = onlineString + lineSeparator +
                    getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                    lineSeparator +
                    getString(R.string.metadata_peak_listeners, result.peakListeners) +
                    lineSeparator +
                    getString(R.string.metadata_max_listeners, result.maxListeners) +
                    lineSeparator +
                    getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // A file's or an asset's tags carry no stream status.
        if (!item.type.isLiveStream())
            trackInfoShoutcast = "";

        // A null result leaves artist, album and year empty, and onPrepareDialog() then hides
        // those sections.
        trackInfoArtist = (result != null ? result.artist : "");
        trackInfoAlbum = (result != null ? result.album : "");
        trackInfoYear = (result != null ? result.year : "");
        trackInfoDescription = item.description;
    }

    /**
     * Clears the task and the pending item first, so a rotation from here on restores no fetch.
     * The dialog swap is posted to the handler so it runs on the UI thread whatever thread called
     * back.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata result) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removing dialog 3 rather than dismissing it means the next showDialog(3)
                    // builds a fresh progress dialog and runs onPrepareDialog() again.
                    removeDialog(3);
                    applyTrackInfo(item, result);
                    // A newly fetched result always opens at the top; only a restored dialog
                    // scrolls back to its saved position.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    @Override
    public void onItemClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrack(position);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only takes the active color; SEQUENTIAL and any other
     * mode reset the drawable and use the inactive color.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shuffles this screen's list, then the service's list only when its order now differs from
     * the screen's. When both hold the same order, for example the same instance, it is not
     * shuffled twice. The mode is stored as PLAYLIST_MODE with commit(), so it is on disk before
     * the method returns.
     */
    private void setShuffleMode(final Playlist.ShuffleMode newMode, final String toast) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE)
                currentPlaylist.shuffle();
        }

        Playlist playlist = null;
        if (audioService != null)
            playlist = audioService.getPlaylist();
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                if (currentPlaylist != null) {
                    if (!playlist.hasSameOrder(currentPlaylist))
                        playlist.shuffle();
                } else
                    playlist.shuffle();
            }
        }
        updateShuffleIcon(newMode);

        final SharedPreferences settings = getSharedPreferences("com.fennorex.ajmalmatkhotbamsmoaa.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; OFF, ALL_TRACKS and any other mode use the
     * plain repeat drawable. OFF and unknown modes get the inactive color and the others the
     * active color.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode directly, while the screen's playlist gets only the field. The
     * choice is stored as REPEAT_MODE with commit().
     */
    private void setRepeatMode(final Playlist.RepeatMode newRepeatMode, final String toast) {
        if (audioService != null)
            audioService.setRepeatMode(newRepeatMode);
        if (currentPlaylist != null)
            currentPlaylist.repeatMode = newRepeatMode;
        updateRepeatIcon(newRepeatMode);

        final SharedPreferences settings = getSharedPreferences("com.fennorex.ajmalmatkhotbamsmoaa.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    /**
     * The stored preference wins and defaults to OFF when absent. The playlist and service
     * fallbacks below are reached only when no preferences object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences settings = getSharedPreferences("com.fennorex.ajmalmatkhotbamsmoaa.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    settings.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (currentPlaylist != null)
                repeatMode = currentPlaylist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return (repeatMode);
    }

    /**
     * Same lookup order as loadRepeatMode(): the PLAYLIST_MODE preference, defaulting to
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode playlistMode = null;
        final SharedPreferences settings = getSharedPreferences("com.fennorex.ajmalmatkhotbamsmoaa.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            playlistMode = Playlist.ShuffleMode.valueOf(
                    settings.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (playlistMode == null) {
            if (currentPlaylist != null)
                playlistMode = currentPlaylist.shuffleMode;
            else if (audioService != null)
                playlistMode = audioService.getShuffleMode();
            else
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return (playlistMode);
    }

    /**
     * Stores the first fully visible row, with 0 when none is, plus the playlist's playback state
     * and current index, in this activity's own preferences. refreshAdapter() scrolls back to
     * listIndex.
     */
    private void savePosition() {
        int position = 0;
        if (layoutManager != null) {
            position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION)
                position = 0;
            final SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                final SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (currentPlaylist != null) {
                        editor.putString("playerState",
                                currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack",
                                currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The parent screens this one can navigate up to are listed in the activity_000_classes array.
     */
    @Override
    protected boolean isParentReachable() {
        return (Audio93488.helper.canReachParent(Audio93488.this, "material"));
    }

    @Override
    public String[] getParentClassNamesArray() {
        final Resources res = getResources();
        final String[] array = res.getStringArray(R.array.activity_000_classes);
        return (array);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the keys that onCreate() restores. The info dialog's scroll offset is read from the
     * live view at this moment, so a reopened dialog returns to the same place.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Saves the scroll position on every pause, so returning from another screen lands on the
        // same rows.
        super.onPause();

        savePosition();

        retainingConfig = false;
    }

    /**
     * Set when the activity is torn down for a configuration change; onPause() clears it again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected boolean isDetailActivity()
    {
        return (false);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only expandable playlists are refreshed on return. EXPANDED expands again, SAVED reloads the
     * file with a one-day age limit, and every other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            final PlaylistStatus status = Audio93488_PlaylistManager.getStatus(Audio93488.this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
        }
    }

    // Begin options menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else
            menu.removeItem(R.id.share);

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress)
                showRefreshProgress();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return (super.onCreateOptionsMenu(inflater, menu, false));
    }

    /**
     * The radio entries are checked from the stored modes each time the menu opens, so they follow
     * changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                MenuItem item = submenu.findItem(
                        loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on);
                if (item != null)
                    item.setChecked(true);
            }
        }

        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                final int checkedId;
                switch (loadRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = submenu.findItem(checkedId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return (super.onPrepareOptionsMenu(menu));
    }

    /**
     * Refresh saves the scroll position before asking for a new expansion. Share builds its text
     * from the service when it is prepared, otherwise from the playlist's current item. Stop goes
     * through the service's stop action. The shuffle entries return false and fall through to the
     * superclass, while repeat entries are handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                handled = true;
                break;
            case R.id.share: {
                String description = "";
                // A prepared service gives its now-playing text, unless that is no_track, plus the
                // current item's public URI. For example, no_track with a public URI gives just
                // the URI.
                if (audioService != null && audioService.isPrepared()) {
                    final String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                            !nowPlayingText.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasPublicUri())
                        description += (description.length() > 0 ? " " : "") + currentItem.uri;
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    final AudioItem currentItem = currentPlaylist.getCurrentItem();
                    description = describeItem(currentItem);
                }
                // With no text at all the share falls back to the app's name wrapped in
                // listening_to.
                if (description.length() == 0)
                    description = getString(R.string.listening_to,
                            AppUtils.getAppName(this, defaultTitleRes));

                final Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, description);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            Audio93488.this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(Audio93488.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * Each entry's group id selects the action and its item id carries the track index. Group 6
     * opens track info, 1 sets a ringtone and needs telephony, 2 a notification sound, 3 an alarm
     * and 4 shares. A null item gets a generic header and no info entry, but the other entries are
     * still added.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, final int trackIndex)
    {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(trackIndex)) {
            final AudioItem item = currentPlaylist.getItem(trackIndex);

            // The item could be null
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6,
                        trackIndex,
                        0,
                        R.string.audio_context_menu_track_info);
            }
            else
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneEnabled && hasTelephony()) {
                contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
                contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled) {
                contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The group id selects the action and the item id carries the track index, as set up in
     * onCreateContextMenu(). NO_POSITION (-1) is ignored.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        final int menuGroup = item.getGroupId();
        final int menuItemIndex = item.getItemId();

        // The ringtone, notification and alarm groups first make sure settings can be written,
        // then go on to the storage permission. Both steps remember the code and the track index
        // for their callbacks.
        if (menuItemIndex != RecyclerView.NO_POSITION) {
            switch (menuGroup) {
                case 1:
                    if (ringtoneEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(1, menuItemIndex);
                        } else {
                            this.requestWriteSettings(1, menuItemIndex);
                        }
                    }
                    handled = true;
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(2, menuItemIndex);
                        } else {
                            this.requestWriteSettings(2, menuItemIndex);
                        }
                    }
                    handled = true;
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(3, menuItemIndex);
                        } else {
                            this.requestWriteSettings(3, menuItemIndex);
                        }
                    }
                    handled = true;
                    break;
                case 4:
                    if (shareEnabled) {
                        // The share text is describeItem() of the chosen track; a missing playlist
                        // or item shows an error toast instead of sending anything.
                        Intent intent = null;
                        if (currentPlaylist != null) {
                            final AudioItem audioItem = currentPlaylist.getItem(menuItemIndex);
                            if (audioItem != null) {
                                String description = describeItem(audioItem);
                                if (description.length() == 0)
                                    description = getString(R.string.listening_to,
                                            AppUtils.getAppName(this, defaultTitleRes));

                                intent = new Intent();
                                intent.setAction(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, description);
                            } else {
                                Toast.makeText(Audio93488.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio93488.this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                            this.startActivity(intent);
                    }
                    handled = true;
                    break;
                // The item is stored before showDialog(3) because onPrepareDialog() reads
                // pendingItem to start the fetch.
                case 6:
                    if (currentPlaylist != null) {
                        final AudioItem audioItem = currentPlaylist.getItem(menuItemIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;
                // Groups 11 and 12 download a cacheable, non-live item, with AUTOPLAY true and
                // false respectively. A bound cache service is called directly; otherwise the same
                // request goes to the service as a DOWNLOAD intent.
                case 11: {
                    final AudioItem audioItem =
                            (currentPlaylist != null ? currentPlaylist.getItem(menuItemIndex) : null);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, true);
                        } else {
                            final Intent serviceIntent = new Intent("com.fennorex.ajmalmatkhotbamsmoaa.AudioCache.action.DOWNLOAD",
                                    null,
                                    Audio93488.this.getApplicationContext(),
                                    AudioCacheService.class);
                            serviceIntent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.FROM_URI",
                                    audioItem.uri);
                            serviceIntent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.AUTOPLAY", true);
                            startService(serviceIntent);
                        }
                    }
                    handled = true;
                    break;
                }
                case 12: {
                    final AudioItem audioItem =
                            (currentPlaylist != null ? currentPlaylist.getItem(menuItemIndex) : null);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, false);
                        } else {
                            final Intent serviceIntent = new Intent("com.fennorex.ajmalmatkhotbamsmoaa.AudioCache.action.DOWNLOAD",
                                    null,
                                    Audio93488.this.getApplicationContext(),
                                    AudioCacheService.class);
                            serviceIntent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.FROM_URI",
                                    audioItem.uri);
                            serviceIntent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                    handled = true;
                    break;
                }
                case 13: {
                    if (currentPlaylist != null && cacheService != null) {
                        final AudioItem audioItem = currentPlaylist.getItem(menuItemIndex);
                        if (audioItem != null)
                            cacheService.cancelDownload(audioItem.uri);
                    }
                    handled = true;
                    break;
                }
                // Groups 14 and 15 both start the chosen track through playTrack().
                case 14:
                    playTrack(menuItemIndex);
                    handled = true;
                    break;
                case 15:
                    playTrack(menuItemIndex);
                    handled = true;
                    break;
                // Group 16 pauses and group 17 stops, and only when the chosen row is the
                // service's current track in this same playlist.
                case 16:
                    if (audioService != null && currentPlaylist != null
                            && currentPlaylist.isSamePlaylist(audioService.getPlaylist())
                            && currentPlaylist.isCurrentIndex(menuItemIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(),
                                null,
                                Audio93488.this,
                                audioService.getClass()));
                    }
                    handled = true;
                    break;
                case 17:
                    if (audioService != null && currentPlaylist != null
                            && currentPlaylist.isSamePlaylist(audioService.getPlaylist())
                            && currentPlaylist.isCurrentIndex(menuItemIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(),
                                null,
                                Audio93488.this,
                                audioService.getClass()));
                    }
                    handled = true;
                    break;
                // Group 18 resets the stored progress to 0. For the service's current track it
                // also seeks back to the start.
                case 18: {
                    if (audioService != null && currentPlaylist != null) {
                        final boolean audioTrackCurrent = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                        boolean changed = false;
                        if (audioTrackCurrent && currentPlaylist.isCurrentIndex(menuItemIndex)) {
                            // Playing an item from the current playlist
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null)
                                cacheService.setItemProgress(currentPlaylist.getUri(menuItemIndex), 0);
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(currentPlaylist.getUri(menuItemIndex), 0);
                            changed = true;
                        }
                        if (changed) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    handled = true;
                    break;
                }
                // Group 19 deletes the cached copy, through the bound service or through a DELETE
                // intent when unbound.
                case 19: {
                    final AudioItem audioItem =
                            (currentPlaylist != null ? currentPlaylist.getItem(menuItemIndex) : null);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(audioItem.uri);
                        } else {
                            final Intent serviceIntent = new Intent("com.fennorex.ajmalmatkhotbamsmoaa.AudioCache.action.DELETE",
                                    null,
                                    Audio93488.this.getApplicationContext(),
                                    AudioCacheService.class);
                            serviceIntent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                        }
                    }
                    handled = true;
                    break;
                }
            }
        }

        return (handled ? true : super.onContextItemSelected(item));
    }

    // End options menu

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                final LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).
                        setTitle(R.string.audio_context_menu_track_info).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;
            }
            case 3: {
                dialog = new ProgressDialog(this);
                ProgressDialog progress = (ProgressDialog)dialog;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return (dialog);
    }

    /**
     * Called every time a dialog is shown, including when the activity recreates it after a
     * restore. A restored dialog 2 is therefore filled again and a restored dialog 3 starts its
     * fetch again from pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each section's heading, separator and text are shown only when its field is
                // non-empty and are hidden otherwise; a missing title shows track_has_no_title
                // instead.
                if (showingTrackInfo && trackInfoView != null) {
                    View separator;
                    TextView text;
                    text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            text.setText(trackInfoTitle);
                        else
                            text.setText(getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    separator = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (separator != null) separator.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (separator != null) separator.setVisibility(View.GONE);
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    separator = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (separator != null) separator.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (separator != null) separator.setVisibility(View.GONE);
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    separator = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (separator != null) separator.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (separator != null) separator.setVisibility(View.GONE);
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    separator = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (separator != null) separator.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (separator != null) separator.setVisibility(View.GONE);
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    separator = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (separator != null) separator.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text has been laid out
                            // and the saved offset can be reached.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (separator != null) separator.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                }
                break;
            case 3: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    // A live stream is fetched remotely only when its URL differs from lastHtml. A
                    // repeated URL shows TrackMetadata.empty() instead.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            final RemoteTrackInfoTask task = new RemoteTrackInfoTask(new MetadataTask.Callback() {
                                @Override
                                public final void onMetadataReceived(String source, TrackMetadata fetchResult) {
                                    showTrackInfo(item, fetchResult);
                                }

                                @Override
                                public final void onMetadataError(String source, String html) {
                                    // A page that was read but is not a status page is kept in
                                    // lastHtml. Without a page, lastHtml is left as it is.
                                    if (html != null)
                                        lastHtml = html;
                                    metadataTask = null;
                                    pendingItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public final void run() {
                                                removeDialog(3);
                                                Toast toast = Toast.makeText(Audio93488.this, getString(R.string.unable_to_get_track_info, item.title), Toast.LENGTH_LONG);
                                                if (toast != null)
                                                    toast.show();
                                            }
                                        });
                                    }
                                }

                                @Override
                                public final void onMetadataCanceled(String source) {
                                    // Whoever cancels the task (dialog 3's cancel listener,
                                    // onDestroy()) has already cleared it and its item.
                                }
                            });
                            // Recorded before execute() so the cancel listener of dialog 3 and
                            // onDestroy() can reach the running task.
                            metadataTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        // A file or an asset is always fetched; only live streams use the lastHtml
                        // check.
                        pendingItem = item;
                        final MetadataTask.Callback callback = new MetadataTask.Callback() {
                            @Override
                            public final void onMetadataReceived(String source, TrackMetadata fetchResult) {
                                showTrackInfo(item, fetchResult);
                            }

                            @Override
                            public final void onMetadataError(String source, String html) {
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            Toast toast = Toast.makeText(Audio93488.this, getString(R.string.unable_to_get_track_info, item.title), Toast.LENGTH_LONG);
                                            if (toast != null)
                                                toast.show();
                                        }
                                    });
                                }
                            }

                            @Override
                            public final void onMetadataCanceled(String source) {
                                // Whoever cancels the task (dialog 3's cancel listener,
                                // onDestroy()) has already cleared it and its item.
                            }
                        };
                        if (item.isAsset()) {
                            final AssetInfoTask task = new AssetInfoTask(callback);
                            metadataTask = task;
                            try {
                                // The path rule is worked out here, and openFd() throws
                                // IOException when the asset cannot be opened, which leads to the
                                // same error toast as a failed fetch.
                                String path = item.uri;
                                // Assets are opened relative to the playlist folder. For example,
                                // folder "a" and uri "b.mp3" give "a/b.mp3". An empty or null
                                // folder leaves the uri unchanged.
                                // After a restore the playlist may still be loading; this
                                // screen's tracks are in its own folder.
                                final String folder = (currentPlaylist != null) ? currentPlaylist.folder : "Audio93488";
                                if (folder != null && !"".equals(folder))
                                    path = folder + "/" + path;
                                AssetFileDescriptor descriptor = getAssets().openFd(path);
                                task.execute(descriptor);
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            Toast toast = Toast.makeText(Audio93488.this, getString(R.string.unable_to_get_track_info, item.title), Toast.LENGTH_LONG);
                                            if (toast != null)
                                                toast.show();
                                        }
                                    });
                                }
                            }
                        } else {
                            // Files that are not bundled assets are read from their URI by
                            // FileTrackInfoTask.
                            final FileTrackInfoTask task = new FileTrackInfoTask(callback);
                            metadataTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // No pending item, for example when dialog 3 is shown without a request, ends
                    // in the error toast with an empty title.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                                Toast toast = Toast.makeText(Audio93488.this, getString(R.string.unable_to_get_track_info, ""), Toast.LENGTH_LONG);
                                if (toast != null)
                                    toast.show();
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * True for any non-null URL that differs from lastHtml. For example, with lastHtml null and a
     * URL given, the result is true; a null URL is always false.
     */
    private boolean isNewHtml(final String url) {
        return (url != null && !url.equals(lastHtml));
    }

    /**
     * Only the three RingtoneManager types used here have names; anything else throws
     * IllegalArgumentException.
     */
    private String soundTypeName(int type) {
        final String name;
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
        return (name);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Play hands the playlist to the service and plays from the playlist's current index, or 0
     * without a playlist. Previous and next use the service's actions when it holds this playlist;
     * otherwise they only move this list's current index and refresh the rows.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        final int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.startIndex = 0;

                final Intent startIntent = new Intent(audioService.getPlayAction(),
                        null,
                        Audio93488.this,
                        audioService.getClass());
                startIntent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.TRACK_INDEX",
                        currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                startIntent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.PLAYER_TYPE", 0);
                startService(startIntent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                final Intent startIntent = new Intent(audioService.getPauseAction(),
                        null,
                        Audio93488.this,
                        audioService.getClass());
                startService(startIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent startIntent = new Intent(audioService.getStopAction(),
                        null,
                        Audio93488.this,
                        audioService.getClass());
                startService(startIntent);
            }
        } else if (id == R.id.prev) {
            if (serviceHoldsThisPlaylist()) {
                final Intent startIntent = new Intent(audioService.getPrevAction(),
                        null,
                        Audio93488.this,
                        audioService.getClass());
                startService(startIntent);
            } else if (currentPlaylist != null) {
                currentPlaylist.previous();

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                Toast.makeText(Audio93488.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (serviceHoldsThisPlaylist()) {
                final Intent startIntent = new Intent(audioService.getNextAction(),
                        null,
                        Audio93488.this,
                        audioService.getClass());
                startService(startIntent);
            } else if (currentPlaylist != null) {
                currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                Toast.makeText(Audio93488.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE based on the stored mode,
            // not on the icon.
            final Playlist.ShuffleMode shuffleMode = loadShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
            // with a toast for each step.
            final Playlist.RepeatMode repeatMode = loadRepeatMode();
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

    /**
     * Hands a playlist to the service while keeping the service's place. When the service holds an
     * equal list nothing is moved; a different playlist makes the method return without touching
     * the service. Otherwise the service's current item is looked up in the new list, first as an
     * item and then by URI. For example, a service item at index 3 whose URI now sits at index 5
     * sets index 5.
     */
    private void syncPlaylist(final Playlist playlist) {
        if (audioService != null && playlist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Called before isEqualTo(), as every comparison in this method expects.
                Playlist.prepareComparison();
                if (!servicePlaylist.isEqualTo(currentPlaylist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        // Cannot sync playlists
                        return;
                    }
                    int track = servicePlaylist.getCurrentIndex();
                    if (track == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(track), audioService.getCurrentItem())) {
                        // Find the service's current track in the new playlist
                        final AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            track = playlist.indexOf(currentTrack);
                            if (track == -1)
                                track = playlist.indexOfUri(currentTrack.uri);
                        } else {
                            track = -1;
                        }
                    }
                    if (playlist.isValidIndex(track)) {
                        playlist.setCurrentIndex(track);
                    }
                }

                // The playback state is copied so the rows can show whether the service is
                // playing, paused or stopped.
                playlist.playbackState = audioService.getState();
            }
            // Set the adapter playlist to the service
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Installs an empty playlist carrying only the id, the modes and the owner class as the
     * manager's current one, then sends EXPAND with the resource array ids and asks for the result
     * to be saved. The result arrives as PLAYLIST_EXPANDED or as ERROR.
     */
    private void expandPlaylist() {
        final Intent expanderIntent = new Intent("com.fennorex.ajmalmatkhotbamsmoaa.Audio93488.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio93488_PlaylistManager.class);

        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio93488/playlist_525298_550641_93488";
        expander.autoMode = Playlist.AutoMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio93488_PlaylistManager.setCurrentPlaylist(expander.build());
        expanderIntent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio93488_track_files);
        expanderIntent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio93488_track_titles);
        expanderIntent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio93488_track_descriptions);
        expanderIntent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio93488_track_types);
        expanderIntent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.FILENAME",
                "Audio93488_playlist.json");
        expanderIntent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expanderIntent);
        showRefreshProgress();
    }

    /**
     * The playlist is handed to the manager through its static setter before the SAVE request is
     * sent, so the manager saves this exact instance.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.fennorex.ajmalmatkhotbamsmoaa.Audio93488.PlaylistManager.action.SAVE",
                null,
                Audio93488.this,
                Audio93488_PlaylistManager.class);
        intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.FILENAME", "Audio93488_playlist.json");
        Audio93488_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, so the list keeps its
     * layout manager. The scroll position saved by savePosition() is restored afterwards.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio93488));
            } else {
                final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(currentPlaylist);
                }
            }

            final SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                final int listIndex = settings.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }

            if (pendingAutoPlay && currentPlaylist != null && audioService != null) {
                final boolean audioTrackCurrent = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay starts track 0 only when the service is stopped, or paused on another
                // playlist, so an active track here is never restarted.
                if (audioService.isStopped() || (audioService.isPaused() && !audioTrackCurrent)) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Without a refresh item the request is only remembered in refreshInProgress;
     * onCreateOptionsMenu() shows the spinner once the item exists.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    /**
     * Always clears the deferred flag, even when no menu item exists yet.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        refreshInProgress = false;
    }

}
