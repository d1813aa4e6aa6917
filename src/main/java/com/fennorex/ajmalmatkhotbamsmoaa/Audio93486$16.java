package com.fennorex.ajmalmatkhotbamsmoaa;

final class Audio93486$16 implements RemoteTrackInfoTask.PlaylistCallback {
    final Audio93486 activity;
    final AudioItem item;

    Audio93486$16(Audio93486 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

	@Override
	public final void onResult(TrackMetadata metadata) {
        activity.showTrackInfo(item, metadata);
	}

	/**
	 * Only error codes -3 and -1 keep the returned HTML on the activity; other codes are dropped.
	 */
	@Override
	public final void onError(final String html, final int errorCode) {
        switch (errorCode) {
	        case -3:
	        case -1:
	        	activity.lastErrorHtml = html;
	        	break;
	        default:
	        	break;
        }
	}
}
