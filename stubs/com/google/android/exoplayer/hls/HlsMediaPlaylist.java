// Stand-in for ExoPlayer r1: HlsMediaPlaylist (segment URIs, media sequence, target duration).
package com.google.android.exoplayer.hls;

import java.util.List;

/**
 * Segments are plain URIs, while r1 keeps Segment objects with durations.
 */
public final class HlsMediaPlaylist extends HlsPlaylist {

    public final int mediaSequence;
    public final int targetDurationSecs;
    /** Segment URIs, as written. */
    public final List<String> segments;

    public HlsMediaPlaylist(String baseUri, int mediaSequence, int targetDurationSecs,
            List<String> segments) {
        super(baseUri);
        this.mediaSequence = mediaSequence;
        this.targetDurationSecs = targetDurationSecs;
        this.segments = segments;
    }
}
