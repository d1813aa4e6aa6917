/*
 * An IntentService that handles queued download intents on one worker thread, while CANCEL intents
 * set a shared volatile flag from the main thread. onHandleIntent records the URI it is fetching
 * in downloadingUri. onStartCommand compares each CANCEL's FROM_URI with it and sets cancelled,
 * which the copy loop checks before every read. Results go out as broadcasts whose action ends in
 * the state name, so a receiver must register for each state it wants.
 */
package com.fennorex.ajmalmatkhotbamsmoaa;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time, and broadcasts DOWNLOADING, then
 * DOWNLOADED, CANCELLED or ERROR (with ERROR_MESSAGE). Each broadcast carries FROM_URI, TO_PATH and
 * AUTOPLAY. The file is written beside TO_PATH and renamed when complete, so a file at TO_PATH is
 * always whole: without OVERWRITE it counts as downloaded and is not fetched again.
 */
public class FileDownloader extends IntentService {
    /** URI of the download in progress, and whether a CANCEL for it has come. */
    private volatile String downloadingUri;
    /**
     * Reset at the start of every download, so a CANCEL that arrives before its download starts
     * has no effect.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A CANCEL is seen here, on the main thread: in the queue it would wait until the download it
     * cancels has finished. It then goes through the queue like any request, so the service stops.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A CANCEL for any URI other than the one now downloading is dropped, including one for a
        // request still waiting in the queue.
        if (intent != null && "com.fennorex.ajmalmatkhotbamsmoaa.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String fromUri = intent.getStringExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.FROM_URI");
            if (fromUri != null && fromUri.equals(downloadingUri)) cancelled = true;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL and any other intent with an action end here; only intents with no action are
        // downloads.
        if (intent == null || intent.getAction() != null) return;
        String fromUri = intent.getStringExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.UNACCEPTABLE_MIME_TYPES");
        boolean autoPlay = intent.getBooleanExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.AUTOPLAY", false);
        File file = new File(toPath);
        // Writing to toPath plus ".part" keeps a partial download from ever sitting at toPath; for
        // example, /x/a.mp3 is filled through /x/a.mp3.part.
        File partFile = new File(toPath + ".part");

        cancelled = false;
        downloadingUri = fromUri;
        // DOWNLOADING is sent before the existence check, so a receiver sees it even when the file
        // is already there.
        broadcast("DOWNLOADING", fromUri, toPath, autoPlay, null);

        HttpURLConnection connection = null;
        try {
            if (file.exists() && !intent.getBooleanExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.OVERWRITE", false)) {
                broadcast("DOWNLOADED", fromUri, toPath, autoPlay, null);
                return;
            }
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
            int code = connection.getResponseCode();
            // Any status other than 200 becomes an IOException and so an ERROR broadcast.
            if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code + " for " + fromUri);
            // An error page served in place of the file is refused by its content type.
            String type = connection.getContentType();
            // Only the media type is compared: "Text/HTML; charset=utf-8" becomes "text/html"
            // before the lookup, so the list must hold lowercase types without parameters.
            if (type != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.US)))
                throw new IOException("Unacceptable content type " + type + " for " + fromUri);

            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[8192];
                // Because cancelled is checked before each read, a CANCEL stops the copy within
                // one 8192-byte chunk.
                for (int n; !cancelled && (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            }
            if (cancelled) {
                partFile.delete();
                broadcast("CANCELLED", fromUri, toPath, autoPlay, null);
            } else if (partFile.renameTo(file)) {
                broadcast("DOWNLOADED", fromUri, toPath, autoPlay, null);
            } else {
                // A failed rename becomes an IOException, so the catch below deletes the part file
                // and reports ERROR.
                throw new IOException("Unable to write " + toPath);
            }
        } catch (IOException e) {
            partFile.delete();
            broadcast("ERROR", fromUri, toPath, autoPlay, e.getMessage());
        } finally {
            if (connection != null) connection.disconnect();
            // Cleared so that a CANCEL arriving between downloads matches nothing.
            downloadingUri = null;
        }
    }

    private void broadcast(String name, String fromUri, String toPath, boolean autoPlay, String errorMessage) {
        Intent intent = new Intent("com.fennorex.ajmalmatkhotbamsmoaa.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.FROM_URI", fromUri);
        intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.TO_PATH", toPath);
        intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.AUTOPLAY", autoPlay);
        if (errorMessage != null) intent.putExtra("com.fennorex.ajmalmatkhotbamsmoaa.extra.ERROR_MESSAGE", errorMessage);
        sendBroadcast(intent);
    }
}
