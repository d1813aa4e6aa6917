package com.fennorex.ajmalmatkhotbamsmoaa;

/**
 * Fills the owner's track info fields for one item and shows dialog 2.
 */
final class TrackInfoListener implements TrackInfoCallback
{
  final AudioItem item;
  final Audio93484 owner;

  TrackInfoListener( Audio93484 owner, AudioItem item )
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onInfoLoaded( TrackInfo trackInfo )
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this.owner.removeDialog( 3 );
    this.owner.resetTrackInfoView();
    this.owner.trackInfoTitle = this.item.title;
    // A null trackInfo leaves artist, album and year blank. Title and description always come from
    // the item.
    if ( trackInfo != null )
    {
      this.owner.trackInfoArtist = trackInfo.artist;
      this.owner.trackInfoAlbum = trackInfo.album;
      this.owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;

    // All track info fields are set before bindTrackInfo is called.
    Audio93484.bindTrackInfo( this.owner );
    this.owner.showingTrackInfo = true;
    this.owner.stopTrackInfoAnimation();
    this.owner.showDialog( 2 );
  }
}
