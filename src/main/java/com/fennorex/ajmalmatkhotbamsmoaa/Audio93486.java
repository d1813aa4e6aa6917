/*
 * Runs a screen that lists the tracks of one audio playlist and controls their playback. The list
 * sits in a RecyclerView. The activity binds to AudioService to play tracks and to
 * AudioCacheService to track download and cache state. A playlist-manager service loads, expands
 * and saves the playlist in the background. Commands go out as intents started on these services,
 * and results come back as broadcasts to the inner receivers, which update the title, seek bar,
 * play/pause buttons and list rows. The fields playlist, audioService and audioCacheService are
 * filled in by service connections and receivers at times this class does not control, so nearly
 * every method null-checks them first. Shuffle and repeat modes are stored in shared preferences
 * and copied into both the local playlist and the service's playlist.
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
 * Implements the click, row-click and row context-menu callbacks itself, so the adapter and every
 * control button report back into the one instance that holds the playlist and service references.
 */
public class Audio93486 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Shared by every instance of this screen; isParentReachable is the only method here that
     * reads it.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    /**
     * A value of -1 means not looked up yet; onCreate fills it from AppUtils. The share actions
     * use it to put the app name into their fallback text.
     */
    int appId = -1;
    /**
     * Managed-dialog ids for showDialog, onCreateDialog and onPrepareDialog. The "getting" dialog
     * is the progress spinner shown while a metadata task runs; the track-info dialog then shows
     * the result.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Context-menu group ids. The item id of each menu entry holds the row index. The first three
     * groups also serve as permission request codes, so onRequestPermissionsResult can tell from
     * the code alone which ringtone type to set.
     */
    private static final int RINGTONE_GROUP = 1;
    private static final int NOTIFICATION_GROUP = 2;
    private static final int ALARM_GROUP = 3;
    private static final int SHARE_GROUP = 4;
    private static final int TRACK_INFO_GROUP = 6;
    /**
     * These groups are handled in onContextItemSelected for per-row cache and playback actions
     * such as download, cancel, pause, stop, reset progress and delete.
     */
    private static final int DOWNLOAD_AND_PLAY_GROUP = 11;
    private static final int DOWNLOAD_GROUP = 12;
    private static final int CANCEL_DOWNLOAD_GROUP = 13;
    private static final int PLAY_GROUP = 14;
    private static final int PLAY_ALONE_GROUP = 15;
    private static final int PAUSE_GROUP = 16;
    private static final int STOP_GROUP = 17;
    private static final int RESET_GROUP = 18;
    private static final int DELETE_ITEM_GROUP = 19;
    /**
     * Request code for the system write-settings screen; onActivityResult picks the pending
     * ringtone request back up when a result with this code returns.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;
    private static boolean enabled = true;
    /**
     * Set from onToolbarSwatchReady and used as the background of the music controls bar.
     */
    private int toolbarBackgroundColor;
    /**
     * The playlist shown in the list. It is replaced by the playlist manager's loaded or expanded
     * broadcasts, and by the service's own instance when the service connects holding the same
     * playlist.
     */
    private Playlist playlist;
    /**
     * The track whose info is being fetched. It is non-null while the progress dialog is up and is
     * saved in the instance bundle, so after recreation onPrepareDialog can start the fetch again.
     */
    AudioItem pendingTrackItem;
    /**
     * Last text written to the title view. It is kept even when the view is missing, saved across
     * recreation, and compared with the no_track string when the playback state changes.
     */
    private String statusText;
    /**
     * True while the track-info dialog is open; the dialog's OK button and its cancel listener
     * clear it.
     */
    boolean showingTrackInfo;
    /**
     * The running metadata task. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and set back to null by every callback.
     */
    MetadataTask trackInfoTask;
    /**
     * These texts fill the track-info dialog. They are set before showDialog, read in
     * onPrepareDialog, and saved across recreation; a null or empty value hides that section of
     * the dialog.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the track-info description. onSaveInstanceState captures it and
     * onPrepareDialog restores it after layout.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * Group id and row index of a ringtone request that is waiting for permission, with -1 meaning
     * none. The permission callbacks arrive later and read these instead of getting arguments.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Asks for track 0 to be played once a playlist and the service both exist. refreshList or
     * onServiceConnected, whichever sees both first, acts on it and clears it.
     */
    private boolean startPending;
    /**
     * Set true when a non-configuration instance is being retained and reset in onPause.
     */
    private boolean retainingInstance;
    /**
     * True when the track list comes from the playlist manager through load or expand, rather than
     * being built directly from the resource arrays in onCreate. Saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a progress request made before the options menu existed; onCreateOptionsMenu
     * applies it once refreshMenuItem is found.
     */
    private boolean progressActive;
    /**
     * The refresh menu item, whose action view is swapped for a spinner while expanding. It is
     * null when the menu has no refresh item.
     */
    private MenuItem refreshMenuItem;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * One Toast is reused, so a new message replaces the text of a visible one instead of queuing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Starting values that applyThemeColors replaces. The primary color tints active controls; the
     * secondary color tints indicators whose mode is off.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy; it is null until
     * the first connection.
     */
    private AudioService audioService;
    /**
     * serviceBound is true from connection until disconnect or onStop. bindRequested is true from
     * bindService until onStop unbinds. Together they keep onStart and playTrack from binding
     * twice.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Set when the cache service connects. Cache lookups, downloads and progress resets use it
     * directly when present, and fall back to starting the service with an intent otherwise.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheConnected;
    private CacheSession cacheSession;
    private CacheSyncTask cacheSyncTask;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareItemEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Created on the thread that builds the activity, so work posted from metadata callbacks runs
     * on the UI thread, where dialogs and toasts must be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Read once from the default display in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Views are looked up lazily on first use. onStop and playTrack clear some of them so the next
     * use fetches them again.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Uri of the last live stream whose metadata fetch failed; isDifferentHtml compares against
     * it, and it is saved across recreation. It is volatile so a write from the metadata callback
     * is visible to other threads.
     */
    volatile String lastErrorHtml;
    /**
     * Builds the share text. Title "Song", album "Disc" and year "1999" give "Song (Disc, 1999)";
     * adding artist "Band" gives "Song (Disc, Band, 1999)". With no title, the uri alone is used.
     * With a title, hasPublicUri appends a space and the uri. The result always goes through
     * the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                description = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    description = description + " (";
                    if (hasAlbum) {
                        description = description + album;
                        if (hasArtist) {
                            description = description + ", " + artist;
                        }
                        if (hasYear) {
                            description = description + ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        description = description + artist;
                        if (hasYear) {
                            description = description + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        description = description + year;
                    }
                    description = description + ")";
                }
                if (item.hasPublicUri()) {
                    if (description.length() > 0) {
                        description = description + " ";
                    }
                    description = description + item.uri;
                }
            }
            else {
                // An untitled item falls back to its uri. With a null or empty uri the description
                // stays empty, and the string resource is still formatted with it.
                String source = item.uri;
                if (source != null && source.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }
    /**
     * Stores the request in the pending fields first, because the dialog and permission callbacks
     * finish it later. If storage write is already granted, the ringtone is set at once and the
     * pending fields are cleared. If not, a rationale dialog or a direct permission request is
     * shown, and the pending values stay until onRequestPermissionsResult clears them.
     */
    private void requestStorageAndSetRingtone(final int ringtoneType, final int listIndex) {
        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = listIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            // Maps the menu group id to the RingtoneManager type; an unknown group sets nothing.
            switch (ringtoneType) {
                case RINGTONE_GROUP:
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_GROUP:
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_GROUP:
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The request was handled synchronously, so nothing is left pending.
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
        else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            String message = getString(R.string.file_save_permission_request);
            // showConfirmDialog gives the Cancel button this same listener, so any button other
            // than OK reaches the default branch and drops the request.
            showConfirmDialog(message, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The group id is used as the request code, so
                            // onRequestPermissionsResult can choose the ringtone type from it.
                            ActivityCompat.requestPermissions(Audio93486.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                            break;
                        default:
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
            }
            );
        }
        else {
            // No rationale is needed, so the system permission prompt is shown directly, again
            // with the group id as request code.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
        }
    }
    /**
     * Fills the track-info fields from live-stream metadata. The null check and the identity check
     * against TrackMetadata.empty() both lead to the title-only branch, which blanks the
     * statistics so their section is hidden. Artist, album and year are always cleared here, so
     * onPrepareDialog hides those sections for streams.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata info) {
        if (info != null && info != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // Example: title "Radio" and description "Live" give "Radio", a blank line, then
            // "Live".
            if (info.getDescription().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getDescription();
            }
            else {
                trackInfoTitle = item.title;
            }
            // One value per line: online or offline (online 0 reads as offline), then
            // current and unique listeners, peak, maximum and bitrate.
            trackInfoShoutcast = new StringBuilder()
                    .append(info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }
    /**
     * Clears the task and the pending item at once, on whichever thread calls this. All view work
     * is posted to the handler: the progress dialog is removed before the info dialog is shown,
     * and the scroll offset is reset so a new track starts at the top.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentHtml(item.uri);
                }
            }
            );
        }
    }
    /**
     * SEQUENTIAL and any other mode set the shuffle icon with the secondary color. SHUFFLE only
     * changes the tint to the primary color and keeps whatever drawable is showing.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * Applies the mode to the local playlist, then to the service's playlist, then updates the
     * indicator and stores the mode under PLAYLIST_MODE. Storing it matters because getShuffleMode
     * reads preferences first, so the stored value wins over either playlist. An empty or null
     * message shows no toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service may hold a different playlist object from the local one, even for the same
        // list, so it gets the mode separately.
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is shuffled separately, unless hasSameOrder reports it matches
            // the local playlist that was just shuffled.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // The same preferences file name is used in setRepeatMode, getShuffleMode and
        // getRepeatMode. Renaming it in one place would make the others read stale values. commit
        // writes synchronously.
        final SharedPreferences prefs = getSharedPreferences("com.fennorex.ajmalmatkhotbamsmoaa.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    /**
     * OFF shows the plain repeat icon in the secondary color. ONE_TRACK shows the repeat-one icon
     * in the primary color. ALL_TRACKS shows the plain icon in the primary color. Any other value
     * is treated like OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * Updates the service first, then the local playlist, the indicator and the REPEAT_MODE
     * preference that getRepeatMode reads first. Example: passing ONE_TRACK with a message shows
     * the repeat-one icon and then the toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        final SharedPreferences prefs = getSharedPreferences("com.fennorex.ajmalmatkhotbamsmoaa.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    /**
     * Both buttons share one listener, so callers must tell them apart by checking which ==
     * BUTTON_POSITIVE. The cancel listener covers dismissal without a button.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener positiveButtonListener, final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, positiveButtonListener)
                .setNegativeButton(android.R.string.cancel, positiveButtonListener).setOnCancelListener(cancelListener).create().show();
    }
    /**
     * Playback counts as playing only if the service is playing this screen's playlist. Example:
     * isPlaying true while the service holds another playlist still shows Play and hides Pause.
     * Exactly one of the two buttons ends up visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = (isPlaying && isPlayingPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * True only when the cache service is connected, the uri is non-empty, and a file exists at
     * the path the service reports for it.
     */
    private boolean isCached(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getItemPath(uri)).exists();
    }
    /**
     * Stores the request, then asks for confirmation. OK opens the system screen where the user
     * can let this app write system settings; onActivityResult receives the result with
     * WRITE_SETTINGS_REQUEST and continues to the storage-permission step.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int listIndex) {
        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = listIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.fennorex.ajmalmatkhotbamsmoaa"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        );
    }
    /**
     * Hands a freshly loaded playlist to the service while keeping the track it is on. If the
     * service holds a playlist that is neither equal to the local one nor the same playlist as the
     * loaded one, this returns without changing the service. With no service playlist, the loaded
     * one is simply installed.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepareComparison();
                if (!currentPlaylist.isEqualTo(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // Carry the service's current track over to the loaded playlist
                    int currentIndex = currentPlaylist.getCurrentIndex();
                    // The service playlist's index is reused only if it still points at the
                    // service's current item; otherwise that item is searched in the loaded
                    // playlist, first by item and then by uri. Example: the current item is found
                    // at row 5, so index 5 is set. If it is not found, -1 fails isValidIndex and
                    // the loaded playlist keeps its own index.
                    if (currentIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = loadedPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The service's playback state is copied onto the loaded playlist, so rows show
                // the right playing or paused marker even when the lists were equal.
                loadedPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }
    /**
     * Returns false for a null uri and for the uri of the last failed fetch. onPrepareDialog then
     * skips the network and shows empty info for that stream.
     */
    private boolean isDifferentHtml(String uri) {
        return (uri != null && !uri.equals(lastErrorHtml));
    }
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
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
     * A color of -1 means "derive from the toolbar theme attribute"; if the theme has no such
     * attribute, the primary color stays as it was. The secondary color is the theme's inactive
     * color for that primary, or the primary itself when no theme is found. Both indicators are
     * reset to the secondary color here; the update-indicator methods give them their mode tint
     * afterwards.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getActiveColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
            }
        }
        else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, toolbarTheme), primaryColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(primaryColor);
        }
    }
    /**
     * Steps, each ending with a toast on failure: external storage must be mounted, a playlist
     * must exist, and the index must be valid. Live streams are refused, and the phone-ringtone
     * type is refused on devices without a phone. Otherwise SetRingtoneService gets the item, the
     * playlist folder and the type. ringtoneType must be one of the three RingtoneManager types,
     * because ringtoneTypeName throws for anything else.
     */
    private void setAsRingtone(final int listIndex, final int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(listIndex)) {
                    item = playlist.getItem(listIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(serviceIntent);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Called on the main thread after bindService connects. Once the service reference is stored,
     * the seek bar and blinking follow the service's state, and the two playlists are reconciled.
     * If the local playlist is still null because it is loading, reconciling is left to the
     * playlist-manager receiver.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The reference must not be null here, because getState is called on it
            // directly below.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // If the service already holds a non-empty copy of the same playlist, that instance
            // becomes the local one and the adapter's, so both sides share current index and
            // state. An empty or missing service playlist is replaced by the local one. A
            // different non-empty playlist is left alone.
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // startPending asks for track 0 once the service is available. It is cleared so
                // this happens only once.
                if (startPending) {
                    playTrack(0);
                    startPending = false;
                }
            }
            // Indicators are refreshed from the stored modes, because the service playlist adopted
            // above may carry other values.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    /**
     * Selects this screen's cache file, then starts a background task that brings the rows' cache
     * flags and states in line with the service. The task is cancelled in onStop.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheConnected = true;
            // The cache file is chosen before the sync task below starts reading items.
            audioCacheService.selectCacheFile("Audio93486_cache.dat");
            // The list's cache flags and states are brought up to date with the service.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio93486.this;
            // The task reads the activity's fields from a background thread, so its activity
            // reference must be set before execute.
            cacheSyncTask.execute();
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheConnected = false;
            cacheSession = null;
        }
    };
    /**
     * Each tick flips the current-time label between visible and invisible to mark a paused track.
     * stopBlinking halts the timer and leaves the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    }
    );
    /**
     * Tracks the visibility to apply on the next tick; it is flipped after each tick.
     */
    private boolean blinkVisible = false;
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }
    /**
     * The timer is stopped only when the time view exists, and the view is then forced visible so
     * a stop during the invisible phase does not leave it hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Puts the bar and the current-time label back at the start.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }
    /**
     * The text is stored in statusText before the view is touched, so the value survives even when
     * the view is not found.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }
    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }
    /**
     * Polls the service once a second. It posts itself through the seek bar, so it runs on the UI
     * thread, and it reposts only while the service reports isPlaying, so a pause or stop ends the
     * loop. A position of -1 shows "0:00", and ProgressBar clamps -1 to its minimum.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    }
    ;
    /**
     * The bar is enabled only while the service is playing this screen's playlist. When the player
     * is prepared, the bar's maximum becomes the duration, the current and total times are filled,
     * and polling starts if the track is playing. It is called from onStart, the service
     * connection, playTrack, the Playing broadcast and the playlist-loaded broadcast.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is fetched only when the view reference is empty; playTrack and
                    // onStop clear it, so a newly started track shows its own title.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    // A duration of -1 shows "0:00" as the total.
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // Only drags by the user seek, and only while this screen's playlist is the one
                // playing; otherwise the label moves without any seek.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                }
                );
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }
    /**
     * Asks the playlist manager to read the saved JSON file; the maximum age is passed in as an
     * extra. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second makes
     * the receiver call expandPlaylist.
     */
    private void loadPlaylist(long maxAgeInMillisecs) {
        Intent intent = new Intent("com.fennorex.ajmalmatkhotbamsmoaa.Audio93486.PlaylistManager.action.LOAD", null, this, Audio93486_PlaylistManager.class);
        intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.FILENAME", "Audio93486_playlist.json");
        intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillisecs);
        startService(intent);
    }
    /**
     * The intent carries only the file name; the playlist object goes through a static setter, so
     * setPlaylist must run before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fennorex.ajmalmatkhotbamsmoaa.Audio93486.PlaylistManager.action.SAVE", null, this, Audio93486_PlaylistManager.class);
        intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.FILENAME", "Audio93486_playlist.json");
        Audio93486_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }
    /**
     * Builds an empty shell playlist with this screen's id, the stored modes and the owner class,
     * and hands it over statically. It then starts the manager with the resource array ids to
     * expand from and a flag to save afterwards. The spinner stays up until the EXPANDED or
     * ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fennorex.ajmalmatkhotbamsmoaa.Audio93486.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio93486_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Same id as the playlist built from resources in onCreate, so both paths produce
        // playlists under one id.
        expander.id = "Audio93486/playlist_525298_550641_93486";
        expander.autoMode = Playlist.AutoMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio93486_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.FILES_RES_ID", R.array.Audio93486_track_files);
        intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio93486_track_titles);
        intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio93486_track_descriptions);
        intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio93486_track_types);
        intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.FILENAME", "Audio93486_playlist.json");
        intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showProgressIndicator();
    }
    /**
     * Sets the local current index, then takes the row from the adapter. Nothing is sent when the
     * row or the service is missing. The playlist is pushed to the service before the play intent,
     * so the index refers to that list. If the service is not bound yet, binding is requested and
     * the connection callback updates the seek bar; otherwise it is updated now.
     */
    private void playTrack(int listIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(listIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(listIndex) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.TRACK_INDEX", listIndex);
            startService(playIntent);
            // Clearing the cached view makes updateSeekBar fetch the new track's title.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }
    /**
     * Creates the adapter on the first call and later only swaps its playlist, then scrolls to the
     * row saved by saveListPosition. A pending start plays track 0 only if the service is stopped,
     * or paused on another playlist. Example: paused on this same playlist, nothing restarts.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio93486));
            }
            else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int savedIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(savedIndex);
                }
            }
            if (startPending && playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                startPending = false;
            }
        }
    }
    /**
     * Preferences come first, defaulting to OFF. Enum valueOf never returns null, so the fallback
     * chain below is reached only when prefs is null; a stored name that matches no constant makes
     * valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.fennorex.ajmalmatkhotbamsmoaa.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    /**
     * Same order as getRepeatMode: the stored PLAYLIST_MODE, defaulting to SEQUENTIAL, then the
     * fallback chain only when prefs is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.fennorex.ajmalmatkhotbamsmoaa.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    /**
     * Stores the first fully visible row, or 0 when none is, in the activity's own preferences,
     * which are a separate file from the named mode file. The playback state and current index are
     * stored too when a playlist exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int completelyVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (completelyVisible == RecyclerView.NO_POSITION) {
                completelyVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", completelyVisible);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }
    /**
     * The common guard for acting through the service. It is true only when the service holds the
     * same playlist this screen shows.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }
    /**
     * Maps a RingtoneManager type to its display string, used in the refusal toasts; any other
     * value throws.
     */
    private String ringtoneTypeName(int ringtoneType) {
        String name = null;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }
    /**
     * Before Android M apps need no special grant to write system settings, so this is always true
     * there; from M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                return false;
            }
            else {
                return true;
            }
        }
        else {
            return true;
        }
    }
    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts as a
     * device without a phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean hasService = (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasService;
    }
    /**
     * Swaps the refresh item's action view for an indeterminate spinner. When the menu is not
     * built yet, the request is kept in progressActive, and onCreateOptionsMenu calls back here.
     */
    private void showProgressIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressActive = false;
        }
        else {
            // Menu not created yet; show the progress once it is
            progressActive = true;
        }
    }
    /**
     * Restores the normal refresh icon and drops any request still waiting for the menu.
     */
    private void hideProgressIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressActive = false;
    }
    /**
     * Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int clickedIndex) {
        if (clickedIndex >= 0) {
            playTrack(clickedIndex);
        }
    }
    /**
     * Each entry's item id is the row index, and its group picks the action in
     * onContextItemSelected. The ringtone entry is offered only on devices with phone service.
     * When the row has no item, a generic header is shown and the track-info entry is left out.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(TRACK_INFO_GROUP, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(RINGTONE_GROUP, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(NOTIFICATION_GROUP, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(ALARM_GROUP, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareItemEnabled) {
                menu.add(SHARE_GROUP, index, 0, R.string.audio_context_menu_share);
            }
        }
    }
    /**
     * Play pushes the playlist to the service again and starts the current index, or 0 without a
     * playlist. Previous and next go through the service when it plays this playlist; otherwise
     * they only move the local current index and redraw the rows. The repeat indicator cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF, each step with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so a click turns shuffle off.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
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
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled;
        // Item ids carry the list index (see onCreateContextMenu) and the group id picks the
        // action. An id of -1 is left to the superclass.
        if (itemId != -1) {
            switch (item.getGroupId()) {
                // Setting a sound needs both the system write-settings grant and storage
                // permission. If writing settings is allowed, the break inside the if skips the
                // settings request and goes straight to the storage step. If not, the settings
                // screen is requested first and onActivityResult continues from there.
                case RINGTONE_GROUP:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSetRingtone(RINGTONE_GROUP, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(RINGTONE_GROUP, itemId);
                    }
                    break;
                case NOTIFICATION_GROUP:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSetRingtone(NOTIFICATION_GROUP, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(NOTIFICATION_GROUP, itemId);
                    }
                    break;
                case ALARM_GROUP:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSetRingtone(ALARM_GROUP, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(ALARM_GROUP, itemId);
                    }
                    break;
                case SHARE_GROUP:
                    if (shareItemEnabled) {
                        Intent share;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(itemId);
                            if (track != null) {
                                String description = describeTrack(track);
                                // If the description is empty, the app name is shared instead.
                                String text = description.length() == 0
                                        ? getString(R.string.listening_to, AppUtils.getAppName(this, appId)) : description;
                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                share = null;
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            share = null;
                        }
                        if (share != null) {
                            startActivity(share);
                        }
                    }
                    break;
                case TRACK_INFO_GROUP:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            track.type.isLiveStream();
                            // The progress dialog's onPrepareDialog reads this item to start the
                            // metadata fetch, so it must be set before showDialog.
                            pendingTrackItem = track;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Cacheable, non-live tracks only. With a connected cache service the download is
                // requested directly, with a third argument matching the AUTOPLAY extra; without
                // one, the cache service is started with a DOWNLOAD intent. The break after the
                // direct call skips the intent.
                case DOWNLOAD_AND_PLAY_GROUP:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, true);
                                break;
                            }
                            Intent intent = new Intent("com.fennorex.ajmalmatkhotbamsmoaa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.FROM_URI", track.uri);
                            intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                    }
                    break;
                // Same as download-and-play, with autoplay false in both the direct call and the
                // intent.
                case DOWNLOAD_GROUP:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.fennorex.ajmalmatkhotbamsmoaa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.FROM_URI", track.uri);
                            intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                // Cancelling needs a connected cache service; without one this does nothing.
                case CANCEL_DOWNLOAD_GROUP:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                case PLAY_GROUP:
                    playTrack(itemId);
                    break;
                case PLAY_ALONE_GROUP:
                    playTrack(itemId);
                    break;
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing; for other rows the entry does nothing.
                case PAUSE_GROUP:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case STOP_GROUP:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // For the track that is playing, the player seeks to 0 and the saved progress is
                // zeroed. For any other row only the saved progress is zeroed, and that needs the
                // cache service. The rows are redrawn only if one of these happened.
                case RESET_GROUP:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                            changed = true;
                        }
                        else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Removes the row's cache entry, directly when connected, otherwise through a
                // DELETE intent to the cache service.
                case DELETE_ITEM_GROUP:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(track.uri);
                                break;
                            }
                            Intent intent = new Intent("com.fennorex.ajmalmatkhotbamsmoaa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                    }
                    break;
                // Unknown groups return the superclass result at once and skip the handled flag
                // below.
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }
    /**
     * Turns service broadcasts into screen updates. Every broadcast is ignored unless the service
     * is playing this screen's playlist, so updates for another screen's playlist do not reach
     * these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.fennorex.ajmalmatkhotbamsmoaa.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.STATE");
                    intent.getIntExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.PLAYER_TYPE", 0);
                    // A missing or unknown state name is ignored.
                    AudioService.PlaybackState playbackState;
                    try {
                        playbackState = AudioService.PlaybackState.valueOf(state);
                    }
                    catch (IllegalArgumentException | NullPointerException e) {
                        return;
                    }
                    // Preparing shows Pause, ends blinking and zeroes the time. Stopped resets the
                    // bar, shows Play and blanks the title unless it already reads no_track.
                    // Playing re-reads the duration and starts polling through updateSeekBar.
                    // Paused shows Play and starts blinking.
                    switch (playbackState) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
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
                    // Rows are redrawn after every state change so each row's playing marker
                    // follows the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.fennorex.ajmalmatkhotbamsmoaa.broadcast.POSITION_CHANGED".equals(action)) {
                    // Seeks made by the service move the bar and label even when polling is not
                    // running.
                    if (seekBar != null) {
                        final int position = intent.getIntExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                }
                else if ("com.fennorex.ajmalmatkhotbamsmoaa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty or null text becomes no_track. Non-empty text is blanked when the
                    // service is stopped and the title is not no_track. Example: "Song A" arriving
                    // after Stopped shows an empty title.
                    String text = intent.getStringExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.NOW_PLAYING_TEXT");
                    if (text != null && text.length() != 0) {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    else {
                        text = getString(R.string.no_track);
                    }
                    setTrackTitle(text);
                }
                else if ("com.fennorex.ajmalmatkhotbamsmoaa.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.fennorex.ajmalmatkhotbamsmoaa.broadcast.ERROR".equals(action)) {
                    // Error messages from the service replace the title; a broadcast without a
                    // message leaves the title as it is.
                    final String errorMessage = intent.getStringExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }
    /**
     * Registered in onStart and unregistered in onStop for the two SetRingtoneService actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.fennorex.ajmalmatkhotbamsmoaa.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.fennorex.ajmalmatkhotbamsmoaa.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    /**
     * Reconciles each row's cache entry with the files on disk and with the player, off the UI
     * thread. doInBackground returns whether anything changed, and onPostExecute redraws the rows
     * only then. The loops check isCancelled, so the cancel in onStop ends them early.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio93486 activity;
        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both settings are read once per run, not once per item.
                boolean deleteEnabled = CacheSettings.isDeleteEnabled();
                boolean queueItems = CacheSettings.isResumeDownloadsEnabled();
                if (activity.audioService != null) {
                    boolean isSame = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // With another playlist in the service, AudioItem.empty() is compared instead
                    // of the service's current item.
                    AudioItem currentItem = isSame ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A downloaded flag is cleared unless deleting is enabled and the
                                // file is actually present in the cache.
                                if (cacheItem.downloaded && !(deleteEnabled && activity.isCached(url))) {
                                    activity.audioCacheService.setItemFlag(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With resume enabled, entries left QUEUED are downloaded again,
                                // but only when the item is cacheable and not a live stream.
                                if (queueItems && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isSame || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track gets its live state: STREAMING or PLAYING while
                            // playing, PAUSED while paused. Other states leave its entry as it is.
                            if (isSame && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the downloaded flags are reconciled.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.containsItem(url) && activity.audioCacheService.getItem(url).downloaded
                                    && !(deleteEnabled && activity.isCached(url))) {
                                activity.audioCacheService.setItemFlag(url, false);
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
            // doInBackground always returns a Boolean, so the cast and unboxing here cannot fail;
            // a cancelled task skips the redraw.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * Inflates the music controls, wires every control to onClick, and sets up the list. It
     * restores any saved dialog and status state, then picks where the playlist comes from: the
     * manager (load, or wait for work already running) or a direct build from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio93486_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps its own root id instead of taking the stub's.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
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
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain the recycler view; it is used without a null check here and in
        // several methods below.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appId == -1) {
            appId = AppUtils.getAppId(this);
        }
        // True when recreation happens while track info was loading or showing; it decides the
        // maximum age passed to loadPlaylist below.
        boolean needFetch = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            needFetch = (pendingTrackItem != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The title view is filled right away, before any broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        startPending = false;
        // If the manager is already loading or expanding, for example after a rotation mid-work,
        // no second request is started; its broadcast will deliver the playlist.
        if (!Audio93486_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio93486_track_types, R.array.Audio93486_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // When a track-info dialog is being restored, the maximum age passed is 0 instead of
                // one day.
                loadPlaylist(!showingTrackInfo && !needFetch ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // A playlist that is not expandable is built directly and synchronously from the
                // resource arrays, so the list can be filled right away.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio93486/playlist_525298_550641_93486";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio93486_track_files, R.array.Audio93486_track_titles, R.array.Audio93486_track_descriptions, R.array.Audio93486_track_types);
                resourceBuilder.autoMode = Playlist.AutoMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        }
        else {
            // After recreation these flags were restored from the bundle; on a fresh start they
            // are computed here.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio93486_track_types, R.array.Audio93486_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The spinner comes back when an expand is still running from before.
            if (Audio93486_PlaylistManager.isExpanding(this)) {
                showProgressIndicator();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, bannerLayout);
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to use the toolbar theme's active color until
        // onToolbarSwatchReady passes a real one.
        applyThemeColors(-1);
    }
    /**
     * The info dialog's view is kept in trackInfoView, because onPrepareDialog fills it on every
     * showing. Cancelling the progress dialog cancels the running task and removes the dialog, so
     * the next request creates it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface di) {
                            // Only acts when a task is running; otherwise the cancel just closes
                            // the dialog.
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    });
                    break;
                }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
    /**
     * Managed dialogs call this each time they are shown, including when the activity restores
     * them. The info dialog shows each section's heading, divider and text only when that value is
     * non-empty. The progress dialog starts the metadata fetch from pendingTrackItem, which is how
     * a fetch restarts after recreation.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    }
                    else {
                        // A missing title shows a placeholder instead of an empty line.
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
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
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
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
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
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
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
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
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the dialog is laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Live streams use the remote task, unless this uri failed last time, in which case
            // empty info is shown at once. Other tracks read their tags, from an asset file
            // descriptor when the track is an asset and from the uri otherwise. With no pending
            // item the dialog closes with an error toast.
            final AudioItem track = pendingTrackItem;
            if (track != null) {
                if (track.type.isLiveStream()) {
                    if (isDifferentHtml(track.uri)) {
                        pendingTrackItem = track;
                        MetadataTask.Callback shoutcastListener = new MetadataTask.Callback() {
                            @Override
                            public void onMetadataReceived(String source, TrackMetadata metadata) {
                                // showTrackInfo posts to the handler itself, so this callback can
                                // pass the metadata straight on.
                                showTrackInfo(track, metadata);
                            }
                            @Override
                            public void onMetadataError(String source, String html) {
                                // Recording the uri makes isDifferentHtml false for it, so the
                                // next request for this stream skips the network.
                                lastErrorHtml = track.uri;
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            Toast.makeText(Audio93486.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                            @Override
                            public void onMetadataCanceled(String source) {
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        RemoteTrackInfoTask shoutcastTask = new RemoteTrackInfoTask(shoutcastListener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(track.uri);
                    }
                    else {
                        showTrackInfo(track, TrackMetadata.empty());
                    }
                }
                else {
                    // Re-setting the pending item marks the fetch as in progress until a callback
                    // clears it.
                    pendingTrackItem = track;
                    MetadataTask.Callback tagsListener = new MetadataTask.Callback() {
                        @Override
                        public void onMetadataReceived(String source, final TrackMetadata metadata) {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        hideProgressIndicator();
                                        // The tag description is preferred over the track title as
                                        // the heading; the stream statistics stay empty for files.
                                        trackInfoTitle = metadata.getDescription().length() > 0 ? metadata.getDescription() : track.title;
                                        trackInfoArtist = metadata.artist;
                                        trackInfoAlbum = metadata.album;
                                        trackInfoYear = metadata.year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = track.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                        @Override
                        public void onMetadataError(String source, String html) {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        Toast.makeText(Audio93486.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                        @Override
                        public void onMetadataCanceled(String source) {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    if (track.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(tagsListener);
                        trackInfoTask = assetTask;
                        try {
                            String uri = track.uri;
                            // After a restore the playlist may still be loading; this screen's
                            // tracks are in its own folder.
                            String folder = (playlist != null) ? playlist.folder : "Audio93486";
                            // Example: folder "tracks" and uri "a.mp3" give "tracks/a.mp3"; a null
                            // or empty folder uses the uri alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            // openFd throws when the asset cannot be opened. The catch below then
                            // shows the dialog with empty metadata instead of an error toast.
                            assetTask.execute(getAssets().openFd(path));
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        hideProgressIndicator();
                                        showTrackInfo(track, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        FileTrackInfoTask fileTask = new FileTrackInfoTask(tagsListener);
                        trackInfoTask = fileTask;
                        fileTask.execute(track.uri);
                    }
                }
            }
            else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        Toast.makeText(Audio93486.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }
    /**
     * Share is forced onto the toolbar as an icon when enabled and removed otherwise. Refresh is
     * kept only for expandable playlists, and a progress request made before the menu existed is
     * applied now that the item can be found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                showProgressIndicator();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    /**
     * Cancels any metadata fetch so no callback shows dialogs on a finished activity, and drops
     * the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        // The blink reposts itself and would keep this activity alive.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        audioService = null;
    }
    /**
     * Share builds its text from the service's now-playing text and public uri when the player is
     * prepared, otherwise from the local current track, and falls back to the app name. Refresh
     * saves the scroll row, then expands again. The repeat items act only when a playlist exists;
     * otherwise they fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;
        switch (item.getItemId()) {
            case R.id.share:
                {
                    String shareText = "";
                    // "no_track" is never shared as a title, though the uri can still be appended.
                    if (audioService != null && audioService.isPrepared()) {
                        String nowPlaying = audioService.getNowPlayingText();
                        if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, nowPlaying);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.hasPublicUri()) {
                            if (shareText.length() > 0) {
                                shareText = shareText + " ";
                            }
                            shareText = shareText + currentItem.uri;
                        }
                    }
                    else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = describeTrack(playlist.getCurrentItem());
                    }
                    String text = shareText.length() == 0
                            ? getString(R.string.listening_to, AppUtils.getAppName(this, appId)) : shareText;
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("text/plain");
                    share.putExtra(Intent.EXTRA_TEXT, text);
                    startActivity(share);
                    consumed = true;
                    break;
                }
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                consumed = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                consumed = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                    break;
                }
                consumed = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                    break;
                }
                consumed = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                    break;
                }
                consumed = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            default:
                consumed = false;
                break;
        }
        return consumed || super.onOptionsItemSelected(item);
    }
    /**
     * Saving here keeps the scroll row and player state even if the process is killed after the
     * pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }
    /**
     * Checks the submenu entries that match the stored modes; any mode other than SEQUENTIAL
     * checks "shuffle on".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu sub = shuffle.getSubMenu();
            if (sub != null) {
                MenuItem item = sub.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu sub = repeat.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId;
                switch (mode) {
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
                MenuItem item = sub.findItem(checkedId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    /**
     * Returning from the write-settings screen: if writing is now allowed and a request is
     * pending, it continues to the storage-permission step; otherwise the request is dropped. The
     * result code is not consulted, only the current grant.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    requestStorageAndSetRingtone(pendingPermissionType, pendingPermissionTrack);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * The request code is the group id given in requestStorageAndSetRingtone. The pending fields
     * are cleared after every result, so setAsRingtone must read pendingPermissionTrack before
     * that happens.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_GROUP:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_GROUP:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_GROUP:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }
    /**
     * Coming back to a stopped screen: an expanded playlist is expanded again from the resources,
     * and a saved one is reloaded if it is no older than a day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio93486_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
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
        super.onResume();
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * Every key written here is read back in onCreate under the same name; renaming one side alone
     * loses that state.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastErrorHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the last stored value is saved.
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressActive);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }
    /**
     * Binds the audio service once per start cycle, guarded by bindRequested, and binds the cache
     * service on every start. It registers the three receivers only when missing, then syncs the
     * seek bar with whatever service is already connected.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The START action is used only for binding; bindService does not deliver it to
            // onStartCommand.
            Intent serviceIntent = new Intent("com.fennorex.ajmalmatkhotbamsmoaa.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound unconditionally, matched by the unconditional unbind in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fennorex.ajmalmatkhotbamsmoaa.broadcast.STATE_CHANGED");
            filter.addAction("com.fennorex.ajmalmatkhotbamsmoaa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fennorex.ajmalmatkhotbamsmoaa.broadcast.POSITION_CHANGED");
            filter.addAction("com.fennorex.ajmalmatkhotbamsmoaa.broadcast.TRACK_CHANGED");
            filter.addAction("com.fennorex.ajmalmatkhotbamsmoaa.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerAppReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fennorex.ajmalmatkhotbamsmoaa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fennorex.ajmalmatkhotbamsmoaa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fennorex.ajmalmatkhotbamsmoaa.Audio93486.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fennorex.ajmalmatkhotbamsmoaa.Audio93486.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fennorex.ajmalmatkhotbamsmoaa.Audio93486.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fennorex.ajmalmatkhotbamsmoaa.Audio93486.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fennorex.ajmalmatkhotbamsmoaa.Audio93486.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerAppReceiver(playlistManagerReceiver, filter);
            }
        }
        updateSeekBar();
    }
    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, stops the
     * sync task, releases both bindings and unregisters the receivers. After that no broadcast or
     * connection callback reaches the stopped screen.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio93486_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind still waiting for its connection is released too. The flags are reset so the next
        // onStart binds again.
        if (bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // onStart binds the cache service each time, so it is unbound even before it connected.
        unbindService(cacheConnection);
        cacheConnected = false;
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // View references are dropped so the next start looks them up again, and any spinner is
        // removed.
        trackTitleView = null;
        seekBar = null;
        hideProgressIndicator();
    }
    @Override
    protected void onUserLeaveHint() {
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    /**
     * A background of -1 leaves the controls bar as it is; the foreground color still re-tints the
     * controls.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarBgColor, int foregroundColor) {
        if (toolbarBgColor != -1) {
            toolbarBackgroundColor = toolbarBgColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarBackgroundColor);
            }
        }
        applyThemeColors(foregroundColor);
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    /**
     * Names of the screens treated as parents, read from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    /**
     * Delegates the check to the shared static helper.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.canReachParent(this, "material");
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    /**
     * Takes playlists from the manager after a load or an expand, applies the stored modes,
     * reconciles them with the service and refreshes the list and indicators. A failed load turns
     * into an expand, and an expand error only removes the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.fennorex.ajmalmatkhotbamsmoaa.Audio93486.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playerSynced = true;
                // Computed before the local playlist is replaced. It is false with no service, and
                // true when the service has no playlist or the same playlist as the old local one.
                // Example: the service plays another screen's list, so it is left alone.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    playerSynced = false;
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the playlist over through a static getter, mirroring
                // setPlaylist on the way in.
                Playlist loadedPlaylist = Audio93486_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saves right after loading, then updates the seek bar and resumes the paused
                    // blink, since the playlist may now match the one the service is playing.
                    savePlaylist();
                    if (playerSynced) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.fennorex.ajmalmatkhotbamsmoaa.Audio93486.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.fennorex.ajmalmatkhotbamsmoaa.Audio93486.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playerSynced = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    playerSynced = false;
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio93486_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Unlike after a load, no save is started here; the expand intent already
                    // asked the manager to save after expanding.
                    if (playerSynced) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideProgressIndicator();
            }
            else if ("com.fennorex.ajmalmatkhotbamsmoaa.Audio93486.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.fennorex.ajmalmatkhotbamsmoaa.Audio93486.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // A name that is not a PlaylistStatus constant is ignored.
                    PlaylistStatus status;
                    try {
                        status = PlaylistStatus.valueOf(statusName);
                    }
                    catch (IllegalArgumentException e) {
                        return;
                    }
                    // Only an expand error needs handling here, because expanding is the only step
                    // that shows the spinner.
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideProgressIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
