// Stand-in for ExoPlayer r1: HlsSampleSource; hands its chunk source's segments to the renderer
// that reads them (here only the metadata renderer).
package com.google.android.exoplayer.hls;

import android.os.Handler;

import com.google.android.exoplayer.LoadControl;

import java.io.IOException;
import java.io.InputStream;

public final class HlsSampleSource {

    public interface EventListener {
    }

    private final HlsChunkSource chunkSource;

    /**
     * Keeps only the chunk source, while r1 buffers under the load control.
     */
    public HlsSampleSource(HlsChunkSource chunkSource, LoadControl loadControl,
            int bufferSizeContribution, Handler eventHandler, EventListener eventListener,
            int eventSourceId) {
        this.chunkSource = chunkSource;
    }

    public InputStream openNextSegment() throws IOException, InterruptedException {
        return chunkSource.openNextSegment();
    }
}
