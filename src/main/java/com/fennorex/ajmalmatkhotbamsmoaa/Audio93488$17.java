package com.fennorex.ajmalmatkhotbamsmoaa;

// Reference class for the TrackInfoCallback in Audio93488
final class Audio93488$17 implements TrackInfoCallback {

	Audio93488$17(final Audio93488 audio, final AudioItem audioItem) {
		this.audio = audio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {

		// Dialog 3 is removed and progress hidden before dialog 2 is shown. A null trackInfo gives
		// empty strings rather than nulls. The cache is cleared after the fields are set.
		audio.removeDialog(3);

		audio.hideProgress();
		audio.trackTitle = item.title;
		if (trackInfo != null) {
			audio.trackArtist = trackInfo.artist;
			audio.trackAlbum = trackInfo.album;
			audio.trackYear = trackInfo.year;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.updateTrackInfoFields();
		audio.showingTrackInfo = true;
		audio.clearTrackInfoCache();
		audio.showDialog(2);
	}

	final Audio93488 audio;
	final AudioItem item;
}
