package com.fennorex.ajmalmatkhotbamsmoaa;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast. The owner's track info fields are left as they were.
 */
final class TrackInfoErrorTask implements Runnable
{
  final Audio93484 owner;

  TrackInfoErrorTask( Audio93484 owner )
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog( 3 );
    Toast.makeText( this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
  }

}
