// Stand-in for ExoPlayer r1: Id3Parser. Parses the ID3v2 tag (v2.4, or v2.3) at the head of the
// data into frames: TXXX, PRIV and GEOB into their classes, any other id into a BinaryFrame.
// Data without a tag gives no frames.
package com.google.android.exoplayer.metadata.id3;

import com.google.android.exoplayer.metadata.MetadataParser;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Id3Parser implements MetadataParser<List<Id3Frame>> {

    @Override
    public List<Id3Frame> parse(byte[] data, int size) throws IOException {
        List<Id3Frame> frames = new ArrayList<>();
        // Data without an ID3 header gives an empty list here, unlike ExoPlayer, which throws a
        // ParserException for it.
        if (size < 10 || data[0] != 'I' || data[1] != 'D' || data[2] != '3') {
            return frames;
        }
        boolean v24 = data[3] == 4;
        int end = Math.min(size, 10 + synchSafeInt(data, 6));
        int pos = 10;
        if ((data[5] & 0x40) != 0) {
            // Extended header: its v2.4 size counts itself, its v2.3 size does not.
            pos += v24 ? synchSafeInt(data, pos) : 4 + int32(data, pos);
        }
        // Frames: 4-byte id, 4-byte size (sync-safe in v2.4), 2 flag bytes, body; padding is zeros.
        while (pos + 10 <= end && data[pos] != 0) {
            String id = new String(data, pos, 4, StandardCharsets.ISO_8859_1);
            int frameSize = v24 ? synchSafeInt(data, pos + 4) : int32(data, pos + 4);
            int start = pos + 10;
            if (frameSize < 0 || start + frameSize > end) {
                throw new IOException("ID3 frame " + id + " overruns its tag");
            }
            frames.add(parseFrame(id, Arrays.copyOfRange(data, start, start + frameSize)));
            pos = start + frameSize;
        }
        return frames;
    }

    private static Id3Frame parseFrame(String id, byte[] body) {
        switch (id) {
            case "TXXX": {
                int encoding = body[0];
                int value = skipString(body, 1, encoding);
                return new TxxxFrame(readString(body, 1, encoding), readString(body, value, encoding));
            }
            case "PRIV":
                return new PrivFrame(readString(body, 0, 0),
                        Arrays.copyOfRange(body, skipString(body, 0, 0), body.length));
            case "GEOB": {
                int encoding = body[0];
                int filename = skipString(body, 1, 0);
                int description = skipString(body, filename, encoding);
                int object = skipString(body, description, encoding);
                return new GeobFrame(readString(body, 1, 0), readString(body, filename, encoding),
                        readString(body, description, encoding),
                        Arrays.copyOfRange(body, object, body.length));
            }
            default:
                return new BinaryFrame(id, body);
        }
    }

    /** The string at from in the text encoding given (0 ISO-8859-1, 1 UTF-16, 2 UTF-16BE, 3 UTF-8). */
    private static String readString(byte[] body, int from, int encoding) {
        return new String(body, from, terminator(body, from, encoding) - from, charset(encoding));
    }

    /** The index after the string at from and its terminator. */
    private static int skipString(byte[] body, int from, int encoding) {
        return Math.min(body.length, terminator(body, from, encoding) + width(encoding));
    }

    private static int terminator(byte[] body, int from, int encoding) {
        int width = width(encoding);
        for (int i = from; i + width <= body.length; i += width) {
            if (body[i] == 0 && body[i + width - 1] == 0) {
                return i;
            }
        }
        return body.length;
    }

    private static int width(int encoding) {
        return encoding == 1 || encoding == 2 ? 2 : 1;
    }

    private static Charset charset(int encoding) {
        switch (encoding) {
            case 1:
                return StandardCharsets.UTF_16;
            case 2:
                return StandardCharsets.UTF_16BE;
            case 3:
                return StandardCharsets.UTF_8;
            default:
                return StandardCharsets.ISO_8859_1;
        }
    }

    private static int synchSafeInt(byte[] data, int pos) {
        return (data[pos] & 0x7f) << 21 | (data[pos + 1] & 0x7f) << 14 | (data[pos + 2] & 0x7f) << 7
                | (data[pos + 3] & 0x7f);
    }

    private static int int32(byte[] data, int pos) {
        return (data[pos] & 0xff) << 24 | (data[pos + 1] & 0xff) << 16 | (data[pos + 2] & 0xff) << 8
                | (data[pos + 3] & 0xff);
    }
}
