package pt.vodafone.vodafoneFM.network;

import android.os.AsyncTask;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import pt.vodafone.vodafoneFM.data.Episode;
import pt.vodafone.vodafoneFM.utils.ParseUtils;

/**
 * Classe que obtém os episódios (rubricas) de um programa da estação.
 */
public class RubricaFetcher
{
    private static final String namespace = null;

    private InputStream connectionStream = null;
    private final AsyncTask task;

    /**
     * Constructor.
     * 
     * @param task Tarefa assíncrona usada para verificar o cancelamento da descarga
     */
    public RubricaFetcher(AsyncTask task)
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
     * Método que efetua o parsing da lista de episódios.
     * 
     * @param is Conteúdo de um determinado ficheiro XML
     * @return Lista, ou null se a tarefa foi cancelada
     */
    private ArrayList<Episode> parseStream(InputStream is) throws IOException, XmlPullParserException
    {
        try
        {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(is, null);
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, namespace, "Rubricas");

            ArrayList<Episode> items = new ArrayList<Episode>();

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

                if(parser.getName().equals("Rubrica") == true)
                {
                    items.add(parseEpisode(parser));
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
     * Método que efetua o parsing de um episódio: identificador (R_ID), data (R_DATE), título em HTML (R_TITLE)
     * e ficheiro áudio (R_AUDIO_FILE).
     */
    private Episode parseEpisode(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        parser.require(XmlPullParser.START_TAG, namespace, "Rubrica");

        Episode episode = new Episode();

        while(parser.next() != XmlPullParser.END_TAG)
        {
            if(parser.getEventType() != XmlPullParser.START_TAG)
            {
                continue;
            }

            String tagName = parser.getName();

            switch(tagName)
            {
                case "R_ID":
                    episode.setId(readElementInt(parser, tagName));
                    break;

                case "R_DATE":
                    episode.setDate(ParseUtils.parseDate(readElementText(parser, tagName), null));
                    break;

                case "R_TITLE":
                    episode.setTitle(readElementText(parser, tagName));
                    break;

                case "R_AUDIO_FILE":
                    episode.setAudioUrl(readElementText(parser, tagName));
                    break;

                default:
                    skipElement(parser);
                    break;
            }
        }

        return episode;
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
     * Método que devolve uma página de 20 episódios de um programa.
     * 
     * @param programmeIndex Índice do programa (RC_ID)
     * @param startLine Primeira linha a obter (a partir de 1)
     * @return Lista de episódios, ou null se a tarefa foi cancelada
     */
    public ArrayList<Episode> loadRubricas(int programmeIndex, int startLine) throws IOException, XmlPullParserException
    {
        try
        {
            String url = String.format("http://www.radio.example/webservices/rubricas.asmx/GetRubricas?rc_id=%d&start_line=%d&end_line=%d", programmeIndex, startLine, startLine + 19);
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
}
