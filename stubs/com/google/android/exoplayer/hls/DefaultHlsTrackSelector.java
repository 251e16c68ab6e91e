// Stand-in for ExoPlayer r1: DefaultHlsTrackSelector; the chunk source always takes the first
// variant.
package com.google.android.exoplayer.hls;

import android.content.Context;

public final class DefaultHlsTrackSelector {

    private DefaultHlsTrackSelector() {
    }

    public static DefaultHlsTrackSelector newDefaultInstance(Context context) {
        return new DefaultHlsTrackSelector();
    }

    /**
     * Same as newDefaultInstance, while r1's picks subtitle variants.
     */
    public static DefaultHlsTrackSelector newVttInstance() {
        return new DefaultHlsTrackSelector();
    }
}
