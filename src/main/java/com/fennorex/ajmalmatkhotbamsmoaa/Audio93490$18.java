package com.fennorex.ajmalmatkhotbamsmoaa;

/**
 * Same steps as Audio93490$17 with no TrackInfo: only title and description come from the item.
 * Here access$5200 runs before the fields are set, whereas Audio93490$17 calls it after them.
 */
final class Audio93490$18 implements Runnable {
    final Audio93490 outer;
    final AudioItem item;

    Audio93490$18(Audio93490 audio93490, AudioItem audioitem) {
        super();
        this.outer = audio93490;
        this.item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio93490.access$5000(outer);
        Audio93490.access$5200(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio93490.access$4800(outer);
        outer.showingTrackInfo = true;

        outer.showDialog(2);
    }
}
