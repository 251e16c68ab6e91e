/*
 * Process-wide Observable that tells its observers the URL of each image the loader shows.
 */
package com.b.a.image;

import java.util.Observable;

public class ImageCacheNotifier extends Observable
{
	private static ImageCacheNotifier instance = null;

	private boolean enabled = true;

	public static synchronized ImageCacheNotifier getInstance()
	{
		if (instance == null) {
			instance = new ImageCacheNotifier();
		}

		return instance;
	}

	/**
	 * setChanged must come first, otherwise notifyObservers does nothing.
	 */
	public void notifyImageLoaded(String url)
	{
		this.setChanged();
		notifyObservers(url);
	}

	public boolean isEnabled()
	{
		return enabled;
	}
}
