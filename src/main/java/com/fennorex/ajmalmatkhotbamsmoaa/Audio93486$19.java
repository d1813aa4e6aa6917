package com.fennorex.ajmalmatkhotbamsmoaa;

import android.widget.Toast;

final class Audio93486$19 implements Runnable {
    final Audio93486 activity;

    Audio93486$19(Audio93486 activity) {
        this.activity = activity;
    }

	/**
	 * Dismisses dialog 3 and shows a toast; no track info dialog is opened.
	 */
	@Override
	public final void run() {
       activity.removeDialog(3);

       Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
