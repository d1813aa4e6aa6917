package com.fennorex.ajmalmatkhotbamsmoaa;

final class Audio93489$17 implements TrackInfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Closes dialog 3, fills the info fields from the item, then shows dialog 2.
        owner.removeDialog(3);
        Audio93489.access$5000(owner);
        owner.infoTitle = item.title;
        if(trackinfo != null)
        {
            owner.infoArtist = trackinfo.artist;
            owner.infoAlbum = trackinfo.album;
            owner.infoGenre = trackinfo.genre;
        } else
        {
            // Missing track info still opens the dialog, with artist, album and genre left blank.
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        owner.infoComment = "";
        owner.infoPath = item.path;
        Audio93489.access$4800(owner);
        owner.showingTrackInfo = true;
        Audio93489.access$5200(owner);
        owner.showDialog(2);
    }

    final Audio93489 owner;
    final AudioItem item;

    Audio93489$17(Audio93489 audio93489, AudioItem audioitem)
    {
        owner = audio93489;
        item = audioitem;
    }
}
