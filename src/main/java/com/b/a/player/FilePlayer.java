package com.b.a.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import com.calteto.proxy.PlayerBase;
import com.b.a.image.PlayerLog;
import com.b.a.d.listener.ItemClickListener;
import com.b.a.d.listener.ItemLongClickListener;
import com.b.a.d.listener.SelectionListener;
import com.b.a.d.listener.SizeChangeListener;

import java.io.IOException;

/**
 * Plays a single file or URL with MediaPlayer. A Wi-Fi lock is held from onPrepared until the
 * MediaPlayer is released.
 */
public class FilePlayer extends PlayerBase
        implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {


    private String sourceUrl;
    private SelectionListener completionListener;
    private ItemLongClickListener errorListener;
    private ItemClickListener bufferingListener;
    private SizeChangeListener progressListener;

    private WifiManager.WifiLock wifiLock;
    private MediaPlayer mediaPlayer;
    Handler handler = new Handler();

    private boolean firstLoad = true;
    private boolean prepared = false;

    /**
     * Any previous player is released first. prepareAsync returns at once, and playback starts in
     * onPrepared. Setup failures only set PlayerError.
     */
    private synchronized void prepare(String url)
    {
        sourceUrl = url;
        prepared = false;
        releasePlayer();
        // The progress loop of the previous URL ends here; onPrepared starts a new one.
        handler.removeCallbacks(progressUpdater);
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnBufferingUpdateListener(this);
            mediaPlayer.setWakeMode(context.getApplicationContext(),
                    PowerManager.PARTIAL_WAKE_LOCK);
            mediaPlayer.setVolume(1.0f, 1.0f);

            mediaPlayer.setDataSource(url);

            mediaPlayer.prepareAsync(); // prepare async to not block main thread
        } catch (IOException | IllegalStateException ex)
        {
            super.onMetadata(PlayerState.PlayerError);
            ex.printStackTrace();
        } catch (Exception ex)
        {
            super.onMetadata(PlayerState.PlayerError);
            ex.printStackTrace();
        }

    }
    /**
     * Used only for the first load, so that the first MediaPlayer setup runs off the calling
     * thread.
     */
    private class PrepareTask extends AsyncTask<String, Void, Integer> {

        @Override
        protected Integer doInBackground(String... params) {
            prepare(params[0]);
            return 1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            onPrepareResult(result);
        }
        protected void onPrepareResult(Integer result){
        }
    }

    private void releasePlayer() {
        if (mediaPlayer != null){
            PlayerLog.log("deleting player", Log.ERROR);
            // stop() is only valid in started or paused states, so it is skipped otherwise. reset
            // and release always run.
            if ( mediaPlayer.isPlaying() ||
                    super.getStreamInfo() == PlayerState.PlayerPlayingFile ||
                    super.getStreamInfo() == PlayerState.PlayerPlayingStream
                    ) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
            super.onMetadata(PlayerState.NoPlayer);
        }

    }

    public FilePlayer(Context context) {
        super(context);
        this.streamInfo = PlayerState.NoPlayer;
    }

    @Override
    public SizeChangeListener getSource()
    {
        return progressListener;
    }

    @Override
    public synchronized void setState(int position) {
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(position);
        }
    }

    @Override
    public void setEventHandler(ItemClickListener bufferingListener)
    {
        this.bufferingListener = bufferingListener;
    }

    @Override
    public void setErrorHandler(SelectionListener completionListener)
    {
        this.completionListener = completionListener;
    }

    @Override
    public void setCallback(ItemLongClickListener errorListener)
    {
        this.errorListener = errorListener;
    }

    @Override
    public void setProgressListener(SizeChangeListener progressListener)
    {
        this.progressListener = progressListener;
    }


    @Override
    public void setUrl(String url)
    {
        onMetadata(PlayerState.PlayerStartingFile);

        // Only the first load goes through the background task. Later loads prepare on the
        // caller's thread.
        if (firstLoad)
        {
            firstLoad = false;
            PrepareTask task = new PrepareTask();
            task.execute(url);
        } else {
            prepare(url);
        }

    }

    @Override
    public SelectionListener getPlaybackHandler()
    {
        // PlaybackManager reads these getters before swapping players, which also stops progress
        // callbacks on the old player.
        handler.removeCallbacks(progressUpdater);

        return completionListener;
    }

    @Override
    public ItemLongClickListener getDataHandler() {
        handler.removeCallbacks(progressUpdater);

        return errorListener;
    }

    @Override
    public ItemClickListener getEventHandler() {
        return bufferingListener;
    }

    @Override
    public synchronized void release() {
        releasePlayer();
    }

    @Override
    public synchronized void stop() {
        if (mediaPlayer != null)
        {
            // Pauses instead of releasing, so reset() can resume from the same position.
            mediaPlayer.pause();
            super.onMetadata(PlayerState.PlayerPaused);
        }
    }

    @Override
    public void finalize() {
        releasePlayer();
        if (wifiLock != null && wifiLock.isHeld())
            wifiLock.release();
    }

    @Override
    public synchronized void reset() {
        // Resumes only from Paused or Error. When no prepared MediaPlayer exists, the last URL is
        // prepared again.
        if (super.getStreamInfo() == PlayerState.PlayerPaused || super.getStreamInfo() == PlayerState.PlayerError) {
            if (mediaPlayer != null && prepared) {
                mediaPlayer.start();
                super.onMetadata(PlayerState.PlayerPlayingFile);
            } else {
                prepare(sourceUrl);
            }
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int i) {
        if (bufferingListener != null)
            bufferingListener.onItemClick(this, i);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The player is released before the listener runs, so the listener sees NoPlayer.
        releasePlayer();
        if (completionListener != null)
            completionListener.onItemSelected(this);
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
        if (errorListener != null)
            return errorListener.onItemLongClick(this, i, i1);
        // Returning false makes MediaPlayer call onCompletion next, which releases the player.
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        mediaPlayer.start();

        // Any lock from an earlier prepare is released first, so at most one lock is held.
        if (wifiLock != null && wifiLock.isHeld())
            wifiLock.release();
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");
        wifiLock.acquire();

        super.onMetadata(PlayerState.PlayerPlayingFile);

        prepared = true;

        if (progressListener != null) {
            // The first progress report comes after 300 ms and then every 1000 ms. The loop stops
            // once mediaPlayer is null or the listener is cleared.
            handler.postDelayed(progressUpdater, 300);
        }

    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null) {
                int length = mediaPlayer.getCurrentPosition(); // Find position

                if (progressListener != null) {
                        // Position and duration are both in milliseconds.
                        progressListener.onSizeChanged(length, mediaPlayer.getDuration());
                        handler.postDelayed(this, 1000); // 1 second
                }
            }
        };
    };

}
