// Stand-in for ExoPlayer r1: HlsChunkSource. Walks a live media playlist (the first variant of a
// master playlist): starts at its newest segment, then opens each new segment in turn, re-reading
// the playlist every target duration until one appears.
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.upstream.BandwidthMeter;
import com.google.android.exoplayer.upstream.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

public class HlsChunkSource {

    public static final int ADAPTIVE_MODE_SPLICE = 1;

    private final DataSource dataSource;
    private final String mediaPlaylistUrl;
    private final HlsPlaylistParser parser = new HlsPlaylistParser();
    private HlsMediaPlaylist mediaPlaylist;
    private long nextSequence = -1;

    /**
     * Ignores the track selector, bandwidth meter and adaptive mode, while r1 picks and switches
     * variants by measured bandwidth.
     */
    public HlsChunkSource(boolean isMaster, DataSource dataSource, String playlistUrl,
            HlsPlaylist playlist, DefaultHlsTrackSelector trackSelector, BandwidthMeter bandwidthMeter,
            PtsTimestampAdjusterProvider timestampAdjusterProvider, int adaptiveMode) {
        this.dataSource = dataSource;
        if (playlist instanceof HlsMasterPlaylist) {
            mediaPlaylistUrl = resolve(playlist.baseUri, ((HlsMasterPlaylist) playlist).variants.get(0));
        } else {
            mediaPlaylistUrl = playlistUrl;
            mediaPlaylist = (HlsMediaPlaylist) playlist;
        }
    }

    /** Blocks (on the caller's thread) until the next segment is there and opens it. */
    public InputStream openNextSegment() throws IOException, InterruptedException {
        while (true) {
            if (mediaPlaylist != null) {
                if (nextSequence < 0) {
                    nextSequence = mediaPlaylist.mediaSequence + mediaPlaylist.segments.size() - 1;
                }
                int index = (int) Math.max(0, nextSequence - mediaPlaylist.mediaSequence);
                if (index < mediaPlaylist.segments.size()) {
                    nextSequence = mediaPlaylist.mediaSequence + index + 1;
                    return dataSource.open(resolve(mediaPlaylist.baseUri, mediaPlaylist.segments.get(index)));
                }
                // Sleeps a whole target duration before re-reading, while r1 re-requests an
                // unchanged live playlist after about half of it.
                Thread.sleep(Math.max(1, mediaPlaylist.targetDurationSecs) * 1000L);
            }
            try (InputStream in = dataSource.open(mediaPlaylistUrl)) {
                mediaPlaylist = (HlsMediaPlaylist) parser.parse(mediaPlaylistUrl, in);
            }
        }
    }

    private static String resolve(String base, String uri) {
        return URI.create(base).resolve(uri).toString();
    }
}
