package com.fennorex.ajmalmatkhotbamsmoaa;

final class Audio93486$17 implements TrackInfoCallback {
    final Audio93486 activity;
    final AudioItem item;

    Audio93486$17(Audio93486 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

	/**
	 * Fields are filled before prepareTrackInfoDialog and showDialog so the dialog shows them. A
	 * null trackInfo blanks artist, album and year, and the shoutcast field is always blank.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);

		activity.hideProgressIndicator();

		activity.trackInfoTitle = item.title;

		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";

		activity.trackInfoDescription = item.description;

		activity.updateTrackInfoViews();

		activity.showingTrackInfo = true;

		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
}
