/*
 * Exercises VideoListFetcher, AgendaFetcher and PlaylistFetcher against the test backend, checking
 * which field each reply value lands in and that each fetcher returns null once its task is
 * cancelled. setUp builds a fresh AsyncTask for each test, so the cancel at the end of one test
 * never reaches the next.
 */
package pt.vodafone.vodafoneFM.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.os.AsyncTask;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pt.vodafone.vodafoneFM.AppHost;
import pt.vodafone.vodafoneFM.data.Agenda;
import pt.vodafone.vodafoneFM.data.AgendaDetail;
import pt.vodafone.vodafoneFM.data.MediaItem;
import pt.vodafone.vodafoneFM.data.Program;

/** Videos, agenda and playlist fetchers against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SectionFetchersTest {

    private AsyncTask<Void, Void, Void> task;

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
        // The task is never executed; the fetchers only check it for cancellation, and each test
        // cancels it at its end.
        task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... v) {
                return null;
            }
        };
    }

    /**
     * Gives epoch milliseconds for a wall-clock time some days from today in the JVM's default
     * zone, the zone the agenda dates are compared in; at(2, 17, 30) is 17:30 the day after
     * tomorrow.
     */
    private static long at(int days, int hour, int minute) {
        return LocalDate.now().plusDays(days).atTime(hour, minute).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    @Test
    public void videosOfBothKinds() throws Exception {
        VideoListFetcher fetcher = new VideoListFetcher(task);
        List<Program> first = fetcher.loadVideos(1);
        assertEquals(20, first.size());
        Program file = first.get(0);
        // Program holds the video kind in duration (1 for a file, 2 for YouTube), the thumbnail
        // path in name and either the file name or the YouTube id in url.
        assertEquals(1, file.getDuration());
        assertEquals("/upload/videos/maria_vento.jpg", file.getName());
        assertEquals("maria_vento_estudio.mp4", file.getUrl());
        Program youtube = first.get(1);
        assertEquals(2, youtube.getDuration());
        assertEquals("", youtube.getName());
        assertEquals("dQw8aB1cD2e", youtube.getUrl());
        task.cancel(true);
        // The same fetcher returns null once its task is cancelled, even for a page it loaded a
        // moment before.
        assertNull(fetcher.loadVideos(1));
    }

    @Test
    public void agendaGroupsDetailsWithTheirDates() throws Exception {
        List<Agenda> days = new AgendaFetcher(task).fetchAgendas();
        // Dated details are grouped under their agenda, so 6 agendas come back, the first of them
        // with 3 details.
        assertEquals(6, days.size());
        Agenda festival = days.get(0);
        assertEquals("Festival Mar Aberto", festival.getTitle());
        assertEquals(3, festival.getDetails().size());
        AgendaDetail last = festival.getDetails().get(2);
        // Each detail refers back to the very Agenda object that holds it.
        assertSame(festival, last.getAgenda());
        assertEquals(at(2, 17, 30), last.getDate().getTime());
        assertEquals("Praia Grande", last.getVenue());
        assertEquals("Sintra", last.getLocation());
        assertEquals("/upload/agenda/mar_aberto.jpg", last.getImageFilename());
        // A detail without an image gives an empty string, not null.
        assertEquals("", days.get(2).getDetails().get(0).getImageFilename());
        task.cancel(true);
        assertNull(new AgendaFetcher(task).fetchAgendas());
    }

    @Test
    public void playlistByPhoneHashWithClipUrls() throws Exception {
        PlaylistFetcher fetcher = new PlaylistFetcher(task);
        // An empty hash asks for the station's list; a non-empty one asks for that user's own
        // list.
        List<MediaItem> station = fetcher.loadPlaylist("");
        assertEquals(8, station.size());
        MediaItem first = station.get(0);
        assertEquals(118, first.getId());
        assertEquals("Pixel Heart", first.getTitle());
        assertEquals("Velvet Arcade", first.getArtist());
        assertEquals("arcade.jpg", first.getImageUrl());
        // The clip is served as .mp4: ".mp3" is swapped, other endings get ".mp4" appended.
        assertEquals("118_pixel_heart.mp4", first.getUrl());

        // The user's own list (the stand-in's pick for the hash), where a .wma clip gets ".mp4" appended.
        List<MediaItem> mine = fetcher.loadPlaylist("test-phone-hash");
        assertEquals(10, mine.size());
        assertEquals("113_festa_na_rua.wma.mp4", mine.get(1).getUrl());
        task.cancel(true);
        // Cancelling the shared task makes even the station list return null.
        assertNull(fetcher.loadPlaylist(""));
    }
}
