// Stand-in for ExoPlayer r1: AudioCapabilitiesReceiver; registers nothing, so it never reports a
// change.
package com.google.android.exoplayer.audio;

import android.content.Context;

public final class AudioCapabilitiesReceiver {

    public interface Listener {
        void onAudioCapabilitiesChanged(AudioCapabilities audioCapabilities);
    }

    public AudioCapabilitiesReceiver(Context context, Listener listener) {
    }

    /**
     * Returns nothing, while r1's register also returns the current AudioCapabilities.
     */
    public void register() {
    }

    public void unregister() {
    }
}
