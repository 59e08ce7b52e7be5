package com.Solbera.PengabdiSetan;

final class Audio210097$16
implements TrackInfoFetcher.TrackCallback {

    final Audio210097 this$0;
    final AudioItem item;

    Audio210097$16(Audio210097 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackInfoResult trackInfoResult) {
        Audio210097.access$3100(this.this$0, this.item, trackInfoResult);
    }

    @Override
    public final void onError(String response, int errorCode) {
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
