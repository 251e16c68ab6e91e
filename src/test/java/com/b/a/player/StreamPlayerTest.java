package com.b.a.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import com.calteto.lookup.MetadataFetcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import pt.vodafone.vodafoneFM.AppHost;
import pt.vodafone.vodafoneFM.services.PlayerService;

@RunWith(RobolectricTestRunner.class)
public class StreamPlayerTest {
    /**
     * Every data source given to the media player, in order; a copy-on-write list, as the idle
     * waits read it while the provider adds to it.
     */
    private final List<String> sources = new CopyOnWriteArrayList<>();
    private ServiceController<PlayerService> service;
    private String base;

    @Before
    public void setUp() throws Exception {
        backend.BackendServer server = AppHost.setUp();
        server.listenOnPort80();
        base = "http://127.0.0.1:" + server.getPort();
        pt.vodafone.vodafoneFM.utils.PlayerState.getInstance().reset();
        // The device's media player: it reads whatever local proxy URL it is given.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            // The shadow keeps the data source in a private field, which is read here by
            // reflection.
            String url = ReflectionHelpers.getField(ds, "dataSource");
            sources.add(url);
            if (url.startsWith("http://127.0.0.2")) {
                // Runs on its own thread because read blocks until the proxy closes the
                // connection.
                new Thread(() -> read(url)).start();
            }
            return new ShadowMediaPlayer.MediaInfo(30000, 0);
        });
        service = Robolectric.buildService(PlayerService.class).create();
    }

    @After
    public void tearDown() {
        service.destroy();
    }

    /**
     * Sends a bare HTTP/1.0 GET to the proxy and reads the reply in 8192-byte chunks until end of
     * stream, dropping the bytes; it only keeps the connection drained.
     */
    private static void read(String proxyUrl) {
        try {
            URL url = new URL(proxyUrl);
            try (Socket s = new Socket(url.getHost(), url.getPort())) {
                s.getOutputStream().write(("GET " + url.getFile() + " HTTP/1.0\r\n\r\n").getBytes());
                InputStream in = s.getInputStream();
                while (in.read(new byte[8192]) != -1) {
                }
            }
        } catch (Exception e) {
            // The proxy was stopped.
        }
    }

    /** What the stand-in says plays now; its '&' comes unescaped, as PlayerService expects. */
    private String titleNow() {
        // Every '&' is escaped, so a body that already held "&amp;" would turn into "&amp;amp;"
        // here.
        return MetadataFetcher.parseNowPlaying(MetadataFetcher.fetchContent(
                base + "/webservices/now_playing.asmx/GetCurrentRadioInfo?radio_id=31").replace("&", "&amp;")).getTitle();
    }

    private PlaybackManager manager() {
        // The manager is a private field of the service, reached by reflection under the name
        // playbackManager.
        return ReflectionHelpers.getField(service.get(), "playbackManager");
    }

    private void playAndAwaitTitle(String icyUrl) throws Exception {
        // The title is read before and after the wait because the backend may move to a new song
        // meanwhile; either value is accepted.
        String before = titleNow();
        manager().playStream(icyUrl);
        pt.vodafone.vodafoneFM.utils.PlayerState model = pt.vodafone.vodafoneFM.utils.PlayerState.getInstance();
        AppHost.idleUntil("now playing", 15000, () -> model.getStream() != null);
        String title = model.getStream().getTitle();
        assertTrue(title, title.equals(before) || title.equals(titleNow()));
        assertEquals(PlayerState.PlayerPlayingStream, model.getState());
    }

    /** Job 13: on Wi-Fi the ICY titles reach PlayerService through the proxy; the stream's end reconnects it. */
    @Test
    public void proxyModeHandsIcyTitleToService() throws Exception {
        playAndAwaitTitle(base + "/icy?metaint=2000&blocks=8&rate=16000");
        // On Wi-Fi the media player is given the local proxy, not the icy URL.
        assertTrue(sources.get(0), sources.get(0).startsWith("http://127.0.0.2:"));
        // When the stream ends, playback reconnects, so a second source appears whose proxy URL
        // differs from the first.
        AppHost.idleUntil("reconnect", 15000, () -> sources.size() > 1);
        assertTrue(sources.get(1), sources.get(1).startsWith("http://127.0.0.2:"));
        assertNotEquals(sources.get(0), sources.get(1));
    }

    /** Without Wi-Fi the URL plays directly and the now-playing webservice gives the title. */
    @Test
    public void directModePollsNowPlaying() throws Exception {
        // A mobile connection means direct mode: the media player gets exactly the given URL and
        // no proxy.
        AppHost.network(true, ConnectivityManager.TYPE_MOBILE);
        String url = base + "/icy?rate=16000";
        playAndAwaitTitle(url);
        assertEquals(List.of(url), sources);
    }

    /** A stop while the first start is pending plays nothing; pause lets the Wi-Fi lock go, play takes it again. */
    @Test
    public void stopDuringTheFirstStartAndPauseLeaveNothingRunning() throws Exception {
        AppHost.network(true, ConnectivityManager.TYPE_MOBILE);
        ShadowWifiManager wifi = shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE));
        List<Runnable> pending = new ArrayList<>();
        // AsyncTasks are held in pending instead of run, so pause arrives while the first start is
        // still waiting; they run only after the normal executor is back.
        ShadowPausedAsyncTask.overrideExecutor(pending::add);
        manager().playStream(base + "/icy?rate=16000");
        manager().pause();
        ShadowPausedAsyncTask.overrideExecutor(null);
        pending.forEach(Runnable::run);
        AppHost.idleFor(300);
        // Nothing may reach the media player, and the state stays PlayerPaused.
        assertEquals(List.of(), sources);
        assertEquals(PlayerState.PlayerPaused, manager().getState());
        manager().resume();
        // resume takes a Wi-Fi lock even on a mobile connection, and pause gives it back at once.
        AppHost.idleUntil("playing", 5000, () -> wifi.getActiveLockCount() == 1);
        manager().pause();
        assertEquals(0, wifi.getActiveLockCount());
    }
}
