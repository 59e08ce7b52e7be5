package com.Solbera.PengabdiSetan;

import android.widget.Toast;

///
/// Runnable that notifies the user if no track info
/// could be retrieved.
///
final class Audio210096ErrorRunnable implements Runnable {

    ///
    /// The Audio210096 object.
    ///
    final Audio210096 owner;

    ///
    /// Constructor
    ///
    Audio210096ErrorRunnable(Audio210096 audio) {

        owner = audio;

        }

    ///
    /// The required Runnable method. Displays a long Toast message.
    ///
    @Override
    public final void run() {

        owner.removeDialog(Audio210096.GETTING_TRACK_INFO_DIALOG_ID);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

        }

    }
