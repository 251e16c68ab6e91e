/*
 * Abstract base holding a key and an arbitrary value, both set in the constructor and read through
 * getters; toString prints the runtime class name, key and value.
 */
package com.calteto.metadata.event;

/**
 * Represents metadata in the stream
 */
public abstract class MetadataEntry {
	
	/**
	 * Key or name
	 */
	protected String key = null;
	
	protected Object value = null;
	
	public MetadataEntry(String key, Object value){
		super();
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public Object getValue() {
		return value;
	}

	@Override
	public String toString(){
		StringBuffer b = new StringBuffer();
		b.append(getClass().getName());
		b.append(" -- "); 
		b.append(getKey());
		b.append(":");
		// Throws NullPointerException when value is null.
		b.append(getValue().toString());
		return b.toString();
	}
	
}
