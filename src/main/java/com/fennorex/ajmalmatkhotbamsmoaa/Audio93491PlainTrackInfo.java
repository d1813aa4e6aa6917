package com.fennorex.ajmalmatkhotbamsmoaa;

/**
 * Shows the track info dialog with only the item's own title and description.
 */
final class Audio93491PlainTrackInfo implements Runnable {
  final Audio93491 outer;
  final AudioItem item;

  Audio93491PlainTrackInfo(Audio93491 audio, AudioItem audioItem)
  {
    this.outer = audio;
    this.item = audioItem;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Audio93491.endTrackInfoRequest(this.outer);
    Audio93491.resetTrackInfoScroll(this.outer);
    this.outer.trackInfoTitle = this.item.title;
    // Artist, album and year are blanked on this path, so values from an earlier track aren't
    // shown.
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    Audio93491.applyTrackInfoFields(this.outer);
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
