package com.Solbera.PengabdiSetan;

/** The tags of a track; a tag the file lacks is null. */
public class TrackInfo {

    /**
     * Each field stays null when the source lacks that tag, so readers check each one.
     */
    public String artist;
    public String album;
    public String year;
}
