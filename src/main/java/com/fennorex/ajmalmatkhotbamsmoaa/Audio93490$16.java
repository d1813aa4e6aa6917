package com.fennorex.ajmalmatkhotbamsmoaa;

/**
 * Fetcher listener bound to one AudioItem. Results are handed to outer through access$3000
 * together with that item.
 */
final class Audio93490$16 implements Fetcher.ResultListener {
    final Audio93490 outer;
    final AudioItem item;

    Audio93490$16(Audio93490 audio93490, AudioItem audioitem) {
        super();
        this.outer = audio93490;
        this.item = audioitem;
    }

    @Override
    public final void onError(final String response, final int errorCode) {
        //keep the raw response for these error codes
        switch (errorCode) {
            // Only error codes -3 and -1 keep the raw response in lastBadHtml. Every other code is
            // dropped with nothing recorded.
            case -3:
            case -1:
                outer.lastBadHtml = response;
        }
    }

    @Override
    public final void onResult(TrackMetadata trackmetadata) {
        Audio93490.access$3000(outer, item, trackmetadata);
    }
}
