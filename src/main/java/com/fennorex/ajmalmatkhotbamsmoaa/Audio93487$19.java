package com.fennorex.ajmalmatkhotbamsmoaa;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a failure toast. The duration 1 is Toast.LENGTH_LONG.
 */
final class Audio93487$19
    implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    Audio93487$19(Audio93487 audio93487)
    {
        outer = audio93487;
    }

    private final Audio93487 outer;
}
