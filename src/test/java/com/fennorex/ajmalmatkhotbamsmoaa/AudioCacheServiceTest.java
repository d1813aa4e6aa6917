/*
 * Tests the audio cache service end to end under Robolectric. Each test either sends intents
 * straight to onStartCommand or calls the service through its binder, then runs the helper
 * services it started by hand and checks broadcasts, item states and files on disk. A local HTTP
 * server on a free port serves three paths: a normal audio reply, a slow reply that pauses after
 * its first chunk until the test lets it go on, and a reply typed as HTML. The two latches link
 * the server thread and the test thread: firstChunkSent says the slow download has begun, and
 * release lets the server finish.
 */
package com.fennorex.ajmalmatkhotbamsmoaa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.fennorex.ajmalmatkhotbamsmoaa.CacheItem.CacheState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Drives AudioCacheService by intents and through its binder, as the screens do, against a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix that every action, extra and broadcast name is built on; the helpers append
     * "AudioCache.action.", "extra." or "AudioCache.broadcast." to it.
     */
    private static final String P = "com.fennorex.ajmalmatkhotbamsmoaa.";
    /**
     * Every reply body is built from these bytes, so a normal reply stored in full is exactly one
     * copy of AUDIO.
     */
    private static final byte[] AUDIO = "ID3 not really audio".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One-shot latches, so each test can make at most one slow request. The server thread counts
     * this one down after its first write; the test or tearDown counts down release.
     */
    private final CountDownLatch firstChunkSent = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Written on the server's handler thread and read on the test thread, so it is volatile.
     */
    private volatile String acceptHeader;
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system choose a free port, and url() reads it back from the address. A
        // backlog of 0 asks for the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> respond(exchange, "audio/mpeg", false));
        server.createContext("/slow.mp3", exchange -> respond(exchange, "audio/mpeg", true));
        server.createContext("/page.mp3", exchange -> respond(exchange, "text/html; charset=utf-8", false));
        server.start();
        // The service is only created, never started. Tests deliver intents by calling
        // onStartCommand directly.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // Counting down release first frees a slow handler that is still waiting, so it finishes
        // at once instead of blocking for up to five seconds.
        release.countDown();
        server.stop(0);
    }

    /** A slow response sends one chunk, then waits for the test before the rest. */
    private void respond(HttpExchange exchange, String type, boolean slow) throws IOException {
        // Keeps the Accept header of the latest request, so a test can check what the downloader
        // asked for.
        acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
        exchange.getResponseHeaders().set("Content-Type", type);
        // A length of 0 selects chunked encoding. The client cannot know the size ahead of time
        // and reads until the stream closes, which lets the slow reply arrive in two parts.
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(AUDIO);
            // Flushing pushes the first chunk to the client before the pause, so the downloader
            // has data in hand while the server waits.
            out.flush();
            if (slow) {
                firstChunkSent.countDown();
                try {
                    // The wait is bounded, so a test that never releases cannot hang the handler.
                    // After five seconds the second chunk is written anyway.
                    release.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that the catch cleared.
                    Thread.currentThread().interrupt();
                }
                out.write(AUDIO);
            }
        }
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private void send(AudioCacheService target, String action, String extra, String value) {
        // Explicit intent: the action plus the service class, with no data, as a screen would
        // build it.
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(P + "extra." + extra, value);
        // The call bypasses the system, so any service this intent starts only lands in
        // Robolectric's started-service queue until runStartedServices drains it.
        target.onStartCommand(intent, 0, 1);
    }

    /** Runs the services AudioCacheService started, in order, delivering their broadcasts after each. */
    private void runStartedServices() {
        // Pops one started intent at a time and runs it on the test thread. The update clause
        // idles the main looper after each one, so that step's broadcasts are delivered before the
        // next. Services started during a step join the queue and run too, and the loop ends when
        // the queue is empty.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
            String name = i.getComponent().getClassName();
            // Any class that is neither FileDownloader nor AudioCacheSaver is taken to be
            // AudioCacheLoader. Calling onHandleIntent directly keeps the work off the
            // IntentService worker thread.
            if (name.equals(FileDownloader.class.getName()))
                Robolectric.buildService(FileDownloader.class, i).create().get().onHandleIntent(i);
            else if (name.equals(AudioCacheSaver.class.getName()))
                Robolectric.buildService(AudioCacheSaver.class, i).create().get().onHandleIntent(i);
            else
                Robolectric.buildService(AudioCacheLoader.class, i).create().get().onHandleIntent(i);
        }
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times with 10 ms sleeps, about five seconds, idling the main looper each
        // time so work posted from other threads gets handled.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The final check turns a timeout into a test failure.
        assertTrue(condition.getAsBoolean());
    }

    private boolean broadcast(String name) {
        // Searches every broadcast sent so far in this test, so neither order nor count is
        // checked.
        return shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(intent -> (P + "AudioCache.broadcast." + name).equals(intent.getAction()));
    }

    private AudioCacheService bound() {
        // Goes through the binder the service hands to clients, so calls take the same path a
        // bound screen uses.
        return (AudioCacheService) ((ServiceBinder<?>) service.onBind(new Intent(app, AudioCacheService.class))).serviceRef.get();
    }

    /**
     * Returns after the DOWNLOAD intent and everything it started have run, so the download has
     * finished or failed by then. The returned URI is the key the cache uses for the item.
     */
    private String download(String name) {
        String uri = url(name);
        send(service, "DOWNLOAD", "FROM_URI", uri);
        runStartedServices();
        return uri;
    }

    @Test
    public void downloadStoresTheFileAndADownloadAgainFindsItInTheCache() throws IOException {
        String uri = download("track.mp3");

        assertTrue(broadcast("DOWNLOADING") && broadcast("DOWNLOADED"));
        // The downloader asks for any audio type in its Accept header.
        assertEquals("audio/*", acceptHeader);
        // The file at the item's path holds exactly one copy of AUDIO.
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getItemPath(uri)).toPath()));
        assertTrue(service.getItem(uri).downloaded);

        // For a URI already cached, the service answers by itself and starts no downloader, so the
        // started queue stays empty.
        send(service, "DOWNLOAD", "FROM_URI", uri);
        assertTrue(broadcast("ALREADY_IN_CACHE"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void htmlResponseIsRefusedAndLeavesNoFile() {
        String uri = download("page.mp3");

        assertTrue(broadcast("ERROR"));
        Intent error = shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> (P + "AudioCache.broadcast.ERROR").equals(intent.getAction())).findFirst().get();
        // The error names the URI in FILE and the refused content type in its message.
        assertEquals(uri, error.getStringExtra(P + "extra.FILE"));
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheState.ERROR, service.getItemStatus(uri));
        // Neither the final file nor its ".part" file is left behind.
        assertFalse(new File(service.getItemPath(uri)).exists());
        assertFalse(new File(service.getItemPath(uri) + ".part").exists());
    }

    @Test
    public void cancelDownloadStopsTheRunningDownload() throws InterruptedException {
        String uri = url("slow.mp3");
        send(service, "DOWNLOAD", "FROM_URI", uri);
        Intent start = shadowOf(app).getNextStartedService();
        // onStartCommand, not onHandleIntent, so the download runs on the IntentService's own
        // thread and the test stays free while the stream is paused mid-body.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, start).create().get();
        downloader.onStartCommand(start, 0, 1);
        assertTrue(firstChunkSent.await(5, TimeUnit.SECONDS));
        // The item only counts as downloading once data has arrived, so the test waits for that as
        // well as for the first chunk.
        waitFor(() -> service.getItemStatus(uri) == CacheState.DOWNLOADING);

        // cancelDownload starts another intent. It is handed to the same downloader instance as
        // start id 2 while the first download is still blocked.
        bound().cancelDownload(uri);
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Released only after the cancel is delivered, so the download cannot complete before the
        // cancel is seen.
        release.countDown();

        waitFor(() -> service.getItemStatus(uri) == CacheState.CANCELLED);
        // A cancelled item is not cached and leaves no file.
        assertFalse(service.isCached(uri));
        assertFalse(new File(service.getItemPath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws InterruptedException {
        String uri = download("track.mp3");
        String path = service.getItemPath(uri);

        send(service, "DELETE", "FROM_URI", uri);
        // Polls with looper idling rather than checking once, so the test holds whether DELETED is
        // sent during onStartCommand or from later work.
        waitFor(() -> broadcast("DELETED"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void savedCacheLoadsBackInANewService() {
        String uri = download("track.mp3");
        String path = service.getItemPath(uri);
        // SAVE_CACHE writes the current items to the named file in the app's files dir through the
        // started saver.
        send(service, "SAVE_CACHE", "FILENAME", "saved.dat");
        runStartedServices();
        assertTrue(broadcast("SAVED"));
        // The first service is destroyed before the second is built, so the second is checked with
        // the first one gone.
        controller.destroy();

        AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();
        send(next, "LOAD_CACHE", "FILENAME", "saved.dat");
        runStartedServices();
        assertTrue(broadcast("LOADED"));
        // After LOAD_CACHE the item is cached in the new service at the same path.
        assertTrue(next.isCached(uri));
        assertEquals(path, next.getItemPath(uri));
    }

    /** A file not saved yet loads as an empty cache; switching back loads what the first file got. */
    @Test
    public void selectCacheFileSavesTheCurrentFileAndLoadsTheOther() {
        AudioCacheService bound = bound();
        // Each selection starts saver or loader work, which runStartedServices must run before the
        // next step.
        bound.selectCacheFile("a.dat");
        runStartedServices();
        String uri = download("track.mp3");

        bound.selectCacheFile("b.dat");
        runStartedServices();
        // Switching to b.dat first saved the current file, a.dat.
        assertTrue(app.getFileStreamPath("a.dat").exists());
        // b.dat was never saved, so the cache switched to it holds nothing.
        assertFalse(bound.containsItem(uri));

        bound.selectCacheFile("a.dat");
        runStartedServices();
        assertTrue(bound.isCached(uri));
    }
}
