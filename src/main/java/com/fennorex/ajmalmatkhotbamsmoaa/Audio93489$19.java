package com.fennorex.ajmalmatkhotbamsmoaa;

import android.widget.Toast;

final class Audio93489$19
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Closes dialog 3; 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio93489 owner;

    Audio93489$19(Audio93489 audio93489)
    {
        owner = audio93489;
    }
}
