/*
 * Opens the activity's track info dialog for one AudioItem without fetched tags: it removes the
 * wait dialog, hides the refresh action, then fills the activity's trackInfo fields from the item
 * and shows DIALOG_TRACK_INFO.
 */
package com.Solbera.PengabdiSetan;

final class Audio210097ShowInfoRunnable
implements Runnable {

    final Audio210097 activity;
    final AudioItem item;

    Audio210097ShowInfoRunnable(Audio210097 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // The fallback path shows the track info dialog with only the title and location, and the
        // other fields empty.
        this.activity.removeDialog(Audio210097.DIALOG_GETTING_TRACK_INFO);
        this.activity.hideRefreshAction();
        this.activity.prepareTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        // Artist, album, year and Shoutcast are set to empty strings, so no value from an earlier
        // track stays in the dialog.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio210097.DIALOG_TRACK_INFO);
    }
}
