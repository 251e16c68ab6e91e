// Stand-in for ExoPlayer r1: MediaCodecSelector (only DEFAULT, which selects nothing here).
package com.google.android.exoplayer;

public interface MediaCodecSelector {

    MediaCodecSelector DEFAULT = new MediaCodecSelector() {
    };
}
