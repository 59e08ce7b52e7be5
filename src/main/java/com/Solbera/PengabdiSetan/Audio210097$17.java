package com.Solbera.PengabdiSetan;

final class Audio210097$17
implements InfoListener {

    final Audio210097 this$0;
    final AudioItem item;

    Audio210097$17(Audio210097 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is dismissed before dialog 2 is shown.
        this.this$0.removeDialog(3);
        Audio210097.access$5100(this.this$0);
        this.this$0.trackTitle = this.item.title;
        // Without info the fields are cleared, so they never keep the previous track's values.
        if (trackInfo != null) {
            this.this$0.trackArtist = trackInfo.artist;
            this.this$0.trackAlbum = trackInfo.album;
            this.this$0.trackGenre = trackInfo.genre;
        } else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackGenre = "";
        }
        // The comment is always cleared, since TrackInfo supplies none here.
        this.this$0.trackComment = "";
        this.this$0.trackLocation = this.item.location;
        Audio210097.access$4900(this.this$0);
        this.this$0.trackInfoShown = true;
        Audio210097.access$5300(this.this$0);
        this.this$0.showDialog(2);
    }
}
