package com.fennorex.ajmalmatkhotbamsmoaa;

/**
 * Passes fetch results for one item back to its owning Audio93484.
 */
final class TrackResultListener implements Fetcher.ResultListener
{
  final AudioItem item;
  final Audio93484 owner;

  TrackResultListener( Audio93484 owner, AudioItem item )
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onFailure( String html, int reason )
  {
    switch ( reason )
    {
      // Only reasons -3 and -1 keep the html in lastBadHtml; other codes are ignored.
      case -3:
      case -1:
        this.owner.lastBadHtml = html;
      break;
    }
  }

  @Override
  public final void onTrackLoaded( TrackMetadata trackMetadata )
  {
    Audio93484.showTrackInfo( this.owner, this.item, trackMetadata );
  }

}
