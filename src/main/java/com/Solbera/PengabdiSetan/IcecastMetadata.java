package com.Solbera.PengabdiSetan;

/** The figures of a stream server's status page and the song it plays. */
public class IcecastMetadata {

    /**
     * The one shared no-result instance; none() always returns it, so comparing with == tells a
     * failed fetch from a parsed page.
     */
    private static final IcecastMetadata NONE = new IcecastMetadata("");

    /** Non-zero when the server has a source on air. */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;

    private final String nowPlaying;

    IcecastMetadata(String nowPlaying) {
        this.nowPlaying = nowPlaying;
    }

    /** The result without figures, to be compared by identity. */
    public static IcecastMetadata none() {
        return NONE;
    }

    public String getNowPlaying() {
        return nowPlaying;
    }
}
