/*
 * Each request runs on the IntentService worker thread, one after another, and the only answer is
 * a broadcast whose action ends in the result word. A map is built only on the LOADED path, and
 * only then is the AUDIO_CACHE extra attached. For an existing file, the bytes go into a Parcel
 * and are read back with AudioCacheMap.CREATOR.
 */
package com.fennorex.ajmalmatkhotbamsmoaa;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the cache that AudioCacheSaver wrote to the file FILENAME and broadcasts LOADED with it as
 * the AUDIO_CACHE extra. A file not written yet loads as an empty cache, so a new cache file starts
 * empty. No file name gives CANCELLED; a file that cannot be read back gives ERROR. Each reply
 * carries FILENAME.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.FILENAME");
        String result = "LOADED";
        AudioCacheMap cache = null;
        if (fileName == null || fileName.length() == 0) {
            result = "CANCELLED";
        } else if (!getFileStreamPath(fileName).exists()) {
            cache = new AudioCacheMap();
        } else {
            File file = getFileStreamPath(fileName);
            Parcel parcel = Parcel.obtain();
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                // The whole file is read into one array sized from its length, because unmarshall
                // takes all the bytes at once.
                byte[] bytes = new byte[(int) file.length()];
                in.readFully(bytes);
                parcel.unmarshall(bytes, 0, bytes.length);
                // unmarshall leaves the position at the end; rewinding to 0 lets CREATOR start at
                // the entry count.
                parcel.setDataPosition(0);
                cache = AudioCacheMap.CREATOR.createFromParcel(parcel);
            } catch (IOException | RuntimeException e) {
                // A damaged file fails inside the parcel reads with a RuntimeException.
                result = "ERROR";
            } finally {
                parcel.recycle();
            }
        }

        // Example: result ERROR sends the action ending in ".AudioCacheLoader.broadcast.ERROR";
        // FILENAME is echoed back even when it is null.
        Intent reply = new Intent("com.fennorex.ajmalmatkhotbamsmoaa.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.FILENAME", fileName);
        if (cache != null) reply.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.AUDIO_CACHE", cache);
        sendBroadcast(reply);
    }
}
