/*
 * Runs the same tests for each screen's playlist manager: the class "<screen>_PlaylistManager" is
 * loaded by name, created, and given a base context whose resources return four fixed arrays by
 * id. The arrays describe one asset track and one feed served by a local HTTP server. Tests call
 * onHandleIntent directly and read the static currentPlaylist field by reflection. They then check
 * the action and STATUS extra of the last broadcasts, along with the status string the manager
 * stores in its preferences. onFeedRequest runs on the server thread at each feed request, so a
 * test can act while the manager is mid-fetch.
 */
package com.fennorex.ajmalmatkhotbamsmoaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Drives each screen's playlist manager by intents as its screen does, with a feed served on 127.0.0.1. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String EXTRA = "com.fennorex.ajmalmatkhotbamsmoaa.PlaylistManager.extra.";
    /**
     * Two items, each with an enclosure, so expanding one asset plus this feed gives three items:
     * the asset, Episode 1 and Episode 2.
     */
    private static final String FEED = "<rss><channel><title>Feed</title>"
            + "<item><title>Episode 1</title><description>First</description>"
            + "<enclosure url=\"http://example.invalid/1.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Episode 2</title><description>Second</description>"
            + "<enclosure url=\"http://example.invalid/2.mp3\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";

    private final Application app = RuntimeEnvironment.getApplication();
    private final String screen;
    private final String prefix;
    private final Class<?> managerClass;
    private final IntentService manager;
    private HttpServer server;
    /**
     * Runs on the server thread before the feed body is sent; it does nothing by default.
     */
    private Runnable onFeedRequest = () -> { };

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        // 93482 to 93491 inclusive gives ten screens, each named "Audio" plus its number.
        for (int number = 93482; number <= 93491; number++) {
            screens.add(new Object[] {"Audio" + number});
        }
        return screens;
    }

    public PlaylistManagerTest(String screen) throws ReflectiveOperationException {
        this.screen = screen;
        // Prefix for this screen's actions and broadcasts. Without its trailing dot it is also the
        // preferences name.
        prefix = "com.fennorex.ajmalmatkhotbamsmoaa." + screen + ".PlaylistManager.";
        managerClass = Class.forName("com.fennorex.ajmalmatkhotbamsmoaa." + screen + "_PlaylistManager");
        // The class depends on the parameter, so it is built through its no-argument constructor
        // by reflection.
        manager = (IntentService) managerClass.getDeclaredConstructor().newInstance();
    }

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed.xml", exchange -> {
            // The hook runs before the response is sent, so anything it does happens while the
            // manager waits for the feed.
            onFeedRequest.run();
            byte[] body = FEED.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String feedUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml";
        // The host's part: the four arrays a screen names by resource id, with a feed on this machine.
        Resources base = app.getResources();
        // Only getStringArray is overridden: ids 1 to 3 give files, titles and descriptions, and
        // any other id, here 4, gives track types. Each array has two entries, and index i in all
        // four describes the same track.
        Resources arrays = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                switch (id) {
                    case 1: return new String[] {"track1.wav", feedUrl};
                    case 2: return new String[] {"Track 1", "Feed"};
                    case 3: return new String[] {"The first track", "A feed"};
                    default: return new String[] {Playlist.TRACK_TYPE_ASSET, Playlist.TRACK_TYPE_FEED};
                }
            }
        };
        // create() attaches Robolectric's base context and calls onCreate. mBase is replaced
        // afterwards because attachBaseContext refuses a second base context.
        ServiceController.of(manager, null).create();
        // The wrapper hands out the fixed arrays and defers everything else to the application.
        ReflectionHelpers.setField(ContextWrapper.class, manager, "mBase", new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return arrays;
            }
        });
    }

    @After
    public void tearDown() {
        server.stop(0);
        // currentPlaylist is static, so it is cleared so the next test in this class starts with
        // no playlist.
        setCurrentPlaylist(null);
    }

    private Intent action(String name) {
        Intent intent = new Intent(prefix + "action." + name);
        // Each screen uses its own file in the app's files dir.
        intent.putExtra(EXTRA + "FILENAME", screen + "_playlist.json");
        return intent;
    }

    private void handle(Intent intent) {
        // Runs the handler synchronously on the test thread, bypassing the IntentService worker.
        ReflectionHelpers.callInstanceMethod(manager, "onHandleIntent", ClassParameter.from(Intent.class, intent));
    }

    private void setCurrentPlaylist(Playlist playlist) {
        ReflectionHelpers.setStaticField(managerClass, "currentPlaylist", playlist);
    }

    private Playlist currentPlaylist() {
        return ReflectionHelpers.getStaticField(managerClass, "currentPlaylist");
    }

    /** The status the manager keeps in its preferences, as the screens read it. */
    private String status() {
        // Mode 0 is MODE_PRIVATE.
        return app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0).getString("STATUS", null);
    }

    /** What a screen sends: the expandable playlist registered first, then EXPAND with its arrays. */
    private void expand() {
        Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(app);
        template.id = screen + "/playlist";
        // The screen registers the expandable template as the current playlist before sending
        // EXPAND.
        setCurrentPlaylist(template.build());
        Intent intent = action("EXPAND");
        // These ids match the cases in the overridden getStringArray.
        intent.putExtra(EXTRA + "FILES_RES_ID", 1);
        intent.putExtra(EXTRA + "TITLES_RES_ID", 2);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", 3);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", 4);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        handle(intent);
    }

    private Intent broadcast(int fromEnd) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // fromEnd 0 is the latest broadcast, 1 the one before it.
        return sent.get(sent.size() - 1 - fromEnd);
    }

    private void assertBroadcast(String action, String status) {
        assertEquals(prefix + "broadcast." + action, broadcast(0).getAction());
        assertEquals(status, broadcast(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void loadsExpandsSavesAndReloads() throws Exception {
        handle(action("LOAD"));
        // No file has been saved yet, so the status is NOT_FOUND.
        assertBroadcast("PLAYLIST_NOT_LOADED", "NOT_FOUND");

        expand();
        // Expanding broadcasts PLAYLIST_EXPANDED, then the save sends PLAYLIST_SAVED with no
        // status.
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", broadcast(1).getAction());
        assertBroadcast("PLAYLIST_SAVED", null);
        Playlist expanded = currentPlaylist();
        // Three items: the asset, then the feed's two episodes at indexes 1 and 2.
        assertEquals(3, expanded.size());
        assertEquals("Track 1", expanded.getItem(0).title);
        assertEquals("Episode 2", expanded.getItem(2).title);
        assertEquals("http://example.invalid/2.mp3", expanded.getUri(2));
        assertEquals(screen, expanded.folder);

        // Cleared so LOAD has to read the saved file.
        setCurrentPlaylist(null);
        handle(action("LOAD"));
        assertBroadcast("PLAYLIST_LOADED", null);
        assertEquals("FRESH", status());
        Playlist loaded = currentPlaylist();
        assertEquals(3, loaded.size());
        // The asset keeps its asset type, and the feed episodes come back as URL items.
        assertEquals(AudioItem.Kind.ASSET, loaded.getItem(0).type);
        assertEquals("Episode 1", loaded.getItem(1).title);
        assertEquals("First", loaded.getItem(1).description);
        assertEquals(AudioItem.Kind.URL, loaded.getItem(1).type);
        assertTrue(loaded.isSamePlaylist(expanded));

        File file = new File(app.getFilesDir(), screen + "_playlist.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Moves savedAt back two days, 2 × 86400000 ms, after which LOAD refuses the file as
        // STALE.
        Files.write(file.toPath(), json.put("savedAt", System.currentTimeMillis() - 2 * 86400000L)
                .toString().getBytes(StandardCharsets.UTF_8));
        handle(action("LOAD"));
        assertBroadcast("PLAYLIST_NOT_LOADED", "STALE");
    }

    @Test
    public void cancelDuringExpansionGivesCancelledStatus() {
        // The CANCEL reaches the manager from the server thread while it is fetching the feed.
        onFeedRequest = () -> manager.onStartCommand(action("CANCEL"), 0, 2);
        expand();
        assertBroadcast("ERROR", "CANCELLED_EXPANDING");

        handle(action("LOAD"));
        // The cancel is still in force for the LOAD that follows.
        assertBroadcast("ERROR", "CANCELLED_LOADING");
    }

    @Test
    public void cancelBeforeExpansionIsReportedOnceAsCancelled() {
        // A cancel delivered before EXPAND yields exactly one broadcast, and the stored status
        // matches it.
        manager.onStartCommand(action("CANCEL"), 0, 1);
        expand();
        assertBroadcast("ERROR", "CANCELLED_EXPANDING");
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
        assertEquals("CANCELLED_EXPANDING", status());
    }

    @Test
    public void unreachableFeedOrCorruptFileIsAnError() throws Exception {
        // With its context removed, the server answers the feed request with 404.
        server.removeContext("/feed.xml");
        expand();
        assertBroadcast("ERROR", "ERROR_EXPANDING");

        // A lone "{" is not valid JSON, so loading it fails with ERROR_LOADING.
        Files.write(new File(app.getFilesDir(), screen + "_playlist.json").toPath(), "{".getBytes(StandardCharsets.UTF_8));
        handle(action("LOAD"));
        assertBroadcast("PLAYLIST_NOT_LOADED", "ERROR_LOADING");
        assertEquals("ERROR_LOADING", status());
    }
}
