package com.Solbera.PengabdiSetan;

/**
 * What a track-type string of the AudioN_track_types arrays means: "asset" a file under assets/,
 * "file" a local file path, "url" a remote file over HTTP, "stream" a live stream URL.
 */
public enum StreamType {
    ASSET, FILE, URL, STREAM;

    /** True for a live stream, which has no fixed file and no end. */
    public boolean isLive() {
        // Only STREAM is live. URL is a remote file, which has a fixed length and an end.
        return this == STREAM;
    }
}
