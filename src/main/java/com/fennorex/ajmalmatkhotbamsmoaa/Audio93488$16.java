package com.fennorex.ajmalmatkhotbamsmoaa;

// Reference class for the PlaylistCallback in Audio93488
final class Audio93488$16 implements RemoteTrackInfoTask.PlaylistCallback {

    /**
     * Keeps the item the request was made for, so the result is shown against that item.
     */
    Audio93488$16(Audio93488 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }
    
    @Override
    public final void onResult(TrackMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String error, int httpStatus) {
        // Only codes -1 and -3 store the error text in lastHtml. Code -2 and every other code are
        // ignored.
        switch (httpStatus) {
            case -3:
            case -1:
                audio.lastHtml = error;
                break;

            case -2:
            default:
                break;
        }
    }

    final Audio93488 audio;
    final AudioItem item;
}
