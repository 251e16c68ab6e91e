/*
 * Drives PlayerService together with MainActivity's bottom player bar and its notification under
 * Robolectric: live stream start and stop, the no-network toast, the periodic refresh analytics
 * call and file playback progress. No system starts the service here. deliver hands each start
 * intent the app queued to a single ServiceController and destroys it when the app asked for a
 * stop. Tests without the activity build the controller themselves and send intents through
 * command. State is read from the app's PlayerState singleton, which setUp and tearDown both
 * reset.
 */
package pt.vodafone.vodafoneFM.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.TransitionDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.b.a.player.PlayerState;
import com.calteto.lookup.MetadataFetcher;
import com.calteto.nowplaying.NowPlayingInfo;
import com.google.android.gms.analytics.GoogleAnalytics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import pt.vodafone.vodafoneFM.AppHost;
import pt.vodafone.vodafoneFM.MainActivity;
import pt.vodafone.vodafoneFM.R;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The app's state singleton is written fully qualified because the imported PlayerState holds
     * the state values it is compared against.
     */
    private pt.vodafone.vodafoneFM.utils.PlayerState model;
    private ActivityController<MainActivity> main;
    private ServiceController<PlayerService> service;
    /**
     * Start ids grow with every delivered or direct command, as the system's would.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
        pt.vodafone.vodafoneFM.utils.PlayerState.getInstance().reset();
        model = pt.vodafone.vodafoneFM.utils.PlayerState.getInstance();
        // sentScreens is static and keeps growing, so it is emptied before each test for
        // refreshCalls to count from zero.
        GoogleAnalytics.sentScreens.clear();
    }

    @After
    public void tearDown() {
        // Set by the live-radio test to shorten songs, and cleared so that later tests get the
        // normal length.
        System.clearProperty("backend.songSeconds");
        if (service != null) service.destroy();
        if (main != null) main.pause().stop().destroy();
        // Reset last, after the service and the activity are gone, so nothing left over reaches
        // the next test.
        pt.vodafone.vodafoneFM.utils.PlayerState.getInstance().reset();
    }

    /** Hands the intents that the app started or stopped PlayerService with to the service, as the system would. */
    private void deliver() {
        // Drains every queued start intent. The first one also creates the service, and later ones
        // only reach onStartCommand, as with a service that is already running.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (service == null) service = Robolectric.buildService(PlayerService.class, i).create();
            service.withIntent(i).startCommand(0, ++startId);
        }
        // A stop while the controller exists destroys it and clears the field, which the stop
        // test's assertNull(service) relies on.
        if (shadowOf(app).getNextStoppedService() != null && service != null) {
            service.destroy();
            service = null;
        }
    }

    private String text(int id) {
        return ((TextView) main.get().findViewById(id)).getText().toString();
    }

    private int icon() {
        ImageButton b = main.get().findViewById(R.id.bottom_player_image_button_play_pause);
        // Compares by the resource id the drawable was created from, such as R.drawable.pause
        // while playing.
        return shadowOf(b.getDrawable()).getCreatedFromResId();
    }

    private Notification notification() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(10);
    }

    private CharSequence notificationText() {
        Notification n = notification();
        // Null while nothing is posted; String.valueOf in shows turns that into "null", so the
        // comparison fails and the polling goes on.
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    /** What the stand-in says plays now, from its now-playing webservice. */
    private static NowPlayingInfo nowPlaying() {
        try (InputStream in = new URL("http://nowplaying.example/webservices/now_playing.asmx/GetCurrentRadioInfo?radio_id=31").openStream()) {
            // Every & is escaped to &amp; before the reply is handed to MetadataFetcher's parser.
            return MetadataFetcher.parseNowPlaying(new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("&", "&amp;"));
        } catch (Exception e) {
            // A failed fetch or parse fails the test at once instead of feeding null into the
            // polling.
            throw new AssertionError(e);
        }
    }

    /** The bar and the notification show the item: presenter, artist and title of a song, or the claim of a non-music item. */
    private boolean shows(NowPlayingInfo item) {
        // Intents queued since the last poll are handed over first, so each poll sees the
        // service's latest output.
        deliver();
        String title = item.isMusic() ? item.getTitle() : item.getClaim();
        String artist = item.isMusic() ? item.getArtist() : "";
        // The bar shows upper-cased text, while the notification shows "A - T" for a song titled T
        // by artist A, or just the claim for other items.
        return text(R.id.bottom_player_tv_song_name).equals(title.toUpperCase())
                && text(R.id.bottom_player_tv_artist_name).equals(artist.toUpperCase())
                && text(R.id.bottom_player_tv_animador).equals(item.getName().toUpperCase())
                && (item.isMusic() ? artist + " - " + title : title).equals(String.valueOf(notificationText()));
    }

    @Test
    public void liveRadioPlaysTheStreamWithNowPlayingAndStops() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        View play = main.get().findViewById(R.id.bottom_player_image_button_play_pause);

        play.performClick();
        Intent started = shadowOf(app).peekNextStartedService();
        // The extra's value equals its key; peek leaves the intent queued so that deliver still
        // hands it over.
        assertEquals("VITAMIO_STREAM", started.getStringExtra("VITAMIO_STREAM"));
        deliver();
        // Right after the start the state is starting and the button's progress bar is visible,
        // before the stream reports playing.
        assertEquals(PlayerState.PlayerStartingStream, model.getState());
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.progressBarPlayPauseButton).getVisibility());

        AppHost.idleUntil("playing", 10000, () -> model.getState() == PlayerState.PlayerPlayingStream);
        assertEquals(R.drawable.pause, icon());
        // While playing, the service runs in the foreground with a notification.
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());

        // What the stand-in's schedule plays now (the stream lags it by a segment or two).
        AppHost.idleUntil("the current item in the bar", 20000, () -> shows(nowPlaying()));

        // A short schedule: the bar follows the next songs and a non-music item's claim.
        String first = text(R.id.bottom_player_tv_song_name);
        Set<Boolean> kinds = new HashSet<>();
        // From here on songs last 2 seconds, so a new song and a non-music item both come within
        // the 30-second wait.
        System.setProperty("backend.songSeconds", "2");
        AppHost.idleUntil("the next song and a claim", 30000, () -> {
            NowPlayingInfo item = model.getStream();
            // Records isMusic only for items shown after the first song changed; the set reaches
            // size 2 once a song and a claim have both appeared.
            if (shows(item) && !text(R.id.bottom_player_tv_song_name).equals(first)) kinds.add(item.isMusic());
            return kinds.size() == 2;
        });
        // For a song, Home's cover fades from the placeholder to its album image fetched from the
        // stand-in (a failed fetch would fade to the placeholder again).
        ImageView cover = main.get().findViewById(R.id.home_iv_capa_album);
        AppHost.idleUntil("a song's album cover", 30000, () -> model.getStream().isMusic()
                && cover.getDrawable() instanceof TransitionDrawable
                && ((TransitionDrawable) cover.getDrawable()).getDrawable(1).getIntrinsicWidth()
                        != ((TransitionDrawable) cover.getDrawable()).getDrawable(0).getIntrinsicWidth());
        // The notification's large icon is a song's cover as ImageLoader fetched it, not the placeholder.
        AppHost.idleUntil("a song's cover in the notification", 30000, () -> model.getStream().isMusic()
                && AppHost.showsFetchedCover(notification(), model.getStream().getAlbumImage()));

        play.performClick();
        deliver();
        // deliver saw the stop request and destroyed the controller.
        assertNull(service);
        // Stopping resets the state, brings back the play icon and blanks the bar's texts.
        assertEquals(PlayerState.NoPlayer, model.getState());
        assertEquals(R.drawable.play, icon());
        assertEquals("", text(R.id.bottom_player_tv_song_name));
        assertEquals("", text(R.id.bottom_player_tv_animador));
    }

    @Test
    public void withoutNetworkTheToastShowsAndNothingStarts() {
        AppHost.network(false, ConnectivityManager.TYPE_WIFI);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.bottom_player_image_button_play_pause).performClick();
        assertEquals("Não foi possível estabelecer uma ligação de dados!", ShadowToast.getTextOfLatestToast());
        // No start intent was queued at all, so the toast path returns before the service is asked
        // for.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(PlayerState.NoPlayer, model.getState());
    }

    private void command(String extra) {
        // Sends the service a start command whose intent carries only the named extra, with the
        // next start id.
        service.withIntent(new Intent(app, PlayerService.class).putExtra(extra, 0)).startCommand(0, ++startId);
    }

    /** Each screen view goes to two trackers. */
    private int refreshCalls() {
        // For example, 4 "RefreshCall" entries count as 2 calls.
        return Collections.frequency(GoogleAnalytics.sentScreens, "RefreshCall") / 2;
    }

    @Test
    public void refreshCallEveryFiveMinutesWhileTheStreamPlaysUntilStopped() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        service = Robolectric.buildService(PlayerService.class).create();
        // Each way the stream can end (pause, unpause, seek, completion, error and destroy) must
        // cancel the pending refresh.
        Runnable[] stops = {() -> command("PAUSE_STREAM"), () -> command("UNPAUSE_STREAM"), () -> command("PLAYER_SEEK"),
                () -> service.get().onCompletion(null), () -> service.get().onError(null, 0, 0), () -> service.destroy()};
        int calls = 0;
        for (Runnable stop : stops) {
            command("VITAMIO_STREAM");
            // Starting the stream schedules a call at 300 s, so there is none at 299 s, one at 300
            // s, a second 5 minutes later, and none in the 10 minutes after the stop; calls
            // carries over because the list is not cleared between rounds.
            looper.idleFor(Duration.ofSeconds(299));
            assertEquals(calls, refreshCalls());
            looper.idleFor(Duration.ofSeconds(1));
            assertEquals(++calls, refreshCalls());
            looper.idleFor(Duration.ofMinutes(5));
            assertEquals(++calls, refreshCalls());
            stop.run();
            looper.idleFor(Duration.ofMinutes(10));
            assertEquals(calls, refreshCalls());
        }
        // The last round destroyed the service, so the field is cleared to keep tearDown from
        // destroying it a second time.
        service = null;
    }

    @Test
    public void fileProgressReachesThePlayerState() throws Exception {
        service = Robolectric.buildService(PlayerService.class).create();
        // MP3_FILE plays a file URL instead of the stream, which the state reports as
        // PlayerPlayingFile.
        service.withIntent(new Intent(app, PlayerService.class).putExtra("MP3_FILE", "http://www.radio.example/vod/rewind/101.mp3"))
                .startCommand(0, ++startId);
        AppHost.idleUntil("playing", 5000, () -> model.getState() == PlayerState.PlayerPlayingFile);
        // Two seconds of main-looper time let the progress updates run, so the file's 30000 ms
        // duration and a position of at least 1000 ms reach the shared state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(30000, model.getDuration());
        assertTrue(model.getPosition() >= 1000);
    }
}
