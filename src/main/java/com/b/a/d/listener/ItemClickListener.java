package com.b.a.d.listener;

import com.calteto.proxy.PlayerBase;

/**
 * Receives the clicked item and its position.
 */
public interface ItemClickListener {
    void onItemClick(PlayerBase items, int position);
}
