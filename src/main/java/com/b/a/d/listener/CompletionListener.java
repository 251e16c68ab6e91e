/*
 * Single-method callback that signals the end of a PlayerBase's playback.
 */
package com.b.a.d.listener;

import com.calteto.proxy.PlayerBase;

/**
 * Receives the player whose playback completed.
 */
public interface CompletionListener {
    void onCompletion(PlayerBase player);
}
