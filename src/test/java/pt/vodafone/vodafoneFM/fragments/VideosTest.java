/*
 * Drives MainActivity's videos section under Robolectric against an HTTP backend, checking paging,
 * thumbnails, the intents a tap sends, the offline and malformed-reply paths and pull-to-refresh.
 * Loading runs off the main thread, so each test opens the section with open and then polls with
 * AppHost.idleUntil or loadEnds until the grid's adapter, its rows or the refresh spinner reach
 * the expected state. The static helpers are package-visible. reply points http.proxyPort at a
 * local server for the length of one step and puts the old value back afterwards.
 */
package pt.vodafone.vodafoneFM.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import pt.vodafone.vodafoneFM.AppHost;
import pt.vodafone.vodafoneFM.MainActivity;
import pt.vodafone.vodafoneFM.R;
import pt.vodafone.vodafoneFM.VideoPlayerActivity;
import pt.vodafone.vodafoneFM.data.Program;
import pt.vodafone.vodafoneFM.services.PlayerService;
import pt.vodafone.vodafoneFM.utils.PlayerState;

@RunWith(RobolectricTestRunner.class)
public class VideosTest {

    @Before
    public void setUp() throws Exception {
        // Resets the shared PlayerState singleton so that state left by an earlier test does not
        // carry into this one.
        AppHost.setUp();
        PlayerState.getInstance().reset();
    }

    /**
     * Builds and fully starts MainActivity, selects the drawer entry at the given row and flushes
     * the fragment transaction, so the section's views exist when this returns; every test here
     * passes row 3 for the videos grid.
     */
    static MainActivity open(int row) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onNavigationDrawerItemSelected(row);
        // Without this the fragment transaction is only queued, and findViewById would return null
        // for the section's views.
        activity.getFragmentManager().executePendingTransactions();
        return activity;
    }

    @Test
    public void gridPagesAndTapOpensThePlayer() throws Exception {
        MainActivity activity = open(3);
        GridView grid = activity.findViewById(R.id.videos_gv);
        // The adapter is set only once the first page has arrived, so its presence marks the end
        // of the first load; that page holds 20 videos.
        AppHost.idleUntil("first page", 10000, () -> grid.getAdapter() != null);
        assertEquals(20, grid.getAdapter().getCount());
        // Rows are laid out on a later pass, so the first child is waited for before its title is
        // read.
        AppHost.idleUntil("row", 5000, () -> grid.getChildCount() > 0);
        assertEquals("MARIA VENTO AO VIVO NO ESTÚDIO",
                ((TextView) grid.getChildAt(0).findViewById(R.id.list_item_video_tv_title)).getText().toString());
        // The thumbnails are the stand-in's: a file video's 400-wide resize, a YouTube video's
        // 100-wide image (the noimage placeholder is 200 wide).
        AppHost.idleUntil("thumbnails", 10000, () -> thumbnailWidth(grid, 0) == 400 && thumbnailWidth(grid, 1) == 100);

        // Scrolling to the end loads the next page, from video 21 on.
        grid.setSelection(19);
        // setSelection(19) brings the first page's last row into view, which asks for the next
        // page; the wait ends as soon as the count grows past 20.
        AppHost.idleUntil("second page", 10000, () -> grid.getAdapter().getCount() > 20);
        // The next page adds 5 more, for 25 in all, and item 20 is the first video of that page.
        assertEquals(25, grid.getAdapter().getCount());
        assertEquals("Circuito no estúdio", ((Program) grid.getAdapter().getItem(20)).getDescription());

        // The tap first stops PlayerService and then starts VideoPlayerActivity, with the list's
        // file name expanded into the full video URL in VIDEO_URL.
        grid.performItemClick(null, 0, 0);
        assertEquals(PlayerService.class.getName(),
                shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("http://203.0.113.10/vod/media/videos/360p/comercial/maria_vento_estudio.mp4",
                video.getStringExtra("VIDEO_URL"));
        // A YouTube video, its id cut before "&t=".
        grid.performItemClick(null, 3, 3);
        assertEquals("http://www.youtube.com/embed/xK3mP9qL0aZ?autoplay=1&vq=small",
                shadowOf(activity).getNextStartedActivity().getStringExtra("VIDEO_URL"));
    }

    /**
     * Gives the intrinsic width of a row's thumbnail so that the tests can tell which image was
     * loaded; 0 means no drawable yet, which keeps the polling going.
     */
    private static int thumbnailWidth(GridView grid, int row) {
        Drawable d = ((ImageView) grid.getChildAt(row).findViewById(R.id.list_item_video_iv_video)).getDrawable();
        return d == null ? 0 : d.getIntrinsicWidth();
    }

    @Test
    public void noNetworkShowsToastAndBadReplyNoList() throws Exception {
        // With the network off, the load stops at the connectivity check and shows the toast;
        // loadEnds still returns because the spinner is turned off.
        AppHost.network(false, ConnectivityManager.TYPE_WIFI);
        loadEnds(open(3));
        assertEquals("Não foi possível estabelecer uma ligação de dados!", ShadowToast.getTextOfLatestToast());

        AppHost.network(true, ConnectivityManager.TYPE_WIFI);
        // A reply that is not XML leaves the grid with no adapter at all, rather than with an
        // empty list.
        MainActivity activity = badReply(() -> loadEnds(open(3)));
        assertNull(((GridView) activity.findViewById(R.id.videos_gv)).getAdapter());
    }

    @Test
    public void refreshReplacesTheListAlsoAfterAFailedLoadAndAtTheListsEnd() throws Exception {
        AppHost.network(false, ConnectivityManager.TYPE_WIFI);
        // The first load fails offline and leaves no list; the pulls below show that a refresh
        // still loads the first page from scratch.
        MainActivity activity = loadEnds(open(3));
        AppHost.network(true, ConnectivityManager.TYPE_WIFI);
        assertEquals(20, pull(activity, R.id.videos_gv));
        // Both pulls give 20, so a refresh replaces the list instead of appending to it.
        assertEquals(20, pull(activity, R.id.videos_gv));

        // The page after the last video is empty, which ends the paging; a refresh still runs.
        GridView grid = activity.findViewById(R.id.videos_gv);
        grid.setSelection(19);
        AppHost.idleUntil("second page", 10000, () -> grid.getCount() == 25);
        // Selecting the last of the 25 asks for the page after it, which comes back empty;
        // loadEnds waits for that request to finish.
        grid.setSelection(24);
        loadEnds(activity);
        // The list is scrolled back to its top and the main looper is drained before pulling,
        // because the swipe layout starts a refresh only when its child cannot scroll further up.
        grid.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        // The refresh resets paging, so the list is back to the first 20 even though paging had
        // ended.
        assertEquals(20, pull(activity, R.id.videos_gv));
    }

    /** Pulls the shown section's list down, waits until the spinner stops and gives the list's length. */
    static int pull(MainActivity activity, int listId) throws InterruptedException {
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_container);
        // A down at y 10 followed by a move to y 5000 drags far past any trigger distance; the
        // assert checks that this alone starts the refresh.
        swipe.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 10, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 50, 5000, 0));
        assertTrue(swipe.isRefreshing());
        loadEnds(activity);
        return ((AdapterView<?>) activity.findViewById(listId)).getCount();
    }

    /** Waits until the shown section's spinner stops. */
    static MainActivity loadEnds(MainActivity activity) throws InterruptedException {
        // Polls for up to 10 seconds. A missing swipe container counts as not finished, so a
        // section that is not laid out yet keeps the wait going.
        AppHost.idleUntil("spinner off", 10000, () -> {
            SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_container);
            return swipe != null && !swipe.isRefreshing();
        });
        return activity;
    }

    /** Runs the step with every HTTP request answered by a page that is not XML. */
    static <T> T badReply(Callable<T> step) throws Exception {
        // A 200 response with an HTML body passes the HTTP layer and fails only when it is parsed
        // as XML.
        return reply("<html><body>Service unavailable", step);
    }

    /** Runs the step with every HTTP request answered by this body. */
    static <T> T reply(String page, Callable<T> step) throws Exception {
        // Port 0 lets the OS pick a free loopback port, which is read back below through
        // getAddress().getPort().
        HttpServer bad = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        bad.createContext("/", ex -> {
            byte[] body = page.getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        bad.start();
        // Pointing http.proxyPort at this server makes it answer every request the step sends; the
        // previous value is kept so that it can be put back.
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", String.valueOf(bad.getAddress().getPort()));
        try {
            return step.call();
        } finally {
            // The property is restored and the server stopped even when the step throws, so later
            // steps reach the usual backend again.
            System.setProperty("http.proxyPort", port);
            bad.stop(0);
        }
    }
}
