package com.Solbera.PengabdiSetan;

/**
 * Receives MetadataFetchTask results for one item. Success goes to showTrackInfo, and some
 * failures keep their response.
 */
final class Audio210097TrackCallback
implements MetadataFetchTask.TrackCallback {

    final Audio210097 activity;
    final AudioItem item;

    Audio210097TrackCallback(Audio210097 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(IcecastMetadata trackInfoResult) {
        this.activity.showTrackInfo(this.item, trackInfoResult);
    }

    @Override
    public final void onFailure(String response, int errorCode) {
        // NO_STATUS_PAGE and NOT_STATUS_PAGE keep the response text in lastBadHtml; every other
        // code is ignored. Both paths end at the default return.
        switch (errorCode) {
            case MetadataFetchTask.NO_STATUS_PAGE: 
            case MetadataFetchTask.NOT_STATUS_PAGE: {
                // Each kept response replaces the earlier one in lastBadHtml.
                this.activity.lastBadHtml = response;
            }
            default: {
                return;
            }
        }
    }
}
