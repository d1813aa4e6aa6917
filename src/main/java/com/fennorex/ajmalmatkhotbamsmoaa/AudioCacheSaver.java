/*
 * Handles one save request at a time on the IntentService worker thread. The map is parcelled with
 * writeToParcel, marshalled to bytes and written to the private file, replacing any earlier
 * content. The reply names the file so a receiver can match it to its request.
 */
package com.fennorex.ajmalmatkhotbamsmoaa;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE extra to the file FILENAME in the app's files and broadcasts SAVED, or
 * CANCELLED when there is nothing to save, or ERROR. Each reply carries FILENAME. The file holds
 * the map's parcel: a cache written by another Android version may not load back, and then the
 * loader reports ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.AUDIO_CACHE");
        String result = "SAVED";
        // An empty name counts as no name, and a missing extra as nothing to save.
        if (fileName == null || fileName.length() == 0 || cache == null) {
            result = "CANCELLED";
        } else {
            Parcel parcel = Parcel.obtain();
            try (FileOutputStream out = openFileOutput(fileName, Context.MODE_PRIVATE)) {
                // writeToParcel is called directly, not writeParcelable, so the bytes start with
                // the entry count and no class name. That is the layout the loader's direct
                // CREATOR call expects.
                cache.writeToParcel(parcel, 0);
                out.write(parcel.marshall());
            } catch (IOException e) {
                result = "ERROR";
            } finally {
                parcel.recycle();
            }
        }

        Intent reply = new Intent("com.fennorex.ajmalmatkhotbamsmoaa.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.FILENAME", fileName);
        sendBroadcast(reply);
    }
}
