package com.fennorex.ajmalmatkhotbamsmoaa;

final class Audio93485$16 implements TrackMetadataFetcher.PlaylistCallback {
    final Audio93485 this$0;
    final AudioItem val$item;

    Audio93485$16( Audio93485 activity, AudioItem item ) {
        super();
        this.this$0 = activity;
        this.val$item = item;
    }

    @Override
    public final void onTrackMetadata( TrackMetadata metadata ) {
        this.this$0.showTrackInfo( this.val$item, metadata );
    }

    @Override
    public final void onResponse( String response, int code ) {
        // Code -3 falls through to -1, so both codes keep the response in lastBadHtml. All other
        // codes are ignored.
        switch (code) {
            case -3: {
            }
            case -1: {
                this.this$0.lastBadHtml = response;
            }
        }
    }
}
