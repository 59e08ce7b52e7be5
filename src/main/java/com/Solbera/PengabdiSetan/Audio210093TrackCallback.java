package com.Solbera.PengabdiSetan;

/**
 * Shows fetched track metadata and keeps the status text reported for
 * status codes -3 and -1.
 */
final class Audio210093TrackCallback implements MetadataFetchTask.TrackCallback {
	final AudioItem item;
	final Audio210093 outer;

	@Override
	public final void onMetadata(final IcecastMetadata metadata) {
		outer.showTrackInfo(item, metadata);
	}

	@Override
	public final void onFailure(final String statusHtml, final int statusCode) {
		// Other status codes are ignored, so the last kept status text stays.
		switch (statusCode) {
			case -3:
			case -1:
				outer.lastHtml = statusHtml;
				break;
			default:
				break;
		}
	}

	Audio210093TrackCallback(final Audio210093 activity, final AudioItem audioitem) {
		super();
		outer = activity;
		item = audioitem;
	}
}
