package com.Solbera.PengabdiSetan;

///
/// Runnable that displays the Track info sub-dialog for the
/// selected AudioItem, with only its title and description.
///
final class Audio210096ShowInfoRunnable implements Runnable {
    
    ///
    /// The Audio210096 object, from which the Track info sub-dialog
    /// object is to be created.
    ///
    final Audio210096 owner;

    ///
    /// The selected AudioItem, for which the Track info sub-dialog
    /// is to be shown.
    ///
    final AudioItem item;

    ///
    /// Constructor
    ///
    Audio210096ShowInfoRunnable(
        Audio210096 audio,
        AudioItem  selectedItem
        ) {

        owner = audio;
        item = selectedItem;

        }

    ///
    /// The required Runnable method. Displays the Track info sub-dialog.
    ///
    @Override
    public final void run() {

        owner.removeDialog(Audio210096.GETTING_TRACK_INFO_DIALOG_ID);
        owner.hideRefreshProgress();
        owner.prepareTrackInfo();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(Audio210096.DETAIL_DIALOG_ID);

        }

    }
