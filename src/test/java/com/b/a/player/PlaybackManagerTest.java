/*
 * Robolectric tests for how PlayerService reacts to audio focus changes and phone calls. setUp
 * resets the shared PlayerState model, starts the service with an MP3_FILE extra and waits until
 * the model shows file playback. Each test then feeds focus changes or call states the way the
 * system would. It checks the model's state and the music stream volume. tearDown destroys the
 * service so the next test starts fresh.
 */
package com.b.a.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import pt.vodafone.vodafoneFM.AppHost;
import pt.vodafone.vodafoneFM.services.PlayerService;

@RunWith(RobolectricTestRunner.class)
public class PlaybackManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    /**
     * The shared model from the utils package, whose getState gives the com.b.a.player.PlayerState
     * values the asserts compare with.
     */
    private pt.vodafone.vodafoneFM.utils.PlayerState model;
    private ServiceController<PlayerService> service;

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
        // The model is a singleton that outlives each test, so it is reset before the service
        // starts.
        pt.vodafone.vodafoneFM.utils.PlayerState.getInstance().reset();
        model = pt.vodafone.vodafoneFM.utils.PlayerState.getInstance();
        service = Robolectric.buildService(PlayerService.class,
                new Intent(app, PlayerService.class).putExtra("MP3_FILE", "http://www.radio.example/vod/rewind/101.mp3")).create().startCommand(0, 1);
        AppHost.idleUntil("playing", 5000, () -> model.getState() == PlayerState.PlayerPlayingFile);
    }

    @After
    public void tearDown() {
        service.destroy();
    }

    /** Tells the player's focus listener, as the system would. */
    private void focus(int change) {
        // Uses the listener from the most recent focus request the shadow recorded, so the service
        // must already have asked for focus.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(change);
    }

    private void call(int state) {
        // Setting the call state on the shadow notifies the registered phone state listeners.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
    }

    @Test
    public void focusLossPausesAndTheGainResumesDuckingLowersTheVolume() {
        // Both a transient and a full loss must pause, and a gain must resume after either.
        for (int loss : new int[] {AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_LOSS}) {
            focus(loss);
            assertEquals(PlayerState.PlayerPaused, model.getState());
            focus(AudioManager.AUDIOFOCUS_GAIN);
            assertEquals(PlayerState.PlayerPlayingFile, model.getState());
        }
        // Ducking lowers the music stream from 7 to 1 while playback goes on, and the gain puts
        // back 7.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(PlayerState.PlayerPlayingFile, model.getState());
        focus(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // A full loss while ducked: the gain gives back the volume from before the duck.
        focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        focus(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(PlayerState.PlayerPlayingFile, model.getState());
    }

    @Test
    public void aCallPausesAndIdleResumesOnlyWhatTheCallPaused() {
        for (int state : new int[] {TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_OFFHOOK}) {
            call(state);
            assertEquals(PlayerState.PlayerPaused, model.getState());
            call(TelephonyManager.CALL_STATE_IDLE);
            assertEquals(PlayerState.PlayerPlayingFile, model.getState());
        }
        // This pause comes through the PAUSE_STREAM extra with start id 2, not from a call, so the
        // end of a later call must leave playback paused.
        service.withIntent(new Intent(app, PlayerService.class).putExtra("PAUSE_STREAM", true)).startCommand(0, 2);
        call(TelephonyManager.CALL_STATE_RINGING);
        call(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(PlayerState.PlayerPaused, model.getState());
    }
}
