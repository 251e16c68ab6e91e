/*
 * Plays a radio stream with MediaPlayer, either straight from the URL or through a local
 * StreamProxy that forwards the stream and reports its metadata. setUrl picks the mode from the
 * device build and the Wi-Fi connection, then startPlayer builds a MediaPlayer and prepares it
 * asynchronously; only the first start runs on a StreamStartTask. onPrepared starts playback,
 * takes a Wi-Fi lock and, when there is no proxy, begins polling a web service for now-playing
 * text every 20 seconds. Metadata from either source is posted to metadataHandler and passed to
 * the base class's metadata listener. releasePlayer tears down the player, proxy, lock and all
 * queued handler work for stop, release, finalize and retries.
 */
package com.b.a.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import com.calteto.proxy.PlayerBase;
import com.b.a.image.NetworkUtils;
import com.b.a.image.PlayerLog;
import com.calteto.lookup.MetadataFetcher;
import com.b.a.d.listener.BufferingListener;
import com.b.a.d.listener.ErrorListener;
import com.b.a.d.listener.CompletionListener;
import com.b.a.d.listener.ProgressListener;
import com.calteto.proxy.server.MetadataListener;
import com.calteto.proxy.server.StreamMetadata;
import com.calteto.proxy.server.StreamProxy;
import com.calteto.proxy.server.StreamUrlException;
import com.calteto.metadata.listener.NowPlayingListener;

import java.io.IOException;
import java.util.Locale;

/**
 * Plays an internet radio stream, optionally through a local proxy that reports the stream metadata.
 */
public class StreamPlayer extends PlayerBase implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, 
MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {

	/**
	 * Set by startPlayer and nulled by releasePlayer, so it is null between a stop and the next
	 * start.
	 */
	private MediaPlayer player;
	private WifiManager.WifiLock wifiLock;
	/**
	 * The last URL passed to setUrl or startPlayer; reset and retryStream rebuild the stream from
	 * it.
	 */
	private String currentUrl;

	/** Listeners */
	private CompletionListener completionListener;
	private ErrorListener errorListener;
	private BufferingListener bufferingListener;
	private ProgressListener progressListener;

	/**
	 * Created lazily by initMessageHandler; message 1 triggers a now-playing fetch and schedules
	 * the next one.
	 */
	private Handler messageHandler;
	/**
	 * These no-argument Handlers bind to the Looper of the thread that constructs the player.
	 * releasePlayer clears their queues.
	 */
	Handler metadataHandler = new Handler();
	Handler streamHandler = new Handler();
	Handler resumeHandler = new Handler();

	/**
	 * Only the first setUrl goes through StreamStartTask; later calls run startPlayer on the
	 * calling thread.
	 */
	private boolean firstPlay = true;
	/**
	 * Becomes true only in onPrepared; reset uses it to decide whether player.start() can resume.
	 */
	private boolean prepared = false;

	private StreamProxy streamProxy = null;
	private StreamStartTask startTask = null;
	private StreamMetadata metadata = null;
	/**
	 * Written by fetchMetadata on the background thread and read by applyMetadata after the task
	 * finishes.
	 */
	private String fetchedInfo = null;
	/**
	 * False means direct URL playback, with now-playing text polled from a web service instead of
	 * read from the proxy.
	 */
	private boolean streamingAllowed = true;
	private int radioId;

	public StreamPlayer(Context context, int radioId) {
		super(context);
		state = PlayerState.NoPlayer;
		this.radioId = radioId;
	}

//*********** Private Methods ***********//

	private void startPlayer(String url) {

		// The URL and the prepared flag are updated before the old player is released, so a later
		// reset sees the new URL and no prepared player.
		this.currentUrl = url;
		prepared = false;
		releasePlayer();

		if (streamProxy != null) {
			try {
				player = new MediaPlayer();
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				player.setOnPreparedListener(this);
				player.setOnErrorListener(this);
				player.setOnCompletionListener(this);
				player.setOnBufferingUpdateListener(this);
				player.setWakeMode(context.getApplicationContext(), 
						PowerManager.PARTIAL_WAKE_LOCK);
				player.setVolume(1f, 1f);
				// With a proxy the player reads the proxy's local URL, so the proxy sees the
				// stream and can report metadata.
				player.setDataSource(streamProxy.getProxyUrl(context));
				// prepareAsync returns at once; playback begins later in onPrepared. A setup
				// failure only sets PlayerError, and the error listener is not called.
				player.prepareAsync();
			} catch (IOException | IllegalStateException e1) {
				super.setState(PlayerState.PlayerError);
				e1.printStackTrace();
			} catch (Exception e1) {
				super.setState(PlayerState.PlayerError);
				e1.printStackTrace();
			}
		} else {
			try {
				player = new MediaPlayer();
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				player.setOnPreparedListener(this);
				player.setOnErrorListener(this);
				player.setOnCompletionListener(this);
				player.setOnBufferingUpdateListener(this);
				player.setWakeMode(context.getApplicationContext(), 
						PowerManager.PARTIAL_WAKE_LOCK);
				player.setVolume(1f, 1f);
				player.setDataSource(url);
				player.prepareAsync();
			} catch (IOException | IllegalStateException e1) {
				super.setState(PlayerState.PlayerError);
				e1.printStackTrace();
			} catch (Exception e1) {
				super.setState(PlayerState.PlayerError);
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Synchronized so that it and StreamStartTask's check of startTask never run at the same time.
	 */
	private synchronized void releasePlayer() {

		// A first start task that has not built its player yet builds none now.
		startTask = null;

		if (metadata != null) {
			// Clearing the title makes the next fetched text differ from it, so applyMetadata
			// publishes it again after a restart.
			metadata.title = "";
		}

		if (player != null) {
			PlayerLog.log("deleting player", Log.ERROR);
			
			// stop() runs when either the player or the recorded state says it is playing.
			if (player.isPlaying() || super.getState() == PlayerState.PlayerPlayingStream
					|| super.getState() == PlayerState.PlayerPlayingFile) {
				player.stop();
			} 

			if (streamProxy != null) {
				streamProxy.release();
			}

			streamProxy=null;
			player.reset();
			player.release();
			player = null;
		}

		// The lock is taken again in onPrepared when the stream starts again.
		if (wifiLock != null && wifiLock.isHeld()) {
			wifiLock.release();
		}

		if (messageHandler != null) {
			// removeCallbacksAndMessages(null) drops every pending message and runnable, so queued
			// publishes, polls or retries from the old stream do not run afterwards.
			messageHandler.removeCallbacksAndMessages(null);
		}

		if (metadataHandler != null) {
			metadataHandler.removeCallbacksAndMessages(null);
		}

		if (streamHandler != null) {
			streamHandler.removeCallbacksAndMessages(null);
		}

		if (resumeHandler != null) {
			resumeHandler.removeCallbacksAndMessages(null);
		}
	}

	/**
	 * Sleeps 20000 ms (20 s) on a new thread, then sends message 1; the handler fetches and calls
	 * this again, giving one fetch about every 20 s. Any exception, including an interrupt, ends
	 * the wait silently.
	 */
	private synchronized void scheduleInfoRefresh() {
		new Thread() {
			@Override
			public void run() {        
				try {
					Thread.sleep(20000);
					if (messageHandler != null) {
						PlayerLog.log("Executing scheduled show and singer fetch.", Log.DEBUG);
						messageHandler.sendEmptyMessage(1);
					}
				} catch (Exception e) {}
			}
		}.start();
	}

	private void initMessageHandler() {
		if (messageHandler == null) {
			messageHandler = new Handler() {
				public void handleMessage(Message msg) {
					switch (msg.what) {
					// The chain stops once the player is gone or a proxy is in use, because no
					// further refresh is scheduled.
					case 1: if (player != null && streamProxy == null) {
						new MetadataFetchTask().execute(1);
						scheduleInfoRefresh();
					}
					break; 
					}
				}
			};
		}
	}

	private class StreamStartTask extends AsyncTask<String, Void, Integer> {

		protected Integer playUrl(String... url) {
			// A stop, release or later start since execute() drops this task, so its player
			// cannot outlive them.
			synchronized (StreamPlayer.this) {
				// A stop, release or later start sets startTask to null or to another task, so
				// this task then builds nothing.
				if (startTask == this) {
					startPlayer(url[0]);
				}
			}
			return 1;
		}

		protected void onResult(Integer result) {

		}

		@Override
		protected Integer doInBackground(String... params) {
			return playUrl(params);
		}

		protected void onPostExecute(Integer result) {
			onResult(result); 
		}
	}

	private class MetadataFetchTask extends AsyncTask<Integer, Void, Integer> {

		@Override
		protected Integer doInBackground(Integer... params) {
			return fetchMetadata(params);
		}

		protected void onPostExecute(Integer result) {
			applyMetadata(result); 
		}

		/**
		 * Code 100 means text was fetched; -1 (no network) and -2 (no content) are ignored. The
		 * text is published only when it differs from the current title, so the same text fetched
		 * twice is published once.
		 */
		protected void applyMetadata(Integer result) {
			switch (result) {
			case 100: if (metadata == null) {
				metadata = new StreamMetadata();
				metadata.artist = null;
				metadata.title = fetchedInfo;
				scheduleMetadataPublish();
			} else if (!fetchedInfo.equals(metadata.title)) {
				metadata.artist = null;
				metadata.title = fetchedInfo;
				scheduleMetadataPublish();
			}
			break;
			}
		}

		protected Integer fetchMetadata(Integer... params) {
			Integer result;

			if (!NetworkUtils.isConnected(context)) {
				result = -1;
			} else {
				fetchedInfo = MetadataFetcher.fetchContent(
						new StringBuilder("http://nowplaying.example/webservices/now_playing.asmx/GetCurrentRadioInfo?radio_id=").append(radioId).toString()); 

				if (fetchedInfo != null) {
					result = 100;
				} else {
					result = -2;
				}
			}

			return result;
		}
	}

//*********** Public Methods ***********//

	@Override
	public ProgressListener getProgressListener() {
		return progressListener;
	}

	@Override
	public void seekTo(int position) {
	}

	@Override
	public void setBufferingListener(BufferingListener bufferingListener) {
		this.bufferingListener = bufferingListener;
	}

	@Override
	public void setCompletionListener(CompletionListener completionListener) {
		this.completionListener = completionListener;
	}

	@Override
	public void setErrorListener(ErrorListener errorListener) {
		this.errorListener = errorListener;
	}

	@Override
	public void setProgressListener(ProgressListener progressListener) {
		this.progressListener = progressListener;
	}

	@Override
	public void setUrl(String url) {
		// Proxy streaming is turned off for one manufacturer and product pair and for one other
		// manufacturer. The names are lower-cased with Locale.US so the comparison does not depend
		// on the device locale.
		streamingAllowed = !(Build.MANUFACTURER.toLowerCase(Locale.US).equals("samsung") && Build.PRODUCT.toLowerCase(Locale.US).equals("t0ltexx"))
				&& !(Build.MANUFACTURER.toLowerCase(Locale.US).equals("lge"));

		// Off Wi-Fi the proxy is never used.
		if (!NetworkUtils.isWifiConnected(context)) {
			streamingAllowed = false;
		}

		if (streamingAllowed) {
			streamProxy = new StreamProxy();

			try {
				streamProxy.setUrl(url);
			} catch (StreamUrlException e) {
				e.printStackTrace();
			}

			streamProxy.setMetadataListener(new MetadataListener() {

				@Override
				public void onMetadataChanged(StreamMetadata aMetadata) {
					PlayerLog.log("metadata: artist - " + aMetadata.artist + " song - " + aMetadata.title, Log.ERROR);
					metadata = aMetadata;
					scheduleMetadataPublish();
				}
			});

			streamProxy.setStreamEndListener(new NowPlayingListener() {

				@Override
				public void onNowPlayingChanged() {
					retryStream();
				}
			});
		}

		// The state is set before the start, so retryStream and publishMetadata see StartingStream
		// while the stream prepares.
		setState(PlayerState.PlayerStartingStream);
		// Kept here too, so reset() can start the stream if a stop drops the first start task.
		this.currentUrl = url;

		if (firstPlay) {
			firstPlay = false;
			// the first start runs off the UI thread
			startTask = new StreamStartTask();
			startTask.execute(url);
		} else {
			startPlayer(url);
		}
	}

	@Override
	public CompletionListener getCompletionListener() {
		return completionListener;
	}

	@Override
	public ErrorListener getErrorListener() {
		return errorListener;
	}

	@Override
	public BufferingListener getBufferingListener() {
		return bufferingListener;
	}

	@Override
	public void release() {
		releasePlayer();
	}

	@Override
	public void stop() {
		releasePlayer();
		// Paused after a release makes reset rebuild the stream from currentUrl.
		super.setState(PlayerState.PlayerPaused);
	}

	@Override
	public void finalize() {
		releasePlayer();
		streamProxy = null;

		if (wifiLock != null && wifiLock.isHeld()) {
			wifiLock.release();
		}
	}

	@Override
	public void reset() {
		// Resumes only from Paused or Error. After stop() the player is gone, and a player that
		// failed before it was prepared cannot start, so then the stream is rebuilt from the last URL.
		if (super.getState() == PlayerState.PlayerPaused
				|| super.getState() == PlayerState.PlayerError) {
			// Example: after stop() the player is null, and after an error before preparation
			// prepared is false; both cases go to setUrl(currentUrl).
			if (player != null && prepared) {
				player.start();
				super.setState(PlayerState.PlayerPlayingStream);
			} else {
				setUrl(currentUrl);
			}
		}
	}

	/**
	 * Restarts the stream through the proxy if it is playing or starting.
	 */
	public void retryStream() {
		// release() does not change the state, so the check after it still sees the state from
		// before the release. Clearing resumeHandler does not stop this runnable, which is already
		// running.
		resumeHandler.post(new Runnable() {

			@Override
			public void run() {
				if (streamProxy != null) {
					release();
					if (getState() == PlayerState.PlayerPlayingStream 
							|| getState() == PlayerState.PlayerStartingStream) {
						setUrl(currentUrl);
					}
				}
			}
		});
	}

	public void publishMetadata() {
		// In proxy mode the first published metadata also marks the stream as playing.
		if (getState() != PlayerState.PlayerPlayingStream && streamingAllowed) {
			super.setState(PlayerState.PlayerPlayingStream);
		}

		if (getMetadataListener() != null && metadata != null) {
			getMetadataListener().onMetadataChanged(metadata);
		}
	}

	public void scheduleMetadataPublish() {
		metadataHandler.post(new Runnable() {

			@Override
			public void run() {
				publishMetadata();
			}
		});
	}

	/**
	 * initMessageHandler runs inside the posted runnable, so messageHandler binds to
	 * streamHandler's Looper.
	 */
	public void startMetadataPolling() {
		streamHandler.post(new Runnable() {

			@Override
			public void run() {
				initMessageHandler();
				messageHandler.sendEmptyMessage(1);
			}
		});
	}

//*********** Overriden methods ***********//

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		if (bufferingListener != null) {
			bufferingListener.onBufferingUpdate(this, percent);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (completionListener != null) {
			completionListener.onCompletion(this);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (errorListener != null) {
			return errorListener.onError(this, what, extra);
		}
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
        // Each preparation in direct mode starts its own polling chain.
        if (!streamingAllowed) {
            startMetadataPolling();
        }

		player.start();

		// Any lock that is still held is released first, so each new preparation leaves only one
		// lock held.
		if (wifiLock != null && wifiLock.isHeld()) {
			wifiLock.release();
		}

		wifiLock = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE))
				.createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");

		wifiLock.acquire();
		super.setState(PlayerState.PlayerPlayingStream);
		// Set last, so reset treats the player as resumable only after playback has started.
		prepared = true;
	}
}
