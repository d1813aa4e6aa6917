/*
 * A Runnable for the failed track info path: it drops dialog 3 and tells the user with a long
 * Toast, leaving the activity's track info fields as they were.
 */
package com.fennorex.ajmalmatkhotbamsmoaa;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info is unavailable.
 */
final class Audio93491TrackInfoFailure implements Runnable {
  final Audio93491 activity;

  Audio93491TrackInfoFailure(Audio93491 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
