package com.calteto.proxy;

import android.content.Context;

import com.b.a.d.listener.BufferingListener;
import com.b.a.d.listener.ErrorListener;
import com.b.a.d.listener.CompletionListener;
import com.b.a.d.listener.ProgressListener;
import com.b.a.d.listener.StateListener;
import com.b.a.player.PlayerState;
import com.calteto.proxy.server.MetadataListener;

/**
 * <code>PlayerBase</code> is an abstract class handling streaming media.
 */
public abstract class PlayerBase {
	/**
	 *  The Context in which the Player is used
	 */
	protected Context context;
	
	/**
	 * {@link StateListener} that will be notified when the state of this Player changes.
	 */
	private StateListener stateListener;
	
	/**
	 * {@link MetadataListener} that will be notified when this Player receives stream Metadata.
	 */
        
    private MetadataListener metadataListener;
	
	/**
	 * {@link PlayerState} to hold the state of the media that this Player is playing.
	 */
	protected PlayerState state;

    /**
     * Only stores the Context for subclasses; nothing is checked here.
     */
    public PlayerBase(Context context) {
        this.context = context;
    }

    /**
	 * @return the {@link ProgressListener} of this Player
	 */
	public abstract ProgressListener getProgressListener();
	
	/**
	 * Seeks this Player to a position.
	 * @param position
	 */
	public abstract void seekTo(int position);
	
	/**
	 * Sets the MetadataListener for this Player object.
	 * @param listener
	 */
	public void setMetadataListener(MetadataListener listener) {
		// Replaces any earlier listener, and null clears it. PlayerBase itself only stores it and
		// returns it from getMetadataListener.
		metadataListener = listener;
	}

	/**
	 * Sets the BufferingListener for this Player object.
	 * @param bufferingListener
	 */
	public abstract void setBufferingListener(BufferingListener bufferingListener);

	/**
	 * Sets the CompletionListener for this Player object.
	 * @param completionListener
	 */
	public abstract void setCompletionListener(CompletionListener completionListener);
	
  
    /**
	 * Sets the ErrorListener for this Player object.
	 * @param errorListener
	 */
	public abstract void setErrorListener(ErrorListener errorListener);


    public abstract void setProgressListener(ProgressListener progressListener);

    /**
	 * Sets the StateListener for this Player object.
	 * @param listener
	 */
	public void setStateListener(StateListener listener) {
		this.stateListener = listener;
	}
	
	/**
	 * The new state is stored before the StateListener is told, so a listener calling
	 * getState sees the object it received. Without a listener the state is still kept.
	 */
	protected void setState(PlayerState state) {
		this.state = state;
		
		if(stateListener != null) {
			stateListener.onStateChanged(PlayerBase.this, this.state);
		}
	}
	
	/**
	 * Sets the address for this Player.
	 * @param address
	 */
	public abstract void setUrl(String address);

	public abstract CompletionListener getCompletionListener();

	public abstract ErrorListener getErrorListener();

	public abstract BufferingListener getBufferingListener();
	
	public abstract void release();
	
	public abstract void stop();

	public abstract void reset();

	/**
	 * Abstract, so every concrete player must supply its own finalize.
	 */
	@Override
	public abstract void finalize();

    /**
     * Returns null until setStateListener has been called.
     */
    public StateListener getStateListener() {
        return stateListener;
    }

    public PlayerState getState() {
        return state;
    }
	
    public MetadataListener getMetadataListener() {
		return metadataListener;
	}

}
