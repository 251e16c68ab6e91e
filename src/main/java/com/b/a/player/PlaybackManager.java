/*
 * Keeps one PlayerBase at a time and fits its playback to audio focus and phone calls. playStream,
 * playFile and playLocalFile each copy the old player's listeners, release it, create a
 * StreamPlayer, StreamingPlayer or FilePlayer, re-attach the listeners and pass the URL only once
 * a focus request succeeds. AudioFocusManager reports losses and gains to onTransientLoss and
 * onFocusGained, which set focusState and run applyAudioFocus. A PhoneStateListener registered in
 * the constructor pauses on ringing or off-hook and resumes on idle. pause and releasePlayer give
 * focus up, resume asks for it again, and ducked, resumeOnFocus and pausedByCall carry decisions
 * between these callbacks.
 */
package com.b.a.player;

import android.content.Context;
import android.media.AudioManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.calteto.proxy.PlayerBase;
import com.b.a.audio.AudioFocusManager;
import com.b.a.image.AudioFocusListener;
import com.b.a.d.listener.StateListener;
import com.b.a.d.listener.BufferingListener;
import com.b.a.d.listener.ErrorListener;
import com.b.a.d.listener.CompletionListener;
import com.b.a.d.listener.ProgressListener;
import com.calteto.proxy.server.MetadataListener;

public class PlaybackManager implements AudioFocusListener {

    /**
     * Focus as last recorded; NoFocusNoDuck is both the start value and the value after focus is
     * given up.
     */
    enum AudioFocusState {
        NoFocusNoDuck,
        NoFocusCanDuck,
        Focused,
    }

    private Context context;
    public boolean enabled = true;
    /**
     * Music stream volume to put back when focus returns.
     */
    private int savedVolume;
    /**
     * Set while the volume is ducked, so a full loss then keeps the volume saved before the duck.
     */
    private boolean ducked = false;
    /**
     * Set when a full loss pauses a starting or playing player; applyAudioFocus clears it after
     * the next duck or gain resumes playback.
     */
    private boolean resumeOnFocus = false;
    /**
     * Set only when a call paused playback, so the idle state resumes that pause and not one the
     * user made.
     */
    private boolean pausedByCall = false;

    private AudioFocusManager audioFocusHelper = null;
    private AudioFocusState focusState = AudioFocusState.NoFocusNoDuck;

    private int radioId;
    private PlayerBase player;
    private PhoneStateListener phoneStateListener;

    public PlaybackManager(Context context, int radioId ) {
        super();
        this.context = context;
        this.radioId = radioId;

        // Starts with a StreamPlayer for radioId before any URL is given, so the listener setters
        // have a player to configure.
        player = new StreamPlayer(context, this.radioId);
        audioFocusHelper = new AudioFocusManager(context, this);

        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                // Ringing and off-hook both pause only a playing player; a player that is still
                // starting is left alone.
                if (state == TelephonyManager.CALL_STATE_RINGING) {
                    //Incoming call: Pause music
                    if (getState() == PlayerState.PlayerPlayingStream || getState() == PlayerState.PlayerPlayingFile) {
                        pause();
                        pausedByCall = true;
                    }
                } else if(state == TelephonyManager.CALL_STATE_IDLE) {
                    //Not in call: Play music
                    if (pausedByCall) {
                        resume();
                        pausedByCall = false;
                    }
                } else if(state == TelephonyManager.CALL_STATE_OFFHOOK) {
                    //A call is dialing, active or on hold
                    if (getState() == PlayerState.PlayerPlayingStream || getState() == PlayerState.PlayerPlayingFile) {
                        pause();
                        pausedByCall = true;
                    }
                }
                super.onCallStateChanged(state, incomingNumber);
            }
        };

        TelephonyManager mgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // getSystemService can return null, in which case call state is never watched.
        if(mgr != null) {
            mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    /**
     * On full loss it saves the volume, unless a duck saved it already, and pauses any starting or
     * playing player, marking it for resume. On a duckable loss it drops the volume to 1. On gain it restores the saved volume
     * and resumes if marked.
     */
    private void applyAudioFocus()
    {

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        if (focusState == AudioFocusState.NoFocusNoDuck) {
            // Example: at volume 8 a duck saves 8 and sets 1; a full loss then skips this read, so
            // savedVolume stays 8 instead of becoming 1, and the next gain restores 8.
            if (!ducked)
                savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // Starting states count too, so a player still preparing is paused before it can start
            // without focus.
            if (getState() == PlayerState.PlayerStartingStream || getState() == PlayerState.PlayerPlayingStream ||
                    getState() == PlayerState.PlayerStartingFile || getState() == PlayerState.PlayerPlayingFile) {

                // pause also calls abandonFocus, which does nothing here because focusState is no
                // longer Focused.
                pause();
                resumeOnFocus = true;
            }
        }
        else {
            if (focusState == AudioFocusState.NoFocusCanDuck) {
                // Volume 1 is the ducked level on the music stream's scale; FLAG_PLAY_SOUND plays
                // the system feedback sound for the change.
                savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                        1,
                        AudioManager.FLAG_PLAY_SOUND);
                ducked = true;
            } else {
                // restore volume
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                        savedVolume,
                        AudioManager.FLAG_PLAY_SOUND);
                ducked = false;

            }

            // The resume step sits outside the duck-or-gain choice, so a duckable loss that
            // follows a full loss also resumes the player, at the ducked volume.
            if (resumeOnFocus) {
                resume();
                resumeOnFocus = false;
            }
        }

    }

    public void pause(){
        // Focus is given up first. FilePlayer.stop pauses while StreamingPlayer.stop tears the
        // stream down, so what resume later does depends on the player type.
        abandonFocus();
        if (player != null) {
            player.stop();
        }
    }

    public void seekTo(int pos){
        if (player != null) {
            // Passed on as is; ignored when there is no player.
            player.seekTo(pos);
        }
    }

    public void setMetadataListener(MetadataListener listener)
    {
        if (player != null)
            player.setMetadataListener(listener);
    }

    public void setCompletionListener(CompletionListener listener)
    {
        if (player != null)
            player.setCompletionListener(listener);
    }

    public void setErrorListener(ErrorListener listener)
    {
        if (player != null)
            player.setErrorListener(listener);
    }

    public void setProgressListener(ProgressListener listener)
    {
        if (player != null)
            player.setProgressListener(listener);
    }

    public void setStateListener(StateListener listener)
    {
        if (player != null)
            player.setStateListener(listener);
    }


    public void playStream(String url)
    {
        BufferingListener bufferingListener = null;
        CompletionListener completionListener = null;
        ErrorListener errorListener = null;
        MetadataListener metadataListener = null;
        StateListener stateListener = null;
        ProgressListener progressListener = null;

        // Listeners are read before the old player is released, since releasePlayer nulls player;
        // reading a FilePlayer's completion listener also ends its progress loop.
        if (player != null) {
            bufferingListener = player.getBufferingListener();
            completionListener = player.getCompletionListener();
            errorListener = player.getErrorListener();
            metadataListener = player.getMetadataListener();
            stateListener = player.getStateListener();
            progressListener = player.getProgressListener();
        }

        // releasePlayer also gives up focus, returning focusState to NoFocusNoDuck when the helper
        // agrees; the request below depends on that.
        releasePlayer();

        player = new StreamPlayer(context, radioId);

        // Only non-null listeners are copied, so a listener that was never set is not passed on.
        if (bufferingListener != null)
            player.setBufferingListener(bufferingListener);
        if (completionListener != null)
            player.setCompletionListener(completionListener);
        if (errorListener != null)
            player.setErrorListener(errorListener);
        if (metadataListener != null)
            player.setMetadataListener(metadataListener);
        if (stateListener != null)
            player.setStateListener(stateListener);
        if (progressListener != null)
            player.setProgressListener(progressListener);

        // The URL reaches the new player only when this new focus request succeeds; if focus is
        // refused, or focusState stayed Focused because abandoning failed, the player is created
        // without a URL.
        if (focusState != AudioFocusState.Focused && audioFocusHelper != null
                && audioFocusHelper.requestFocus()) {
            focusState = AudioFocusState.Focused;
            if (player != null)
                player.setUrl(url);
        }


    }

    @Override
    public void onTransientLoss(boolean canDuck)
    {
        // canDuck true means the loss allows a lower volume instead of silence.
        this.focusState = canDuck ? AudioFocusState.NoFocusCanDuck : AudioFocusState.NoFocusNoDuck;
        applyAudioFocus();
    }

    public void resume()
    {
        // Focus is requested even when already held; on success reset resumes a paused FilePlayer
        // or restarts a stream. When the request fails nothing happens and focusState keeps its
        // value.
        if (audioFocusHelper != null && audioFocusHelper.requestFocus()) {
            focusState = AudioFocusState.Focused;
            if (player != null)
                player.reset();
        }

    }

    public void playFile(String url)
    {
        BufferingListener bufferingListener = null;
        CompletionListener completionListener = null;
        ErrorListener errorListener = null;
        MetadataListener metadataListener = null;
        StateListener stateListener = null;
        ProgressListener progressListener = null;

        if (player != null) {
            bufferingListener = player.getBufferingListener();
            completionListener = player.getCompletionListener();
            errorListener = player.getErrorListener();
            metadataListener = player.getMetadataListener();
            stateListener = player.getStateListener();
            progressListener = player.getProgressListener();
        }

        releasePlayer();

        // Same hand-over as playStream, with a StreamingPlayer as the new player.
        player = new StreamingPlayer(context, radioId);

        if (bufferingListener != null)
            player.setBufferingListener(bufferingListener);
        if (completionListener != null)
            player.setCompletionListener(completionListener);
        if (errorListener != null)
            player.setErrorListener(errorListener);
        if (metadataListener != null)
            player.setMetadataListener(metadataListener);
        if (stateListener != null)
            player.setStateListener(stateListener);
        if (progressListener != null)
            player.setProgressListener(progressListener);

        if (focusState != AudioFocusState.Focused && audioFocusHelper != null
                && audioFocusHelper.requestFocus()) {
            focusState = AudioFocusState.Focused;

            if (player !=  null)
                player.setUrl(url);
        }
    }

    public void releasePlayer()
    {
        abandonFocus();
        if (player != null) {
            player.release();
        }
        // From here player is null, so getState returns NoPlayer and the listener setters do
        // nothing until a play method creates a player.
        player = null;
    }

    public void playLocalFile(String url)
    {
        BufferingListener bufferingListener = null;
        CompletionListener completionListener = null;
        ErrorListener errorListener = null;
        MetadataListener metadataListener = null;
        StateListener stateListener = null;
        ProgressListener progressListener = null;

        if (player !=  null) {
            bufferingListener = player.getBufferingListener();
            completionListener = player.getCompletionListener();
            errorListener = player.getErrorListener();
            metadataListener = player.getMetadataListener();
            stateListener = player.getStateListener();
            progressListener = player.getProgressListener();
        }

        releasePlayer();

        // Same hand-over with a FilePlayer, whose metadata and state listeners come from
        // PlayerBase's setters.
        player = new FilePlayer(context);

        if (bufferingListener != null)
            player.setBufferingListener(bufferingListener);
        if (completionListener != null)
            player.setCompletionListener(completionListener);
        if (errorListener != null)
            player.setErrorListener(errorListener);
        if (metadataListener != null)
            player.setMetadataListener(metadataListener);
        if (stateListener != null)
            player.setStateListener(stateListener);
        if (progressListener != null)
            player.setProgressListener(progressListener);

        if (focusState != AudioFocusState.Focused && audioFocusHelper != null
                && audioFocusHelper.requestFocus()) {
            focusState = AudioFocusState.Focused;
            if (player !=  null)
                player.setUrl(url);
        }

    }

    public PlayerState getState()
    {
        if (player != null)
            return player.getState();

        // Reported whenever no player exists, for example after releasePlayer.
        return PlayerState.NoPlayer;
    }

    @Override
    public void onFocusGained() {
        this.focusState = AudioFocusState.Focused;
        applyAudioFocus();
    }

    public void abandonFocus()
    {
        // focusState changes only when focus was held and the helper reports that abandoning
        // succeeded; otherwise it keeps its value.
        if (focusState == AudioFocusState.Focused && audioFocusHelper != null && audioFocusHelper.abandonFocus()) {
            focusState = AudioFocusState.NoFocusNoDuck;
        }
    }

    @Override
    public void finalize() {

        try{
            super.finalize();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        abandonFocus();

        // The call-state listener goes with the manager.
        TelephonyManager mgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if(mgr != null) {
            // LISTEN_NONE stops call-state updates, so the listener no longer pauses or resumes a
            // player after the manager is finalized.
            mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }

        if (player != null) {
            player.finalize();
        }
        player = null;
    }

}
