// Stand-in for ExoPlayer r1: HlsPlaylist, the base of the master and media playlists.
package com.google.android.exoplayer.hls;

public abstract class HlsPlaylist {

    /** The URL the playlist was read from; its URIs are relative to it. */
    public final String baseUri;

    protected HlsPlaylist(String baseUri) {
        this.baseUri = baseUri;
    }
}
