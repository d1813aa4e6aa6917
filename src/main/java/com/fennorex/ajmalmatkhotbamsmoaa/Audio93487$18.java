package com.fennorex.ajmalmatkhotbamsmoaa;

/**
 * Fallback that shows dialog 2 with only the item's title and description. Every other field is
 * blanked so values from an earlier item are not shown.
 */
final class Audio93487$18
    implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audio93487.hideRefreshProgress(outer);
        Audio93487.prepareTrackInfoDialog(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio93487.updateTrackInfoFields(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    Audio93487$18(Audio93487 audio93487, AudioItem audioitem)
    {
        outer = audio93487;
        item = audioitem;
    }

    private final Audio93487 outer;
    private final AudioItem item;
}
