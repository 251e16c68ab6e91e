// Stand-in for ExoPlayer r1: TrackRenderer, the base of the renderers ExoPlayer.prepare takes.
// A renderer that loads starts in onEnabled and stops in onDisabled (both on the player's thread).
package com.google.android.exoplayer;

public abstract class TrackRenderer {

    ExoPlayerImpl player;

    protected void onEnabled() {
    }

    protected void onDisabled() {
    }

    /** From any thread: the player stops and reports it to its listeners as a player error. */
    protected final void notifyError(Exception e) {
        player.onRendererError(this, e);
    }
}
