package com.b.a.player;

/**
 *	Status for the {@link com.calteto.proxy.PlayerBase} derived classes.
 *
 */
public enum PlayerState 
{
	/**
	 * The state a new StreamPlayer is in until a URL is set.
	 */
	NoPlayer,
	PlayerStartingStream,
	PlayerStartingFile,
	PlayerPlayingStream,
	PlayerPlayingFile,
	PlayerPaused,
	PlayerError
}
