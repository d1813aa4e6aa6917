/*
 * Runs the no-lookup path for track info. It closes dialog 3, ends the pending request and resets
 * the scroll before any field is filled, then copies the item's title and description, applies the
 * fields and opens dialog 2.
 */
package com.fennorex.ajmalmatkhotbamsmoaa;

/**
 * Shows the track info dialog with only the item's own title and description.
 */
final class Audio93491PlainTrackInfo implements Runnable {
  final Audio93491 activity;
  final AudioItem item;

  Audio93491PlainTrackInfo(Audio93491 activity, AudioItem audioItem)
  {
    this.activity = activity;
    this.item = audioItem;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audio93491.endTrackInfoRequest(this.activity);
    Audio93491.resetTrackInfoScroll(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    // Artist, album and year are blanked on this path, so values from an earlier track aren't
    // shown.
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // Applied only once every field is set, so the dialog gets one complete set of values.
    Audio93491.applyTrackInfoFields(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
