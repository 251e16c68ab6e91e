/*
 * Plays one file or URL through a MediaPlayer that is prepared asynchronously, and reports state
 * through the base class's setState. setUrl marks the player as starting and calls prepare: the
 * first time from a background task, afterwards on the caller's thread. prepare drops any previous
 * MediaPlayer and builds a new one wired back to this object's callbacks. onPrepared starts
 * playback, takes a Wi-Fi lock, records prepared and starts a once-a-second progress loop on
 * handler. stop only pauses, reset resumes a prepared player or prepares sourceUrl again, and
 * completion, release and finalize all go through releasePlayer.
 */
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
import com.b.a.d.listener.BufferingListener;
import com.b.a.d.listener.ErrorListener;
import com.b.a.d.listener.CompletionListener;
import com.b.a.d.listener.ProgressListener;

import java.io.IOException;

/**
 * Plays a single file or URL with MediaPlayer. A Wi-Fi lock is held from onPrepared until the
 * MediaPlayer is released.
 */
public class FilePlayer extends PlayerBase
        implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {


    /**
     * Last URL passed to prepare; reset prepares it again when no prepared MediaPlayer is left.
     */
    private String sourceUrl;
    private CompletionListener completionListener;
    private ErrorListener errorListener;
    private BufferingListener bufferingListener;
    private ProgressListener progressListener;

    private WifiManager.WifiLock wifiLock;
    private MediaPlayer mediaPlayer;
    Handler handler = new Handler();

    private boolean firstLoad = true;
    /**
     * True only between onPrepared and the next prepare, so reset calls start only on a player
     * that finished preparing.
     */
    private boolean prepared = false;

    /**
     * Synchronized with seekTo, stop, reset and release, so the first call from PrepareTask's
     * background thread does not swap mediaPlayer under them. The old player is released before
     * the new one is built, so its resources are freed first.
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
            // Holds a partial wake lock while playing, so the CPU keeps running with the screen
            // off.
            mediaPlayer.setWakeMode(context.getApplicationContext(),
                    PowerManager.PARTIAL_WAKE_LOCK);
            mediaPlayer.setVolume(1.0f, 1.0f);

            mediaPlayer.setDataSource(url);

            // Returns at once; playback begins only when onPrepared is called, and until then
            // state stays PlayerStartingFile and prepared stays false.
            mediaPlayer.prepareAsync(); // prepare async to not block main thread
        } catch (IOException | IllegalStateException ex)
        {
            // A failed setup leaves state PlayerError, from which reset retries with sourceUrl.
            super.setState(PlayerState.PlayerError);
            ex.printStackTrace();
        } catch (Exception ex)
        {
            super.setState(PlayerState.PlayerError);
            ex.printStackTrace();
        }

    }
    /**
     * Runs prepare on a background thread; the result passed on is always 1.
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

    /**
     * Stops only when the player is playing or the state says so, then resets and releases it and
     * nulls the field, so later calls see no player. The Wi-Fi lock is dropped and state becomes
     * NoPlayer; with no player nothing changes, not even the state.
     */
    private void releasePlayer() {
        if (mediaPlayer != null){
            PlayerLog.log("deleting player", Log.ERROR);
            if ( mediaPlayer.isPlaying() ||
                    super.getState() == PlayerState.PlayerPlayingFile ||
                    super.getState() == PlayerState.PlayerPlayingStream
                    ) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
            super.setState(PlayerState.NoPlayer);
        }

    }

    public FilePlayer(Context context) {
        super(context);
        this.state = PlayerState.NoPlayer;
    }

    @Override
    public ProgressListener getProgressListener()
    {
        return progressListener;
    }

    @Override
    public synchronized void seekTo(int position) {
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(position);
        }
    }

    @Override
    public void setBufferingListener(BufferingListener bufferingListener)
    {
        this.bufferingListener = bufferingListener;
    }

    @Override
    public void setCompletionListener(CompletionListener completionListener)
    {
        this.completionListener = completionListener;
    }

    @Override
    public void setErrorListener(ErrorListener errorListener)
    {
        this.errorListener = errorListener;
    }

    @Override
    public void setProgressListener(ProgressListener progressListener)
    {
        this.progressListener = progressListener;
    }


    @Override
    public void setUrl(String url)
    {
        // Set before preparing, so PlaybackManager sees a starting player during the wait and can
        // pause it on focus loss.
        setState(PlayerState.PlayerStartingFile);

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
    public CompletionListener getCompletionListener()
    {
        // Besides returning the listener, this stops the progress loop; PlaybackManager reads this
        // getter while moving listeners to a new player, which ends the old player's progress
        // reports.
        handler.removeCallbacks(progressUpdater);

        return completionListener;
    }

    @Override
    public ErrorListener getErrorListener() {
        handler.removeCallbacks(progressUpdater);

        return errorListener;
    }

    @Override
    public BufferingListener getBufferingListener() {
        return bufferingListener;
    }

    @Override
    public synchronized void release() {
        releasePlayer();
    }

    @Override
    public synchronized void stop() {
        // Pauses instead of releasing, keeping mediaPlayer and prepared, so reset can resume from
        // the same position. Ignored with no player.
        if (mediaPlayer != null)
        {
            mediaPlayer.pause();
            super.setState(PlayerState.PlayerPaused);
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
        if (super.getState() == PlayerState.PlayerPaused || super.getState() == PlayerState.PlayerError) {
            // A paused, prepared player resumes where it stopped.
            if (mediaPlayer != null && prepared) {
                mediaPlayer.start();
                super.setState(PlayerState.PlayerPlayingFile);
            } else {
                // After an error, or when preparation had not finished, the last URL is prepared
                // again and playback restarts from the beginning via onPrepared.
                prepare(sourceUrl);
            }
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        if (bufferingListener != null)
            bufferingListener.onBufferingUpdate(this, percent);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Released before the listener runs, so the listener sees state NoPlayer and can start a
        // new URL.
        releasePlayer();
        if (completionListener != null)
            completionListener.onCompletion(this);
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning false, which also happens when no listener is set, makes MediaPlayer go on to
        // call onCompletion, which releases the player.
        if (errorListener != null)
            return errorListener.onError(this, what, extra);
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        mediaPlayer.start();

        // A lock left from an earlier preparation is dropped first, so only one lock is held at a
        // time.
        if (wifiLock != null && wifiLock.isHeld())
            wifiLock.release();
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");
        wifiLock.acquire();

        super.setState(PlayerState.PlayerPlayingFile);

        prepared = true;

        if (progressListener != null) {
            // The first report comes 300 ms after preparing, then every 1000 ms; with no listener
            // set at this moment the loop never starts.
            handler.postDelayed(progressUpdater, 300);
        }

    }

    /**
     * Reports position and duration, both in milliseconds, and reposts itself each second. The
     * loop ends when mediaPlayer or progressListener is null, or when removeCallbacks takes it off
     * the handler.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null) {
                int length = mediaPlayer.getCurrentPosition(); // Find position

                if (progressListener != null) {
                        progressListener.onProgress(length, mediaPlayer.getDuration());
                        handler.postDelayed(this, 1000); // 1 second
                }
            }
        };
    };

}
