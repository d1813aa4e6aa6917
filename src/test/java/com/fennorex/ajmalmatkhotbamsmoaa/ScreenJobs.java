/*
 * An abstract Robolectric test of the jobs every audio screen shares. A subclass names its
 * screen's title, the @Before method opens that screen through ScreenDriver, and every test then
 * works the opened screen. The tests cover the track list, the playback controls, shuffle and
 * repeat persistence, the Track info dialog, setting a sound, sharing, Up navigation, ignored
 * broadcasts, recreation and the blinking current time. The protected hooks assertTrackInfoTitle,
 * blinksWhilePlaying and folder let a screen change what is expected. Each screen's asset folder
 * must hold two tracks titled "First track" and "Second track" and a silence1.wav.
 */
package com.fennorex.ajmalmatkhotbamsmoaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Process;
import android.provider.MediaStore;
import android.media.RingtoneManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.TimeUnit;

/**
 * The jobs every screen does, through the screen as the launcher opens it. Each screen's test names
 * its title and adds what is its own.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenJobs {
    protected ScreenDriver driver;

    protected abstract int titleResId();

    /** Checks the title row of an asset's Track info; most screens put the title tag under the track's title. */
    protected void assertTrackInfoTitle(String shown) {
        // The default check only needs the title tag "Quiet", set in trackInfoShowsTheAssetsTags,
        // to appear somewhere in the shown title.
        assertTrue(shown.contains("Quiet"));
    }

    @Before
    public void open() throws Exception {
        driver = new ScreenDriver(titleResId());
    }

    /** The screen's asset folder, named after the screen. */
    protected String folder() {
        // The activity's simple class name doubles as the asset folder, and
        // opensWithItsTracksListed derives the expected screen title from it.
        return driver.screen.getClass().getSimpleName();
    }

    /** Makes the screen's asset unreadable for the tag reader. */
    protected void makeUnreadable(String asset) throws Exception {
        try (AssetFileDescriptor descriptor = driver.host.app.getAssets().openFd(folder() + "/" + asset)) {
            // The shadow reader is keyed by descriptor, start offset and length, the same triple
            // form the asset task is given in TrackInfoTasksTest, so the failure hits only reads
            // of this one asset.
            ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(descriptor.getFileDescriptor(),
                    descriptor.getStartOffset(), descriptor.getLength()), new IllegalArgumentException());
        }
    }

    /** Most screens blink their current time while paused; a few blink it while a track plays. */
    protected boolean blinksWhilePlaying() {
        return false;
    }

    /** Brings playback to where the screen blinks its current time. */
    private void blink() throws Exception {
        // Row 0 starts playback; a screen that blinks while paused is then paused.
        driver.tapRow(0);
        if (!blinksWhilePlaying()) {
            driver.tap(R.id.pause);
        }
    }

    /** Ends the blink that blink() began. */
    private void endBlink() throws Exception {
        // Reverses whatever blink() left: play resumes a paused track, pause stops a playing one.
        driver.tap(blinksWhilePlaying() ? R.id.pause : R.id.play);
    }

    /** Picks Track info for a row and waits until the task has reported and a toast shows. */
    protected void trackInfoUntilToast(int index) throws Exception {
        driver.contextItem(index, R.string.audio_context_menu_track_info);
        // The task reports from a background thread, so the loop waits up to 100 rounds of 10 ms,
        // running the host each round, and stops as soon as any toast exists.
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(10);
            driver.host.run();
        }
    }

    @Test
    public void opensWithItsTracksListed() {
        // For a folder named "Audio93482" the expected title is "Audio " plus "93482".
        assertEquals("Audio " + folder().substring("Audio".length()), driver.screen.getTitle().toString());
        assertEquals(2, driver.list().getAdapter().getItemCount());
        assertEquals("First track", driver.rowTitle(0));
        assertEquals("Second track", driver.rowTitle(1));
    }

    @Test
    public void tappedTrackPlays() throws Exception {
        driver.tapRow(1);
        assertEquals(AudioService.PlaybackState.Playing, driver.host.audio.getState());
        assertEquals("Second track", driver.text(R.id.track_title));
        // TimeFormatter prints whole seconds, so "0:02" means a total length of 2000 to 2999 ms.
        assertEquals("0:02", driver.text(R.id.time_total));
        assertEquals("0:00", driver.text(R.id.time_current));
        assertTrue(((SeekBar) driver.screen.findViewById(R.id.seekbar)).isEnabled());
        assertTrue(driver.shown(R.id.pause));
        assertFalse(driver.shown(R.id.play));
    }

    @Test
    public void controlsPausePlayMoveAndStop() throws Exception {
        driver.tapRow(0);
        driver.tap(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, driver.host.audio.getState());
        assertTrue(driver.shown(R.id.play));
        driver.tap(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, driver.host.audio.getState());
        driver.tap(R.id.next);
        assertEquals("Second track", driver.host.audio.getCurrentItem().title);
        driver.tap(R.id.prev);
        assertEquals("First track", driver.text(R.id.track_title));
        // Stop is an options-menu item; after it the title text is empty and the play button
        // returns.
        driver.option(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, driver.host.audio.getState());
        assertEquals("", driver.text(R.id.track_title));
        assertTrue(driver.shown(R.id.play));
    }

    @Test
    public void shuffleAndRepeatSwitchAndPersist() throws Exception {
        // The indicators switch a mode and toast it; the options items below then set both modes
        // explicitly.
        driver.tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        driver.tap(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        driver.option(R.id.repeat_mode_all);
        driver.option(R.id.shuffle_mode_off);
        // The preferences file has a fixed name, and mode 0 opens it private; both modes are
        // stored as enum names.
        android.content.SharedPreferences settings = driver.screen.getSharedPreferences(
                "com.fennorex.ajmalmatkhotbamsmoaa.AudioActivity", 0);
        assertEquals("SEQUENTIAL", settings.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", settings.getString("REPEAT_MODE", null));
        // Tapping a row afterwards shows that playback uses the stored repeat mode.
        driver.tapRow(0);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, driver.host.audio.getRepeatMode());
    }

    @Test
    public void trackInfoShowsTheAssetsTags() throws Exception {
        // The four values are checked below as title, artist, album and year fields of the dialog.
        driver.host.tagAsset(folder() + "/silence1.wav", "Quiet", "Nobody", "Nothing", "2024");
        driver.contextItem(0, R.string.audio_context_menu_track_info);
        // Polls up to about one second for an AlertDialog, since the tags are read off the main
        // thread.
        for (int i = 0; i < 100 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++) {
            Thread.sleep(10);
            driver.host.run();
        }
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Nobody", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Nothing", ((TextView) dialog.findViewById(R.id.album_text)).getText().toString());
        assertEquals("2024", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
        assertTrackInfoTitle(((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        // The row for stream data stays hidden for a file track.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void setAsRingtoneMakesTheTrackTheDefault() throws Exception {
        // With storage permission granted the ringtone is set at once, and the default ringtone
        // must then be the MediaStore row of row 1.
        shadowOf(driver.host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        driver.contextItem(1, R.string.audio_context_menu_ringtone);
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(driver.screen, RingtoneManager.TYPE_RINGTONE);
        try (Cursor row = driver.screen.getContentResolver().query(ringtone, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("Second track", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
        }
    }

    @Test
    public void setAsSoundAsksForMissingPermissions() throws Exception {
        // Without the storage permission the screen asks for it instead of setting the sound.
        driver.contextItem(1, R.string.audio_context_menu_alarm_sound);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(driver.screen).getLastRequestedPermission().requestedPermissions[0]);
        AppOpsManager appOps = (AppOpsManager) driver.screen.getSystemService(Context.APP_OPS_SERVICE);
        // An errored WRITE_SETTINGS mode makes the app count as not allowed to change system
        // settings, so the next attempt shows the dialog asking for that permission.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), driver.screen.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        driver.contextItem(1, R.string.audio_context_menu_notification_sound);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(driver.screen.getString(R.string.write_settings_permission_request),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void shareSendsTheNowPlayingText() throws Exception {
        // The context entry shares the chosen row's title; the options item later shares the track
        // that plays.
        driver.contextItem(1, R.string.audio_context_menu_share);
        Intent sent = shadowOf(driver.screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Second track", sent.getStringExtra(Intent.EXTRA_TEXT));
        driver.tapRow(0);
        driver.option(R.id.share);
        assertEquals("Listening to First track", shadowOf(driver.screen).getNextStartedActivity()
                .getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void upReturnsToTheLauncher() throws Exception {
        // Up starts the launcher and finishes this screen.
        driver.option(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(driver.screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(driver.screen.isFinishing());
    }

    @Test
    public void broadcastsWithoutAKnownStatusAreIgnored() throws Exception {
        driver.tapRow(0);
        String state = "com.fennorex.ajmalmatkhotbamsmoaa.broadcast.STATE_CHANGED";
        // A state broadcast with no state, one with an unknown state, and an error broadcast with
        // an unknown status must all leave the playing screen unchanged.
        driver.screen.sendBroadcast(new Intent(state));
        driver.screen.sendBroadcast(new Intent(state).putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.STATE", "Gone"));
        // The error action contains the folder, so each screen listens for its own.
        driver.screen.sendBroadcast(new Intent("com.fennorex.ajmalmatkhotbamsmoaa." + folder() + ".PlaylistManager.broadcast.ERROR")
                .putExtra("com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.STATUS", "GONE"));
        Host.idle();
        assertTrue(driver.shown(R.id.pause));
    }

    @Test
    public void recreatedScreenListsItsTracks() throws Exception {
        // The test reads the list from controller.get() because recreate replaces the activity
        // that driver.screen holds.
        driver.controller.recreate();
        driver.host.run();
        assertEquals(2, ScreenDriver.list(driver.controller.get()).getAdapter().getItemCount());
    }

    @Test
    public void timeShowsAgainWhenTheBlinkEnds() throws Exception {
        blink();
        // Advances the main looper up to four times by 500 ms until the time is hidden; the test
        // must pass whether the loop ends hidden or shown.
        for (int i = 0; i < 4 && driver.shown(R.id.time_current); i++) {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        }
        endBlink();
        assertTrue(driver.shown(R.id.time_current));
    }

    @Test
    public void blinkEndsWithTheScreen() throws Exception {
        blink();
        View time = driver.screen.findViewById(R.id.time_current);
        // After destroy, a further 500 ms of looper time must not toggle the old view, so the
        // blink has to stop with the screen.
        driver.controller.pause().stop().destroy();
        int shown = time.getVisibility();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(shown, time.getVisibility());
    }
}
