package com.fennorex.ajmalmatkhotbamsmoaa;

final class Audio93489$18
    implements Runnable
{

    /**
     * Opens dialog 2 with only the item's title and path; all other fields are blank.
     */
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio93489.access$5000(owner);
        Audio93489.access$5200(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoPath = item.path;
        Audio93489.access$4800(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio93489 owner;
    final AudioItem item;

    Audio93489$18(Audio93489 audio93489, AudioItem audioitem)
    {
        owner = audio93489;
        item = audioitem;
    }
}
