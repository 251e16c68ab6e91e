/*
 * Checks VideoPlayerActivity's two playback paths, chosen by the VIDEO_URL extra. A file URL plays
 * in the VideoView with the WebView gone, while an embed URL loads into the WebView with the
 * VideoView gone. Each test builds the activity through play(). It then fires audio focus changes
 * through the listener of the last focus request the AudioManager shadow recorded, or call states
 * through the TelephonyManager shadow, and checks how the activity reacts.
 */
package pt.vodafone.vodafoneFM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {

    private static final String FILE = "http://203.0.113.10/vod/media/videos/360p/comercial/maria_vento_estudio.mp4";
    private static final String EMBED = "http://www.youtube.com/embed/dQw8aB1cD2e?autoplay=1&vq=small";

    private AudioManager audio;

    @Before
    public void setUp() {
        audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
    }

    private static ActivityController<VideoPlayerActivity> play(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class).putExtra("VIDEO_URL", url);
        return Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
    }

    private void focus(int change) {
        // Uses the listener from the activity's most recent audio focus request, so play() must
        // have run first.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(change);
    }

    private static void call(int state) {
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setCallState(state);
    }

    @Test
    public void fileVideoPausesOnFocusLossAndCall() {
        VideoPlayerActivity activity = play(FILE).get();
        VideoView video = activity.findViewById(R.id.vv_VideoPlayer);
        ShadowVideoView shadow = shadowOf(video);
        assertEquals(FILE, shadow.getVideoURIString());
        // START means setup() already began playback of the file.
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
        assertEquals(View.GONE, activity.findViewById(R.id.wv_videoPlayer).getVisibility());

        // A transient loss only pauses: the activity does not finish.
        focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(video.isPlaying());
        assertFalse(activity.isFinishing());

        // Restarted before each call state, so each state is shown to pause playback on its own.
        video.start();
        call(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(video.isPlaying());
        video.start();
        call(TelephonyManager.CALL_STATE_OFFHOOK);
        assertFalse(video.isPlaying());

        // A duckable loss lowers the music volume to 1; the gain puts it back.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
        focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        focus(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void embedClosesOnCallAndFocusLoss() {
        VideoPlayerActivity activity = play(EMBED).get();
        WebView web = activity.findViewById(R.id.wv_videoPlayer);
        // The loaded URL is the extra with "?html5=1" appended as it stands.
        assertEquals(EMBED + "?html5=1", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, activity.findViewById(R.id.vv_VideoPlayer).getVisibility());
        call(TelephonyManager.CALL_STATE_RINGING);
        // A ringing call loads an empty URL into the WebView and finishes the activity.
        assertEquals("", shadowOf(web).getLastLoadedUrl());
        assertTrue(activity.isFinishing());

        // A fresh activity, because the first one is already finishing.
        activity = play(EMBED).get();
        focus(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingFullscreenRestoresTheLayout() {
        VideoPlayerActivity activity = play(EMBED).get();
        WebView web = activity.findViewById(R.id.wv_videoPlayer);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        chrome.onShowCustomView(new View(activity), () -> { });
        // The fullscreen custom view takes the place of the layout, so the WebView's id is no
        // longer found; hiding it must put back the same WebView instance.
        assertNull(activity.findViewById(R.id.wv_videoPlayer));
        chrome.onHideCustomView();
        assertSame(web, activity.findViewById(R.id.wv_videoPlayer));
    }

    @Test
    public void leavingTheScreenFinishes() {
        ActivityController<VideoPlayerActivity> controller = play(FILE);
        // Pausing alone finishes the activity.
        controller.pause();
        assertTrue(controller.get().isFinishing());

        // A call after the activity is destroyed no longer reaches it.
        VideoView video = controller.get().findViewById(R.id.vv_VideoPlayer);
        controller.stop().destroy();
        call(TelephonyManager.CALL_STATE_RINGING);
        assertTrue(video.isPlaying());
    }
}
