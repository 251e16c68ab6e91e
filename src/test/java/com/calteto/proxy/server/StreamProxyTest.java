package com.calteto.proxy.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calteto.lookup.MetadataFetcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.InputStream;
import java.net.Socket;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import pt.vodafone.vodafoneFM.AppHost;

@RunWith(RobolectricTestRunner.class)
public class StreamProxyTest {
    private final List<StreamMetadata> titles = new CopyOnWriteArrayList<>();
    private StreamProxy proxy;
    private int port;

    @Before
    public void setUp() throws Exception {
        port = AppHost.setUp().getPort();
        System.setProperty("backend.songSeconds", "1");
    }

    @After
    public void tearDown() {
        System.clearProperty("backend.songSeconds");
        if (proxy != null) {
            proxy.release();
        }
    }

    /** Job 13: both ICY forms reach the reader as audio alone, and each new title reaches the listener. */
    @Test
    public void relaysAudioAndReportsEachNewTitle() throws Exception {
        for (String form : new String[] {"icecast", "shoutcast"}) {
            titles.clear();
            proxy = new StreamProxy();
            proxy.setUrl("http://127.0.0.1:" + port + "/icy?form=" + form + "&metaint=1000&blocks=12&rate=4000");
            proxy.setMetadataListener(titles::add);
            proxy.setCacheWriter(() -> { });
            URL url = new URL(proxy.getProxyUrl(RuntimeEnvironment.getApplication()));
            assertEquals("127.0.0.2", url.getHost());

            try (Socket s = new Socket(url.getHost(), url.getPort())) {
                s.getOutputStream().write(("GET " + url.getFile() + " HTTP/1.0\r\n\r\n").getBytes());
                DataInputStream in = new DataInputStream(s.getInputStream());
                String head = "";
                while (!head.endsWith("\r\n\r\n")) {
                    head += (char) in.read();
                }
                assertTrue(head, head.startsWith("HTTP/1.0 200"));
                byte[] audio = new byte[12 * 1000];
                in.readFully(audio);
                for (int i = 0; i < audio.length; i++) {
                    assertEquals(form + " byte " + i, (byte) i, audio[i]);
                }
            }
            // 12 blocks over 3 s of a schedule changing every second: several titles, each a new one.
            assertTrue(form + " titles: " + titles.size(), titles.size() >= 2);
            for (int i = 0; i < titles.size(); i++) {
                assertNull(titles.get(i).artist);
                assertNotNull(MetadataFetcher.parseNowPlaying(titles.get(i).title.replace("&", "&amp;")));
                if (i > 0) {
                    assertNotEquals(titles.get(i - 1).title, titles.get(i).title);
                }
            }
            proxy.release();
        }
    }
}
