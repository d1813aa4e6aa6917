/*
 * A generic AsyncTask base. Subclasses fill source and html in doInBackground and return either a
 * TrackMetadata or null, and this class turns that outcome into a call to one of the three
 * callback methods.
 */
package com.fennorex.ajmalmatkhotbamsmoaa;

import android.os.AsyncTask;

/**
 * The base of the tasks that a screen's "Track info" item starts while its progress dialog shows.
 * A task reads one source in the background and tells its {@link Callback} on the main thread. The
 * screens keep the running task and cancel(true) it when the dialog goes away.
 */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, TrackMetadata> {

    /**
     * What a task reports, once, on the main thread. source is the url or path the task was given,
     * null for an asset.
     */
    public interface Callback {
        void onMetadataReceived(String source, TrackMetadata metadata);

        /** @param html the page read when it was not the one expected, null when none was read */
        void onMetadataError(String source, String html);

        void onMetadataCanceled(String source);
    }

    private final Callback callback;

    /** Set by doInBackground. */
    protected String source;
    /** The page doInBackground read, kept for the error callback. */
    protected String html;

    protected MetadataTask(Callback callback) {
        this.callback = callback;
    }

    /** A null result is an error. */
    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        // Subclasses signal failure by returning null; html is whatever they stored, or null if
        // they stored none.
        if (metadata != null) {
            callback.onMetadataReceived(source, metadata);
        }
        else {
            callback.onMetadataError(source, html);
        }
    }

    @Override
    protected void onCancelled(TrackMetadata metadata) {
        callback.onMetadataCanceled(source);
    }
}
