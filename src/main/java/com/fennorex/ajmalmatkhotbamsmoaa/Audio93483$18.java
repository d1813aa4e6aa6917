package com.fennorex.ajmalmatkhotbamsmoaa;

final class Audio93483$18 implements Runnable {
    final Audio93483 this$0;

    final AudioItem item;

    Audio93483$18(Audio93483 audio, AudioItem audioitem) {
        this$0 = audio;
        item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audio93483.access$5000(this$0);
        Audio93483.access$5200(this$0);
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Audio93483.access$4800(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
