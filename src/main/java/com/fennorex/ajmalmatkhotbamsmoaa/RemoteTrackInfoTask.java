/*
 * Fetches a Shoutcast status page in the background and turns it into a TrackMetadata.
 * doInBackground builds the status url from the stream url, read drains the response into a
 * string, and parse splits the body into its seven fields. As side effects, the inherited source
 * and html fields receive the stream url and the page. A null result stands for any failure: the
 * connection, the page's shape or one of its numbers.
 */
package com.fennorex.ajmalmatkhotbamsmoaa;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live stream's status from its Shoutcast (v1) server: execute(streamUrl) fetches
 * /7.html on the stream's host and port, whose body is "current listeners, stream status, peak
 * listeners, max listeners, unique listeners, bitrate, song title". A page that is not such a
 * page, or none, gives the error callback.
 */
public class RemoteTrackInfoTask extends MetadataTask<String> {

    /**
     * The shape of Audio93491StreamInfoCallback: a stream's metadata, or an error with the page and
     * a negative code (it keeps the page for -1 and -3). The task itself reports to a
     * {@link MetadataTask.Callback}; a screen that uses this shape adapts it there.
     */
    public interface PlaylistCallback {
        void onSuccess(TrackMetadata metadata);

        void onError(String html, int code);
    }

    public RemoteTrackInfoTask(MetadataTask.Callback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        source = params[0];
        try {
            URL stream = new URL(source);
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection)status.openConnection();
            // A Shoutcast server gives the status page to browsers and the stream to players.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                // An HTTP error status such as 404 makes getInputStream throw, so the run ends in
                // the null result below without reaching parse.
                html = read(connection.getInputStream());
            }
            finally {
                connection.disconnect();
            }
        }
        catch (IOException e) {
            return null;
        }
        return parse(html);
    }

    /** The values of a 7.html page, or null when the page is not one. */
    private static TrackMetadata parse(String page) {
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        // Searches for the end tag from start. When start is -1 the search runs from 0, but the
        // check below returns null either way.
        int end = lower.indexOf("</body>", start);
        if (start < 0 || end < 0) {
            return null;
        }
        // The song title is last and may hold commas itself.
        String[] values = page.substring(start + "<body>".length(), end).split(",", 7);
        if (values.length < 7) {
            return null;
        }
        // The title arrives HTML-escaped, so fromHtml turns entities such as &amp; back into
        // characters.
        TrackMetadata metadata = new TrackMetadata(Html.fromHtml(values[6]).toString());
        try {
            metadata.currentListeners = Integer.parseInt(values[0].trim());
            metadata.online = Integer.parseInt(values[1].trim());
            metadata.peakListeners = Integer.parseInt(values[2].trim());
            metadata.maxListeners = Integer.parseInt(values[3].trim());
            metadata.uniqueListeners = Integer.parseInt(values[4].trim());
            metadata.bitrate = Integer.parseInt(values[5].trim());
        }
        catch (NumberFormatException e) {
            // A field that is not a number means this is not a status page, even when there are
            // seven fields.
            return null;
        }
        return metadata;
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // The bytes are collected first and decoded once at the end, so a multi-byte character
            // split across two 4096-byte reads is not broken.
            return out.toString("UTF-8");
        }
        finally {
            in.close();
        }
    }
}
