package com.fennorex.ajmalmatkhotbamsmoaa;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info is unavailable.
 */
final class Audio93491TrackInfoFailure implements Runnable {
  final Audio93491 outer;

  Audio93491TrackInfoFailure(Audio93491 audio)
  {
    this.outer = audio;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
