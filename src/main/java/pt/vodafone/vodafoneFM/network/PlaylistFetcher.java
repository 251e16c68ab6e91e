package pt.vodafone.vodafoneFM.network;

import android.os.AsyncTask;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.net.URLEncoder;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import pt.vodafone.vodafoneFM.data.MediaItem;
import pt.vodafone.vodafoneFM.utils.ParseUtils;

/**
 * Classe que obtém a playlist de um utilizador e envia os seus votos.
 */
public class PlaylistFetcher
{
    private static final String namespace = null;

    private InputStream connectionStream = null;
    private final AsyncTask task;

    /**
     * Constructor.
     * 
     * @param task Tarefa assíncrona usada para verificar o cancelamento da descarga
     */
    public PlaylistFetcher(AsyncTask task)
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
        connection.setReadTimeout(10000 /* milliseconds */);
        connection.setConnectTimeout(15000 /* milliseconds */);
        connection.setRequestMethod("GET");
        connection.setRequestProperty("User-Agent", "Apache-HTTPClient/Unavailable (Java 1.4)");
        connection.setRequestProperty("Accept", "*/*");
        connection.setDoInput(true);
        connection.connect();

        return connection.getInputStream();
    }

    private String readElementText(XmlPullParser parser, String name) throws IOException, XmlPullParserException
    {
        parser.require(XmlPullParser.START_TAG, namespace, name);
        String text = readText(parser);
        parser.require(XmlPullParser.END_TAG, namespace, name);

        return text;
    }

    private int readElementInt(XmlPullParser parser, String name) throws IOException, XmlPullParserException
    {
        return Integer.parseInt(readElementText(parser, name));
    }

    /**
     * Método que efetua o parsing da playlist.
     * 
     * @param is Conteúdo de um determinado ficheiro XML
     * @return Lista, ou null se a tarefa foi cancelada
     */
    private ArrayList<MediaItem> parseStream(InputStream is) throws IOException, XmlPullParserException
    {
        try
        {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(is, null);
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, namespace, "Playlist");

            ArrayList<MediaItem> items = new ArrayList<MediaItem>();

            while(parser.next() != XmlPullParser.END_TAG)
            {
                if(task.isCancelled() == true)
                {
                    return null;
                }

                if(parser.getEventType() != XmlPullParser.START_TAG)
                {
                    continue;
                }

                if(parser.getName().equals("PlaylistSong") == true)
                {
                    items.add(parseSong(parser));
                }
                else
                {
                    skipElement(parser);
                }
            }

            return items;
        }
        finally
        {
            is.close();
        }
    }

    /**
     * Método que efetua o parsing de uma música da playlist; LIKED e DISLIKED ("1" / "0") indicam o voto do
     * utilizador.
     */
    private MediaItem parseSong(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        parser.require(XmlPullParser.START_TAG, namespace, "PlaylistSong");

        MediaItem mediaItem = new MediaItem();

        while(parser.next() != XmlPullParser.END_TAG)
        {
            if(parser.getEventType() != XmlPullParser.START_TAG)
            {
                continue;
            }

            String tagName = parser.getName();

            switch(tagName)
            {
                case "SONG_ID":
                    mediaItem.setId(readElementInt(parser, tagName));
                    break;

                case "POSITION":
                    mediaItem.setPosition(readElementInt(parser, tagName));
                    break;

                case "TITLE_NAME":
                    mediaItem.setTitle(readElementText(parser, tagName));
                    break;

                case "ARTIST_NAME":
                    mediaItem.setArtist(readElementText(parser, tagName));
                    break;

                case "ALBUM_IMAGE":
                    mediaItem.setImageUrl(readElementText(parser, tagName));
                    break;

                case "SOUND_FILE":
                    mediaItem.setUrl(readElementText(parser, tagName));
                    break;

                case "DURATION":
                    mediaItem.setDuration(readElementInt(parser, tagName));
                    break;

                case "LENGTH":
                    mediaItem.setLength(readElementInt(parser, tagName));
                    break;

                case "RATING":
                    mediaItem.setRating(readElementInt(parser, tagName));
                    break;

                case "LIKED":
                    mediaItem.setFeatured(ParseUtils.parseBoolean(readElementText(parser, tagName)));
                    break;

                case "DISLIKED":
                    mediaItem.setLive(ParseUtils.parseBoolean(readElementText(parser, tagName)));
                    break;

                default:
                    skipElement(parser);
                    break;
            }
        }

        return mediaItem;
    }

    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        String result = "";

        if(parser.next() == XmlPullParser.TEXT)
        {
            result = parser.getText();
            parser.nextTag();
        }

        return result;
    }

    private void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException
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
     * Método que devolve a playlist associada ao hash do telefone (vazio: a playlist da estação).
     * 
     * @param phoneHash Hash do telefone do utilizador
     * @return Playlist, ou null se a tarefa foi cancelada
     */
    public ArrayList<MediaItem> loadPlaylist(String phoneHash) throws IOException, XmlPullParserException
    {
        try
        {
            String url = String.format("http://www.radio.example/webservices/playlist.asmx/GetPlaylist?phone_hash=%s", URLEncoder.encode(phoneHash, "UTF-8"));
            connectionStream = openConnection(url);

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
                connectionStream.close();
            }
        }
    }

    /**
     * Método que envia o voto de um utilizador numa música; uma falha da ligação só é registada.
     * 
     * @param songId Identificador da música
     * @param vote 1 gosto, 0 não gosto
     * @param token Token de acesso do utilizador
     */
    public static void voteSong(int songId, int vote, String token)
    {
        try
        {
            String url = String.format("http://www.radio.example/webservices/playlist.asmx/VoteSong?song_id=%d&vote=%d&token=%s", songId, vote, URLEncoder.encode(token, "UTF-8"));
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setReadTimeout(10000 /* milliseconds */);
            connection.setConnectTimeout(15000 /* milliseconds */);
            connection.setRequestProperty("User-Agent", "Apache-HTTPClient/Unavailable (Java 1.4)");
            connection.getInputStream().close();
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
    }
}
