package com.fennorex.ajmalmatkhotbamsmoaa;

/**
 * Same as TrackInfoListener with no track info, except the animation is stopped before the fields
 * are bound.
 */
final class ShowTrackInfoTask implements Runnable
{
  final AudioItem item;
  final Audio93484 owner;

  ShowTrackInfoTask( Audio93484 owner, AudioItem item )
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog( 3 );
    this.owner.resetTrackInfoView();
    this.owner.stopTrackInfoAnimation();
    this.owner.trackInfoTitle = this.item.title;
    // Artist, album and year are always blank here.
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;

    Audio93484.bindTrackInfo( this.owner );
    this.owner.showingTrackInfo = true;

    this.owner.showDialog( 2 );
  }
}
