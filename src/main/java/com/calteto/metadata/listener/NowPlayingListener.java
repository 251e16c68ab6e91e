/*
 * A no-argument callback, so the notification carries no data about what changed.
 */
package com.calteto.metadata.listener;

import java.util.EventListener;

public interface NowPlayingListener extends EventListener{
	public void onNowPlayingChanged();
}
