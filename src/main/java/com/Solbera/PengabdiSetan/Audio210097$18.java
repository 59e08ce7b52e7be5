package com.Solbera.PengabdiSetan;

final class Audio210097$18
implements Runnable {

    final Audio210097 this$0;
    final AudioItem item;

    Audio210097$18(Audio210097 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // The fallback path shows dialog 2 with only the title and location, and the other fields
        // empty.
        this.this$0.removeDialog(3);
        this.this$0.hideRefreshAction();
        this.this$0.prepareTrackInfo();
        this.this$0.trackInfoTitle = this.item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
