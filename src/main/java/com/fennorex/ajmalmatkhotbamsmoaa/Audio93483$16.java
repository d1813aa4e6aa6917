package com.fennorex.ajmalmatkhotbamsmoaa;

final class Audio93483$16 implements RemoteTrackInfoTask.PlaylistCallback {
    final Audio93483 owner;

    final AudioItem item;

    Audio93483$16(Audio93483 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackResolved(TrackMetadata track) {
        Audio93483.access$3000(owner, item, track);
    }

    @Override
    public final void onSourceUpdate(String url, int playlistFormatID) {
        // Only format ids -3 and -1 store the url in lastBadHtml. Other ids are ignored.
        switch (playlistFormatID) {
            case -3:
            case -1:
                owner.lastBadHtml = url;
                break;
        }
    }
}
