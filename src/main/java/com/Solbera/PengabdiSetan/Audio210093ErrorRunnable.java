package com.Solbera.PengabdiSetan;

import android.widget.Toast;

// Closes the pending dialog and reports that no track info could be loaded.
final class Audio210093ErrorRunnable implements Runnable {
	final Audio210093 outer;

	@Override
	public final void run() {
		// removeDialog also forgets the dialog, so a later showDialog(WAIT) builds it anew through
		// onCreateDialog.
		outer.removeDialog(Audio210093.DIALOG_IDS.WAIT);
		// The activity is used as the Context, so it must still be alive when this runs.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audio210093ErrorRunnable(final Audio210093 activity) {
		super();
		outer = activity;
	}
}
