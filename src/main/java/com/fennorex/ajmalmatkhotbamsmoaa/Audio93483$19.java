package com.fennorex.ajmalmatkhotbamsmoaa;

import android.widget.Toast;

final class Audio93483$19 implements Runnable {
    final Audio93483 this$0;

    Audio93483$19(Audio93483 audio) {
        this$0 = audio;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
