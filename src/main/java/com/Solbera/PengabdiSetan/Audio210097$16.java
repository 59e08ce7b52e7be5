package com.Solbera.PengabdiSetan;

final class Audio210097$16
implements MetadataFetchTask.TrackCallback {

    final Audio210097 this$0;
    final AudioItem item;

    Audio210097$16(Audio210097 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(IcecastMetadata trackInfoResult) {
        this.this$0.showTrackInfo(this.item, trackInfoResult);
    }

    @Override
    public final void onFailure(String response, int errorCode) {
        // Codes -3 and -1 keep the response text in lastBadHtml; every other code is ignored. Both
        // paths end at the default return.
        switch (errorCode) {
            case -3: 
            case -1: {
                this.this$0.lastBadHtml = response;
            }
            default: {
                return;
            }
        }
    }
}
