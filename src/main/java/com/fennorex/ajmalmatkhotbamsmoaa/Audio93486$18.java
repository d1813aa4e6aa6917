package com.fennorex.ajmalmatkhotbamsmoaa;

final class Audio93486$18 implements Runnable {
    final Audio93486 activity;
    final AudioItem item;

    Audio93486$18(Audio93486 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

	/**
	 * Shows the dialog without metadata: only title and description come from the item. Here the
	 * dialog is prepared before the fields are set.
	 */
	@Override
	public final void run() {
		activity.removeDialog(3);

		activity.hideProgressIndicator();

		activity.prepareTrackInfoDialog();

		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";

		activity.trackInfoDescription = item.description;

		activity.updateTrackInfoViews();

		activity.showingTrackInfo = true;

		activity.showDialog(2);
	}
}
