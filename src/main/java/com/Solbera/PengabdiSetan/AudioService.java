package com.Solbera.PengabdiSetan;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a playlist's tracks. (Skeleton: the playback itself is filled in by its own issue.)
 */
public class AudioService extends Service {

    public enum PlaybackState {
        Playing, Preparing, Paused, Stopped
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
