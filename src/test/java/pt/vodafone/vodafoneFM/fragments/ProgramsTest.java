/*
 * Covers the programmes grid, opened with VideosTest.open(2), and the episode page of one
 * programme. The first test opens a programme from the grid, then pages and refreshes its
 * episodes. It plays, pauses and resumes an episode through a PlayerService fed with the intents
 * the rows send, checks that the stream path follows the network type, and checks that leaving
 * restores the observer count. The second test covers no network, a bad reply and a retry by
 * refresh. PlayerState is reset before and after each test because playback and fragments register
 * on this process-wide singleton.
 */
package pt.vodafone.vodafoneFM.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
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

import java.time.Duration;

import pt.vodafone.vodafoneFM.AppHost;
import pt.vodafone.vodafoneFM.MainActivity;
import pt.vodafone.vodafoneFM.R;
import pt.vodafone.vodafoneFM.services.PlayerService;
import pt.vodafone.vodafoneFM.utils.PlayerState;

@RunWith(RobolectricTestRunner.class)
public class ProgramsTest {
    /**
     * PlayerPlayingFile, the state the waits and checks expect while an episode plays.
     */
    private static final com.b.a.player.PlayerState PLAYING = com.b.a.player.PlayerState.PlayerPlayingFile;

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
        PlayerState.getInstance().reset();
    }

    @After
    public void tearDown() {
        PlayerState.getInstance().reset();
    }

    private static String text(View v, int id) {
        // The text is trimmed before it is compared, so whitespace around a label does not count.
        return ((TextView) v.findViewById(id)).getText().toString().trim();
    }

    /**
     * Takes the next intent queued by startService on the application; it returns null once the
     * queue is empty.
     */
    private static Intent nextService() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    /** Scrolls the row into view and returns it. */
    private static View row(ListView list, int position) {
        // setSelection moves the list, but its child views only change after the main looper runs.
        // The child index is the position minus the first visible position: position 20 with row
        // 15 at the top is child 5.
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    @Test
    public void gridOpensProgrammeWhoseEpisodesPageAndPlay() throws Exception {
        MainActivity activity = VideosTest.open(2);
        GridView grid = activity.findViewById(R.id.gv_programas);
        // Waits up to 20000 ms until the grid has both an adapter and a laid-out child.
        AppHost.idleUntil("programmes", 20000, () -> grid.getAdapter() != null && grid.getChildCount() > 0);
        assertEquals(7, grid.getCount());
        // The observer count with only the grid shown; going back from the programme page must
        // return to it.
        int observers = PlayerState.getInstance().countObservers();
        assertEquals("MANHÃ VIVA", text(grid.getChildAt(0), R.id.programa_list_item_tv_title));
        assertEquals("- SEGUNDA A SEXTA, 10H-14H -", text(grid.getChildAt(0), R.id.programa_list_item_tv_when));

        // Item 1 opens the second programme; executePendingTransactions commits the fragment
        // change so its views exist before the lookup.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        activity.getFragmentManager().executePendingTransactions();
        ListView list = activity.findViewById(R.id.podcast_lv_podcast_list);
        // 21 rows = one header row plus a first page of 20 episodes.
        AppHost.idleUntil("episodes", 20000, () -> list.getCount() == 21);
        // Builds the header view straight from the adapter, so it can be read without being laid
        // out.
        View header = list.getAdapter().getView(0, null, list);
        assertEquals("SESSÕES ACÚSTICAS", text(header, R.id.podcast_body_tv_title));
        assertEquals("- SÁBADO, 16H -", text(header, R.id.podcast_body_tv_when));
        assertEquals("Concertos unplugged gravados ao vivo no estúdio da rádio.", text(header, R.id.programa_list_item_tv_text));
        // The programme has 24 episodes: the second page holds the last 4.
        row(list, 20);
        // Reaching position 20 fetches the next page: 24 episodes plus the header gives 25 rows.
        AppHost.idleUntil("second page", 20000, () -> list.getCount() == 25);
        // A refresh reloads the first page in place of the list.
        row(list, 1);
        ((ProgramBodyFragment) activity.getFragmentManager().findFragmentById(R.id.container)).onRefresh();
        // After onRefresh only the first page is back: 21 rows, not 25 or 46.
        VideosTest.loadEnds(activity);
        assertEquals(21, list.getCount());
        View row = row(list, 1);
        assertTrue(text(row, R.id.list_item_podcast_title).startsWith("Sessões Acústicas de "));
        while (nextService() != null) ;
        // The started-service queue was just drained, so the next intent is the one this tap sent.
        row.performClick();
        Intent play = nextService();
        // On Wi-Fi the file is under the LCAAC path and its name ends in eight digits; the title
        // is HTML with the programme name in bold.
        assertTrue(play.getStringExtra("MP3_FILE"), play.getStringExtra("MP3_FILE")
                .matches("http://203\\.0\\.113\\.10/vod/media/audios/LCAAC/station/programa2_\\d{8}\\.m4a"));
        assertTrue(play.getStringExtra("MP3_FILE_TITLE").startsWith("<b>Sessões Acústicas</b> de "));
        // Runs the play intent with startId 1; the pause and resume below use 2 and 3.
        ServiceController<PlayerService> service = Robolectric.buildService(PlayerService.class, play).create().startCommand(0, 1);
        PlayerState state = PlayerState.getInstance();
        AppHost.idleUntil("episode playing", 20000, () -> state.getState() == PLAYING);
        // 2500 ms of main-looper time lets the episode's bar, whose max is 30000, move past 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        ProgressBar bar = row.findViewById(R.id.list_item_podcast_pb_audio_length);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(30000, bar.getMax());
        assertTrue(bar.getProgress() > 0);

        // Tapping the playing row sends a pause, and tapping it again sends a resume; each one is
        // run through the same service.
        row.performClick();
        service.withIntent(nextService()).startCommand(0, 2);
        assertEquals(com.b.a.player.PlayerState.PlayerPaused, state.getState());
        row.performClick();
        service.withIntent(nextService()).startCommand(0, 3);
        assertEquals(PLAYING, state.getState());

        // On a mobile connection a tap asks for the HEAAC path instead of LCAAC.
        AppHost.network(true, ConnectivityManager.TYPE_MOBILE);
        row(list, 2).performClick();
        assertTrue(nextService().getStringExtra("MP3_FILE").contains("/audios/HEAAC/station/programa2_"));
        // Offline a tap leaves the row idle, so the next tap starts its episode.
        AppHost.network(false, ConnectivityManager.TYPE_WIFI);
        View third = row(list, 3);
        third.performClick();
        // After the offline tap the third row's bar stays GONE, so the row is not marked as
        // playing.
        assertEquals(View.GONE, third.findViewById(R.id.list_item_podcast_pb_audio_length).getVisibility());
        AppHost.network(true, ConnectivityManager.TYPE_WIFI);
        third.performClick();
        // Back online, the same row's tap sends a new play request with MP3_FILE.
        assertTrue(nextService().hasExtra("MP3_FILE"));
        service.destroy();
        // Back at the grid, the programme page and its episodes' adapter no longer follow the player.
        activity.onBackPressed();
        assertEquals(observers, PlayerState.getInstance().countObservers());
    }

    @Test
    public void noNetworkShowsToastAndBadReplyEndsSpinnerWithNoList() throws Exception {
        AppHost.network(false, ConnectivityManager.TYPE_WIFI);
        VideosTest.loadEnds(VideosTest.open(2));
        assertEquals("Não foi possível estabelecer uma ligação de dados!", ShadowToast.getTextOfLatestToast());

        AppHost.network(true, ConnectivityManager.TYPE_WIFI);
        // A bad reply ends the load with no adapter on the grid and hides the first-load spinner.
        MainActivity activity = VideosTest.badReply(() -> VideosTest.loadEnds(VideosTest.open(2)));
        assertNull(((GridView) activity.findViewById(R.id.gv_programas)).getAdapter());
        assertEquals(View.GONE, activity.findViewById(R.id.pb_firstLoad).getVisibility());

        // A refresh retries the failed load, and another one replaces the grid.
        GridView grid = activity.findViewById(R.id.gv_programas);
        // Each pass must end with 7 programmes. The first refresh retries the failed load, and the
        // second shows that reloading replaces the grid rather than adding 7 more.
        for (int i = 0; i < 2; i++) {
            ((ProgramsFragment) activity.getFragmentManager().findFragmentById(R.id.container)).onRefresh();
            VideosTest.loadEnds(activity);
            assertEquals(7, grid.getCount());
        }
    }
}
