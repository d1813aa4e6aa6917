package com.fennorex.ajmalmatkhotbamsmoaa;

/**
 * Shows the track info dialog for this item once track info arrives.
 */
final class Audio93491TagsCallback implements TrackInfoCallback {
  final Audio93491 outer;
  final AudioItem item;

  Audio93491TagsCallback(Audio93491 audio, AudioItem audioItem)
  {
    this.outer = audio;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this.outer.removeDialog(3);
    Audio93491.endTrackInfoRequest(this.outer);
    this.outer.trackInfoTitle = this.item.title;
    // With null trackInfo the fields are blanked so values from a previously shown track don't
    // remain.
    if (trackInfo != null)
    {
      this.outer.trackInfoArtist = trackInfo.artist;
      this.outer.trackInfoAlbum = trackInfo.album;
      this.outer.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    Audio93491.applyTrackInfoFields(this.outer);
    this.outer.showingTrackInfo = true;
    Audio93491.resetTrackInfoScroll(this.outer);
    this.outer.showDialog(2);
  }
}
