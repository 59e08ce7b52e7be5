/*
 * Fills the activity's shared track info fields from one lookup result and then opens the track
 * info dialog. The title and description always come from the item.
 */
package com.Solbera.PengabdiSetan;

final class Audio210093TrackInfoCallback implements TrackInfoCallback {
	final AudioItem item;
	final Audio210093 outer;

	Audio210093TrackInfoCallback(final Audio210093 activity, final AudioItem audioItem) {
		super();
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// The wait dialog is closed before the track info dialog opens, so both are not shown at
		// once.
		outer.removeDialog(Audio210093.DIALOG_IDS.WAIT);
		outer.hideRefreshProgress();
		outer.trackInfoTitle = item.title;

		// A null result blanks artist, album and year, so values from an earlier item are not left
		// showing.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}

		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		// The dialog opens scrolled to the top.
		outer.trackInfoScrollY = 0;

		outer.showingTrackInfo = true;

		// This runs after every field has been filled.
		outer.prepareTrackInfo();
	
		outer.showDialog(Audio210093.DIALOG_IDS.TRACK_INFO);
	}
}
