package pt.vodafone.vodafoneFM.network;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import pt.vodafone.vodafoneFM.data.LastPlayedSong;

/**
 * Classe que obtém o ficheiro áudio (excerto) de uma música tocada na estação.
 */
public class SongSoundFetcher
{
    private static final String namespace = null;

    /**
     * Método que estabelece uma ligação.
     * 
     * @param link Informação sobre uma ligação
     */
    private static InputStream openConnection(String link) throws IOException
    {
        URL url = new URL(link);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setReadTimeout(10000 /* milliseconds */);
        connection.setConnectTimeout(15000 /* milliseconds */);
        connection.setRequestMethod("GET");
        connection.setRequestProperty("User-Agent", "Apache-HTTPClient/Unavailable (Java 1.4)");
        connection.setRequestProperty("Accept", "*/*");
        connection.setDoInput(true);
        connection.connect();

        return connection.getInputStream();
    }

    private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        String result = "";

        if(parser.next() == XmlPullParser.TEXT)
        {
            result = parser.getText();
            parser.nextTag();
        }

        return result;
    }

    private static void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        if(parser.getEventType() != XmlPullParser.START_TAG)
        {
            throw new IllegalStateException();
        }

        int depth = 1;

        while(depth != 0)
        {
            switch(parser.next())
            {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;

                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    /**
     * Método que pede o ficheiro áudio de uma música pelo seu identificador e o define na música
     * (setMediaUrl); uma música sem ficheiro (SOUND_FILE vazio) fica sem URL.
     * 
     * @param song Música com identificador
     * @return A mesma música
     */
    public static LastPlayedSong fillSoundFile(LastPlayedSong song) throws IOException, XmlPullParserException
    {
        InputStream is = openConnection(String.format("http://www.radio.example/webservices/songs.asmx/GetSongSoundFile?song_id=%d", song.getSongId()));

        try
        {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(is, null);
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, namespace, "SongSound");

            while(parser.next() != XmlPullParser.END_TAG)
            {
                if(parser.getEventType() != XmlPullParser.START_TAG)
                {
                    continue;
                }

                if(parser.getName().equals("SOUND_FILE") == true)
                {
                    String file = readText(parser);
                    parser.require(XmlPullParser.END_TAG, namespace, "SOUND_FILE");

                    if(file.length() > 0)
                    {
                        song.setMediaUrl(file);
                    }
                }
                else
                {
                    skipElement(parser);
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
