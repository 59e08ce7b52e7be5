package com.Solbera.PengabdiSetan;

//////////////////////////////////////////////////////////////
/////////                Information request callback
//////////////////////////////////////////////////////////////

///
/// Implementation of the TrackCallback interface.
/// Passes the result for the selected AudioItem on to the
/// Audio210096 object, and keeps the message of some errors.
///
final class Audio210096TrackCallback
                                implements MetadataFetchTask.TrackCallback {
    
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
    Audio210096TrackCallback(Audio210096 audio, AudioItem audioItem) {
        
        owner = audio;
        item = audioItem;
        
    }
    
    ///
    /// Method called when the request has successfully
    /// completed.
    ///
    @Override
    public final void onMetadata(IcecastMetadata result) {
        
        owner.showTrackInfo(item, result);
        
    }
    
    ///
    /// Error call back method. Only NO_STATUS_PAGE and NOT_STATUS_PAGE
    /// keep the message.
    ///
    @Override
    public final void onFailure(String msg, int error) {

        switch(error) {
            
            case MetadataFetchTask.NO_STATUS_PAGE:
            case MetadataFetchTask.NOT_STATUS_PAGE:
                    owner.lastBadHtml = msg;
                    break;
                
            default:
                
                ;
        }
        
    }
    
}
