package com.fennorex.ajmalmatkhotbamsmoaa;

// Reference class for the Runnable in Audio93488
final class Audio93488$18 implements Runnable {

    Audio93488$18(Audio93488 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // This is the fallback when there is no metadata. Only title and description come from the
        // item, and the cache is cleared before the fields are set.
        audio.removeDialog(3);

        audio.hideProgress();
        audio.clearTrackInfoCache();
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.updateTrackInfoFields();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio93488 audio;
    final AudioItem item;
}
