/*
 * Filters an ICY audio stream: read returns only audio bytes, and every metaint bytes it stops to
 * consume one metadata block and split it into TextEntry events. The interval comes either from
 * header lines read off the stream or from a value the caller passes in. A metaint of zero or a
 * missing one passes the stream through unchanged. Entries go through a MetadataDispatcher that is
 * created on the first entry, so setReceiver and setProxy only take effect if they are called
 * before that.
 */
package com.calteto.proxy.server.metadata.event;

import com.calteto.metadata.event.MetadataDispatcher;
import com.calteto.metadata.event.TextEntry;
import com.calteto.metadata.listener.StreamMetadataReceiver;
import com.calteto.proxy.server.StreamProxy;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an ICY stream: returns its audio bytes only and posts each key='value' pair of the
 * metadata blocks (one every metaint audio bytes) as a TextEntry, to the receiver and then the proxy.
 */
public class IcyStream extends InputStream {

    private final InputStream in;
    private int metaint;
    /**
     * Audio bytes left before the next metadata block; refilled to metaint after each block.
     */
    private int remaining;
    private StreamMetadataReceiver receiver;
    private StreamProxy proxy;
    private MetadataDispatcher dispatcher;

    /** Shoutcast: the body opens with the ICY status line and headers, icy-metaint among them. */
    public IcyStream(InputStream in) throws IOException {
        this.in = in;
        String line;
        // Header lines are consumed up to the blank line, so the first read starts at the audio. A
        // missing icy-metaint leaves metaint at 0, and a non-numeric one throws
        // NumberFormatException.
        while ((line = readLine()) != null && line.length() > 0) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("icy-metaint")) {
                metaint = Integer.parseInt(line.substring(colon + 1).trim());
            }
        }
        remaining = metaint;
    }

    /** Icecast: the interval comes from the response's icy-metaint header. */
    public IcyStream(InputStream in, String metaint) {
        this.in = in;
        this.metaint = Integer.parseInt(metaint.trim());
        remaining = this.metaint;
    }

    public void setReceiver(StreamMetadataReceiver receiver) {
        this.receiver = receiver;
    }

    public void setProxy(StreamProxy proxy) {
        this.proxy = proxy;
    }

    private String readLine() throws IOException {
        StringBuilder b = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                b.append((char) c);
            }
        }
        // Returns null only at end of stream with nothing read, so a blank line returns an empty
        // string and ends the header loop.
        return c == -1 && b.length() == 0 ? null : b.toString();
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (metaint > 0 && remaining == 0) {
            if (!readMetadata()) {
                return -1;
            }
            remaining = metaint;
        }
        // Capping the request at remaining keeps a read from crossing into a metadata block: with
        // metaint 8192 and a request of 10000, at most 8192 bytes come back.
        int n = in.read(b, off, metaint > 0 ? Math.min(len, remaining) : len);
        if (n > 0 && metaint > 0) {
            remaining -= n;
        }
        return n;
    }

    /** Reads one length byte and its block, posting its pairs; false at the end of the stream. */
    private boolean readMetadata() throws IOException {
        int size = in.read();
        if (size == -1) {
            return false;
        }
        // The length byte counts 16-byte units: a byte of 2 means a 32-byte block, and 0 means an
        // empty block with no entries.
        byte[] block = new byte[size * 16];
        for (int got = 0, n; got < block.length; got += n) {
            if ((n = in.read(block, got, block.length - got)) == -1) {
                return false;
            }
        }
        int end = block.length;
        // The block is padded with zeros to a multiple of 16, so trailing zeros are cut before
        // parsing.
        while (end > 0 && block[end - 1] == 0) {
            end--;
        }
        String text = new String(block, 0, end, "ISO-8859-1");
        int pos = 0;
        int eq;
        // For StreamTitle='A - B'; the key is StreamTitle, the value A - B ends at the quote
        // before the semicolon, and pos moves past the semicolon.
        while ((eq = text.indexOf("='", pos)) != -1) {
            int stop = text.indexOf("';", eq + 2);
            if (stop == -1) {
                // A last pair without a semicolon ends at the closing quote or, if there is none,
                // at the end of the text.
                stop = text.endsWith("'") ? text.length() - 1 : text.length();
            }
            post(new TextEntry(text.substring(pos, eq).trim(), text.substring(eq + 2, Math.max(stop, eq + 2))));
            pos = stop + 2;
        }
        return true;
    }

    private void post(TextEntry entry) {
        if (dispatcher == null) {
            dispatcher = new MetadataDispatcher();
            if (receiver != null) {
                dispatcher.addListener(receiver);
            }
            if (proxy != null) {
                dispatcher.addListener(proxy);
            }
        }
        dispatcher.postEvent(this, entry);
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
