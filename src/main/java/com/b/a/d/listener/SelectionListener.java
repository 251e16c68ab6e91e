package com.b.a.d.listener;

import com.calteto.proxy.PlayerBase;

/**
 * Receives the item that became selected.
 */
public interface SelectionListener {
    void onItemSelected(PlayerBase item);
}
