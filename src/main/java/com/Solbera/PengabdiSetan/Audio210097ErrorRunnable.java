/*
 * Runs on the activity when track info could not be fetched: it closes the wait dialog and shows a
 * long error toast.
 */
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
        this.activity.removeDialog(Audio210097.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
