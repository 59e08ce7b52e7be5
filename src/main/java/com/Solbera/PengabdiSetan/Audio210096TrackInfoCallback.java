package com.Solbera.PengabdiSetan;

//////////////////////////////////////////////////////////////
/////////                Information request callback
//////////////////////////////////////////////////////////////

///
/// Implementation of the TrackInfoCallback interface.
/// Receives the TrackInfo object for the selected AudioItem
/// so that it can be displayed in the Track info sub-dialog.
///
final class Audio210096TrackInfoCallback implements TrackInfoCallback {
    
    ///
    /// The Audio210096 object, from which the Track info sub-dialog
    /// object is to be created.
    ///
    final Audio210096 owner;
    
    ///
    /// The AudioItem corresponding to the selected item in the
    /// Audio210096 object's file list.
    ///
    final AudioItem item;
    
    ///
    /// Constructor
    ///
    Audio210096TrackInfoCallback(Audio210096 audio, AudioItem audioItem) {
        
        owner = audio;
        item = audioItem;
        
    }
    
    ///
    /// Method called with the stream's TrackInfo object, which may be
    /// null, so that it can be shown by the Audio210096 object.
    ///
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        
        owner.removeDialog(Audio210096.GETTING_TRACK_INFO_DIALOG_ID);
        owner.hideRefreshProgress();
        owner.trackInfoTitle = item.title;
        if (null != trackInfo) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // A new dialog starts scrolled to the top; showingTrackInfo records that this
        // dialog is up.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.prepareTrackInfo();
        owner.showDialog(Audio210096.DETAIL_DIALOG_ID);  
        
    }
    
}
