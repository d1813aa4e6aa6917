/*
 * Passes a RemoteTrackInfoTask result on to the activity: a success goes to
 * Audio93491.showTrackInfo with the item given at construction, and an error can only change
 * lastBadHtml.
 */
package com.fennorex.ajmalmatkhotbamsmoaa;

/**
 * Forwards remote track lookup results to the activity for this item.
 */
final class Audio93491StreamInfoCallback implements RemoteTrackInfoTask.PlaylistCallback {
  final Audio93491 activity;
  final AudioItem item;

  Audio93491StreamInfoCallback(Audio93491 activity, AudioItem audioItem)
  {
    this.activity = activity;
    this.item = audioItem;
  }

  @Override
  public final void onSuccess(TrackMetadata metadata)
  {
    // The stored item ties the result to the track the lookup was made for.
    Audio93491.showTrackInfo(this.activity, this.item, metadata);
  }

  @Override
  public final void onError(String html, int code)
  {
    // Only codes -1 and -3 keep the returned html in lastBadHtml; every other code is ignored.
    switch (code)
    {
    default:
      return;
    case -1:
    case -3:
    }
    this.activity.lastBadHtml = html;
  }
}
