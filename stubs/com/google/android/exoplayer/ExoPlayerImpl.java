// Stand-in for ExoPlayer r1: ExoPlayerImpl. prepare enables the renderers (those that load start
// their own thread) and reports STATE_PREPARING then STATE_READY; a renderer's failure stops them
// and reaches the listeners as a player error. Listeners are told on the main looper.
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArrayList;

final class ExoPlayerImpl implements ExoPlayer {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private TrackRenderer[] renderers = new TrackRenderer[0];
    private boolean playWhenReady;

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void prepare(TrackRenderer... renderers) {
        // Renderers are enabled here on the calling thread, and STATE_READY follows at once with
        // no buffering, while r1 enables them on its own playback thread.
        disableRenderers();
        this.renderers = renderers;
        notifyState(STATE_PREPARING);
        for (TrackRenderer renderer : renderers) {
            renderer.player = this;
            renderer.onEnabled();
        }
        notifyState(STATE_READY);
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    /**
     * Does nothing here, while r1 moves playback to the given position.
     */
    @Override
    public void seekTo(long positionMs) {
    }

    @Override
    public void release() {
        disableRenderers();
        handler.removeCallbacksAndMessages(null);
    }

    /** Any thread; dropped when the renderer is no longer one of the prepared ones. */
    void onRendererError(final TrackRenderer renderer, final Exception e) {
        handler.post(() -> {
            if (!Arrays.asList(renderers).contains(renderer)) {
                return;
            }
            disableRenderers();
            for (Listener listener : listeners) {
                listener.onPlayerError(new ExoPlaybackException(e));
            }
        });
    }

    private void disableRenderers() {
        for (TrackRenderer renderer : renderers) {
            renderer.onDisabled();
        }
        renderers = new TrackRenderer[0];
    }

    private void notifyState(final int state) {
        handler.post(() -> {
            for (Listener listener : listeners) {
                listener.onPlayerStateChanged(playWhenReady, state);
            }
        });
    }
}
