package com.calteto.proxy;

import android.content.Context;

import com.b.a.d.listener.ItemClickListener;
import com.b.a.d.listener.ItemLongClickListener;
import com.b.a.d.listener.SelectionListener;
import com.b.a.d.listener.SizeChangeListener;
import com.b.a.d.listener.DataLoadListener;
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
	 * {@link DataLoadListener} that will be notified when this Player receives Metadata
	 */
	private DataLoadListener callbacks;
	
	/**
	 * {@link MetadataListener} that will be notified when this Player receives stream Metadata.
	 */
        
    private MetadataListener metadataListener;
	
	/**
	 * {@link PlayerState} to hold the state of the media that this Player is playing.
	 */
	protected PlayerState streamInfo;

    /**
     * Only stores the Context for subclasses; nothing is checked here.
     */
    public PlayerBase(Context context) {
        this.context = context;
    }

    /**
	 * Evaluates the source of this Player.
	 * @return a {@link SizeChangeListener} object
	 */
	public abstract SizeChangeListener getSource();
	
	/**
	 * Sets the state of this Player object.
	 * @param state
	 */
	public abstract void setState(int state);
	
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
	 * Sets the EventHandler for this Player object.
	 * @param eventHandler
	 */
	public abstract void setEventHandler(ItemClickListener eventHandler);

	/**
	 * Sets the ErrorHandler for this Player object.
	 * @param errorHandler
	 */
	public abstract void setErrorHandler(SelectionListener errorHandler);
	
  
    /**
	 * Sets the Callback handler for this Player object.
	 * @param callback
	 */
	public abstract void setCallback(ItemLongClickListener callback);


    public abstract void setProgressListener(SizeChangeListener sourceHandler);

    /**
	 * Sets the DataLoadListener for this Player object.
	 * @param listener
	 */
	public void setStateListener(DataLoadListener listener) {
		this.callbacks = listener;
	}
	
	/**
	 * The new state is stored before the DataLoadListener is told, so a listener calling
	 * getStreamInfo sees the object it received. Without a listener the state is still kept.
	 */
	protected void onMetadata(PlayerState streamInfo) {
		this.streamInfo = streamInfo;
		
		if(callbacks != null) {
			callbacks.onDataLoaded(PlayerBase.this, this.streamInfo);
		}
	}
	
	/**
	 * Sets the address for this Player.
	 * @param address
	 */
	public abstract void setUrl(String address);

	public abstract SelectionListener getPlaybackHandler();

	public abstract ItemLongClickListener getDataHandler();

	public abstract ItemClickListener getEventHandler();
	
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
    public DataLoadListener getListener() {
        return callbacks;
    }

    public PlayerState getStreamInfo() {
        return streamInfo;
    }
	
    public MetadataListener getMetadataListener() {
		return metadataListener;
	}

}
