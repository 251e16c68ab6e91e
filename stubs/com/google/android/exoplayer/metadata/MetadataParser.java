// Stand-in for ExoPlayer r1: MetadataParser, which turns the bytes at a segment's head into
// metadata.
package com.google.android.exoplayer.metadata;

import java.io.IOException;

/**
 * Lacks canParse(mimeType), which ExoPlayer's interface also declares.
 */
public interface MetadataParser<T> {

    T parse(byte[] data, int size) throws IOException;
}
