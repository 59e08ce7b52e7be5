package com.Solbera.PengabdiSetan;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's audio preferences. */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** @return the stream type the user chose, by default {@link StreamType#STREAM} */
    public static StreamType getStreamType(Context context) {
        // A stored name that is no longer a StreamType constant throws IllegalArgumentException.
        return StreamType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("stream_type", StreamType.STREAM.name()));
    }
}
