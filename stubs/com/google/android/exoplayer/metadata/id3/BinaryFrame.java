// Stand-in for ExoPlayer r1: BinaryFrame, any other frame with its body unparsed.
package com.google.android.exoplayer.metadata.id3;

public final class BinaryFrame extends Id3Frame {

    /** The frame's body, everything after its 10-byte frame header. */
    public final byte[] data;

    public BinaryFrame(String id, byte[] data) {
        super(id);
        this.data = data;
    }
}
