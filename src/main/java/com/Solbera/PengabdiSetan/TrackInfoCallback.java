package com.Solbera.PengabdiSetan;

/** Hears the tags read by an AssetInfoTask or LocalInfoTask, on the main thread. */
public interface TrackInfoCallback {

    /** @param info the track's tags, or null when it has none or could not be read */
    void onTrackInfo(TrackInfo info);
}
