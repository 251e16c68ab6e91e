/*
 * Robolectric tests for FilePlayer that play a file URL through the shadow media player and
 * advance the main looper clock. They count progress callbacks and active Wi-Fi locks, which show
 * how many progress loops run and when the lock is held.
 */
package com.b.a.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import pt.vodafone.vodafoneFM.AppHost;

@RunWith(RobolectricTestRunner.class)
public class FilePlayerTest {
    private static final String URL = "http://www.radio.example/vod/rewind/101.mp3";
    private final Application app = RuntimeEnvironment.getApplication();
    private FilePlayer player;
    /**
     * Holds the positions from the progress listener, one entry per callback; tests clear it
     * before measuring.
     */
    private final List<Integer> updates = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
        player = new FilePlayer(app);
        player.setProgressListener((position, duration) -> updates.add(position));
    }

    /**
     * Runs the action, then idles until the player reports PlayerPlayingFile, with 5000 as the
     * limit.
     */
    private void play(Runnable action) throws InterruptedException {
        action.run();
        AppHost.idleUntil("playing", 5000, () -> player.getState() == PlayerState.PlayerPlayingFile);
    }

    private int wifiLocks() {
        return shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getActiveLockCount();
    }

    private void idleClock(long ms) {
        // Advances the paused main looper by ms, running every task due in that span, progress
        // callbacks included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void aNewUrlKeepsOneProgressLoopAndTheWifiLockIsHeldOnlyWhilePlaying() throws Exception {
        play(() -> player.setUrl(URL));
        // Setting the URL a second time must not add a second progress loop: five callbacks in
        // 5000 ms means one per second, where two loops would give ten.
        play(() -> player.setUrl(URL));
        updates.clear();
        idleClock(5000);
        assertEquals(5, updates.size());
        assertEquals(1, wifiLocks());

        // After 30 s more the player is in NoPlayer and holds no lock; a new URL takes the lock
        // again, and release gives it up.
        idleClock(30000);
        assertEquals(PlayerState.NoPlayer, player.getState());
        assertEquals(0, wifiLocks());
        play(() -> player.setUrl(URL));
        assertEquals(1, wifiLocks());
        player.release();
        assertEquals(0, wifiLocks());
    }

    @Test
    public void resumeAfterAFailedLoadPreparesTheUrlAgain() throws Exception {
        // A one-element array lets the lambda see the flag change; while it is true the provider
        // returns null and the load fails.
        boolean[] fail = {true};
        ShadowMediaPlayer.setMediaInfoProvider(ds -> fail[0] ? null : new ShadowMediaPlayer.MediaInfo(30000, 0));
        player.setUrl(URL);
        AppHost.idleUntil("error", 5000, () -> player.getState() == PlayerState.PlayerError);
        fail[0] = false;
        // reset after a failed load must prepare the URL again and start one progress loop, which
        // gives one callback in 1000 ms.
        play(() -> player.reset());
        updates.clear();
        idleClock(1000);
        assertEquals(1, updates.size());
    }
}
