/*
 * Feeds IcyStream a hand-built ICY byte stream and checks that read returns only the audio, while
 * the metadata blocks become StreamMetadata reports on the proxy's listener. The proxy is set up
 * only so that its private metadataReceiver, fetched by reflection, and the proxy itself can be
 * wired into the IcyStream. The bytes come from the in-memory upstream, not from the proxy's URL.
 */
package com.calteto.proxy.server.metadata.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.calteto.metadata.listener.StreamMetadataReceiver;
import com.calteto.proxy.server.StreamMetadata;
import com.calteto.proxy.server.StreamProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IcyStreamTest {

    /**
     * Writes one ICY metadata block: a length byte counting 16-byte units, then size * 16 bytes of
     * text padded with zeros, with longer text cut off. Size 4 gives 64 text bytes; size 0 gives
     * the length byte alone.
     */
    private static void block(ByteArrayOutputStream out, String text, int size) throws IOException {
        out.write(size);
        byte[] b = new byte[size * 16];
        System.arraycopy(text.getBytes(), 0, b, 0, Math.min(text.length(), b.length));
        out.write(b);
    }

    /**
     * Upstream reads that stop inside audio and metadata, an empty block, titles with and without
     * " - " (and "igrek" for "&"), and a stream ending inside a block.
     */
    @Test
    public void stripsBlocksAndReportsTitlesAcrossSplitReads() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("abcd".getBytes());
        block(out, "StreamTitle='Tom igrek The Kites - Summer - Static';", 4);
        out.write("efgh".getBytes());
        block(out, "", 0);
        out.write("ijkl".getBytes());
        block(out, "StreamTitle='Jingle';", 2);
        out.write("mnop".getBytes());
        // A size-2 block takes 1 + 32 = 33 bytes. Dropping the last 20 bytes at the next step ends
        // the stream inside it, so no third title may be reported.
        block(out, "StreamTitle='Cut", 2);
        byte[] bytes = out.toByteArray();
        // Every upstream read returns at most 3 bytes, so each 4-byte audio run and each metadata
        // block is split across reads.
        InputStream upstream = new ByteArrayInputStream(bytes, 0, bytes.length - 20) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 3));
            }
        };

        List<StreamMetadata> titles = new ArrayList<>();
        StreamProxy proxy = new StreamProxy();
        proxy.setUrl("http://127.0.0.1:1/icy");
        proxy.setStreamEndListener(() -> { });
        proxy.setMetadataListener(titles::add);
        proxy.getProxyUrl(RuntimeEnvironment.getApplication());
        try {
            // Metaint of 4, matching the 4 audio bytes written between blocks.
            IcyStream icy = new IcyStream(upstream, "4");
            icy.setReceiver(ReflectionHelpers.<StreamMetadataReceiver>getField(proxy, "metadataReceiver"));
            icy.setProxy(proxy);
            StringBuilder audio = new StringBuilder();
            // A 5-byte caller buffer, so caller reads never line up with the 3-byte upstream reads
            // or the 4-byte audio runs.
            byte[] buf = new byte[5];
            for (int n; (n = icy.read(buf, 0, buf.length)) != -1; ) {
                audio.append(new String(buf, 0, n));
            }
            assertEquals("abcdefghijklmnop", audio.toString());
            // Exactly two titles: the empty block reports nothing and the block cut off at the end
            // is dropped.
            assertEquals(2, titles.size());
            assertEquals("Tom & The Kites", titles.get(0).artist);
            assertEquals("Summer - Static", titles.get(0).title);
            assertNull(titles.get(1).artist);
            assertEquals("Jingle", titles.get(1).title);
        } finally {
            proxy.release();
        }
    }
}
