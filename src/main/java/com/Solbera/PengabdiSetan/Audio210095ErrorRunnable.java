package com.Solbera.PengabdiSetan;

import android.widget.Toast;

/**
 * Closes the wait dialog and shows a long toast when no track info could be loaded.
 */
final class Audio210095ErrorRunnable implements Runnable {
	final Audio210095 activity;

	Audio210095ErrorRunnable(Audio210095 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// The wait dialog is removed before the toast, as on the paths that succeed.
		this.activity.removeDialog(Audio210095.DIALOG_IDS.WAIT);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
