package com.fennorex.ajmalmatkhotbamsmoaa;

final class Audio93485$17 implements TrackInfoCallback {
    final Audio93485 this$0;
    final AudioItem val$item;

    Audio93485$17( Audio93485 activity, AudioItem item ) {
        super();
        this.this$0 = activity;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfo( TrackInfo info ) {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        this.this$0.removeDialog( 3 );
        this.this$0.hideRefreshProgress();
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null info clears artist, album and year to empty strings, so values from a previous
        // track are never shown.
        if (info != null) {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        // Title and description always come from the item, whether or not info arrived.
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfoText();
        this.this$0.showingTrackInfo = true;
        this.this$0.refreshTrackInfoDialog();
        this.this$0.showDialog( 2 );
    }
}
