package com.calteto.metadata.event;

/**
 * Convenience class to represent a MetadataEntry which have a name/value string pairs appearing in the metadata
 */
public class TextEntry extends MetadataEntry{

	public TextEntry(String key, String value){
		super(key, value);
	}

	/**
	 * The cast holds because this class's constructor accepts only a String value.
	 */
	public String getText() {
		return (String)super.getValue();
	}

}
