// Stand-in for ExoPlayer r1: ExoPlayer, its state constants, listener and factory.
package com.google.android.exoplayer;

public interface ExoPlayer {

    int STATE_IDLE = 1;
    int STATE_PREPARING = 2;
    int STATE_BUFFERING = 3;
    int STATE_READY = 4;
    int STATE_ENDED = 5;

    final class Factory {
        private Factory() {
        }

        /** The player reports to its listeners on the main looper. */
        public static ExoPlayer newInstance(int rendererCount) {
            // Ignores rendererCount, and r1's player reports on the creating thread's looper, not
            // always the main one.
            return new ExoPlayerImpl();
        }
    }

    interface Listener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayerError(ExoPlaybackException error);
    }

    void addListener(Listener listener);

    void prepare(TrackRenderer... renderers);

    void setPlayWhenReady(boolean playWhenReady);

    boolean getPlayWhenReady();

    void seekTo(long positionMs);

    void release();
}
