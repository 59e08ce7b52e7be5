package com.Solbera.PengabdiSetan;

import android.widget.Toast;

final class Audio210097$19
implements Runnable {

    final Audio210097 this$0;

    Audio210097$19(Audio210097 activity) {
        this.this$0 = activity;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
