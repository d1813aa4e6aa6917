/*
 * Runs the three track-info tasks as a screen does: execute, then Recorder.await polls the main
 * looper until exactly one callback has landed. A loopback HttpServer acts as the stream server;
 * the stream address ends in "/;stream.mp3" and the tests serve "/7.html" on the same host and
 * port, the status page the remote task reads. The file and asset tasks read tags that
 * ShadowMediaMetadataRetriever returns for a path or for a descriptor part, and an exception added
 * for the same source turns the result into an error.
 */
package com.fennorex.ajmalmatkhotbamsmoaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The track-info tasks run as a screen runs them: executed, then heard on the main thread. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    private String stream;

    /** Records the one callback a task makes. */
    static class Recorder implements MetadataTask.Callback {
        /**
         * Names the callback that came; it stays null until one arrives, and a later callback
         * would overwrite it.
         */
        String call;
        String source;
        TrackMetadata metadata;
        String html;

        @Override
        public void onMetadataReceived(String source, TrackMetadata metadata) {
            call = "received";
            this.source = source;
            this.metadata = metadata;
        }

        @Override
        public void onMetadataError(String source, String html) {
            call = "error";
            this.source = source;
            this.html = html;
        }

        @Override
        public void onMetadataCanceled(String source) {
            call = "canceled";
            this.source = source;
        }

        /** Waits for the background work and runs the main looper until the callback came. */
        Recorder await() throws InterruptedException {
            // Waits up to 500 rounds of 10 ms, about five seconds, idling the main looper each
            // round since the callbacks are delivered there; it returns even without a callback so
            // the assertions report the failure.
            for (int i = 0; i < 500 && call == null; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            return this;
        }
    }

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
        // The tests serve "/7.html" on this same host and port.
        stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void serve(String path, String page) {
        server.createContext(path, exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    @Test
    public void liveTaskReadsTheStatusPageOfTheStreamServer() throws Exception {
        // The body's comma-separated fields are read in order as current, online, peak, max and
        // unique listeners and bitrate; everything after the sixth comma, commas included, is the
        // description, and the &amp; entity is decoded.
        serve("/7.html", "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,40,100,9,128,Band &amp; Singer - Song, live</body></html>");
        Recorder recorder = new Recorder();
        new RemoteTrackInfoTask(recorder).execute(stream);

        TrackMetadata metadata = recorder.await().metadata;
        assertEquals("received", recorder.call);
        assertEquals(stream, recorder.source);
        assertEquals(12, metadata.currentListeners);
        assertEquals(1, metadata.online);
        assertEquals(40, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(9, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("Band & Singer - Song, live", metadata.getDescription());
    }

    @Test
    public void liveTaskReportsAPageThatIsNoStatusPageAndAMissingPage() throws Exception {
        String page = "<html><body><h1>Icecast status</h1></body></html>";
        serve("/7.html", page);
        Recorder recorder = new Recorder();
        new RemoteTrackInfoTask(recorder).execute(stream);
        // A page without the fields is an error that hands back the page itself.
        assertEquals("error", recorder.await().call);
        assertEquals(page, recorder.html);

        // With the context removed the server answers 404, which is an error with no page text.
        server.removeContext("/7.html");
        Recorder missing = new Recorder();
        new RemoteTrackInfoTask(missing).execute(stream);
        assertEquals("error", missing.await().call);
        assertNull(missing.html);
    }

    @Test
    public void cancelledLiveTaskCallsTheCancelMethod() throws Exception {
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch answer = new CountDownLatch(1);
        // The handler holds the request until released or for five seconds, so the task is still
        // waiting on it when cancel is called.
        server.createContext("/7.html", exchange -> {
            asked.countDown();
            try {
                answer.await(5, TimeUnit.SECONDS);
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] body = "<body>1,1,1,1,1,64,x</body>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        Recorder recorder = new Recorder();
        RemoteTrackInfoTask task = new RemoteTrackInfoTask(recorder);
        task.execute(stream);
        // Cancelling only after the request reached the server makes this a cancel during the
        // background work.
        asked.await(5, TimeUnit.SECONDS);
        task.cancel(true);
        // Releasing the server lets the background work finish, and the callback must still report
        // the cancel.
        answer.countDown();

        assertEquals("canceled", recorder.await().call);
        assertEquals(stream, recorder.source);
    }

    @Test
    public void fileTaskReadsTheTagsOrReportsAnUnreadableFile() throws Exception {
        String path = folder.newFile("track.mp3").getAbsolutePath();
        // The metadata is keyed by the path string the task is given.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Recorder recorder = new Recorder();
        new FileTrackInfoTask(recorder).execute(path);
        assertTags(recorder.await());

        // An exception added for the same path makes the next read fail, which must be reported as
        // an error for that path.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException());
        Recorder unreadable = new Recorder();
        new FileTrackInfoTask(unreadable).execute(path);
        assertEquals("error", unreadable.await().call);
        assertEquals(path, unreadable.source);
    }

    @Test
    public void assetTaskReadsTheTagsOfTheDescriptorsPart() throws Exception {
        File file = folder.newFile("asset.mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        // The descriptor covers bytes 16 to 47 of the 64-byte file.
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 16, 32);
        // Tags are registered only for the descriptor with offset 16 and length 32, so they come
        // back only if the task reads that part and not the whole file.
        DataSource part = DataSource.toDataSource(asset.getFileDescriptor(), 16, 32);
        ShadowMediaMetadataRetriever.addMetadata(part, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(part, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(part, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(part, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Recorder recorder = new Recorder();
        new AssetInfoTask(recorder).execute(asset);
        assertTags(recorder.await());
    }

    private static void assertTags(Recorder recorder) {
        assertEquals("received", recorder.call);
        // For a file track the description is the title tag.
        assertEquals("Song", recorder.metadata.getDescription());
        assertEquals("Singer", recorder.metadata.artist);
        assertEquals("Album", recorder.metadata.album);
        assertEquals("1999", recorder.metadata.year);
    }
}
