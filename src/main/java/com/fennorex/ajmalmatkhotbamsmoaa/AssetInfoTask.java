package com.fennorex.ajmalmatkhotbamsmoaa;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset: execute(assetFileDescriptor), as AssetManager.openFd gives it. The
 * descriptor is closed when read. An asset the retriever cannot read gives the error callback.
 */
public class AssetInfoTask extends MetadataTask<AssetFileDescriptor> {

    public AssetInfoTask(MetadataTask.Callback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor asset = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            return FileTrackInfoTask.readTags(retriever);
        }
        catch (RuntimeException e) {
            return null;
        }
        finally {
            FileTrackInfoTask.release(retriever);
            try {
                asset.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
