/*
 * Holds one audio item and its Audio210093 activity, both fixed at construction, and routes a
 * metadata fetch result back to that activity.
 */
package com.Solbera.PengabdiSetan;

/**
 * Shows fetched track metadata and keeps the status text reported for
 * NO_STATUS_PAGE and NOT_STATUS_PAGE.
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
		switch (statusCode) {
			case MetadataFetchTask.NO_STATUS_PAGE:
			case MetadataFetchTask.NOT_STATUS_PAGE:
				// Overwrites any status text stored by an earlier failure.
				outer.lastHtml = statusHtml;
				break;
			// For any other status code lastHtml keeps its previous value.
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
