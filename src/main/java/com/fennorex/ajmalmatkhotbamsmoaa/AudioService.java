/*
 * onStartCommand always handles pause and stop, but handles play, next and previous only once a
 * screen has set a playlist. startTrack is the one path that loads a track: it resets or creates
 * the player, broadcasts Preparing, the track change and the now-playing text, then prepares
 * asynchronously. onPrepared seeks to startIndex and either plays or waits paused, depending on
 * autoPlay. Every state change is copied into the playlist and broadcast. A finished track
 * advances the list and loads the next one, and a player error stops playback and broadcasts a
 * message.
 */
package com.fennorex.ajmalmatkhotbamsmoaa;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * The playback service every screen binds to and drives. It holds the playlist a screen hands it
 * and plays the list's current track with one MediaPlayer: asset tracks from the playlist's asset
 * folder, files and URLs by their path. The screens start it with the actions of the get…Action()
 * methods and follow it through its broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from startTrack until onPrepared; Paused also covers a track told to pause
     * while it was still preparing.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PLAY = "com.fennorex.ajmalmatkhotbamsmoaa.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.fennorex.ajmalmatkhotbamsmoaa.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.fennorex.ajmalmatkhotbamsmoaa.audio.action.STOP";
    private static final String ACTION_NEXT = "com.fennorex.ajmalmatkhotbamsmoaa.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.fennorex.ajmalmatkhotbamsmoaa.audio.action.PREVIOUS";
    /**
     * Optional on PLAY; without it the playlist's current index is played.
     */
    private static final String EXTRA_TRACK_INDEX = "com.fennorex.ajmalmatkhotbamsmoaa.extra.TRACK_INDEX";

    private static final String BROADCAST_STATE_CHANGED = "com.fennorex.ajmalmatkhotbamsmoaa.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "com.fennorex.ajmalmatkhotbamsmoaa.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.fennorex.ajmalmatkhotbamsmoaa.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.fennorex.ajmalmatkhotbamsmoaa.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.fennorex.ajmalmatkhotbamsmoaa.broadcast.ERROR";
    private static final String EXTRA_STATE = "com.fennorex.ajmalmatkhotbamsmoaa.extra.STATE";
    /**
     * Always carries PlayerType.STREAM's ordinal, whatever kind of track is loaded.
     */
    private static final String EXTRA_PLAYER_TYPE = "com.fennorex.ajmalmatkhotbamsmoaa.extra.PLAYER_TYPE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.fennorex.ajmalmatkhotbamsmoaa.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "com.fennorex.ajmalmatkhotbamsmoaa.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.fennorex.ajmalmatkhotbamsmoaa.extra.ERROR_MESSAGE";

    /**
     * Where the next track that is prepared starts, in milliseconds; used once. The screens set 0
     * whenever they hand over a list or act on a track, so that it starts at the beginning.
     */
    public int startIndex;

    /**
     * Set by a bound screen through setPlaylist; until then play, next and previous are ignored.
     */
    private Playlist playlist;
    /**
     * Created for the first track, reset and reused for later ones, and released only in
     * onDestroy.
     */
    private MediaPlayer player;
    /** The track loaded into the player, which the playlist's current index may no longer name. */
    private AudioItem currentItem;
    /** The asset folder of the loaded track: screens name their assets alike in their own folders. */
    private String currentFolder;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * False from startTrack or stop until onPrepared; meanwhile getPosition and getDuration return
     * -1 and seekTo does nothing.
     */
    private boolean prepared;
    /**
     * Whether the track being prepared starts playing once it is ready, or waits paused. The play,
     * next and previous actions and the end of a track set it; pause clears it, and so do the
     * screens when they hand over a list, so that a handover starts nothing by itself.
     */
    private boolean autoPlay;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder built around this service, and a screen calls the
        // public methods below through it.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and leaves playback as it is.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (playlist != null) {
            if (ACTION_PLAY.equals(action)) {
                play(intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex()));
            } else if (ACTION_NEXT.equals(action)) {
                // Next and previous always reload, even when they land on the loaded track,
                // because they skip play()'s same-track check.
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                startTrack();
            } else if (ACTION_PREVIOUS.equals(action)) {
                playlist.previous();
                startTrack();
            }
        }
        // NOT_STICKY: if the process is killed, the service is not recreated until something
        // starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    /**
     * Plays the track at index. The loaded track goes on where it is (a paused one resumes); any
     * other track is loaded. The play button sends the list's current index, -1 when no track is
     * selected: that starts the first track.
     */
    private void play(int index) {
        // Any invalid index, such as -1, becomes 0.
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        AudioItem item = playlist.getItem(index);
        // Resuming needs all of these: the same kind and uri, and the same asset folder, since one
        // asset name in another screen's folder is another file. The player must also be prepared
        // and the state not Stopped. A track still preparing fails the prepared test and is loaded
        // again from the start.
        if (item != null && item.isSameAs(currentItem) && playlist.folder.equals(currentFolder) && prepared
                && state != PlaybackState.Stopped) {
            // A Playing track is left alone; only a Paused one is restarted here.
            if (state == PlaybackState.Paused) {
                autoPlay = true;
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        // The index is set first because startTrack reads the track from the playlist, not from
        // index.
        playlist.setCurrentIndex(index);
        startTrack();
    }

    /** Loads the playlist's current track and plays it once prepared; with none, playback stops. */
    private void startTrack() {
        AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
        if (item == null) {
            stop();
            return;
        }
        // These record what was loaded, so play() can still compare after the playlist's index or
        // folder changes.
        currentItem = item;
        currentFolder = playlist.folder;
        prepared = false;
        // Every load plays when ready unless pause() or setAutoPlay(false) clears this before
        // onPrepared.
        autoPlay = true;
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        } else {
            // reset returns a used player to its idle state, the only state in which setDataSource
            // is allowed.
            player.reset();
        }
        // The state is already Preparing when receivers of the next two broadcasts query the
        // service.
        setState(PlaybackState.Preparing);
        sendBroadcast(broadcastIntent(BROADCAST_TRACK_CHANGED));
        sendBroadcast(broadcastIntent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
        try {
            if (item.isAsset()) {
                AssetFileDescriptor descriptor = getAssets().openFd(
                        playlist.folder.length() > 0 ? playlist.folder + "/" + item.uri : item.uri);
                // An asset is a slice of the APK, so its offset and length go along with the
                // descriptor.
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                        descriptor.getLength());
                // The descriptor may be closed once setDataSource has returned.
                descriptor.close();
            } else {
                player.setDataSource(item.uri);
            }
            // Returns at once; onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException e) {
            // Only an IOException from opening or setting the source ends here; failures during
            // preparing arrive in onError.
            fail();
        }
    }

    private void pause() {
        // Cleared even when not playing, so a track still preparing waits paused in onPrepared
        // instead of starting.
        autoPlay = false;
        if (state == PlaybackState.Playing) {
            player.pause();
        }
        // Preparing becomes Paused as well, and onPrepared then keeps it paused; Stopped and
        // Paused stay as they are.
        if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
            setState(PlaybackState.Paused);
        }
    }

    /** Unloads the track; the service then ends unless a screen is bound to it. */
    private void stop() {
        if (player != null) {
            // reset, not release, so the next startTrack reuses the same player.
            player.reset();
        }
        prepared = false;
        autoPlay = false;
        // With no current item, the next play() loads afresh and the now-playing text falls back
        // to the no-track string.
        currentItem = null;
        setState(PlaybackState.Stopped);
        sendBroadcast(broadcastIntent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
        stopSelf();
    }

    /**
     * A track that cannot be played stops playback. The reason is sent after the Stopped state,
     * so that a screen's title shows it rather than the blank that Stopped leaves.
     */
    private void fail() {
        // The message is built before stop() clears currentItem, which nameOf reads.
        String message = getString(R.string.unable_to_play_track, nameOf(currentItem));
        stop();
        sendBroadcast(broadcastIntent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        // Only a positive offset seeks; for example, startIndex 90000 starts the track 90 seconds
        // in.
        if (startIndex > 0) {
            mediaPlayer.seekTo(startIndex);
        }
        startIndex = 0;
        // With autoPlay false, a track still Preparing waits as Paused, and one already paused by
        // pause() keeps that state.
        if (autoPlay) {
            mediaPlayer.start();
            setState(PlaybackState.Playing);
        } else if (state == PlaybackState.Preparing) {
            setState(PlaybackState.Paused);
        }
    }

    /** The end of a track moves on by the playlist's repeat and shuffle modes. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.END_OF_TRACK);
        }
        // Without a playlist, startTrack finds no item and stops.
        startTrack();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The state is copied into the playlist so the list carries it along with its tracks.
            playlist.playbackState = newState;
        }
        sendBroadcast(broadcastIntent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, PlayerType.STREAM.ordinal()));
    }

    /** The screens' receivers filter on CATEGORY_DEFAULT. */
    private static Intent broadcastIntent(String action) {
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
    }

    private static String nameOf(AudioItem item) {
        // An empty title counts as none; for example, title "" and uri "a.mp3" give "a.mp3".
        return item.title != null && item.title.length() > 0 ? item.title : item.uri;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Only the list is swapped: the loaded track keeps playing until the next load, and play()
        // compares against the new list's folder.
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True once the loaded track is prepared: its duration and position are known. */
    public boolean isPrepared() {
        return prepared;
    }

    /** The loaded track comes over the network rather than from the device. */
    public boolean isStreaming() {
        // URL and LIVE_STREAM count as streaming; ASSET and FILE do not.
        return currentItem != null && (currentItem.type == AudioItem.Kind.URL || currentItem.type.isLiveStream());
    }

    /** The loaded track's title (its uri when it has none), or the no-track text. */
    public String getNowPlayingText() {
        return currentItem != null ? nameOf(currentItem) : getString(R.string.no_track);
    }

    /** Milliseconds into the loaded track, -1 when none is prepared. */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** The loaded track's length in milliseconds, -1 when none is prepared. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        // A seek before the track is prepared is dropped, not remembered; startIndex is the way to
        // start a track part-way in.
        if (prepared) {
            player.seekTo(millis);
            sendBroadcast(broadcastIntent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, millis));
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // With no list, the defaults are SEQUENTIAL and OFF.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // The mode lives on the list, not on the service, so it is dropped when no list is set.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }
}
