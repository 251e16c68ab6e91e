package com.b.a.audio;

import android.content.Context;
import android.media.AudioManager;

import com.b.a.image.AudioFocusListener;

/**
 * Turns system audio focus changes into AudioFocusListener calls.
 */
public class AudioFocusManager implements AudioManager.OnAudioFocusChangeListener
{
	private AudioFocusListener listener;

	private AudioManager audioManager;

	public AudioFocusManager(Context context, AudioFocusListener listener)
	{
		audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		this.listener = listener;
	}

	/**
	 * Requests audio focus
	 *
	 * @return true if we have focus, false if not
	 */
	public boolean requestFocus()
	{
		// True only when focus is granted now; any other result returns false.
		return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
		                                                                                 AudioManager.AUDIOFOCUS_GAIN);
	}

	/**
	 * Abandons audio focus
	 *
	 * @return true if we abandoned focus, false if not
	 */
	public boolean abandonFocus()
	{
		return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocus(this);
	}

	@Override
	public void onAudioFocusChange(int focusChange)
	{
		// With no listener, every focus change is ignored.
		if (listener != null) {
			switch (focusChange) {
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK: {// We have temporarily lost focus, but should only lower our volume.
					listener.onTransientLoss(true);
					break;
				}
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: // We have temporarily lost focus.
				// Permanent loss is reported like a transient loss that does not allow ducking.
				case AudioManager.AUDIOFOCUS_LOSS: {// We have lost focus.
					listener.onTransientLoss(false);
					break;
				}
				// Codes not listed here, such as other transient gain types, are ignored.
				case AudioManager.AUDIOFOCUS_GAIN: {// We have gained focus
					listener.onFocusGained();
					break;
				}
			}
		}
	}
}
