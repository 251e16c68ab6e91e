/*
 * Exercises the playlist section of MainActivity, opened with VideosTest.open(5), together with
 * PlayerService and the PlayerState singleton. A test taps a grid row, takes the intent that tap
 * queued on the application's started-service list, and feeds it to a Robolectric-built
 * PlayerService. It then reads back the state the service publishes, on the row and through
 * PlayerState. The current AccessToken decides which list is loaded and whether a vote goes
 * through or starts a login request, so setUp clears both the token and the recorded login
 * requests. Other tests cover refresh, leaving the section, no network and bad replies.
 */
package pt.vodafone.vodafoneFM.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import pt.vodafone.vodafoneFM.AppHost;
import pt.vodafone.vodafoneFM.MainActivity;
import pt.vodafone.vodafoneFM.R;
import pt.vodafone.vodafoneFM.data.MediaItem;
import pt.vodafone.vodafoneFM.network.PlaylistFetcher;
import pt.vodafone.vodafoneFM.services.PlayerService;
import pt.vodafone.vodafoneFM.utils.PlayerState;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Built from the first play intent; later taps reuse it through withIntent. It stays null when
     * a test never plays anything, which is why tearDown checks it.
     */
    private ServiceController<PlayerService> service;

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
        PlayerState.getInstance().reset();
        AccessToken.setCurrentAccessToken(null);
        LoginManager.getInstance().loginRequests.clear();
    }

    @After
    public void tearDown() {
        if (service != null) service.destroy();
        AccessToken.setCurrentAccessToken(null);
    }

    /**
     * Waits up to 10000 ms for the grid to lay out a row, then returns it; callers read children
     * by index.
     */
    private static GridView shown(MainActivity activity) throws InterruptedException {
        GridView grid = activity.findViewById(R.id.playlist_gv);
        AppHost.idleUntil("rows", 10000, () -> grid.getChildCount() > 0);
        return grid;
    }

    private static int icon(GridView grid, int id) {
        // Maps the drawable now on row 1's ImageView back to the resource id it was created from,
        // so it can be compared with R.drawable constants.
        return shadowOf(((ImageView) grid.getChildAt(1).findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void playPauseResumeAndVoteAsksSignIn() throws Exception {
        MainActivity activity = VideosTest.open(5);
        GridView grid = shown(activity);
        // No token: the station's list.
        assertEquals(8, grid.getAdapter().getCount());
        // The row shows the song title upper-cased, while the service intent below carries it as
        // "Summer Static".
        assertEquals("SUMMER STATIC", ((TextView) grid.getChildAt(1).findViewById(R.id.list_item_playlist_tv_song_name)).getText().toString());

        grid.getChildAt(1).findViewById(R.id.list_item_playlist_iv_play).performClick();
        Intent play = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals("http://203.0.113.10/vod/media/audios/LCAAC/clips/104_summer_static.mp4", play.getStringExtra("MP3_FILE"));
        assertEquals("Summer Static", play.getStringExtra("MP3_FILE_TITLE"));
        // Runs the play intent with flags 0 and startId 1. Waiting for PlayerPlayingFile and then
        // two seconds of main-looper time lets the row's progress bar advance past 0.
        service = Robolectric.buildService(PlayerService.class, play).create().startCommand(0, 1);
        AppHost.idleUntil("playing", 10000, () -> PlayerState.getInstance().getState() == com.b.a.player.PlayerState.PlayerPlayingFile);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ProgressBar bar = grid.getChildAt(1).findViewById(R.id.list_item_playlist_pb_audio_length);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // The bar shows the player position directly, so after the idle the two must be equal.
        assertEquals(PlayerState.getInstance().getPosition(), bar.getProgress());
        assertTrue(bar.getProgress() > 0);

        // Each tap sends PAUSE_STREAM or UNPAUSE_STREAM, and the row's icon switches between
        // playplaylist and pauseplaylist to match the state.
        tap(activity, grid, R.id.list_item_playlist_iv_play, "PAUSE_STREAM");
        assertEquals(com.b.a.player.PlayerState.PlayerPaused, PlayerState.getInstance().getState());
        assertEquals(R.drawable.playplaylist, icon(grid, R.id.list_item_playlist_iv_play));
        tap(activity, grid, R.id.list_item_playlist_iv_play, "UNPAUSE_STREAM");
        assertEquals(com.b.a.player.PlayerState.PlayerPlayingFile, PlayerState.getInstance().getState());
        assertEquals(R.drawable.pauseplaylist, icon(grid, R.id.list_item_playlist_iv_play));

        grid.getChildAt(1).findViewById(R.id.list_item_playlist_iv_like).performClick();
        grid.getChildAt(1).findViewById(R.id.list_item_playlist_iv_dislike).performClick();
        // With no token, like and dislike each start one login request for public_profile, two in
        // all, and the vote is not applied, so the item stays not featured.
        assertEquals(Arrays.asList(Collections.singletonList("public_profile"), Collections.singletonList("public_profile")),
                LoginManager.getInstance().loginRequests);
        assertFalse(((MediaItem) grid.getAdapter().getItem(1)).isFeatured());
    }

    /** Taps the view of row 1 and runs the intent it sends in the service. */
    private void tap(MainActivity activity, GridView grid, int id, String extra) throws InterruptedException {
        grid.getChildAt(1).findViewById(id).performClick();
        Intent intent = shadowOf(activity.getApplication()).getNextStartedService();
        assertTrue(intent.hasExtra(extra));
        service.withIntent(intent).startCommand(0, 2);
        AppHost.idleFor(100);
    }

    @Test
    public void signedInVotesShowInThePlaylist() throws Exception {
        // With a signed-in token the user's own list loads, 10 items instead of 8, and votes are
        // sent without a login request.
        AccessToken.setCurrentAccessToken(new AccessToken("test-token", "u1", "test-phone-hash"));
        MainActivity activity = VideosTest.open(5);
        GridView grid = shown(activity);
        assertEquals(10, grid.getAdapter().getCount());
        grid.getChildAt(1).findViewById(R.id.list_item_playlist_iv_like).performClick();
        grid.getChildAt(0).findViewById(R.id.list_item_playlist_iv_dislike).performClick();
        assertTrue(LoginManager.getInstance().loginRequests.isEmpty());

        // A task that does nothing, needed only because PlaylistFetcher's constructor takes one.
        AsyncTask<Void, Void, Void> idle = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... v) {
                return null;
            }
        };
        // Polls the fetcher with the same phone hash until the server shows both votes: liked row
        // 1 comes back featured and disliked row 0 comes back live. Any exception counts as not
        // yet.
        AppHost.idleUntil("votes", 10000, () -> {
            try {
                List<MediaItem> items = new PlaylistFetcher(idle).loadPlaylist("test-phone-hash");
                return items.get(1).isFeatured() && items.get(0).isLive();
            } catch (Exception e) {
                return false;
            }
        });
        // Selecting the section again rebuilds the fragment, so the grid reloads with the stored
        // votes.
        activity.onNavigationDrawerItemSelected(5);
        activity.getFragmentManager().executePendingTransactions();
        grid = shown(activity);
        assertEquals(R.drawable.like_on, icon(grid, R.id.list_item_playlist_iv_like));
        assertEquals(R.drawable.dislike_off, icon(grid, R.id.list_item_playlist_iv_dislike));
        assertTrue(((MediaItem) grid.getAdapter().getItem(0)).isLive());
    }

    @Test
    public void refreshReplacesTheListAndLeavingDropsItsObservers() throws Exception {
        AppHost.network(false, ConnectivityManager.TYPE_WIFI);
        MainActivity activity = VideosTest.loadEnds(VideosTest.open(5));
        // a player event before any list was loaded
        PlayerState.getInstance().notifyBuffering();

        // Back online, selecting section 5 again loads the list. onRefresh then reloads it, and
        // the count stays 8, not 16.
        AppHost.network(true, ConnectivityManager.TYPE_WIFI);
        activity.onNavigationDrawerItemSelected(5);
        activity.getFragmentManager().executePendingTransactions();
        GridView grid = shown(activity);
        ((PlaylistFragment) activity.getFragmentManager().findFragmentById(R.id.container)).onRefresh();
        VideosTest.loadEnds(activity);
        assertEquals(8, grid.getAdapter().getCount());

        // Leaving for section 0 must unregister the playlist fragment and its adapter from
        // PlayerState; otherwise the count would be above 2.
        activity.onNavigationDrawerItemSelected(0);
        activity.getFragmentManager().executePendingTransactions();
        // the home page and the bottom player
        assertEquals(2, PlayerState.getInstance().countObservers());
    }

    @Test
    public void noNetworkShowsToastAndBadReplyNoList() throws Exception {
        AppHost.network(false, ConnectivityManager.TYPE_WIFI);
        VideosTest.loadEnds(VideosTest.open(5));
        assertEquals("Não foi possível estabelecer uma ligação de dados!", ShadowToast.getTextOfLatestToast());

        AppHost.network(true, ConnectivityManager.TYPE_WIFI);
        // Online, a bad reply ends the load, but the grid never gets an adapter.
        MainActivity activity = VideosTest.badReply(() -> VideosTest.loadEnds(VideosTest.open(5)));
        assertNull(((GridView) activity.findViewById(R.id.playlist_gv)).getAdapter());
    }
}
