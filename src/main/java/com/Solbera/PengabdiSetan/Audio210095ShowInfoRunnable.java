/*
 * Shows the track info dialog for an item using only its own title and description, after removing
 * the wait dialog and refresh progress, with artist, album, year and shoutcast left empty.
 */
package com.Solbera.PengabdiSetan;

final class Audio210095ShowInfoRunnable implements Runnable {
	final Audio210095 activity;
	final AudioItem item;

	Audio210095ShowInfoRunnable(Audio210095 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(Audio210095.DIALOG_IDS.WAIT);
		this.activity.hideRefreshProgress();
		// prepareTrackInfo is called here before the fields are filled, while
		// Audio210095TrackInfoCallback calls it afterwards.
		this.activity.prepareTrackInfo();
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.trackInfoScrollY = 0;
		// showingTrackInfo is set before the dialog is shown, in the same order as the success
		// path.
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(Audio210095.DIALOG_IDS.TRACK_INFO);
	}
}
