package com.fennorex.ajmalmatkhotbamsmoaa;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast. No track-info
 * dialog is shown.
 */
final class Audio93490$19 implements Runnable {
    final Audio93490 outer;

    Audio93490$19(Audio93490 audio93490) {
        super();
        this.outer = audio93490;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

    }
}
