// Stand-in for ExoPlayer r1: ManifestFetcher, here its single load: a plain thread reads and
// parses the manifest, and the callback runs on the given looper.
package com.google.android.exoplayer.util;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.UriLoadable;

import java.io.IOException;
import java.io.InputStream;

public final class ManifestFetcher<T> {

    public interface ManifestCallback<T> {
        void onSingleManifest(T manifest);

        void onSingleManifestError(IOException e);
    }

    private final String manifestUri;
    private final DataSource uriDataSource;
    private final UriLoadable.Parser<T> parser;

    public ManifestFetcher(String manifestUri, DataSource uriDataSource, UriLoadable.Parser<T> parser) {
        this.manifestUri = manifestUri;
        this.uriDataSource = uriDataSource;
        this.parser = parser;
    }

    public void singleLoad(Looper callbackLooper, ManifestCallback<T> callback) {
        Handler handler = new Handler(callbackLooper);
        new Thread(() -> {
            try (InputStream in = uriDataSource.open(manifestUri)) {
                // Passes manifestUri even after a redirect, unlike ExoPlayer, which passes the URI
                // the data source ended on.
                T manifest = parser.parse(manifestUri, in);
                handler.post(() -> callback.onSingleManifest(manifest));
            } catch (IOException e) {
                handler.post(() -> callback.onSingleManifestError(e));
            }
        }, "ManifestFetcher").start();
    }
}
