package com.b.a.d.listener;

import com.calteto.proxy.PlayerBase;
import com.b.a.player.PlayerState;

/**
 * Receives the loaded items together with the player state.
 */
public interface DataLoadListener {
    void onDataLoaded(PlayerBase items, PlayerState state);
}
