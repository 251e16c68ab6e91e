/*
 * Single-method callback that delivers a PlayerBase's buffering progress to its listeners.
 */
package com.b.a.d.listener;

import com.calteto.proxy.PlayerBase;

/**
 * Receives the player and how much of its stream is buffered, in percent.
 */
public interface BufferingListener {
    void onBufferingUpdate(PlayerBase player, int percent);
}
