/*
 * Tests the playback service under Robolectric, with ShadowMediaPlayer standing in for the player
 * and every track lasting TRACK_MILLIS. Setup binds through the service's binder, gives it a
 * three-track playlist, and registers a receiver that flattens each broadcast into an "ACTION" or
 * "ACTION=extra" string in received. Tests send intents through the controller and idle the main
 * looper, so player callbacks and broadcasts run. They then compare the drained strings and read
 * state back through the service and the playlist. Advancing the looper clock by a track's length
 * plays it to its end, which drives the repeat-mode checks.
 */
package com.fennorex.ajmalmatkhotbamsmoaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.fennorex.ajmalmatkhotbamsmoaa.AudioService.PlaybackState;
import com.fennorex.ajmalmatkhotbamsmoaa.Playlist.RepeatMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Binds the service and drives it with intents, as a screen does. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String PREFIX = "com.fennorex.ajmalmatkhotbamsmoaa.";
    /**
     * Length every fake track reports. Idling the looper by this many milliseconds plays a track
     * to completion.
     */
    private static final int TRACK_MILLIS = 1000;

    private Application app;
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    /**
     * Filled by the receiver on the main thread and drained by broadcasts().
     */
    private final List<String> received = new ArrayList<>();

    @Before
    public void bindWithThreeTracks() {
        app = RuntimeEnvironment.getApplication();
        // The same START intent builds the controller and is passed to onBind.
        Intent start = new Intent(PREFIX + "audio.action.START", null, app, AudioService.class);
        controller = Robolectric.buildService(AudioService.class, start).create();
        // The service a bound screen reaches through the binder's serviceRef.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).serviceRef.get();
        List<AudioItem> items = new ArrayList<>();
        for (String name : new String[] {"A", "B", "C"}) {
            String path = "/sdcard/" + name + ".mp3";
            // MediaInfo takes a duration and a preparation delay. With a delay of 0, prepare
            // finishes as soon as the looper runs, so a PLAY goes to Playing within one idle.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
            items.add(new AudioItem(path, name, "", AudioItem.Kind.FILE));
        }
        playlist = new Playlist("Audio93482/playlist_1", "Audio93482", items);
        service.setPlaylist(playlist);
        // Start at index 0 with autoplay off; each test starts playback itself.
        service.startIndex = 0;
        service.setAutoPlay(false);

        // Registered as the screens register theirs.
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED",
                "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        // An intent that carries categories only matches a filter holding all of them. Adding the
        // default category lets such broadcasts through, and intents with no category match either
        // way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the short action name, such as "STATE_CHANGED".
                String action = intent.getAction().substring((PREFIX + "broadcast.").length());
                // Extras are appended in this fixed order, so a broadcast carrying several would
                // read "ACTION=a=b".
                for (String extra : new String[] {"STATE", "NOW_PLAYING_TEXT", "SEEK_POSITION", "ERROR_MESSAGE"}) {
                    if (intent.hasExtra(PREFIX + "extra." + extra)) {
                        action += "=" + intent.getExtras().get(PREFIX + "extra." + extra);
                    }
                }
                received.add(action);
            }
        }, filter);
    }

    private void send(String action, int index) {
        // withIntent swaps the controller's intent, and startCommand delivers it with flags 0 and
        // start id 1. TRACK_INDEX picks the track a PLAY starts from.
        controller.withIntent(new Intent(action, null, app, AudioService.class)
                .putExtra(PREFIX + "extra.TRACK_INDEX", index)).startCommand(0, 1);
        // Lets preparation, start and the resulting broadcasts run before the caller checks them.
        ShadowLooper.idleMainLooper();
    }

    /** The broadcasts received since the last call, as "ACTION" or "ACTION=extra". */
    private List<String> broadcasts() {
        // Copies the list, then clears it, so each check sees only what arrived since the previous
        // call.
        List<String> copy = new ArrayList<>(received);
        received.clear();
        return copy;
    }

    @Test
    public void playPauseResumeSeekNextPreviousStop() {
        send(service.getPlayAction(), 0);
        assertEquals(List.of("STATE_CHANGED=Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED=A",
                "STATE_CHANGED=Playing"), broadcasts());
        assertEquals("A", service.getNowPlayingText());
        assertEquals(TRACK_MILLIS, service.getDuration());
        assertSame(PlaybackState.Playing, playlist.playbackState);

        send(service.getPauseAction(), 0);
        send(service.getPlayAction(), 0);
        assertEquals(List.of("STATE_CHANGED=Paused", "STATE_CHANGED=Playing"), broadcasts());

        // seekTo is a direct call, so the looper is idled by hand for its broadcast.
        service.seekTo(400);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("POSITION_CHANGED=400"), broadcasts());
        assertEquals(400, service.getPosition());

        // From track 0, next goes to 1. One prev returns to 0, and a second prev wraps to the last
        // item, 2.
        send(service.getNextAction(), 0);
        assertSame(playlist.getItem(1), service.getCurrentItem());
        send(service.getPrevAction(), 0);
        send(service.getPrevAction(), 0);
        assertSame(playlist.getItem(2), service.getCurrentItem());
        assertEquals(PlaybackState.Playing, service.getState());
        // Drains the track-change broadcasts without checking them.
        broadcasts();

        send(service.getStopAction(), 0);
        assertEquals(List.of("STATE_CHANGED=Stopped", "NOW_PLAYING_TEXT_CHANGED=No track"), broadcasts());
        assertFalse(service.isPrepared());
        // After stop the position reads -1 and the player is no longer prepared.
        assertEquals(-1, service.getPosition());
    }

    /** ALL_TRACKS wraps from the last track, ONE_TRACK plays it again, OFF stops after the last. */
    @Test
    public void endOfTrackAdvancesByRepeatMode() {
        service.setRepeatMode(RepeatMode.ALL_TRACKS);
        // Starts on the last track, index 2. Once it ends, ALL_TRACKS wraps to index 0 and keeps
        // playing.
        send(service.getPlayAction(), 2);
        ShadowLooper.idleMainLooper(TRACK_MILLIS, TimeUnit.MILLISECONDS);
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertEquals(PlaybackState.Playing, service.getState());

        service.setRepeatMode(RepeatMode.ONE_TRACK);
        broadcasts();
        // ONE_TRACK replays item 0 through the full Preparing to Playing sequence.
        ShadowLooper.idleMainLooper(TRACK_MILLIS, TimeUnit.MILLISECONDS);
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertEquals(List.of("STATE_CHANGED=Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED=A",
                "STATE_CHANGED=Playing"), broadcasts());

        service.setRepeatMode(RepeatMode.OFF);
        // With OFF, starting at 1: the first track end moves to 2, and the second stops playback
        // and resets the playlist's index to -1.
        send(service.getPlayAction(), 1);
        ShadowLooper.idleMainLooper(TRACK_MILLIS, TimeUnit.MILLISECONDS);
        assertSame(playlist.getItem(2), service.getCurrentItem());
        ShadowLooper.idleMainLooper(TRACK_MILLIS, TimeUnit.MILLISECONDS);
        assertEquals(PlaybackState.Stopped, service.getState());
        assertEquals(-1, playlist.getCurrentIndex());
    }

    /** The player refuses the source: playback stops, then the screens get the reason. */
    @Test
    public void unplayableTrackStopsWithError() {
        // Setting this data source throws, so B never prepares.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/sdcard/B.mp3"), new IOException("unreadable"));
        send(service.getPlayAction(), 1);
        // The stop and the now-playing reset are broadcast before the error message.
        assertEquals(List.of("STATE_CHANGED=Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED=B",
                "STATE_CHANGED=Stopped", "NOW_PLAYING_TEXT_CHANGED=No track", "ERROR=Unable to play B"),
                broadcasts());
        assertEquals(PlaybackState.Stopped, service.getState());
    }

    /** Screens name their assets alike in their own folders: another folder's track is loaded, not resumed. */
    @Test
    public void sameAssetNameInAnotherFolderIsLoaded() {
        // Asset tracks open as file descriptors rather than registered paths, so a provider gives
        // every source the track length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        for (String folder : new String[] {"Audio93482", "Audio93484"}) {
            // The second argument is what getNowPlayingText reports, here the folder name.
            List<AudioItem> items = List.of(new AudioItem("silence1.wav", folder, "", AudioItem.Kind.ASSET));
            service.setPlaylist(new Playlist(folder + "/playlist", folder, new ArrayList<>(items)));
            send(service.getPlayAction(), 0);
        }
        // The second folder's text shows that its track was loaded instead of the first one being
        // resumed.
        assertEquals("Audio93484", service.getNowPlayingText());
        assertEquals(PlaybackState.Playing, service.getState());
    }
}
