// Stand-in for ExoPlayer r1: MediaCodecVideoTrackRenderer; decodes and shows nothing.
package com.google.android.exoplayer;

import android.content.Context;
import android.os.Handler;

import com.google.android.exoplayer.hls.HlsSampleSource;

public class MediaCodecVideoTrackRenderer extends TrackRenderer {

    public interface EventListener {
        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
                float pixelWidthHeightRatio);
    }

    /**
     * Keeps no argument, so onVideoSizeChanged is never called, unlike r1 once frames decode.
     */
    public MediaCodecVideoTrackRenderer(Context context, HlsSampleSource source,
            MediaCodecSelector mediaCodecSelector, int videoScalingMode, long allowedJoiningTimeMs,
            Handler eventHandler, EventListener eventListener, int maxDroppedFrameCountToNotify) {
    }
}
