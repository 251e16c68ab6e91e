/*
 * Carries a MetadataEntry alongside the source object kept by EventObject.
 */
package com.calteto.metadata.event;

import java.util.EventObject;

public class MetadataEvent extends EventObject{
	
	protected MetadataEntry entry = null;
	
	public MetadataEvent(Object source, MetadataEntry entry){
		super(source);
		this.entry = entry;
	}

	public MetadataEntry getEntry() {
		return entry;
	}
	
}
