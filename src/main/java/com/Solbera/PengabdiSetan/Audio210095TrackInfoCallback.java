/*
 * Receives looked-up track details and shows them in the track info dialog, taking the title and
 * description from the item and the artist, album and year from the TrackInfo. When info is null,
 * those three fields are set to empty strings rather than null.
 */
package com.Solbera.PengabdiSetan;

final class Audio210095TrackInfoCallback implements TrackInfoCallback {
	final Audio210095 activity;
	final AudioItem item;

	Audio210095TrackInfoCallback(Audio210095 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * The fields are filled before the track info dialog is shown, so it shows this item's details.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.activity.removeDialog(Audio210095.DIALOG_IDS.WAIT);
		this.activity.hideRefreshProgress();
		this.activity.trackInfoTitle = this.item.title;
		if (info != null) {
			this.activity.trackInfoArtist = info.artist;
			this.activity.trackInfoAlbum = info.album;
			this.activity.trackInfoYear = info.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}

		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		// Runs after every field is set and showingTrackInfo is true, just before the dialog is
		// shown.
		this.activity.prepareTrackInfo();
		this.activity.showDialog(Audio210095.DIALOG_IDS.TRACK_INFO);
	}
}
