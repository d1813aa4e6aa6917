package com.fennorex.ajmalmatkhotbamsmoaa;

final class Audio93485$18 implements Runnable {
    final Audio93485 this$0;
    final AudioItem val$item;

    Audio93485$18( Audio93485 activity, AudioItem item ) {
        super();
        this.this$0 = activity;
        this.val$item = item;
    }

    @Override
    public final void run() {
        // Shows the info dialog with only the item's title and description.
        this.this$0.removeDialog( 3 );
        this.this$0.hideRefreshProgress();
        this.this$0.refreshTrackInfoDialog();
        this.this$0.trackInfoTitle = this.val$item.title;
        // The other fields are cleared so values from an earlier track do not remain.
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfoText();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog( 2 );
    }
}
