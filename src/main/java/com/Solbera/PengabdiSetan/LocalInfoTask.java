package com.Solbera.PengabdiSetan;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a track given by a file path or a URL. */
public class LocalInfoTask extends TrackInfoTask<String> {

    private final TrackInfoCallback callback;

    public LocalInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(String... urls) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The variant with headers takes both paths and http URLs.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // A file the retriever cannot read has no tags to show.
            return null;
        } finally {
            // Runs whether reading succeeded or threw, so every retriever made here is released.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(Object info) {
        // info is null when the source could not be read, and the callback receives that null.
        callback.onTrackInfo((TrackInfo) info);
    }
}
