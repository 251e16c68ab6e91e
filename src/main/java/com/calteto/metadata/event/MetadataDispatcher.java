/*
 * postEvent wraps an entry and its source into a MetadataEvent and hands it to each registered
 * listener in the order they were added, synchronously on the calling thread.
 */
package com.calteto.metadata.event;

import java.util.ArrayList;

/*<p>Dispatches MetadataEvent's to event listeners.</p>
*/
public class MetadataDispatcher {

	/**
	 * Duplicates are kept, so a listener added twice runs twice.
	 */
	private ArrayList<MetadataListener> listeners = new ArrayList<MetadataListener>();
	
	public MetadataDispatcher(){
		
	}
	
	public void dispatch(MetadataEvent e){
		for(int i = 0; i < listeners.size(); i ++ ){
			MetadataListener listener = listeners.get(i);
			listener.onMetadata(e);
		}
	}

	public void addListener(MetadataListener listener) {
		listeners.add(listener);
	}

	public void postEvent(Object from, MetadataEntry entry)
	{
		dispatch(new MetadataEvent(from, entry));		
	}
}
