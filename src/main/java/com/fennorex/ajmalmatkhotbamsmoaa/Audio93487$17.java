package com.fennorex.ajmalmatkhotbamsmoaa;

/**
 * Fills the track-info fields for one item, then replaces dialog 3 with dialog 2.
 */
final class Audio93487$17
    implements com.fennorex.ajmalmatkhotbamsmoaa.TrackInfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        Audio93487.hideRefreshProgress(outer);
        outer.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, so values from an earlier item are not
        // shown.
        if(trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Always cleared here, whatever the result.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Fields must be set before this so the dialog shows the new item.
        Audio93487.updateTrackInfoFields(outer);
        outer.showingTrackInfo = true;
        Audio93487.prepareTrackInfoDialog(outer);
        outer.showDialog(2);
    }

    Audio93487$17(Audio93487 audio93487, AudioItem audioitem)
    {
        outer = audio93487;
        item = audioitem;
    }

    private final Audio93487 outer;
    private final AudioItem item;
}
