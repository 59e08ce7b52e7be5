package com.Solbera.PengabdiSetan;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the background lookups behind the track info dialog; the screens keep the running one
 * so they can cancel it.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, Object> {

    /** Reads the artist, album and year of the retriever's source; null without tags. The caller releases it. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        // All three tags are read before deciding, so a file with only a year still gives a
        // TrackInfo.
        TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // The result is null only when every tag is missing, which is what TrackInfoCallback
        // receives for no tags.
        return info.artist == null && info.album == null && info.year == null ? null : info;
    }

    /** Frees the retriever's native resources. */
    static void release(MediaMetadataRetriever retriever) {
        // release declares IOException on newer platform levels, so the call must be caught. A
        // failure is only printed.
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
