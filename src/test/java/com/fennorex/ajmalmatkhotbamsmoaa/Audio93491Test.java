/*
 * Runs the inherited tests, expecting the track's own title and blinking while playing. It adds
 * two failure cases: an unreadable file, and a live stream whose Shoutcast status page answers
 * 404. An in-process HttpServer counts requests, to show that a second track-info request opens
 * the dialog without fetching again.
 */
package com.fennorex.ajmalmatkhotbamsmoaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/** Audio93491's jobs, through the screen as the launcher opens it. */
public class Audio93491Test extends ScreenJobs {

    @Override
    protected int titleResId() {
        return R.string.Audio93491_activity_title;
    }

    @Override
    protected boolean blinksWhilePlaying() {
        return true;
    }

    /** Audio93491TagsCallback shows the track's own title: a path past it would add the title tag "Quiet". */
    @Override
    protected void assertTrackInfoTitle(String shown) {
        assertEquals("First track", shown);
    }

    @Test
    public void trackInfoThatCannotBeReadSaysSo() throws Exception {
        makeUnreadable("silence2.wav");
        trackInfoUntilToast(1);
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(driver.screen).getDialogById(3));
    }

    @Test
    public void streamWhoseStatusCannotBeReadIsNotFetchedAgain() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        AtomicInteger fetches = new AtomicInteger();
        server.createContext("/7.html", exchange -> {
            fetches.incrementAndGet();
            // A length of -1 sends the 404 with no body. HttpURLConnection then throws from
            // getInputStream, so RemoteTrackInfoTask returns null.
            exchange.sendResponseHeaders(404, -1);
        });
        server.start();
        try {
            AudioItem stream = (AudioItem) ((AudioListAdapter) driver.list().getAdapter()).getItem(0);
            // Item 0 becomes a live stream pointing at the local server, so its track info goes
            // through the status-page fetch.
            stream.type = AudioItem.Kind.LIVE_STREAM;
            stream.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
            trackInfoUntilToast(0);
            assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
            driver.contextItem(0, R.string.audio_context_menu_track_info);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals("First track", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
            // Exactly one request in total: the second track-info request showed the dialog
            // without fetching again.
            assertEquals(1, fetches.get());
        } finally {
            // stop(0) frees the port at once, even when an assertion has failed.
            server.stop(0);
        }
    }
}
