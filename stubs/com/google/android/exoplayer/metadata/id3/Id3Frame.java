// Stand-in for ExoPlayer r1: Id3Frame, the base of the parsed ID3 frames.
package com.google.android.exoplayer.metadata.id3;

public abstract class Id3Frame {

    /** The four-character frame id, e.g. "TXXX". */
    public final String id;

    protected Id3Frame(String id) {
        this.id = id;
    }
}
