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

import pt.vodafone.vodafoneFM.data.Program;
import pt.vodafone.vodafoneFM.utils.ParseUtils;

/**
 * Classe que obtém a lista de vídeos da estação.
 */
public class VideoListFetcher
{
    private static final String namespace = null;

    private InputStream connectionStream = null;
    private final AsyncTask task;

    /**
     * Constructor.
     * 
     * @param task Tarefa assíncrona usada para verificar o cancelamento da descarga
     */
    public VideoListFetcher(AsyncTask task)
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
     * Método que efetua o parsing da lista de vídeos.
     * 
     * @param is Conteúdo de um determinado ficheiro XML
     * @return Lista, ou null se a tarefa foi cancelada
     */
    private ArrayList<Program> parseStream(InputStream is) throws IOException, XmlPullParserException
    {
        try
        {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(is, null);
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, namespace, "Videos");

            ArrayList<Program> items = new ArrayList<Program>();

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

                if(parser.getName().equals("Video") == true)
                {
                    items.add(parseVideo(parser));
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
     * Método que efetua o parsing de um vídeo: VIDEO_TYPE 1 (ficheiro, NAME com o caminho da imagem e URL com
     * o ficheiro) ou 2 (YouTube, URL com o identificador do vídeo).
     */
    private Program parseVideo(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        parser.require(XmlPullParser.START_TAG, namespace, "Video");

        Program program = new Program();

        while(parser.next() != XmlPullParser.END_TAG)
        {
            if(parser.getEventType() != XmlPullParser.START_TAG)
            {
                continue;
            }

            String tagName = parser.getName();

            switch(tagName)
            {
                case "VIDEO_ID":
                    program.setId(readElementInt(parser, tagName));
                    break;

                case "VIDEO_DATE":
                    program.setDate(ParseUtils.parseDate(readElementText(parser, tagName), null));
                    break;

                case "DESCRIPTION":
                    program.setDescription(readElementText(parser, tagName));
                    break;

                case "VIDEO_TYPE":
                    program.setDuration(readElementInt(parser, tagName));
                    break;

                case "NAME":
                    program.setName(readElementText(parser, tagName));
                    break;

                case "URL":
                    program.setUrl(readElementText(parser, tagName));
                    break;

                case "IMAGE_URL":
                    program.setImageUrl(readElementText(parser, tagName));
                    break;

                default:
                    skipElement(parser);
                    break;
            }
        }

        return program;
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
     * Método que devolve uma página de 20 vídeos da estação.
     * 
     * @param startLine Primeira linha a obter (a partir de 1)
     * @return Lista de vídeos, ou null se a tarefa foi cancelada
     */
    public ArrayList<Program> loadVideos(int startLine) throws IOException, XmlPullParserException
    {
        try
        {
            String url = String.format("http://www.radio.example/webservices/videos.asmx/GetVideos?fk_site_id=14&start_line=%d&end_line=%d", startLine, startLine + 19);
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
