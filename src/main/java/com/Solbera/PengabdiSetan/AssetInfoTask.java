package com.Solbera.PengabdiSetan;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a track packed in the app's assets. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... assets) {
        // Only the first descriptor is read, and any others are ignored.
        final AssetFileDescriptor asset = assets[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset's descriptor can point into the whole package file, so the offset and
            // length pick out just this track.
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // A file the retriever cannot read has no tags to show.
            return null;
        } finally {
            // Runs on every path, so the retriever and the asset are released even when reading
            // fails.
            release(retriever);
            try {
                asset.close();
            } catch (IOException e) {
                // Nothing more is read from it.
            }
        }
    }

    @Override
    protected void onPostExecute(Object info) {
        // info is null when reading failed, and the callback receives that null.
        callback.onTrackInfo((TrackInfo) info);
    }
}
