package com.Solbera.PengabdiSetan;

import android.widget.Toast;

final class Audio210097ErrorRunnable
implements Runnable {

    final Audio210097 activity;

    Audio210097ErrorRunnable(Audio210097 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
