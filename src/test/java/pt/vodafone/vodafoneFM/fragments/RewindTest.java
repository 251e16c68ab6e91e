/*
 * Tests the rewind section, opened with VideosTest.open(1): a pager of three day tabs, each one a
 * RewindFragment listing that day's songs newest first, 20 more each time the list is scrolled to
 * its end. The backend.songSeconds system property sets the seconds per song, and so how many
 * songs a day holds; setUp sets it and tearDown clears it. setUp also adds a PlayerState observer
 * that records every notification argument in events, and tearDown's reset drops it. The tests
 * cover order and paging, clip playback through PlayerService, refresh and the end of a day, new
 * songs on today's list, offline taps, observer release and failed loads.
 */
package pt.vodafone.vodafoneFM.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import pt.vodafone.vodafoneFM.AppHost;
import pt.vodafone.vodafoneFM.MainActivity;
import pt.vodafone.vodafoneFM.R;
import pt.vodafone.vodafoneFM.adapters.DayPagerAdapter;
import pt.vodafone.vodafoneFM.data.LastPlayedSong;
import pt.vodafone.vodafoneFM.network.FetchersTest;
import pt.vodafone.vodafoneFM.network.SongFetcher;
import pt.vodafone.vodafoneFM.services.PlayerService;
import pt.vodafone.vodafoneFM.utils.PlayerState;

@RunWith(RobolectricTestRunner.class)
public class RewindTest {
    private MainActivity activity;
    /**
     * Every argument PlayerState passes to its observers, in order; a test clears it just before
     * the step it checks.
     */
    private final List<Object> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
        // One song a second, so today has full pages at any time of day.
        System.setProperty("backend.songSeconds", "1");
        PlayerState.getInstance().reset();
        // Recording each argument lets the tests check the values and messages the fragments send
        // to PlayerState.
        PlayerState.getInstance().addObserver((o, arg) -> events.add(arg));
    }

    @After
    public void tearDown() {
        System.clearProperty("backend.songSeconds");
        PlayerState.getInstance().reset();
    }

    /**
     * Looked up on every call, because a tab change can put a different list on screen.
     */
    private ListView list() {
        return (ListView) activity.findViewById(R.id.lv_rewind_item);
    }

    private ListView filled(int count) throws InterruptedException {
        // Waits up to 20000 ms for at least count rows; the null check covers moments when no day
        // list is attached.
        AppHost.idleUntil(count + " songs", 20000, () -> list() != null && list().getCount() >= count);
        return list();
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private String tab(int page) {
        // Clicks the tab at that index and returns its label; callers wait with filled before
        // reading rows.
        TextView tab = (TextView) ((ViewGroup) activity.findViewById(R.id.indicator)).getChildAt(page);
        tab.performClick();
        return tab.getText().toString();
    }

    @Test
    public void daysListTheirSongsNewestFirstAndPageOnScroll() throws Exception {
        activity = VideosTest.open(1);
        ListView list = filled(20);
        assertEquals(20, list.getCount());
        // "HH:mm" is zero-padded, so string order is clock order: the newest row's time cannot be
        // after now, and each row's time is at most the time of the row above it.
        String now = new SimpleDateFormat("HH:mm").format(new Date());
        View first = list.getChildAt(0);
        assertTrue(text(first, R.id.tv_last_song_hour), now.compareTo(text(first, R.id.tv_last_song_hour)) >= 0);
        for (int i = 1; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            assertTrue(text(row, R.id.tv_last_song_hour).compareTo(text(list.getChildAt(i - 1), R.id.tv_last_song_hour)) <= 0);
            assertFalse(text(row, R.id.tv_last_song_name).isEmpty());
            assertFalse(text(row, R.id.tv_last_song_artist).isEmpty());
        }
        // Selecting the last of the 20 rows loads the next page, 40 rows in all.
        list.setSelection(19);
        filled(40);
        assertEquals(40, list.getCount());

        // Yesterday (tab 1, offset -1) and the day before (tab 2, offset -2) both start at 23:59.
        // Their top row is SongFetcher's first song for that offset, upper-cased on screen.
        for (int day = 1; day <= 2; day++) {
            assertEquals(day == 1 ? "ONTEM" : "ANTEONTEM", tab(day));
            View row = filled(20).getChildAt(0);
            assertEquals("23:59", text(row, R.id.tv_last_song_hour));
            LastPlayedSong newest = new SongFetcher(FetchersTest.task()).fetchLastPlayed(-day, 1).get(0);
            assertEquals(newest.getTitle().toUpperCase(), text(row, R.id.tv_last_song_name));
        }
    }

    private Intent nextService() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    private void idleClock(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void tapPlaysPausesAndResumesTheClipAndTabChangeStopsIt() throws Exception {
        activity = VideosTest.open(1);
        ListView list = filled(20);
        // Uses row 0 if its song has a clip URL, otherwise row 1.
        View row = list.getChildAt(((LastPlayedSong) list.getItemAtPosition(0)).getMediaUrl() != null ? 0 : 1);
        while (nextService() != null) ;
        // Earlier service starts were drained, so the next intent is the one this tap sent.
        row.performClick();
        Intent play = nextService();
        // The clip URL matches the clips path pattern, and the row shows the intent's title and
        // artist upper-cased.
        assertTrue(play.getStringExtra("MP3_FILE"), play.getStringExtra("MP3_FILE").matches("http://203.0.113.10/vod/media/audios/LCAAC/clips/\\d+_\\w+\\.mp4"));
        assertEquals(text(row, R.id.tv_last_song_name), play.getStringExtra("MP3_FILE_TITLE").toUpperCase());
        assertEquals(text(row, R.id.tv_last_song_artist), play.getStringExtra("MP3_FILE_ARTIST").toUpperCase());
        assertTrue(play.getStringExtra("MP3_ALBUM_IMAGE").endsWith(".jpg"));
        // Runs the play intent with startId 1; pause and resume use 2 and 3.
        ServiceController<PlayerService> service = Robolectric.buildService(PlayerService.class, play).create().startCommand(0, 1);
        PlayerState state = PlayerState.getInstance();
        AppHost.idleUntil("clip playing", 20000, () -> state.getState() == com.b.a.player.PlayerState.PlayerPlayingFile);
        // 2500 ms of main-looper time moves the determinate timeline past 0.
        idleClock(2500);
        ProgressBar bar = (ProgressBar) row.findViewById(R.id.sb_song_timeline);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertFalse(bar.isIndeterminate());
        assertTrue(bar.getProgress() > 0);

        row.performClick();
        Intent pause = nextService();
        assertTrue(pause.getBooleanExtra("PAUSE_STREAM", false));
        service.withIntent(pause).startCommand(0, 2);
        assertEquals(com.b.a.player.PlayerState.PlayerPaused, state.getState());
        row.performClick();
        Intent resume = nextService();
        assertTrue(resume.getBooleanExtra("UNPAUSE_STREAM", false));
        service.withIntent(resume).startCommand(0, 3);
        assertEquals(com.b.a.player.PlayerState.PlayerPlayingFile, state.getState());

        tab(1);
        // Switching to another day tab stops PlayerService.
        assertEquals(PlayerService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        service.destroy();

        list = filled(20);
        int pos = 0;
        while (((LastPlayedSong) list.getItemAtPosition(pos)).getMediaUrl() != null) pos++;
        // Scrolls to the first song without a clip URL and lets the list lay it out.
        list.setSelection(pos);
        shadowOf(Looper.getMainLooper()).idle();
        events.clear();
        // Tapping a song without a clip must send 90 to the observers and must queue no intent
        // carrying MP3_FILE.
        list.getChildAt(pos - list.getFirstVisiblePosition()).performClick();
        assertTrue(events.contains(90));
        for (Intent i; (i = nextService()) != null; ) assertFalse(i.hasExtra("MP3_FILE"));
    }

    private RewindFragment day() {
        // The shown day page is found under the pager's view id.
        return (RewindFragment) activity.getFragmentManager().findFragmentById(R.id.vp_last_songs);
    }

    private SwipeRefreshLayout swipe() {
        return (SwipeRefreshLayout) activity.findViewById(R.id.swipe_container);
    }

    @Test
    public void refreshReloadsTheDayFromItsStartAndTheDaysEndStopsLoading() throws Exception {
        activity = VideosTest.open(1);
        tab(1);
        String first = text(filled(20).getChildAt(0), R.id.tv_last_song_hour);
        // onRefresh empties the list and shows the spinner at once, then reloads from the day's
        // start, so the newest time is the same as before.
        day().onRefresh();
        assertEquals(0, list().getCount());
        assertTrue(swipe().isRefreshing());
        assertEquals(first, text(filled(20).getChildAt(0), R.id.tv_last_song_hour));
        assertEquals(20, list().getCount());

        // Twelve slots a day: the day before yesterday fits in one short page.
        System.setProperty("backend.songSeconds", "7200");
        // At 7200 seconds a song there are 86400 / 7200 = 12 slots a day, and the day before
        // yesterday loads fewer than 12 rows.
        tab(2);
        filled(1);
        AppHost.idleUntil("the day's end", 20000, () -> !swipe().isRefreshing());
        int count = list().getCount();
        assertTrue(count < 12);
        // Scrolling to the last row asks for another page, which comes back empty.
        list().setSelection(count - 1);
        shadowOf(Looper.getMainLooper()).idle();
        AppHost.idleUntil("the empty page", 20000, () -> !swipe().isRefreshing());
        // Once the day's end is reached, onRefresh loads nothing: no spinner and the same count.
        day().onRefresh();
        assertFalse(swipe().isRefreshing());
        assertEquals(count, list().getCount());
    }

    /** Makes the shown day's list look loaded that many ms ago. */
    private void loadedAgo(long ms) throws Exception {
        // Writes the private lastLoaded field of the shown day, making its list look ms older
        // through reflection.
        Field f = RewindFragment.class.getDeclaredField("lastLoaded");
        f.setAccessible(true);
        f.set(day(), new Date(System.currentTimeMillis() - ms));
    }

    private String title(int pos) {
        return ((LastPlayedSong) list().getItemAtPosition(pos)).getTitle();
    }

    @Test
    public void todayTakesNewSongsOnTopAndRefreshAndANewDayReloadTheDay() throws Exception {
        System.setProperty("backend.songSeconds", "2");
        activity = VideosTest.open(1);
        filled(20);
        list().setSelection(19);
        filled(40);
        String first = title(0);
        // A list loaded just now takes no reload on update with 70: no spinner.
        day().update(null, 70);
        assertFalse(swipe().isRefreshing());
        // At two seconds a song, 4500 ms lets about two new songs play. With the list then marked
        // 120000 ms old, update with 70 loads them on top, and the old first title moves to count
        // - 40; for example, count 42 puts it at index 2.
        AppHost.idleFor(4500);
        loadedAgo(120000);
        day().update(null, 70);
        VideosTest.loadEnds(activity);
        int count = list().getCount();
        assertTrue(count + " songs", count > 40);
        assertEquals(first, title(count - 40));

        // At the end of a list a minute old, then at the end again.
        loadedAgo(120000);
        // Each pass scrolls to the last row, which loads another page; two passes must add at
        // least 20 rows.
        for (int i = 0; i < 2; i++) {
            list().setSelection(list().getCount() - 1);
            shadowOf(Looper.getMainLooper()).idle();
            VideosTest.loadEnds(activity);
        }
        assertTrue(list().getCount() >= count + 20);

        // onRefresh empties today's list, then reloads only its first page of 20.
        day().onRefresh();
        assertEquals(0, list().getCount());
        VideosTest.loadEnds(activity);
        assertEquals(20, list().getCount());

        tab(2);
        filled(20);
        // Marked 86400000 ms (one day) old, update with 70 reloads the day from its start: 20
        // rows, with offset -2's newest song on top.
        loadedAgo(86400000);
        day().update(null, 70);
        VideosTest.loadEnds(activity);
        assertEquals(20, list().getCount());
        assertEquals(new SongFetcher(FetchersTest.task()).fetchLastPlayed(-2, 1).get(0).getTitle(), title(0));
    }

    @Test
    public void offlineTapMarksNoRowAndLeftDaysStopFollowingThePlayer() throws Exception {
        activity = VideosTest.open(1);
        filled(20);
        PlayerState state = PlayerState.getInstance();
        int observers = state.countObservers();
        tab(1);
        ListView list = filled(20);
        // Switching from today to yesterday leaves the observer count unchanged.
        assertEquals(observers, state.countObservers());

        // Uses row 0 if its song has a clip URL, otherwise row 1.
        int pos = ((LastPlayedSong) list.getItemAtPosition(0)).getMediaUrl() != null ? 0 : 1;
        while (nextService() != null) ;
        AppHost.network(false, ConnectivityManager.TYPE_WIFI);
        list.getChildAt(pos).performClick();
        // An offline tap sends the no-connection text to the observers and leaves the row's
        // timeline GONE; the next tap, back online, starts the clip.
        assertTrue(events.contains("Não foi possível estabelecer uma ligação de dados!"));
        assertEquals(View.GONE, list.getChildAt(pos).findViewById(R.id.sb_song_timeline).getVisibility());
        AppHost.network(true, ConnectivityManager.TYPE_WIFI);
        list.getChildAt(pos).performClick();
        assertTrue(nextService().hasExtra("MP3_FILE"));

        // The pager also builds the page beside the shown one.
        ((DayPagerAdapter) ((ViewPager) activity.findViewById(R.id.vp_last_songs)).getAdapter()).getItem(2);
        ((RewindPagerFragment) activity.getFragmentManager().findFragmentById(R.id.container)).release();
        // After release the player has three fewer observers than were counted while today's tab
        // was shown.
        assertEquals(observers - 3, state.countObservers());
    }

    @Test
    public void noNetworkShowsToastAndBadReplyEndsSpinnerWithNoList() throws Exception {
        AppHost.network(false, ConnectivityManager.TYPE_WIFI);
        VideosTest.loadEnds(VideosTest.open(1));
        assertEquals("Não foi possível estabelecer uma ligação de dados!", ShadowToast.getTextOfLatestToast());

        AppHost.network(true, ConnectivityManager.TYPE_WIFI);
        activity = VideosTest.badReply(() -> VideosTest.loadEnds(VideosTest.open(1)));
        // A bad reply ends the load with no adapter on the list and hides the first-load spinner.
        assertNull(list().getAdapter());
        assertEquals(View.GONE, activity.findViewById(R.id.pb_firstLoad).getVisibility());
    }
}
