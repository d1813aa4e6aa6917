/*
 * Turns a TrackInfo result for one item into the activity's track info dialog. It ends the pending
 * request, takes title and description from the item and artist, album and year from the result,
 * applies the fields, marks the dialog as showing, resets the scroll and opens dialog 2.
 */
package com.fennorex.ajmalmatkhotbamsmoaa;

/**
 * Shows the track info dialog for this item once track info arrives.
 */
final class Audio93491TagsCallback implements TrackInfoCallback {
  final Audio93491 activity;
  final AudioItem item;

  Audio93491TagsCallback(Audio93491 activity, AudioItem audioItem)
  {
    this.activity = activity;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this.activity.removeDialog(3);
    Audio93491.endTrackInfoRequest(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    // With null trackInfo the fields are blanked so values from a previously shown track don't
    // remain.
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // The Shoutcast field is always cleared here, whatever the result holds.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio93491.applyTrackInfoFields(this.activity);
    this.activity.showingTrackInfo = true;
    Audio93491.resetTrackInfoScroll(this.activity);
    this.activity.showDialog(2);
  }
}
