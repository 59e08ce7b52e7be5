package com.Solbera.PengabdiSetan;

// Shows the track info dialog with only the item's own title and description.
final class Audio210093$18 implements Runnable {

	final AudioItem item;
	final Audio210093 outer;

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.hideRefreshProgress();
		// Only clears the finished lookup; showDialog reads the fields below when it prepares the
		// dialog.
		outer.prepareTrackInfo();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		
		outer.showDialog(2);
	}

	Audio210093$18(final Audio210093 this_outer, final AudioItem audioitem) {
		super();
		outer = this_outer;
		item = audioitem;
	}
}
