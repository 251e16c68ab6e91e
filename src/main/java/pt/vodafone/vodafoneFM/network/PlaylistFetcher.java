/*
 * Adapts XmlFetcher to playlist songs: newItem supplies an empty MediaItem and readField fills it
 * one tag at a time. loadPlaylist gives loadList the request plus the Playlist and PlaylistSong
 * element names. voteSong is a separate static call that sends a vote as a plain GET and does not
 * parse the reply.
 */
package pt.vodafone.vodafoneFM.network;

import android.os.AsyncTask;

import java.io.IOException;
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
public class PlaylistFetcher extends XmlFetcher<MediaItem>
{
    /**
     * Constructor.
     * 
     * @param task Tarefa assíncrona usada para verificar o cancelamento da descarga
     */
    public PlaylistFetcher(AsyncTask task)
    {
        super(task);
    }

    @Override
    MediaItem newItem()
    {
        return new MediaItem();
    }

    /**
     * Método que efetua o parsing de um campo de uma música da playlist; LIKED e DISLIKED ("1" / "0") indicam o
     * voto do utilizador.
     */
    @Override
    void readField(MediaItem mediaItem, XmlPullParser parser, String tagName) throws IOException, XmlPullParserException
    {
        // Each case consumes its element's content; any other tag goes to skipElement, so the
        // parser stays positioned for the next sibling.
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
                // LIKED is stored through setFeatured and DISLIKED through setLive; both values go
                // through ParseUtils.parseBoolean.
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

    /**
     * Método que devolve a playlist associada ao hash do telefone (vazio: a playlist da estação).
     * 
     * @param phoneHash Hash do telefone do utilizador
     * @return Playlist, ou null se a tarefa foi cancelada
     */
    public ArrayList<MediaItem> loadPlaylist(String phoneHash) throws IOException, XmlPullParserException
    {
        // phoneHash is URL-encoded as UTF-8, so a null hash makes URLEncoder throw
        // NullPointerException.
        return loadList(String.format("http://www.radio.example/webservices/playlist.asmx/GetPlaylist?phone_hash=%s", URLEncoder.encode(phoneHash, "UTF-8")), "Playlist", "PlaylistSong");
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
            // The token is URL-encoded and the ids are written as decimals: song 42 with vote 1
            // gives song_id=42&vote=1.
            String url = String.format("http://www.radio.example/webservices/playlist.asmx/VoteSong?song_id=%d&vote=%d&token=%s", songId, vote, URLEncoder.encode(token, "UTF-8"));
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Can block for up to 15 s while connecting and 10 s per read, so it must not run on
            // the main thread.
            connection.setReadTimeout(10000 /* milliseconds */);
            connection.setConnectTimeout(15000 /* milliseconds */);
            connection.setRequestProperty("User-Agent", "Apache-HTTPClient/Unavailable (Java 1.4)");
            // Opening the input stream sends the GET and the body is never read. HttpURLConnection
            // throws IOException for error statuses, so those end up in the catch.
            connection.getInputStream().close();
        }
        catch(IOException e)
        {
            // Only IOException is caught, and that includes UnsupportedEncodingException; the
            // caller gets no signal that the vote failed.
            e.printStackTrace();
        }
    }
}
