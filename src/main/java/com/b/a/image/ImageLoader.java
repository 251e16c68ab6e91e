/*
 * Loads images from URLs into ImageViews, keeping a cache of soft references keyed by URL. display
 * shows a cached bitmap at once or calls loadAsync. loadAsync downloads on a five-thread pool and
 * posts the result to a Handler, while a 100000 ms timer posts an empty message as a timeout.
 * pendingUrls records the latest URL asked for each view, and the handler applies a result only if
 * it still matches, so a recycled view doesn't show an image meant for an earlier URL. Displayed
 * images are reported to the shared ImageCacheNotifier.
 */
package com.b.a.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public enum ImageLoader
{
	INSTANCE;

	private Context context;

	/**
	 * Latest URL requested per view; weak keys mean tracking a view doesn't keep it alive.
	 */
	private Map<ImageView, String> pendingUrls = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

	private ImageCacheNotifier notifier = ImageCacheNotifier.getInstance();

	private Bitmap errorBitmap;

	/**
	 * Soft references let the system free bitmaps under memory pressure; a cleared entry stays in
	 * the map and reads as null.
	 */
	private final Map<String, SoftReference<Bitmap>> cache = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());

	private final ExecutorService executor = Executors.newFixedThreadPool(5);

	private Bitmap downloadBitmap(String url, int w, int h)
	{
		PlayerLog.log("image - " + (url), Log.ERROR);
		try {
			HttpURLConnection urlc = (HttpURLConnection) (new URL(url).openConnection());

			urlc.setConnectTimeout(100000);
			urlc.setReadTimeout(100000);
			urlc.setInstanceFollowRedirects(true);

			InputStream in = (InputStream) urlc.getContent();
			Bitmap bitmap;
			try {
				bitmap = BitmapFactory.decodeStream(in);
			} finally {
				in.close();
				urlc.disconnect();
			}

			// decodeStream returns null for data it can't decode; that counts as a failure and is
			// not cached.
			if (bitmap == null) {
				return null;
			}

			cache.put(url, new SoftReference<>(bitmap));

			return bitmap;
		} catch (MalformedURLException | FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Any URL or network error also yields null, which the handler shows as the error bitmap.
		return null;
	}

	private void loadAsync(final String url, final ImageView view, final int width, final int height, final ProgressBar progress)
	{
		final Timer timer = new Timer();
		// A Handler created without a looper binds to the calling thread's looper, so loadAsync
		// must run on a looper thread and view updates happen there.
		final Handler resultHandler = new Handler() {
			@Override
			public void handleMessage(Message m)
			{
				// The first message, result or timeout, ends the timer whatever the url or result.
				timer.cancel();

				// Ignore results for a view that has since been bound to another url
				String tag = pendingUrls.get(view);
				if (tag == null || !tag.equals(url)) {
					return;
				}

				// A null obj means a failed download or the timeout. A download that finishes
				// after the timeout still arrives here and, if the view's URL is unchanged,
				// replaces the error bitmap.
				if (m.obj != null) {
					if (notifier.isEnabled()) {
						view.setImageBitmap((Bitmap)m.obj);
						notifier.notifyImageLoaded(url);
					}
				} else {
					view.setImageBitmap(errorBitmap);
					PlayerLog.log("fail " + url, Log.ERROR);
				}
				if (progress != null) {
					progress.setVisibility(View.INVISIBLE);
				}
				view.setVisibility(View.VISIBLE);
			}
		};

		executor.submit(new Runnable() {
			public void run()
			{
				Bitmap bitmap = downloadBitmap(url, width, height);
				Message m = Message.obtain();
				m.obj = bitmap;
				PlayerLog.log("Item downloaded: " + url, Log.DEBUG);
				resultHandler.sendMessage(m);
			}
		});

		// Timeout: an empty message marks the load as failed
		timer.schedule(new TimerTask() {
			public void run()
			{
				Message m = Message.obtain();
				m.obj = null;
				resultHandler.sendMessage(m);
			}
		}, 100000);
	}

	public Bitmap getCachedBitmap(String url)
	{
		// A URL whose bitmap has been reclaimed returns null, so display downloads it again.
		return cache.containsKey(url) ? cache.get(url).get() : null;
	}

	public void clearCache()
	{
		try {
			cache.clear();
		} catch (UnsupportedOperationException e) {
			e.printStackTrace();
		}
	}

	public void setContext(Context context)
	{
		this.context = context;
	}

	public void display(String url, ImageView view, int width, int height, ProgressBar progress)
	{
		// Spaces are percent-encoded, and the encoded form is the key for both the cache and
		// pendingUrls; for example "a b.png" becomes "a%20b.png".
		url = url.replace(" ", "%20");

		view.setVisibility(View.INVISIBLE);
		if (progress != null) {
			progress.setVisibility(View.VISIBLE);
		}

		// Recorded before the cache check so that any earlier load still in flight for this view
		// is ignored when it returns.
		pendingUrls.put(view, url);
		Bitmap b = getCachedBitmap(url);
		if (b != null) {
			PlayerLog.log("Item loaded from cache: " + url, Log.DEBUG);
			view.setImageBitmap(b);
			if (progress != null) {
				progress.setVisibility(View.INVISIBLE);
			}
			if (notifier.isEnabled()) {
				view.setVisibility(View.VISIBLE);
				notifier.notifyImageLoaded(url);
			}
		} else {
			// The error bitmap serves as placeholder while loading; the view stays invisible until
			// the handler runs.
			view.setImageBitmap(errorBitmap);
			loadAsync(url, view, width, height, progress);
		}
	}
}
