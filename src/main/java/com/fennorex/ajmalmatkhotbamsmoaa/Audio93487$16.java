package com.fennorex.ajmalmatkhotbamsmoaa;

/**
 * Callback for one AudioItem. Metadata is forwarded to showTrackInfo.
 */
final class Audio93487$16
    implements com.fennorex.ajmalmatkhotbamsmoaa.RemoteTrackInfoTask.PlaylistCallback
{

    @Override
    public final void onMetadata(TrackMetadata trackMetadata)
    {
        Audio93487.showTrackInfo(outer, item, trackMetadata);
    }

    @Override
    public final void onResult(String response, int code)
    {
        // Only codes -3 and -1 keep the response text in lastHtml. All other codes are ignored.
        switch(code)
        {
        case -3:
        case -1:
            outer.lastHtml = response;
            break;
        default:
            break;
        }
    }

    Audio93487$16(Audio93487 audio93487, AudioItem audioitem)
    {
        outer = audio93487;
        item = audioitem;
    }

    private final Audio93487 outer;
    private final AudioItem item;
}
