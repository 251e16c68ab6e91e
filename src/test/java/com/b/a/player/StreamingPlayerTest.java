/*
 * Robolectric tests for StreamingPlayer covering how it asks the load balancers for a host, how a
 * failed playlist load ends and which ID3 titles it publishes. newPlayer wires listeners that
 * record states and titles and count errors. requests() points the http.proxyPort property at a
 * local HttpServer that answers as the chosen load balancers would and logs every host and path
 * asked for. tearDown puts the property back.
 */
package com.b.a.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.exoplayer.metadata.id3.BinaryFrame;
import com.google.android.exoplayer.metadata.id3.Id3Frame;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import pt.vodafone.vodafoneFM.AppHost;

@RunWith(RobolectricTestRunner.class)
public class StreamingPlayerTest {

    private final List<PlayerState> states = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();
    private int errors;
    private StreamingPlayer player;
    private String backendPort;

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
        // The proxy port set up by AppHost.setUp is kept so tearDown can restore it after
        // requests() changes it.
        backendPort = System.getProperty("http.proxyPort");
        newPlayer();
    }

    private void newPlayer() {
        player = new StreamingPlayer(RuntimeEnvironment.getApplication(), 31);
        player.setStateListener((p, state) -> states.add(state));
        player.setErrorListener((p, what, extra) -> {
            errors++;
            return false;
        });
        player.setMetadataListener(m -> titles.add(m.title));
        // The count is reset here so that each player built in requests() starts from zero.
        errors = 0;
    }

    @After
    public void tearDown() {
        player.release();
        System.setProperty("http.proxyPort", backendPort);
    }

    @Test
    public void aPlaylistThatCannotBeLoadedEndsInPlayerError() throws Exception {
        // The %s takes a host, as the load balancer test shows. This playlist path cannot be
        // loaded, so the states must be starting and then error, with one error.
        player.setUrl("http://%s/station/missing/playlist.m3u");
        AppHost.idleUntil("an error", 10000, () -> errors > 0);
        assertEquals(Arrays.asList(PlayerState.PlayerStartingStream, PlayerState.PlayerError), states);
        assertEquals(1, errors);
    }

    /** Stop, then a new URL while the first load balancer request is out: the old task leaves the new one be. */
    @Test
    public void aUrlSetAfterAStopStartsThoughTheStoppedRequestEndsLater() throws Exception {
        player.setUrl("http://%s/station/missing/playlist.m3u");
        player.stop();
        player.setUrl("http://%s/station/missing/playlist.m3u");
        AppHost.idleUntil("an error", 10000, () -> errors > 0);
        // The stop and the second start together must still give exactly one starting state and
        // one error.
        assertEquals(Arrays.asList(PlayerState.PlayerStartingStream, PlayerState.PlayerError), states);
    }

    /** Where the playlist is asked for when the load balancers answer as given (null: a failure). */
    private List<String> requests(String wowza1, String wowza2) throws Exception {
        List<String> asked = Collections.synchronizedList(new ArrayList<>());
        // Port 0 takes a free loopback port. The player's HTTP goes through it as a proxy, so each
        // request URI carries the target host.
        HttpServer proxy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        proxy.createContext("/", ex -> {
            String host = ex.getRequestURI().getHost();
            asked.add(host + ex.getRequestURI().getPath());
            // Hosts with the first load balancer's prefix get the first answer and those with the
            // second's get the second answer; any other host gets null.
            String answer = host.startsWith("wowza1") ? wowza1 : host.startsWith("wowza2") ? wowza2 : null;
            byte[] body = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.ISO_8859_1);
            // A null answer gives 503 with no body (length -1); a text answer gives 200 with its
            // ISO-8859-1 bytes.
            ex.sendResponseHeaders(answer == null ? 503 : 200, body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        proxy.start();
        System.setProperty("http.proxyPort", String.valueOf(proxy.getAddress().getPort()));
        try {
            // The player is rebuilt after the proxy port is set. The wait ends when the playlist
            // request fails, and every playlist host here gets a 503.
            player.release();
            newPlayer();
            player.setUrl("http://%s/pl.m3u8");
            AppHost.idleUntil("the playlist request", 10000, () -> errors > 0);
            return new ArrayList<>(asked);
        } finally {
            proxy.stop(0);
        }
    }

    @Test
    public void theLoadBalancerFallsBackToWowza2ThenToAFixedHost() throws Exception {
        // If the first host answers redirect=a.example, the playlist is asked at a.example and the
        // second host is never asked. If the first fails, the second is asked and its redirect is
        // used. If both fail, the playlist is asked on the first load balancer host itself.
        assertEquals(Arrays.asList("wowza1.radio.example/loadbalancer", "a.example/pl.m3u8"),
                requests("redirect=a.example", "redirect=b.example"));
        assertEquals(Arrays.asList("wowza1.radio.example/loadbalancer", "wowza2.radio.example/loadbalancer", "b.example/pl.m3u8"),
                requests(null, "redirect=b.example"));
        assertEquals(Arrays.asList("wowza1.radio.example/loadbalancer", "wowza2.radio.example/loadbalancer", "wowza1.radio.example/pl.m3u8"),
                requests(null, null));
    }

    private void id3(String body) {
        // TIT2 is the ID3 title frame, and the leading zero byte in each body is the ID3 text
        // encoding byte for ISO-8859-1.
        List<Id3Frame> frames = Collections.singletonList(new BinaryFrame("TIT2", body.getBytes(StandardCharsets.ISO_8859_1)));
        player.onMetadata(frames);
        // Idling the main looper runs the callbacks the player posts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void onlyANewTitleIsPublishedAndMarksThePlayerPlaying() {
        // The body is URL-encoded with an HTML-escaped ampersand, and the published title has both
        // decoded.
        id3("\0Tom+%26amp%3B+The+Kites");
        assertEquals(PlayerState.PlayerPlayingStream, player.getState());
        // Sending the same title again, or the same title in another letter case, publishes
        // nothing.
        id3("\0Tom+%26amp%3B+The+Kites");
        id3("\0TOM+%26+THE+KITES");
        id3("\0Luz+do+Norte");
        // After release the last title is forgotten, so the same title is published again. An
        // empty body publishes nothing, and a '%' not followed by hex digits is kept as it is.
        player.release();
        id3("\0Luz+do+Norte");
        id3("");
        id3("\0Top 100% Hits");
        assertEquals(Arrays.asList("Tom & The Kites", "Luz do Norte", "Luz do Norte", "Top 100% Hits"), titles);
        // Only the first title changes the state; later titles and release report no state.
        assertEquals(Collections.singletonList(PlayerState.PlayerPlayingStream), states);
    }
}
