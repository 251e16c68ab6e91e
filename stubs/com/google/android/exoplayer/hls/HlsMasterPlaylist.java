// Stand-in for ExoPlayer r1: HlsMasterPlaylist (#EXT-X-STREAM-INF variants, subtitle renditions).
package com.google.android.exoplayer.hls;

import java.util.List;

/**
 * Variants are plain URI strings, while r1 keeps Variant objects with format details.
 */
public final class HlsMasterPlaylist extends HlsPlaylist {

    /** Media playlist URIs, as written. */
    public final List<String> variants;
    /** URIs of the #EXT-X-MEDIA TYPE=SUBTITLES renditions. */
    public final List<String> subtitles;

    public HlsMasterPlaylist(String baseUri, List<String> variants, List<String> subtitles) {
        super(baseUri);
        this.variants = variants;
        this.subtitles = subtitles;
    }
}
