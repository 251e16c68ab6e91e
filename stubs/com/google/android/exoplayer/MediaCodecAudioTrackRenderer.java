// Stand-in for ExoPlayer r1: MediaCodecAudioTrackRenderer; decodes and plays nothing.
package com.google.android.exoplayer;

import android.os.Handler;

import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.hls.HlsSampleSource;

/**
 * Keeps none of its constructor arguments, so it never reads the sample source.
 */
public class MediaCodecAudioTrackRenderer extends TrackRenderer {

    public interface EventListener {
    }

    /** drmSessionManager: r1's DrmSessionManager, here always null. */
    public MediaCodecAudioTrackRenderer(HlsSampleSource source, MediaCodecSelector mediaCodecSelector,
            Object drmSessionManager, boolean playClearSamplesWithoutKeys, Handler eventHandler,
            EventListener eventListener, AudioCapabilities audioCapabilities, int streamType) {
    }
}
