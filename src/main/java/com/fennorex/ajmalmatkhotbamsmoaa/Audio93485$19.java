package com.fennorex.ajmalmatkhotbamsmoaa;

import android.widget.Toast;

final class Audio93485$19 implements Runnable {
    final Audio93485 this$0;

    Audio93485$19( Audio93485 activity ) {
        super();
        this.this$0 = activity;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog( 3 );
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText( this.this$0, R.string.unable_to_get_track_info, 1 ).show();
    }
}
