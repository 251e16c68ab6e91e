/*
 * Tests the stream proxy end to end against a local BackendServer on a free port. setUp copies the
 * backend's data folder to a temporary directory and overwrites its shows file with one row whose
 * presenter name is accented. Each test builds a StreamProxy aimed at the backend's /icy endpoint,
 * opens a raw socket to the local URL the proxy hands out, and checks what arrives. Titles reach
 * the shared list through the proxy's metadata listener, and tearDown releases the last proxy
 * before stopping the backend.
 */
package com.calteto.proxy.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calteto.lookup.MetadataFetcher;
import com.calteto.nowplaying.NowPlayingInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import backend.BackendServer;
import pt.vodafone.vodafoneFM.AppHost;

@RunWith(RobolectricTestRunner.class)
public class StreamProxyTest {
    /**
     * Copy-on-write because the metadata listener adds titles from the proxy's side while the test
     * thread reads the list.
     */
    private final List<StreamMetadata> titles = new CopyOnWriteArrayList<>();
    private StreamProxy proxy;
    private BackendServer backend;

    /** A stand-in of its own, whose one show has a presenter with an accented name. */
    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
        // The data is copied so that overwriting shows.csv below never touches the data folder
        // under stubs.
        Path data = Files.createTempDirectory("backend");
        for (File f : new File("stubs/backend/data").listFiles()) {
            Files.copy(f.toPath(), data.resolve(f.getName()));
        }
        // Written after the copy loop, so it replaces any shows.csv the loop brought in. UTF-8 is
        // explicit so the accented letters are the bytes the test expects back in the titles.
        Files.write(data.resolve("shows.csv"), "0;Inês Sol;ines_sol.jpg;Manhã Viva\n".getBytes(StandardCharsets.UTF_8));
        // Set only around start(0) and cleared straight after, so the property does not leak into
        // other tests in the same JVM.
        System.setProperty("backend.data", data.toString());
        backend = BackendServer.start(0);
        System.clearProperty("backend.data");
        // Unlike backend.data, this stays set until tearDown, so it is still in force while the
        // backend serves the stream.
        System.setProperty("backend.songSeconds", "1");
    }

    @After
    public void tearDown() {
        System.clearProperty("backend.songSeconds");
        // Null when a test failed before creating a proxy.
        if (proxy != null) {
            proxy.release();
        }
        backend.stop();
    }

    /**
     * Job 13: both ICY forms reach the reader as audio alone, and each new title reaches the
     * listener, its accented letters intact.
     */
    @Test
    public void relaysAudioAndReportsEachNewTitle() throws Exception {
        for (String form : new String[] {"icecast", "shoutcast"}) {
            titles.clear();
            proxy = new StreamProxy();
            // metaint=1000 with blocks=12 gives 12 × 1000 = 12000 audio bytes, the size of the
            // array below. At rate=4000 that is 12000 / 4000 = 3 s, the figure the title assertion
            // relies on.
            proxy.setUrl("http://127.0.0.1:" + backend.getPort() + "/icy?form=" + form + "&metaint=1000&blocks=12&rate=4000");
            proxy.setMetadataListener(titles::add);
            proxy.setStreamEndListener(() -> { });
            URL url = new URL(proxy.getProxyUrl(RuntimeEnvironment.getApplication()));
            assertEquals("127.0.0.2", url.getHost());

            try (Socket s = new Socket(url.getHost(), url.getPort())) {
                // A bare HTTP/1.0 request with no headers, so the reader must get plain audio
                // whatever the upstream form.
                s.getOutputStream().write(("GET " + url.getFile() + " HTTP/1.0\r\n\r\n").getBytes());
                DataInputStream in = new DataInputStream(s.getInputStream());
                String head = "";
                // The head is read one byte at a time, up to the blank line, so no audio byte is
                // taken into the head.
                while (!head.endsWith("\r\n\r\n")) {
                    head += (char) in.read();
                }
                assertTrue(head, head.startsWith("HTTP/1.0 200"));
                byte[] audio = new byte[12 * 1000];
                in.readFully(audio);
                // The backend's audio bytes count up modulo 256, e.g. byte 1000 is (byte) 1000 =
                // -24. Any metadata length byte or title left in the relayed stream would shift
                // the sequence and fail here.
                for (int i = 0; i < audio.length; i++) {
                    assertEquals(form + " byte " + i, (byte) i, audio[i]);
                }
            }
            // 12 blocks over 3 s of a schedule changing every second: several titles, each a new one.
            assertTrue(form + " titles: " + titles.size(), titles.size() >= 2);
            for (int i = 0; i < titles.size(); i++) {
                assertNull(titles.get(i).artist);
                // Each title goes through the app's now-playing parser with & escaped as &amp;,
                // and the parsed name must keep its accented letters.
                NowPlayingInfo info = MetadataFetcher.parseNowPlaying(titles.get(i).title.replace("&", "&amp;"));
                assertNotNull(info);
                assertEquals("Inês Sol", info.getName());
                if (i > 0) {
                    assertNotEquals(titles.get(i - 1).title, titles.get(i).title);
                }
            }
            // Released inside the loop because each form builds its own proxy; tearDown releases
            // only the last one again.
            proxy.release();
        }
    }

    /** A client that sends no request is closed. */
    @Test
    public void closesAClientThatSendsNoRequest() throws Exception {
        proxy = new StreamProxy();
        proxy.setUrl("http://127.0.0.1:" + backend.getPort() + "/icy");
        proxy.setStreamEndListener(() -> { });
        URL url = new URL(proxy.getProxyUrl(RuntimeEnvironment.getApplication()));
        try (Socket s = new Socket(url.getHost(), url.getPort())) {
            // Half-closes the socket: the client sends nothing and signals the end of its output.
            // The proxy must close its side, so read returns -1. The 3 s timeout makes a proxy
            // that hangs fail with a timeout instead of blocking the test.
            s.shutdownOutput();
            s.setSoTimeout(3000);
            assertEquals(-1, s.getInputStream().read());
        }
    }
}
