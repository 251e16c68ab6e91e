package pt.vodafone.vodafoneFM.utils;

import com.calteto.nowplaying.NowPlayingInfo;

import java.io.Serializable;
import java.util.Observable;

/**
 * Singleton para guardar o estado do player entre as diferentes atividades e services
 */
public class PlayerState extends Observable implements Serializable {
    // Shared Instance
    private static PlayerState instance = null;

    // Observable events
    public static final int PLAYER_STATE_CHANGED = 10;
    /**
     * Event codes sent to observers as Integer args.
     */
    public static final int STREAM_CHANGED = 30;
    public static final int PLAYER_PROGRESS_CHANGED = 40;
    public static final int PLAYER_STREAMING_BUFFERING = 50;
    public static final int UPDATE_BANNER = 130;
    public static final int PLAYBACK_ERROR = 80;
    public static final int PLAYBACK_STOPPED = 90;
    public static final int SONG_CHANGED = 110;
    public static final int STREAM_RESTART = 100;
    public static final int PUB_CHANGE = 120;

    // Player and Stream info
    private com.b.a.player.PlayerState state = com.b.a.player.PlayerState.NoPlayer;
    private NowPlayingInfo stream;

    // Player Progress
    private int position, duration;

    // Active state
    private boolean active = true;

    // Is Pub Shown
    private boolean pubShown = false;

    /**
     * Lazily creates the shared instance. The method is synchronized so that concurrent first
     * calls get the same object.
     */
    public static synchronized PlayerState getInstance() {
        if (PlayerState.instance == null) {
            PlayerState.instance = new PlayerState();
        }
        return PlayerState.instance;
    }

    /**
     * Define o progresso de reprodução
     * @param position, duration
     */
    public void setProgress(int position, int duration) {
        this.position = position;
        this.duration = duration;
        // Observable delivers nothing unless setChanged is called first, so every notify in this
        // class is preceded by it.
        setChanged();
        notifyObservers(PLAYER_PROGRESS_CHANGED);
    }

    /**
     * Define o stream a ser reproduzido
     * @param stream
     */
    public void setStream(NowPlayingInfo stream) {
        this.stream = stream;
        setChanged();
        notifyObservers(STREAM_CHANGED);
    }

    /**
     * @param state a definir
     */
    public void setState(com.b.a.player.PlayerState state) {
        // Only a real transition notifies, so setting the same state twice sends no
        // PLAYER_STATE_CHANGED event.
        if (this.state != state) {
            this.state = state;
            setChanged();
            notifyObservers(PLAYER_STATE_CHANGED);
        }
    }

    /**
     * @param active para definir
     */
    public void setActive(boolean active) {
        // No event is sent here; readers only see the value when they next call isActive.
        this.active = active;
    }

    /**
     * Reinicia a instância do singleton
     */
    public void reset() {
        // Observers are dropped before the instance is cleared. The next getInstance then builds a
        // fresh object with state NoPlayer and active true, and the old object notifies nobody.
        deleteObservers();
        PlayerState.instance = null;
    }

    /**
     * Define a exibição do pubo
     * @param pubShown
     */
    public void setPubShown(boolean pubShown) {
        this.pubShown = pubShown;
        setChanged();
        notifyObservers(PUB_CHANGE);
    }

    /**
     * Obter o stream definido
     * @return stream
     */
    public NowPlayingInfo getStream() {
        return stream;
    }

    /**
     * Obter o state definido
     * @return state
     */
    public com.b.a.player.PlayerState getState() {
        return state;
    }

    /**
     * Notifica o player da falta de ligação de dados
     */
    public void notifyNoDataConnection() {
        setChanged();
        // This is the only event whose arg is a String rather than an Integer code, so observers
        // must match this exact text.
        notifyObservers("Não foi possível estabelecer uma ligação de dados!");
    }

    /**
     * Verifica se o player está ou não ativo
     * @return active
     */
    public boolean isActive() {
        return active;
    }

    /**
     * obtem o progresso refente a posição
     * @return position
     */
    public int getPosition() {
        return position;
    }

    /**
     * Obtem o progresso referente a totalidade do stream
     * @return duration
     */
    public int getDuration() {
        return duration;
    }

    /**
     * Notifica o player de buffering
     */
    public void notifyBuffering() {
        setChanged();
        notifyObservers(PLAYER_STREAMING_BUFFERING);
    }

    /**
     * Notifica o player do stopp do stream
     */
    public void notifyPlaybackStopped() {
        setChanged();
        notifyObservers(PLAYBACK_STOPPED);
    }

    /**
     * Notifica o player do erro na reprodução
     */
    public void notifyPlaybackError() {
        setChanged();
        notifyObservers(PLAYBACK_ERROR);
    }

    /**
     * Notifica o player da mudança de stream
     */
    public void notifySongChanged() {
        setChanged();
        // Song changes reuse the SONG_CHANGED code; there is no separate song event.
        notifyObservers(SONG_CHANGED);
    }

    /**
     * Notifica o palyer do reinicio do stream
     */
    public void notifyStreamRestart() {
        setChanged();
        notifyObservers(STREAM_RESTART);
    }

    /**
     * Verifica se o pubo está ou não ser exibido
     * @return pubShown
     */
    public boolean isPubShown() {
        return pubShown;
    }

    /**
     * Notifica o player da mudança de banner
     */
    public void notifyBannerChanged() {
        setChanged();
        notifyObservers(UPDATE_BANNER);
    }
}
