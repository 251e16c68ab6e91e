/*
 * Calls the song, programme and episode fetchers directly against the test backend. It checks how
 * the 1-based start-index argument pages the results, which parsed values land in which fields,
 * how media file extensions are rewritten, and that a task cancelled beforehand makes a fetcher
 * return null. Each fetcher is built with its own fresh task from task(), so cancelling one task
 * leaves the others untouched.
 */
package pt.vodafone.vodafoneFM.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import pt.vodafone.vodafoneFM.AppHost;
import pt.vodafone.vodafoneFM.data.Episode;
import pt.vodafone.vodafoneFM.data.LastPlayedSong;
import pt.vodafone.vodafoneFM.data.Options;

/** The fetchers against the backend stand-in: paging arguments, parsing and the URL rules they feed. */
@RunWith(RobolectricTestRunner.class)
public class FetchersTest {

    /** A task that is never run, for the fetchers to check for cancellation. */
    public static AsyncTask<Void, Void, Void> task() {
        // A new task is made on every call, so the task cancelled near the end of the song test
        // affects only the fetcher built with it.
        return new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }
        };
    }

    /**
     * Pages are compared through this string rather than by identity, because each fetch builds
     * new LastPlayedSong objects.
     */
    private static String key(LastPlayedSong s) {
        return s.getTimePlayed() + " " + s.getTitle();
    }

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
    }

    @Test
    public void songPagesFollowOnAndCarryTheirClips() throws Exception {
        // The second argument is a 1-based start index. Starting at 11 overlaps the first page by
        // 10, so middle's first entry equals first's eleventh, and second, which starts at 21,
        // begins at middle's eleventh.
        List<LastPlayedSong> first = new SongFetcher(task()).fetchLastPlayed(-1, 1);
        List<LastPlayedSong> middle = new SongFetcher(task()).fetchLastPlayed(-1, 11);
        List<LastPlayedSong> second = new SongFetcher(task()).fetchLastPlayed(-1, 21);
        assertEquals(20, first.size());
        assertEquals(key(first.get(10)), key(middle.get(0)));
        assertEquals(key(second.get(0)), key(middle.get(10)));
        // Yesterday's newest song comes first, its time without the seconds.
        assertTrue(first.get(0).getTimePlayed(), first.get(0).getTimePlayed().matches("23:5\\d"));
        List<LastPlayedSong> all = new ArrayList<>(first);
        all.addAll(second);
        int clips = 0, without = 0;
        for (LastPlayedSong s : all) {
            // Song 101 always has a clip and song 105 never has one; the counters make sure both
            // cases turn up at least once among the 40 songs.
            if (s.getSongId() == 101) {
                assertEquals("Luz do Norte", s.getTitle());
                assertEquals("Maria Vento", s.getArtist());
                assertEquals("mar_aberto.jpg", s.getAlbumImage());
                // The clip's .mp3 is asked for as .mp4.
                assertEquals("101_luz_do_norte.mp4", s.getMediaUrl());
                clips++;
            } else if (s.getSongId() == 105) {
                assertNull(s.getMediaUrl());
                without++;
            }
        }
        assertTrue(clips > 0 && without > 0);

        AsyncTask<Void, Void, Void> cancelled = task();
        cancelled.cancel(true);
        // Cancelled before the call, the fetcher returns null rather than an empty list.
        assertNull(new SongFetcher(cancelled).fetchLastPlayed(0, 1));
    }

    @Test
    public void programmesAndTheirEpisodePages() throws Exception {
        // The argument is again a 1-based start index; there are 7 programmes, so starting at 21
        // gives an empty list.
        ArrayList<Options> programmes = new RubricaCategoryFetcher(task()).loadRubricaCategories(1);
        assertEquals(7, programmes.size());
        Options p = programmes.get(0);
        // Options carries the programme's index, its name, the schedule text in title, an HTML
        // description in url and the image path in value.
        assertEquals(1, p.getIndex());
        assertEquals("Manhã Viva", p.getName());
        assertEquals("Segunda a sexta, 10h-14h", p.getTitle());
        assertTrue(p.getUrl().startsWith("<p>As manhãs com a <b>melhor música</b>"));
        assertEquals("/upload/programas/manha_viva.jpg", p.getValue());
        assertTrue(new RubricaCategoryFetcher(task()).loadRubricaCategories(21).isEmpty());

        // Programme 1 has 45 weekly episodes, on Fridays at 10h, newest first.
        ArrayList<Episode> page1 = new RubricaFetcher(task()).loadRubricas(1, 1);
        // Start index 41 returns the last 5 of the 45 episodes. Index 61 lies past the end and
        // programme 99 is unknown, so both give empty lists.
        ArrayList<Episode> page3 = new RubricaFetcher(task()).loadRubricas(1, 41);
        assertEquals(20, page1.size());
        assertEquals(5, page3.size());
        Calendar c = Calendar.getInstance();
        c.setTime(page1.get(0).getDate());
        assertEquals(Calendar.FRIDAY, c.get(Calendar.DAY_OF_WEEK));
        assertEquals(10, c.get(Calendar.HOUR_OF_DAY));
        // Episodes 1 and 41 are 40 weeks apart, and the one-hour tolerance covers a
        // daylight-saving change in between.
        assertEquals(40L * 7 * 24 * 3600 * 1000, page1.get(0).getDate().getTime() - page3.get(0).getDate().getTime(), 3600 * 1000);
        assertTrue(page1.get(0).getTitle().startsWith("<b>Manhã Viva</b> de "));
        // The episode's .mp3 is played as .m4a.
        assertTrue(page1.get(0).getAudioUrl(), page1.get(0).getAudioUrl().matches("programa1_\\d{8}\\.m4a"));
        assertTrue(new RubricaFetcher(task()).loadRubricas(1, 61).isEmpty());
        assertTrue(new RubricaFetcher(task()).loadRubricas(99, 1).isEmpty());
    }
}
