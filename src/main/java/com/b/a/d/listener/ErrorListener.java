/*
 * Single-method callback that reports a PlayerBase failure with two integer codes.
 */
package com.b.a.d.listener;

import com.calteto.proxy.PlayerBase;

/**
 * Receives the player that failed, with the error's what and extra codes.
 */
public interface ErrorListener
{
	public boolean onError(PlayerBase player, int what, int extra);
}
