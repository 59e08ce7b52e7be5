package com.Solbera.PengabdiSetan;

/**
 * This callback forwards metadata to the activity. On failure it keeps the response body only for
 * some codes.
 */
final class Audio210095TrackCallback implements MetadataFetchTask.TrackCallback {
	final Audio210095 activity;
	final AudioItem item;

	Audio210095TrackCallback(Audio210095 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(IcecastMetadata metadata) {
		// The item is the one this callback was created with.
		this.activity.showTrackInfo(this.item, metadata);
	}

	@Override
	public final void onFailure(String response, int code) {
		// Only NO_STATUS_PAGE and NOT_STATUS_PAGE store the response in lastHtml. All other
		// failure codes are ignored.
		switch (code) {
			case MetadataFetchTask.NO_STATUS_PAGE:
			case MetadataFetchTask.NOT_STATUS_PAGE:
				// Each kept response replaces the previous one in lastHtml.
				this.activity.lastHtml = response;
				break;
			default:
				break;
		}
	}
}
