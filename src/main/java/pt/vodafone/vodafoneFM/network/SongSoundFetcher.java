/*
 * Fetches the sound file for one song and stores it on the song. The request is built from the
 * song id and opened with XmlFetcher.openConnection, and XmlFetcher.newParser checks the SongSound
 * root. The root's children are then scanned for SOUND_FILE, and every other element is skipped
 * whole. The stream is closed on every exit, parse failures included.
 */
package pt.vodafone.vodafoneFM.network;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import pt.vodafone.vodafoneFM.data.LastPlayedSong;

/**
 * Classe que obtém o ficheiro áudio (excerto) de uma música tocada na estação.
 */
public class SongSoundFetcher
{
    /**
     * Método que pede o ficheiro áudio de uma música pelo seu identificador e o define na música
     * (setMediaUrl); uma música sem ficheiro (SOUND_FILE vazio) fica sem URL.
     * 
     * @param song Música com identificador
     * @return A mesma música
     */
    public static LastPlayedSong fillSoundFile(LastPlayedSong song) throws IOException, XmlPullParserException
    {
        // A failed connection or an HTTP error status throws IOException here, before the try, so
        // there is no stream to close in that case.
        InputStream is = XmlFetcher.openConnection(String.format("http://www.radio.example/webservices/songs.asmx/GetSongSoundFile?song_id=%d", song.getSongId()));

        try
        {
            XmlPullParser parser = XmlFetcher.newParser(is, "SongSound");

            // Each child is consumed through its own end tag, so the first END_TAG met here is the
            // root's.
            while(parser.next() != XmlPullParser.END_TAG)
            {
                if(parser.getEventType() != XmlPullParser.START_TAG)
                {
                    continue;
                }

                if(parser.getName().equals("SOUND_FILE") == true)
                {
                    String file = XmlFetcher.readElementText(parser, "SOUND_FILE");

                    // An empty SOUND_FILE leaves whatever media URL the song already had.
                    if(file.length() > 0)
                    {
                        song.setMediaUrl(file);
                    }
                }
                else
                {
                    XmlFetcher.skipElement(parser);
                }
            }

            return song;
        }
        finally
        {
            is.close();
        }
    }
}
