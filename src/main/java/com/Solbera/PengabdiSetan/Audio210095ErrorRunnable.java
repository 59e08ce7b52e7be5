package com.Solbera.PengabdiSetan;

import android.widget.Toast;

final class Audio210095ErrorRunnable implements Runnable {
	final Audio210095 activity;

	Audio210095ErrorRunnable(Audio210095 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before the toast, as on the paths that succeed. The value 1 is
		// Toast.LENGTH_LONG.
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
	}
}
