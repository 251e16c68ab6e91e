/*
 * Callbacks for audio focus changes; canDuck means lowering volume suffices.
 */
package com.b.a.image;

public interface AudioFocusListener
{
	void onTransientLoss(boolean canDuck);

	void onFocusGained();
}
