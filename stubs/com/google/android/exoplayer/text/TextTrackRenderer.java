// Stand-in for ExoPlayer r1: TextTrackRenderer (WebVTT); renders no cues.
package com.google.android.exoplayer.text;

import android.os.Looper;

import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.hls.HlsSampleSource;

public final class TextTrackRenderer extends TrackRenderer {

    /**
     * Ignores all arguments; ExoPlayer's hands textRenderer parsed cues.
     */
    public TextTrackRenderer(HlsSampleSource source, TextRenderer textRenderer,
            Looper textRendererLooper) {
    }
}
