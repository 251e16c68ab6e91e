/*
 * Plays a stream through ExoPlayerWrapper after looking up which server to use. setUrl keeps a URL
 * template and starts ServerResolveTask, which fetches a server name over HTTP off the main thread
 * and formats it into the template. It then calls startStream, which builds the wrapper with an
 * HlsRendererBuilder, prepares it and sets play-when-ready. Wrapper callbacks drive the state:
 * STATE_READY sets PlayerPlayingStream, onStreamError sets PlayerError and arms a new prepare, and
 * binary ID3 frames become titles posted to the metadata listener through handler. stop and
 * release both tear the stream down in releasePlayer, reset calls startStream again, and a shared
 * CookieManager serves as the process-wide cookie handler.
 */
package com.b.a.player;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.audio.AudioCapabilitiesReceiver;
import com.google.android.exoplayer.metadata.id3.BinaryFrame;
import com.google.android.exoplayer.metadata.id3.GeobFrame;
import com.google.android.exoplayer.metadata.id3.Id3Frame;
import com.google.android.exoplayer.metadata.id3.PrivFrame;
import com.google.android.exoplayer.metadata.id3.TxxxFrame;
import com.google.android.exoplayer.text.Cue;
import com.google.android.exoplayer.util.Util;
import com.calteto.proxy.PlayerBase;
import com.b.a.d.hls.ExoPlayerWrapper;
import com.b.a.d.hls.HlsRendererBuilder;
import com.b.a.d.listener.BufferingListener;
import com.b.a.d.listener.ErrorListener;
import com.b.a.d.listener.CompletionListener;
import com.b.a.d.listener.ProgressListener;
import com.calteto.proxy.server.StreamMetadata;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.List;

public class StreamingPlayer
        extends PlayerBase
        implements ExoPlayerWrapper.CueListener, ExoPlayerWrapper.Id3Listener, ExoPlayerWrapper.PlaybackControl, AudioCapabilitiesReceiver.Listener {
    private String streamUrl;
    private int radioId;

    /**
     * One manager for the whole process; ACCEPT_ORIGINAL_SERVER accepts only cookies whose domain
     * matches the host that sent them.
     */
    private static final CookieManager cookieManager = new CookieManager();
    static
    {
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);

    }

    private boolean startPending;
    private StreamMetadata currentMetadata = null;

    private ExoPlayerWrapper exoPlayer;

    private CompletionListener completionListener;
    private ErrorListener errorListener;
    private BufferingListener bufferingListener;
    private ProgressListener progressListener;
    private AudioCapabilitiesReceiver capabilitiesReceiver;

    public StreamingPlayer(Context context, int radioId) {
        super(context);
        this.state = PlayerState.NoPlayer;
        this.radioId = radioId;

        // As the default, it stores and sends cookies for every HttpURLConnection in the process,
        // resolveServer included; the check avoids setting it again for each new player.
        if (CookieHandler.getDefault() != cookieManager) {
            CookieHandler.setDefault(cookieManager);
        }

        // Registered here and again by startStream for each new wrapper. releasePlayer unregisters
        // it and catches the error from a second unregister.
        capabilitiesReceiver = new AudioCapabilitiesReceiver(this.context, this);
        capabilitiesReceiver.register();
    }

    /**
     * Lines are joined without their line breaks, so a body of a, newline, b becomes ab. The
     * reader decodes with the platform default charset.
     */
    private static String readStream(InputStream is) throws IOException {
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        String result = "";
        String line;
            /*
            Read String line by line
             */
        while ((line = br.readLine()) != null) {
            result += line;
        }
            /*
            Close the InputStream
             */
        if (is != null) {
            is.close();
        }
        return result;
    }
    /**
     * Bound to the looper of the thread that constructs the player; postMetadata runs
     * notifyMetadata there.
     */
    private Handler handler = new Handler();
    /**
     * Task from the latest setUrl; releasePlayer cancels it and onCancelled compares itself
     * against it.
     */
    private ServerResolveTask resolveTask;



    /**
     * Fetches the server name off the main thread. onPostExecute and onCancelled run on the main
     * thread, and for a given task only one of them runs.
     */
    private class ServerResolveTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            Log.e("ExoticPlayer", "doInBackground: called");
            return resolveServer(params[0], 1);
        }

        @Override
        protected void onPostExecute(String recomendedServer) {
            onServerResolved(recomendedServer);
        }
        protected void onServerResolved(String recomendedServer){
            Log.e("ExoticPlayer", "onPostExecute: called");
            // streamUrl is a template with %s: the template a/%s/b with server s gives a/s/b.
            // reset and onAudioCapabilitiesChanged reuse this formatted URL without another
            // lookup.
            streamUrl = String.format(streamUrl, recomendedServer);
            startStream(true);
        }

        @Override
        protected void onCancelled() {
            Log.e("ExoticPlayer", "onCancelled: called");
            super.onCancelled();
            // releasePlayer's cancel(true) also ends up here. Only a task that is still the current
            // one releases, so a stale task cannot cancel a newer task or release its player.
            if (resolveTask == this) {
                releasePlayer();
            }
        }

    }

    /**
     * Reads the whole body as the server name, with a one-second read timeout; an IOException
     * leaves the response empty. An empty first answer retries once with the second server name in
     * the URL, and an empty second answer falls back to a fixed name. The result loses its
     * redirect= prefix, so a body of redirect= followed by a host yields just the host.
     */
    private String resolveServer(String url, int retry) {
        HttpURLConnection urlConnection = null;
        String response = "";
        try {
            URL url2 = new URL(url);
            urlConnection = (HttpURLConnection) url2.openConnection();
            urlConnection.setReadTimeout(1000);
                    /*
                    Invoke the request
                     */
            Log.e("ExoticPlayer","getRecomendedServer: calling url");
            InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
            response = readStream(inputStream);
        }catch(IOException ex) {
            if (urlConnection != null)
            {
                response = "";

            }
        }
        finally
        {
            if (urlConnection != null)
                urlConnection.disconnect();
        }

        if(response.isEmpty() && retry == 1) {
            Log.e("ExoticPlayer","getRecomendedServer: try again ...");
            // The nested call already strips the prefix; stripping it again below changes nothing.
            response = resolveServer(url.replace("wowza1","wowza2"), 2);
        } else if(response.isEmpty()) {
            Log.e("ExoticPlayer","getRecomendedServer: give up");
            // Fixed answer once both tries come back empty, stripped below like a real one.
            response = "redirect=wowza1.radio.example";

        }
        return response.replace("redirect=","");
    }

    /**
     * A wrapper is built only when none exists. A new one starts with startPending set, so prepare
     * runs once per wrapper; onStreamError sets it again, so the next call prepares the same
     * wrapper once more.
     */
    private void startStream(boolean playWhenReady) {
        setState(PlayerState.PlayerStartingStream);

        if (exoPlayer == null) {
            String userAgent = Util.getUserAgent(context, "Radio Android Player");

            HlsRendererBuilder builder = new HlsRendererBuilder(context, userAgent, streamUrl);
            exoPlayer = new ExoPlayerWrapper(builder);
            exoPlayer.setPlaybackControl(this);
            exoPlayer.setCueListener(this);
            exoPlayer.setId3Listener(this);

            // Playback starts from position 0 before preparing.
            exoPlayer.seekTo(0L);
            startPending = true;
            // releasePlayer unregistered the receiver with the previous wrapper.
            capabilitiesReceiver.register();
        }

        if (startPending) {
            exoPlayer.prepare();
            startPending = false;
        }
        // Applied on every call, so on a wrapper that is already prepared this only changes
        // whether it plays.
        exoPlayer.setPlayWhenReady(playWhenReady);
    }

    private void releasePlayer() {
        // Runs from stop, release, finalize, cancelled tasks and capability changes, so it can run
        // twice. cancel(true) interrupts a running lookup, and its onCancelled runs later on the
        // main thread; unregister errors are caught.
        if (resolveTask != null) {
            resolveTask.cancel(true);
        }
        // Clearing the title makes onMetadata treat the same title after a restart as new and
        // publish it again.
        if (currentMetadata != null) {currentMetadata.title = "";}
        try
        {
            capabilitiesReceiver.unregister();
        } catch (Exception ex)
        {ex.printStackTrace();}


        if (exoPlayer != null) {
            exoPlayer.release();
            exoPlayer = null;
            // State moves to NoPlayer only when a wrapper existed.
            setState(PlayerState.NoPlayer);
        }

    }

    @Override
    public ProgressListener getProgressListener()
    {
        return progressListener;
    }
    @Override
    public void seekTo(int position) {

    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {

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
    public void onStreamError(Exception e) {
        setState(PlayerState.PlayerError);
        // Marking startPending makes the next startStream, as from reset, call prepare on the
        // existing wrapper; the listener gets 0 for both codes.
        startPending = true;
        if (errorListener != null)
            errorListener.onError(this, 0, 0);
    }

    @Override
    public void setUrl(String url)
    {
        // url is kept as the template; the lookup itself always goes to the same fixed address.
        streamUrl = url;
        resolveTask = new ServerResolveTask();
        resolveTask.execute("http://wowza1.radio.example/loadbalancer");

    }

    @Override
    public void onCues(List<Cue> cues) {

    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        String text = "playWhenReady=" + playWhenReady + ", playbackState=";
        // Only STATE_READY changes this player's state, to PlayerPlayingStream; other playback
        // states leave it unchanged, and failures arrive through onStreamError.
        switch (playbackState) {
            case ExoPlayer.STATE_BUFFERING:
                text += "buffering";
                break;
            case ExoPlayer.STATE_ENDED:
                text += "ended";
                break;
            case ExoPlayer.STATE_IDLE:
                text += "idle";
                break;
            case ExoPlayer.STATE_PREPARING:
                text += "preparing";
                break;
            case ExoPlayer.STATE_READY:
                text += "ready";
                setState(PlayerState.PlayerPlayingStream);
                break;
            default:
                text += "unknown";
                break;
        }
    }

    @Override
    public CompletionListener getCompletionListener()
    {
        return completionListener;
    }
    @Override
    public void onMetadata(List<Id3Frame> list) {
        // Frames of other types are only logged; binary frames are the only source of titles.
        for (Id3Frame id3Frame : list) {
            if (id3Frame instanceof TxxxFrame) {
                TxxxFrame txxxFrame = (TxxxFrame) id3Frame;
                Log.i("ExoticPlayer", String.format("ID3 TimedMetadata %s: description=%s, value=%s",
                        txxxFrame.id, txxxFrame.description, txxxFrame.value));
            } else if (id3Frame instanceof PrivFrame) {
                PrivFrame privFrame = (PrivFrame) id3Frame;
                Log.i("ExoticPlayer", String.format("ID3 TimedMetadata %s: owner=%s",
                        privFrame.id, privFrame.owner));
            } else if (id3Frame instanceof GeobFrame) {
                GeobFrame geobFrame = (GeobFrame) id3Frame;
                Log.i("ExoticPlayer", String.format("ID3 TimedMetadata %s: mimeType=%s, filename=%s, description=%s",
                        geobFrame.id, geobFrame.mimeType, geobFrame.filename, geobFrame.description));
            } else if (id3Frame instanceof BinaryFrame) {
                BinaryFrame binaryFrame = (BinaryFrame) id3Frame;
                // ISO-8859-1 maps each byte to one char, so no byte is lost. The first char is
                // dropped. Empty data carries no title and is skipped.
                if (binaryFrame.data.length == 0) {
                    continue;
                }
                // Example: data whose text is xSong%20A becomes Song%20A here, then Song A after
                // decoding.
                String txt = new String(binaryFrame.data, Charset.forName("ISO-8859-1")).substring(1);
                try {
                    // Turns %XX escapes and '+' into characters. A '%' that starts no escape leaves
                    // the text as it came.
                    txt = URLDecoder.decode(txt,"ISO-8859-1");
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    e.printStackTrace();
                }
                // Example: A &amp; B becomes A & B; no other entity is replaced.
                txt = txt.replace("&amp;","&");

                // only publish titles that differ from the current one
                if (currentMetadata == null || !txt.equalsIgnoreCase(currentMetadata.title)) {
                    // Reached when nothing was published yet or the text differs ignoring case, so
                    // SONG after Song is not republished.
                    StreamMetadata newMetadata = new StreamMetadata();
                    newMetadata.title = txt;
                    currentMetadata = newMetadata;
                    // notifyMetadata runs later on the handler's thread and reads currentMetadata
                    // at that point, so if a newer title arrives first, that title is delivered.
                    postMetadata();
                }
            } else {
                Log.i("ExoticPlayer", String.format("ID3 TimedMetadata %s  - %s", id3Frame.id, id3Frame.toString()));
            }
        }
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
        // Stopping tears the stream down; a later reset builds a new wrapper from the already
        // formatted streamUrl without a new lookup.
        releasePlayer();
    }

    @Override
    public void finalize() {
        if (handler != null)
        {
            // Drops pending metadata posts, so none are delivered after finalization.
            handler.removeCallbacksAndMessages(null);
        }
        try
        {
            // Unregistered here and again inside releasePlayer; each failure is caught.
            capabilitiesReceiver.unregister();
        } catch (Exception ex)
        {ex.printStackTrace();}
        releasePlayer();
    }

    @Override
    public void reset() {
        // Builds a new wrapper if stop or release removed it, or prepares again after an error,
        // then plays.
        startStream(true);
    }


    public void notifyMetadata()
    {
        // A delivered title moves the state to PlayerPlayingStream even when READY was not
        // reported; the title goes out only when a metadata listener and a title exist.
        if (getState() != PlayerState.PlayerPlayingStream) {
            super.setState(PlayerState.PlayerPlayingStream);
        }
        if (getMetadataListener() != null && currentMetadata !=null) {
            getMetadataListener().onMetadataChanged(currentMetadata);
        }
    }
    public void postMetadata() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                notifyMetadata();
            }
        });
    }

    @Override
    public void onAudioCapabilitiesChanged(AudioCapabilities audioCapabilities) {
        // Rebuilds the wrapper when the audio capabilities change, keeping its play-when-ready and
        // backgrounded flags; with no wrapper nothing happens. releasePlayer also cancels the
        // lookup task and clears the title.
        if (exoPlayer != null) {
            boolean backgrounded = exoPlayer.isBackgrounded();
            boolean playWhenReady = exoPlayer.getPlayWhenReady();
            releasePlayer();
            startStream(playWhenReady);
            exoPlayer.setBackgrounded(backgrounded);
        }
    }
}
