/*
 * Handles one request at a time on IntentService's worker thread. onHandleIntent reads the track,
 * folder and sound type, picks the directory and MediaStore flag column for that type, builds the
 * row, then copies the data through openTrack and copy and inserts the row through insert. The
 * default sound is set only at the end, so any earlier failure leaves the current default
 * unchanged. On failure, an inserted row is deleted before the ERROR broadcast.
 */
package com.fennorex.ajmalmatkhotbamsmoaa;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm sound. The track (an asset, a
 * local file or a web file) is copied into the public directory of external storage for that kind
 * of sound (written through MediaStore from Android 10 on, as a file before), registered with
 * MediaStore under the track's title and set as the default of its type. Broadcasts RINGTONE_SET
 * when done, or ERROR with a message when any step fails.
 */
public class SetRingtoneService extends IntentService {

    private static final String EXTRA_AUDIO_ITEM = "com.fennorex.ajmalmatkhotbamsmoaa.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.fennorex.ajmalmatkhotbamsmoaa.SetRingtoneService.AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    private static final String EXTRA_RINGTONE_TYPE = "com.fennorex.ajmalmatkhotbamsmoaa.SetRingtoneService.RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = "com.fennorex.ajmalmatkhotbamsmoaa.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "com.fennorex.ajmalmatkhotbamsmoaa.SetRingtoneService.ERROR";
    /** The error message of an ERROR broadcast, under the same key as AudioService's errors. */
    private static final String EXTRA_ERROR_MESSAGE = "com.fennorex.ajmalmatkhotbamsmoaa.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem track = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type means ringtone. Any value other than notification or alarm takes the
        // ringtone directory and column below.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        String directory;
        String kindColumn;
        switch (type) {
        case RingtoneManager.TYPE_NOTIFICATION:
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            kindColumn = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
            break;
        case RingtoneManager.TYPE_ALARM:
            directory = Environment.DIRECTORY_ALARMS;
            kindColumn = MediaStore.Audio.AudioColumns.IS_ALARM;
            break;
        default:
            directory = Environment.DIRECTORY_RINGTONES;
            kindColumn = MediaStore.Audio.AudioColumns.IS_RINGTONE;
            break;
        }

        // The copy keeps the track's own file name: a uri ending in "sounds/bell.mp3" gives
        // "bell.mp3". Its extension also picks the MIME type.
        String name = Uri.parse(track.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, track.title);
        // The MIME type comes from the name's extension, so "mp3" gives "audio/mpeg". An extension
        // the map does not know gives a null type.
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        // All four kind flags are written false and then only the chosen one is set true, so an
        // alarm, for example, is listed neither as a ringtone nor as music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, false);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, false);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, false);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        values.put(kindColumn, true);

        // Declared outside the try so that the catch can delete a row that was inserted before a
        // later step failed.
        Uri uri = null;
        // Try-with-resources closes the track's input on every path, success or failure.
        try (InputStream in = openTrack(track, folder)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // MediaStore makes the file in the directory and the app writes it through the uri.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                // On this path the row is inserted before the data is written, because the output
                // stream is opened on the uri that insert returns. A failed write leaves that row
                // for the catch to delete.
                uri = insert(values);
                copy(in, getContentResolver().openOutputStream(uri));
            }
            else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The result of mkdirs is not checked. A directory that cannot be made surfaces as
                // a FileNotFoundException from FileOutputStream, which is caught below.
                dir.mkdirs();
                File file = new File(dir, name);
                copy(in, new FileOutputStream(file));
                // A row left from an earlier copy to the same path is replaced, not doubled.
                getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = insert(values);
            }

            // Reached only after the data and the row are both in place.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            broadcast(new Intent(BROADCAST_RINGTONE_SET));
        }
        catch (IOException | RuntimeException e) {
            if (uri != null) {
                getContentResolver().delete(uri, null, null);
            }
            broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE,
                    getString(R.string.error_setting_sound, e.getMessage())));
        }
    }

    /**
     * Turns MediaStore's null answer into an IOException, so it follows the same failure path as a
     * failed copy and names the track's title.
     */
    private Uri insert(ContentValues values) throws IOException {
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            throw new IOException("MediaStore did not take " + values.getAsString(MediaStore.MediaColumns.TITLE));
        }
        return uri;
    }

    /**
     * Opens the track's data: an asset as folder/uri (the uri alone when there is no folder), a
     * web file by downloading it, anything else as a local file.
     */
    private InputStream openTrack(AudioItem track, String folder) throws IOException {
        // Example: folder "sounds" and uri "bell.mp3" open the asset "sounds/bell.mp3".
        if (track.isAsset()) {
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + track.uri : track.uri);
        }
        else if (track.hasPublicUri()) {
            return new URL(track.uri).openStream();
        }
        else {
            return new FileInputStream(Uri.parse(track.uri).getPath());
        }
    }

    /** Copies in to out and closes out. */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        // out is closed even when a read or write throws. in is left for the caller to close.
        try (OutputStream output = out) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
        }
    }

    private void broadcast(Intent intent) {
        // An intent filter matches only when it lists every category of the intent, so receivers
        // must declare CATEGORY_DEFAULT to get these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }
}
