package com.calteto.proxy.server;

/**
 * <code>StreamUrlException</code> is a custom exception class thrown to indicate
 * an invalid or empty Stream URL has been attempted to be used as MediaURL.
 */
public class StreamUrlException extends Exception {

	/**
	 * Constructs a new <code>StreamUrlException</code>.
	 */
	public StreamUrlException() {
		// One message covers both the empty and the invalid case.
		super("Empty or invalid Stream URL specified.");
	}
}
