// Stand-in for ExoPlayer r1: MetadataTrackRenderer. While enabled, a thread of its own reads each
// segment the sample source opens, parses its bytes and hands the result to the MetadataRenderer
// on the given looper; a load failure becomes a player error.
package com.google.android.exoplayer.metadata;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.hls.HlsSampleSource;

import java.io.IOException;
import java.io.InputStream;

public final class MetadataTrackRenderer<T> extends TrackRenderer {

    public interface MetadataRenderer<T> {
        void onMetadata(T metadata);
    }

    private final HlsSampleSource source;
    private final MetadataParser<T> metadataParser;
    private final MetadataRenderer<T> metadataRenderer;
    private final Handler metadataHandler;
    private volatile Thread loader;

    public MetadataTrackRenderer(HlsSampleSource source, MetadataParser<T> metadataParser,
            MetadataRenderer<T> metadataRenderer, Looper metadataRendererLooper) {
        this.source = source;
        this.metadataParser = metadataParser;
        this.metadataRenderer = metadataRenderer;
        // A null looper fails here, unlike ExoPlayer, which then calls the metadata renderer
        // directly on the playback thread.
        this.metadataHandler = new Handler(metadataRendererLooper);
    }

    @Override
    protected void onEnabled() {
        // Reading happens apart from the renderer's work loop, unlike ExoPlayer, which reads
        // samples in doSomeWork on the playback thread.
        Thread thread = new Thread(this::load, "MetadataLoader");
        loader = thread;
        thread.start();
    }

    @Override
    protected void onDisabled() {
        Thread thread = loader;
        loader = null;
        if (thread != null) {
            thread.interrupt();
        }
    }

    private void load() {
        Thread self = Thread.currentThread();
        try {
            while (loader == self) {
                byte[] data;
                try (InputStream in = source.openNextSegment()) {
                    data = in.readAllBytes();
                }
                T metadata = metadataParser.parse(data, data.length);
                metadataHandler.post(() -> {
                    if (loader == self) {
                        metadataRenderer.onMetadata(metadata);
                    }
                });
            }
        } catch (InterruptedException e) {
            // disabled
        } catch (IOException e) {
            if (loader == self) {
                notifyError(e);
            }
        }
    }
}
