/*
 * Holds the setup shared across the JVM. The first setUp call starts one BackendServer, routes
 * Java's HTTP proxy to it and installs the content handler; every later call reuses that server.
 * The media-info provider and the active network are set again on every call, because Robolectric
 * resets shadow state between tests. The other helpers set the network, compare a notification's
 * icon with the cached cover, and run the main looper while tests wait for background work to post
 * back.
 */
package pt.vodafone.vodafoneFM;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.b.a.image.ImageLoader;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * The host's part for tests and the start command: the backend stand-in with Java's HTTP proxy
 * pointed at it (and on port 80, where src/test/resources/hosts puts the station's hosts),
 * URLConnection content as Android gives it, a media player that accepts data sources, and the
 * network state.
 */
public final class AppHost {
    /**
     * Static and never stopped, so every test class that calls setUp shares this one server.
     */
    private static BackendServer server;

    private AppHost() {
    }

    /** Starts the backend stand-in once per JVM, sets the HTTP proxy, content handler, media info and Wi-Fi. */
    public static synchronized BackendServer setUp() throws Exception {
        // The guard makes the server, the proxy properties and the content handler one-time, which
        // matters because a second setContentHandlerFactory call throws an Error.
        if (server == null) {
            server = BackendServer.start(0);
            // The hosts file puts the station's hosts here, for Apache's client (AQuery images).
            server.listenOnPort80();
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
            // As on Android, a response's content is its input stream (ImageLoader casts it so);
            // the desktop JVM's content of an image/* response is an AWT image source.
            try {
                URLConnection.setContentHandlerFactory(type -> new ContentHandler() {
                    @Override
                    public Object getContent(URLConnection connection) throws IOException {
                        return connection.getInputStream();
                    }
                });
            } catch (Error e) {
                // Already set in this JVM.
            }
        }
        // Every data source reports a 30000 ms duration and no preparation delay, so the shadow
        // media player accepts any stream the app sets.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        // The default for every test is a connected Wi-Fi network.
        network(true, ConnectivityManager.TYPE_WIFI);
        return server;
    }

    /** Sets the active network: connected or not, of the given type (TYPE_WIFI, TYPE_MOBILE). */
    public static void network(boolean connected, int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Arguments in order: detailed state, network type, subtype 0, available, and coarse
        // state, kept in step with the connected flag.
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    /** Whether the notification's large icon is the album image as ImageLoader fetched it (not a placeholder). */
    public static boolean showsFetchedCover(Notification n, String albumImage) {
        // The cache is keyed by the full image URL built from the fixed album prefix; the result
        // is null when ImageLoader has not fetched that image.
        Bitmap fetched = ImageLoader.INSTANCE.getCachedBitmap("http://www.radio.example/upload/album/" + albumImage);
        Icon icon = n == null ? null : n.getLargeIcon();
        // Only the pixel at (50, 50) is compared, so a placeholder whose colour differs there
        // counts as not fetched. A null notification or a missing icon gives false.
        return fetched != null && icon != null && icon.getBitmap().getPixel(50, 50) == fetched.getPixel(50, 50);
    }

    /** Runs the main looper until the condition holds; fails after the timeout. */
    public static void idleUntil(String what, long timeoutMs, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // Each pass runs every task already posted and then tests the condition, so the
            // condition gets one last check before the deadline throws.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            // The real sleep gives background threads time to post more work to the looper.
            Thread.sleep(20);
        }
    }

    /** Runs the main looper for a while, letting background work post back. */
    public static void idleFor(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        // Unlike idleUntil there is no condition, so this always takes at least ms milliseconds.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
