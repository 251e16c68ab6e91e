package pt.vodafone.vodafoneFM.network;

import android.os.AsyncTask;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import pt.vodafone.vodafoneFM.data.LastPlayedSong;
import pt.vodafone.vodafoneFM.utils.ParseUtils;

/**
 * Classe que obtém informação sobre as últimas músicas tocadas na estação.
 */
public class SongFetcher
{
    /**
     * A null namespace makes require match element names in any namespace.
     */
    private static final String namespace = null;

    /**
     * Kept as a field so fetchLastPlayed can close it in finally.
     */
    private InputStream connectionStream = null;
    private final AsyncTask task;
    
    /**
     * Constructor.
     * 
     * @param task Tarefa assíncrona usada para verificar o cancelamento da descarga
     */
    public SongFetcher(AsyncTask task)
    {
        this.task = task;
    }

    /**
     * Método que estabelece uma ligação.
     * 
     * @param link Informação sobre uma ligação
     */
    private InputStream openConnection(String link) throws IOException
    {
        URL url = new URL(link);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // 10 s read and 15 s connect timeouts; expiry throws SocketTimeoutException up to the
        // caller.
        connection.setReadTimeout(10000 /* milliseconds */);
        connection.setConnectTimeout(15000 /* milliseconds */);
        connection.setRequestMethod("GET");
        connection.setRequestProperty("User-Agent", "Apache-HTTPClient/Unavailable (Java 1.4)");
        connection.setRequestProperty("Accept", "*/*");
        connection.setDoInput(true);
        connection.connect();

        return connection.getInputStream();
    }

    /**
     * Método que efetua a leitura de uma string de texto a partir de um ficheiro em formato XML.
     * 
     * @param parser Parser de um ficheiro XML
     * @param name Nome do elemento do ficheiro em formato XML
     * @return String de texto a partir de um ficheiro em formato XML
     */
    private String readElementText(XmlPullParser parser, String name) throws IOException, XmlPullParserException
    {
        // Expects <name> and leaves the parser on </name>; an empty element reads as "", and a
        // nested child makes the second require throw.
        parser.require(XmlPullParser.START_TAG, namespace, name);
        String text = readText(parser);
        parser.require(XmlPullParser.END_TAG, namespace, name);

        return text;
    }

    /**
     * Método que efetua o parsing de um determinado ficheiro XML.
     * 
     * @param is Conteúdo de um determinado ficheiro XML
     * @return Lista de músicas a partir de um ficheiro XML
     */
    private ArrayList<LastPlayedSong> parseStream(InputStream is) throws IOException, XmlPullParserException
    {
        try
        {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser detect it from the document.
            parser.setInput(is, null);
            // Moves to the root element, which parseSongs requires to be <LastPlayedSongs>.
            parser.nextTag();
            return parseSongs(parser);
        }
        finally
        {
            // Closed here whatever parseSongs does.
            is.close();
        }
    }

    /**
     * Método que efetua o parsing sobre um parser de um ficheiro XML
     * que contém informação sobre a playlist de músicas que estão a ser tocadas na estação ('LastPlayedSong').
     * 
     * @param parser Parser de um ficheiro XML
     * @return Playlist de músicas que estão a ser tocadas na estação a partir de um ficheiro XML
     */
    private ArrayList<LastPlayedSong> parseSongs(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        ArrayList<LastPlayedSong> songs = new ArrayList<LastPlayedSong>();
        String tagName = null;

        parser.require(XmlPullParser.START_TAG, namespace, "LastPlayedSongs");

        // Runs until </LastPlayedSongs>; children other than SongInfo are skipped along with their
        // subtree.
        while(parser.next() != XmlPullParser.END_TAG)
        {
            if(task.isCancelled() == true)
            {
                // Cancellation drops the whole list rather than returning the songs read so far.
                songs = null;
                break;
            }
            
            if(parser.getEventType() != XmlPullParser.START_TAG)
            {
                continue;
            }

            tagName = parser.getName();

            // SongInfo
            if(tagName.equals("SongInfo") == true)
            {
                songs.add(parseSong(parser));
            }
            else
            {
                skipElement(parser);
            }
        }

        return songs;
    }

    /**
     * Método que efetua a leitura de um valor numérico a partir de um ficheiro em formato XML.
     * 
     * @param parser Parser de um ficheiro XML
     * @param name Nome do elemento do ficheiro em formato XML
     * @return Valor numérico a partir de um ficheiro em formato XML
     */
    private int readElementInt(XmlPullParser parser, String name) throws IOException, XmlPullParserException
    {
        parser.require(XmlPullParser.START_TAG, namespace, name);
        String text = readText(parser);
        parser.require(XmlPullParser.END_TAG, namespace, name);

        // Integer.parseInt throws NumberFormatException on empty or non-numeric text, such as an
        // empty SONG_ID or HOURS, and that aborts the whole fetch.
        return Integer.parseInt(text);
    }

    /**
     * Método que efetua o parsing sobre um parser de um ficheiro XML
     * de um elemento associado a uma música.
     * 
     * @param parser Parser de um ficheiro XML
     * @return Elemento associado a uma música
     */
    private LastPlayedSong parseSong(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        String tagName = null;

        parser.require(XmlPullParser.START_TAG, namespace, "SongInfo");

        LastPlayedSong song = new LastPlayedSong();

        while(parser.next() != XmlPullParser.END_TAG)
        {
            if(task.isCancelled() == true)
            {
                song = null;
                // Returns null mid-element, leaving the parser inside <SongInfo>.
                return song;
            }
            
            if(parser.getEventType() != XmlPullParser.START_TAG)
            {
                continue;
            }

            tagName = parser.getName();

            switch(tagName)
            {
                // START_DATE
                case "START_DATE":
                {
                    // null is passed as the fallback here, where AgendaFetcher passes a date one
                    // year back.
                    Date date = ParseUtils.parseDate(readElementText(parser, "START_DATE"), null);
                    song.setStartDate(date);
                    break;
                }

                // TITLE_NAME
                case "TITLE_NAME":
                {
                    song.setTitle(readElementText(parser, "TITLE_NAME"));
                    break;
                }

                // ARTIST_NAME
                case "ARTIST_NAME":
                {
                    song.setArtist(readElementText(parser, "ARTIST_NAME"));
                    break;
                }

                // SONG_ID
                case "SONG_ID":
                {
                    song.setSongId(readElementInt(parser, "SONG_ID"));
                    break;
                }

                // ALBUM_IMAGE
                case "ALBUM_IMAGE":
                {
                    song.setAlbumImage(readElementText(parser, "ALBUM_IMAGE"));
                    break;
                }

                // HOURS
                case "HOURS":
                {
                    song.setHours(readElementInt(parser, "HOURS"));
                    break;
                }

                // TIME_PLAYED
                case "TIME_PLAYED":
                {
                    // setTimePlayed drops the part after the last colon.
                    song.setTimePlayed(readElementText(parser, "TIME_PLAYED"));
                    break;
                }

                // Default
                default:
                {
                    skipElement(parser);
                    break;
                }
            }
        }
        
        // SONG_ID 0, which is also the value when the element is absent, skips SongSoundFetcher;
        // otherwise its result replaces song.
        if(song.getSongId() != 0)
        {
            song = SongSoundFetcher.fillSoundFile(song);
        }

        return song;
    }

    /**
     * Método que efetua a leitura de um bloco de texto a partir de um parser relativo a um documento em formato XML.
     * 
     * @param parser Parser de um documento XML
     * @return Bloco de texto a partir de um parser de um determinado documento XML
     */
    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        String result = "";

        // Only text directly after the start tag counts; an empty element gives "" with the parser
        // already on its END_TAG.
        if(parser.next() == XmlPullParser.TEXT)
        {
            result = parser.getText();
            parser.nextTag();
        }

        return result;
    }

    /**
     * Método que ignora o elemento atual e todos os seus descendentes.
     * 
     * @param parser Parser de um ficheiro XML
     */
    private void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        if(parser.getEventType() != XmlPullParser.START_TAG)
        {
            throw new IllegalStateException();
        }

        // Counts nesting: for <x><y/></x> depth runs 1, 2, 1, 0 and stops on </x>.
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
     * Método que devolve o conjunto de músicas que estão a ser executadas recentemente na estação.
     * 
     * @param day Dia de execução de músicas
     * @param startLine Primeira linha a obter
     * @return Conjunto de músicas que estão a ser executadas recentemente na estação
     */
    public ArrayList<LastPlayedSong> fetchLastPlayed(int day, int startLine) throws IOException, XmlPullParserException
    {
        try
        {
            // Open connection
            String url = String.format("http://www.radio.example/webservices/now_playing_log.asmx/GetAllLastSongsPlayedOnRadioAndDayWithLimits?in_radio_id=31&in_site_id=14&in_day=%d&in_hour=all&start_line=%d&end_line=%d", day, startLine, startLine + 19);            
            connectionStream = openConnection(url);

            // Cancellation is checked once after connecting, before parsing.
            if(task.isCancelled() == true)
            {
                return null;
            }
            
            return parseStream(connectionStream);
        }
        finally
        {
            if(connectionStream != null)
            {
                // Runs after a cancel too; parseStream may already have closed this stream.
                connectionStream.close();
            }
        }
    }
}
