// Stand-in for ExoPlayer r1: Eia608TrackRenderer (EIA-608 captions); renders no cues.
package com.google.android.exoplayer.text.eia608;

import android.os.Looper;

import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.hls.HlsSampleSource;
import com.google.android.exoplayer.text.TextRenderer;

public final class Eia608TrackRenderer extends TrackRenderer {

    /**
     * Ignores all arguments; ExoPlayer's sends decoded captions to textRenderer.
     */
    public Eia608TrackRenderer(HlsSampleSource source, TextRenderer textRenderer,
            Looper textRendererLooper) {
    }
}
