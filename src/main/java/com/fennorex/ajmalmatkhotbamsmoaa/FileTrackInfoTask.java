/*
 * A background task that opens a MediaMetadataRetriever on the given path or URL, reads four tags
 * into a TrackMetadata and releases the retriever whatever happens. readTags and release are
 * package-visible static helpers that can be used without a task instance.
 */
package com.fennorex.ajmalmatkhotbamsmoaa;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a file or web file: execute(pathOrUrl). A source the retriever cannot read
 * gives the error callback.
 */
public class FileTrackInfoTask extends MetadataTask<String> {

    public FileTrackInfoTask(MetadataTask.Callback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        // Stored first, so the callback names the source even when reading fails.
        source = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(source);
            return readTags(retriever);
        }
        catch (RuntimeException e) {
            // A null result makes MetadataTask report an error with this source and a null html,
            // since this task never sets html.
            return null;
        }
        finally {
            release(retriever);
        }
    }

    /** Title (as the description), artist, album and year of the retriever's data source. */
    static TrackMetadata readTags(MediaMetadataRetriever retriever) {
        // Each tag is null when the source lacks it.
        TrackMetadata metadata = new TrackMetadata(
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return metadata;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }
}
