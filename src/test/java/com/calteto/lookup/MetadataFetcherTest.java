/*
 * Tests MetadataFetcher.parseNowPlaying on now-playing XML built by parse(). They check which
 * fields become title and artist, where the presenter name comes from, how results compare and
 * which inputs give null.
 */
package com.calteto.lookup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calteto.nowplaying.NowPlayingInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MetadataFetcherTest {

    /**
     * A presenter block with name, image and show name, placed after the Table element.
     */
    private static final String ANIMADOR = "<AnimadorInfo><NAME>Ines Sol</NAME><IMAGE>ines.jpg</IMAGE><SHOW_NAME>Bom Dia</SHOW_NAME></AnimadorInfo>";

    /** The now-playing XML with the given song id element (null: none) and AnimadorInfo part. */
    private static NowPlayingInfo parse(String songId, String animador, String isMusic) {
        // Only the song id, the is-music flag and the presenter block vary, while the song fields,
        // the other title and artist pair and the claim are fixed. The expected title and artist
        // therefore show which set was chosen.
        return MetadataFetcher.parseNowPlaying("<NewDataSet><Table>"
                + (songId == null ? "" : "<DB_SONG_ID>" + songId + "</DB_SONG_ID>")
                + "<DB_SONG_NAME>Cais Vazio</DB_SONG_NAME><DB_ALBUM_NAME>Noites</DB_ALBUM_NAME>"
                + "<DB_LEAD_ARTIST_NAME>Os Faroleiros</DB_LEAD_ARTIST_NAME><DB_ALBUM_IMAGE>noites.jpg</DB_ALBUM_IMAGE>"
                + "<DB_DALET_TITLE_NAME>Noticias</DB_DALET_TITLE_NAME><DB_DALET_ARTIST_NAME>Radio</DB_DALET_ARTIST_NAME>"
                + "<CLAIM>As noticias</CLAIM><DB_IS_MUSIC>" + isMusic + "</DB_IS_MUSIC></Table>" + animador + "</NewDataSet>");
    }

    private static void assertInfo(NowPlayingInfo info, String title, String artist, String name, String claim) {
        assertEquals(title, info.getTitle());
        assertEquals(artist, info.getArtist());
        assertEquals(name, info.getName());
        assertEquals(claim, info.getClaim());
    }

    @Test
    public void aSongIdSelectsTheSongFieldsAndAnimadorInfoThePresenter() {
        // A non-zero song id picks DB_SONG_NAME and DB_LEAD_ARTIST_NAME; the presenter name comes
        // from AnimadorInfo and is empty without it.
        NowPlayingInfo song = parse("102", ANIMADOR, "1");
        assertInfo(song, "Cais Vazio", "Os Faroleiros", "Ines Sol", "As noticias");
        assertEquals("noites.jpg", song.getAlbumImage());
        assertTrue(song.isMusic());
        assertInfo(parse("102", "", "1"), "Cais Vazio", "Os Faroleiros", "", "As noticias");
    }

    @Test
    public void noSongIdOrZeroSelectsTheDaletFields() {
        // A missing id and an id of 0 both pick the DB_DALET_TITLE_NAME and DB_DALET_ARTIST_NAME
        // fields.
        for (String id : new String[] {null, "0"}) {
            NowPlayingInfo item = parse(id, ANIMADOR, "0");
            assertInfo(item, "Noticias", "Radio", "Ines Sol", "As noticias");
            assertFalse(item.isMusic());
            assertInfo(parse(id, "", "0"), "Noticias", "Radio", "", "As noticias");
        }
    }

    /** Without AnimadorInfo the show name is missing; such snapshots still compare. */
    @Test
    public void snapshotsWithAMissingFieldCompare() {
        // Equal inputs give equal results even with the show name missing, and adding the
        // presenter makes them differ.
        assertEquals(parse("102", "", "1"), parse("102", "", "1"));
        assertNotEquals(parse("102", "", "1"), parse("102", ANIMADOR, "1"));
    }

    @Test
    public void whatCannotBeReadGivesNull() {
        // A non-numeric song id, an is-music value of "yes", plain text and a dataset with no
        // Table all give null.
        assertNull(parse("12a", ANIMADOR, "1"));
        assertNull(parse("102", ANIMADOR, "yes"));
        assertNull(MetadataFetcher.parseNowPlaying("Artist - Title"));
        assertNull(MetadataFetcher.parseNowPlaying("<NewDataSet>" + ANIMADOR + "</NewDataSet>"));
    }
}
