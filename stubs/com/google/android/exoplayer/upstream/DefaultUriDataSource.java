// Stand-in for ExoPlayer r1: DefaultUriDataSource; a GET over HttpURLConnection with the user
// agent. An HTTP error status fails the open.
package com.google.android.exoplayer.upstream;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class DefaultUriDataSource implements DataSource {

    private static final int TIMEOUT_MS = 8000;

    private final String userAgent;

    public DefaultUriDataSource(Context context, String userAgent) {
        this.userAgent = userAgent;
    }

    /** listener: r1's TransferListener, here the bandwidth meter, which is told nothing. */
    public DefaultUriDataSource(Context context, BandwidthMeter listener, String userAgent) {
        this(context, userAgent);
    }

    @Override
    public InputStream open(String uri) throws IOException {
        // Only http and https URIs get through this cast, unlike ExoPlayer, which also opens file,
        // asset and content URIs.
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        connection.setRequestProperty("User-Agent", userAgent);
        return connection.getInputStream();
    }
}
