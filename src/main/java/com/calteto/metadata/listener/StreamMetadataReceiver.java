package com.calteto.metadata.listener;

import com.calteto.metadata.event.MetadataEntry;
import com.calteto.metadata.event.MetadataEvent;
import com.calteto.metadata.event.MetadataListener;

/**
 * Keeps the last stream title and stream URL received as metadata.
 */
public class StreamMetadataReceiver implements MetadataListener {
	private MetadataEntry lastEntry = null;
	private String streamTitle = null;
	private String streamUrl = null;

	public StreamMetadataReceiver()
	{
	}
	
	/**
	 * Provides information on a metadata event
	 */
	@Override
	public void onMetadata(MetadataEvent e){
		// Every event replaces lastEntry, even when its key matches neither name below.
		lastEntry = e.getEntry();
		
		String k = lastEntry.getKey();
		
		// Keys match ignoring case. A null or other key leaves both fields unchanged, and the
		// value must be a String or the cast throws.
		if(k != null && k.equalsIgnoreCase("streamtitle"))
			streamTitle = (String)lastEntry.getValue();
		else if(k != null && k.equalsIgnoreCase("streamurl"))
			streamUrl = (String)lastEntry.getValue();
		
	}

	public String getStreamTitle() {
		return streamTitle;
	}
	
}
