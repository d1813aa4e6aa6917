package com.fennorex.ajmalmatkhotbamsmoaa;

final class Audio93483$17 implements TrackInfoCallback {
    final Audio93483 owner;

    final AudioItem item;

    Audio93483$17(Audio93483 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onInfoLoaded(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        Audio93483.access$5000(owner);
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Always cleared, whether or not track info arrived.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio93483.access$4800(owner);
        owner.showingTrackInfo = true;
        Audio93483.access$5200(owner);
        owner.showDialog(2);
    }
}
