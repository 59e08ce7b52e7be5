/*
 * Receives the result of a track info lookup for one AudioItem and shows it in the activity's
 * track info dialog. The title and description come from the item, while artist, album and year
 * come from the TrackInfo, or are empty when it is null.
 */
package com.Solbera.PengabdiSetan;

final class Audio210097TrackInfoCallback
implements TrackInfoCallback {

    final Audio210097 activity;
    final AudioItem item;

    Audio210097TrackInfoCallback(Audio210097 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The wait dialog is dismissed before the track info dialog is shown.
        this.activity.removeDialog(Audio210097.DIALOG_GETTING_TRACK_INFO);
        this.activity.hideRefreshAction();
        this.activity.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with only the item's own title and description
        // filled.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.prepareTrackInfo();
        this.activity.showDialog(Audio210097.DIALOG_TRACK_INFO);
    }
}
