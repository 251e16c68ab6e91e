package com.calteto.metadata.event;

import java.util.EventListener;

/**
 * Listens for stream metadata events
 */
public interface MetadataListener extends EventListener{

	/**
	 * Called once per dispatched event, synchronously from MetadataDispatcher.dispatch.
	 */
	public void onMetadata(MetadataEvent e);
}
