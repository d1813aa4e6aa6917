package com.fennorex.ajmalmatkhotbamsmoaa;

import android.widget.Toast;

// Reference class for the Runnable in Audio93488
final class Audio93488$19 implements Runnable {

	Audio93488$19(final Audio93488 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// On failure, only the dialog is removed. The track fields and dialog 2 are left
		// untouched.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio93488 audio;
}
