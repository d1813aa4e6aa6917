package com.fennorex.ajmalmatkhotbamsmoaa;

/**
 * Fills outer's track-info fields for item, removes dialog 3 and shows dialog 2.
 */
final class Audio93490$17 implements TrackInfoCallback {
    final Audio93490 outer;
    final AudioItem item;

    Audio93490$17(Audio93490 audio93490, AudioItem audioitem) {
        super();
        this.outer = audio93490;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(3);
        Audio93490.access$5000(outer);
        outer.trackInfoTitle = item.title;

        if (trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else {
            // With no TrackInfo, artist, album and year are cleared so values from an earlier
            // track are not kept.
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        // The shoutcast field is always blank for an item.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        Audio93490.access$4800(outer);

        outer.showingTrackInfo = true;

        Audio93490.access$5200(outer);

        outer.showDialog(2);
    }
}
