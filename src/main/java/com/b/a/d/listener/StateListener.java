/*
 * Callback that pairs a PlayerBase with a com.b.a.player.PlayerState value, not the utils
 * PlayerState.
 */
package com.b.a.d.listener;

import com.calteto.proxy.PlayerBase;
import com.b.a.player.PlayerState;

/**
 * Receives the player together with its new state.
 */
public interface StateListener {
    void onStateChanged(PlayerBase player, PlayerState state);
}
