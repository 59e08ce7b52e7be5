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
        Audio210097.access$5100(this.this$0);
        Audio210097.access$5300(this.this$0);
        this.this$0.trackTitle = this.item.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackGenre = "";
        this.this$0.trackComment = "";
        this.this$0.trackLocation = this.item.location;
        Audio210097.access$4900(this.this$0);
        this.this$0.trackInfoShown = true;
        this.this$0.showDialog(2);
    }
}
