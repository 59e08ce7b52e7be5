package com.Solbera.PengabdiSetan;

// Shows the track info dialog with only the item's own title and description.
final class Audio210093ShowInfoRunnable implements Runnable {

	final AudioItem item;
	final Audio210093 outer;

	@Override
	public final void run() {
		outer.removeDialog(Audio210093.DIALOG_IDS.WAIT);
		outer.hideRefreshProgress();
		// Only clears the finished lookup; showDialog reads the fields below when it prepares the
		// dialog.
		outer.prepareTrackInfo();
		outer.trackInfoTitle = item.title;
		// Artist, album, year and shoutcast are cleared so that values from an earlier lookup
		// never show with this item.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// Every item opens scrolled to the top.
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		
		outer.showDialog(Audio210093.DIALOG_IDS.TRACK_INFO);
	}

	Audio210093ShowInfoRunnable(final Audio210093 activity, final AudioItem audioitem) {
		super();
		outer = activity;
		item = audioitem;
	}
}
