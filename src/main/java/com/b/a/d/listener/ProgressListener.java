/*
 * Progress callback that carries only two ints and no player reference.
 */
package com.b.a.d.listener;

/**
 * Receives the playback position and the duration, in milliseconds.
 */
public interface ProgressListener
{
	public void onProgress( int position, int duration );
}
