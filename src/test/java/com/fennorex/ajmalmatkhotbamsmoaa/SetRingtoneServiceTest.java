/*
 * Tests SetRingtoneService by building it with Robolectric and calling onHandleIntent directly
 * with the extras a screen gives it, then reading the last broadcast. On success the action ends
 * in RINGTONE_SET, and the default URI for the chosen type points at a MediaStore row with only
 * its own kind flag set, whose file lies in the matching public directory and holds the source's
 * bytes. The tests cover an asset for each kind, a missing asset that gives an error and changes
 * nothing, and a URL track fetched from a local HttpServer.
 */
package com.fennorex.ajmalmatkhotbamsmoaa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Extra names and broadcast actions are all namespaced under this prefix.
     */
    private static final String PREFIX = "com.fennorex.ajmalmatkhotbamsmoaa.SetRingtoneService.";
    /**
     * The order matches the types and directories in setsAnAssetAsEachKindOfSound, so one index
     * picks all three.
     */
    private static final String[] KINDS = { MediaStore.Audio.AudioColumns.IS_RINGTONE,
            MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM };

    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the service with the extras a screen's setSound gives it and returns its last broadcast. */
    private Intent setSound(AudioItem track, String folder, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", track);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", folder);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // Calling onHandleIntent directly runs the work on the test thread, so the broadcast
        // exists once the call returns.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the last broadcast is returned; if none was sent, get throws.
        return sent.get(sent.size() - 1);
    }

    /** Checks the MediaStore row behind uri: its title, that only kind is set, and its file's place and bytes. */
    private void assertSound(Uri uri, String title, String kind, String directory, byte[] bytes) throws Exception {
        try (Cursor row = app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(title, row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
            for (String k : KINDS) {
                // The column name is the message, so a failure says which flag was wrong; the
                // expected kind must be 1 and the others 0.
                assertEquals(k, k.equals(kind) ? 1 : 0, row.getInt(row.getColumnIndexOrThrow(k)));
            }
            File file = new File(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
            assertEquals(new File(Environment.getExternalStorageDirectory(), directory), file.getParentFile());
            assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
        }
    }

    @Test
    public void setsAnAssetAsEachKindOfSound() throws Exception {
        byte[] asset;
        try (InputStream in = app.getAssets().open("Audio93482/silence1.wav")) {
            asset = in.readAllBytes();
        }
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        String[] dirs = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
        for (int i = 0; i < types.length; i++) {
            // The same asset is used each round; "Audio93482" is one screen's asset folder.
            Intent sent = setSound(new AudioItem("silence1.wav", "Silence", "", AudioItem.Kind.ASSET), "Audio93482", types[i]);

            assertEquals(PREFIX + "RINGTONE_SET", sent.getAction());
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            assertSound(uri, "Silence", KINDS[i], dirs[i], asset);
            // Each new default must differ from the earlier kinds' defaults, so every call adds
            // its own row instead of re-pointing earlier ones.
            for (int j = 0; j < i; j++) {
                assertNotEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(app, types[j]));
            }
        }
    }

    @Test
    public void missingAssetGivesErrorAndChangesNoDefault() {
        Intent sent = setSound(new AudioItem("missing.wav", "Missing", "", AudioItem.Kind.ASSET), "Audio93482",
                RingtoneManager.TYPE_RINGTONE);

        assertEquals(PREFIX + "ERROR", sent.getAction());
        assertTrue(sent.getStringExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.ERROR_MESSAGE").contains("missing.wav"));
        // A failed call leaves the ringtone default unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        // No audio row may have been added on failure.
        try (Cursor rows = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(0, rows.getCount());
        }
    }

    @Test
    public void downloadsAWebTrack() throws Exception {
        // Eight bytes that the test only compares byte for byte after the download.
        byte[] body = { 'R', 'I', 'F', 'F', 0, 1, 2, 3 };
        // Port 0 lets the system pick a free port, read back when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tones/beep.wav", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/tones/beep.wav";
            // The folder is empty because a URL track is fetched from its address.
            Intent sent = setSound(new AudioItem(url, "Beep", "", AudioItem.Kind.URL), "", RingtoneManager.TYPE_ALARM);

            assertEquals(PREFIX + "RINGTONE_SET", sent.getAction());
            assertSound(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM), "Beep",
                    MediaStore.Audio.AudioColumns.IS_ALARM, Environment.DIRECTORY_ALARMS, body);
        }
        finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
