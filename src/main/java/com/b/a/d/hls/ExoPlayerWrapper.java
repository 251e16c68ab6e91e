/*
 * Wraps one ExoPlayer in a two-step setup: prepare asks the RendererBuilder for renderers, and the
 * builder answers later with setRenderers, which prepares the player, or with onError. The wrapper
 * registers as the player's listener and implements the renderer event interfaces, so every event
 * ends up at one of three optional listeners. Each listener is checked for null when an event
 * arrives. Player failures and build failures both go through onError, so a PlaybackControl sees
 * both as onStreamError.
 */
package com.b.a.d.hls;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.hls.HlsSampleSource;
import com.google.android.exoplayer.metadata.MetadataTrackRenderer;
import com.google.android.exoplayer.metadata.id3.Id3Frame;
import com.google.android.exoplayer.text.Cue;
import com.google.android.exoplayer.text.TextRenderer;
import com.google.android.exoplayer.upstream.BandwidthMeter;

import java.util.List;

/**
 * Owns one ExoPlayer whose renderers a RendererBuilder supplies, and passes the player's and the
 * renderers' events on: states and errors to the PlaybackControl, ID3 frames to the Id3Listener,
 * cues to the CueListener. Everything is reported on the main looper.
 */
public class ExoPlayerWrapper implements ExoPlayer.Listener, HlsSampleSource.EventListener,
        MediaCodecVideoTrackRenderer.EventListener, MediaCodecAudioTrackRenderer.EventListener,
        MetadataTrackRenderer.MetadataRenderer<List<Id3Frame>>, TextRenderer {

    /** Builds the renderers, possibly asynchronously, and hands them to setRenderers or onError. */
    public interface RendererBuilder {
        /**
         * Receives the wrapper itself so it can call back into setRenderers or onError when it is
         * done.
         */
        void build(ExoPlayerWrapper player);

        /**
         * Called before every build and again on release, so it must accept a call when no build
         * is running.
         */
        void cancel();
    }

    /**
     * Optional sink for errors, state changes and video size; while it is unset, those events are
     * dropped.
     */
    public interface PlaybackControl {
        void onStreamError(Exception e);

        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
                float pixelWidthHeightRatio);
    }

    public interface CueListener {
        void onCues(List<Cue> cues);
    }

    public interface Id3Listener {
        void onMetadata(List<Id3Frame> metadata);
    }

    /** Video, audio, text and metadata, as HlsRendererBuilder fills them. */
    private static final int RENDERER_COUNT = 4;

    private final RendererBuilder rendererBuilder;
    private final ExoPlayer player;
    /**
     * Bound to the main looper whatever thread creates the wrapper; getHandler hands it out.
     */
    private final Handler mainHandler;

    private PlaybackControl playbackControl;
    private CueListener cueListener;
    private Id3Listener id3Listener;
    /**
     * Only stored and returned; nothing in this class behaves differently because of it.
     */
    private boolean backgrounded;

    public ExoPlayerWrapper(RendererBuilder rendererBuilder) {
        this.rendererBuilder = rendererBuilder;
        mainHandler = new Handler(Looper.getMainLooper());
        player = ExoPlayer.Factory.newInstance(RENDERER_COUNT);
        // Registered once here, so state changes and errors reach onPlayerStateChanged and
        // onPlayerError for the player's whole life.
        player.addListener(this);
    }

    public void setPlaybackControl(PlaybackControl playbackControl) {
        this.playbackControl = playbackControl;
    }

    public void setCueListener(CueListener cueListener) {
        this.cueListener = cueListener;
    }

    public void setId3Listener(Id3Listener id3Listener) {
        this.id3Listener = id3Listener;
    }

    public Handler getHandler() {
        return mainHandler;
    }

    public void seekTo(long positionMs) {
        player.seekTo(positionMs);
    }

    /** Starts a new build of the renderers, dropping the result of an earlier one. */
    public void prepare() {
        // Can be called again after onError to retry, because the cancel runs first and a fresh
        // build follows.
        rendererBuilder.cancel();
        rendererBuilder.build(this);
    }

    /** Called by the builder once the renderers exist; prepares the player with them. */
    public void setRenderers(TrackRenderer[] renderers, BandwidthMeter bandwidthMeter) {
        // The bandwidth meter is not used here; only the renderers reach the player.
        player.prepare(renderers);
    }

    /** Called by the builder when the renderers cannot be built. */
    public void onError(Exception e) {
        // Builder failures and onPlayerError both end here, so the control can tell them apart
        // only by the exception type, ExoPlaybackException for the player.
        if (playbackControl != null) {
            playbackControl.onStreamError(e);
        }
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        // May be set before setRenderers; the player keeps the flag and starts once it is prepared
        // and ready.
        player.setPlayWhenReady(playWhenReady);
    }

    public boolean getPlayWhenReady() {
        return player.getPlayWhenReady();
    }

    public boolean isBackgrounded() {
        return backgrounded;
    }

    public void setBackgrounded(boolean backgrounded) {
        this.backgrounded = backgrounded;
    }

    public void release() {
        // Cancel comes before release so that, under the builder contract above, no late
        // setRenderers reaches a released player.
        rendererBuilder.cancel();
        player.release();
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        if (playbackControl != null) {
            playbackControl.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // ExoPlaybackException is an Exception, so it takes the same route as a build failure.
        onError(error);
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
            float pixelWidthHeightRatio) {
        if (playbackControl != null) {
            playbackControl.onVideoSizeChanged(width, height, unappliedRotationDegrees,
                    pixelWidthHeightRatio);
        }
    }

    @Override
    public void onMetadata(List<Id3Frame> metadata) {
        if (id3Listener != null) {
            // ID3 frames from the metadata renderer are dropped when no Id3Listener is set.
            id3Listener.onMetadata(metadata);
        }
    }

    @Override
    public void onCues(List<Cue> cues) {
        if (cueListener != null) {
            // Without a CueListener the cues are dropped.
            cueListener.onCues(cues);
        }
    }
}
