package com.b.a.d.listener;

import com.calteto.proxy.PlayerBase;

/**
 * Receives the long-pressed item, its position and a mask value.
 */
public interface ItemLongClickListener
{
	public boolean onItemLongClick(PlayerBase items, int position, int mask);
}
