package com.fennorex.ajmalmatkhotbamsmoaa;

/**
 * Callback bound to one item; results go to owner.
 */
final class Audio93489$16 implements TrackMetadataReader.PlaylistCallback
{

    @Override
    public final void onResult(TrackMetadata trackmetadata)
    {
        Audio93489.access$3000(owner, item, trackmetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // -1 and -3 store the message in owner.lastError; -2 and other codes are ignored.
        switch(i)
        {
        case -2:
        default:
            return;

        case -3: 
        case -1: 
            owner.lastError = s;
            break;
        }
    }

    final Audio93489 owner;
    final AudioItem item;

    Audio93489$16(Audio93489 audio93489, AudioItem audioitem)
    {
        owner = audio93489;
        item = audioitem;
    }
}
