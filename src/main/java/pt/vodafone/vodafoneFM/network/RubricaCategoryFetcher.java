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

import pt.vodafone.vodafoneFM.data.Options;

/**
 * Classe que obtém a lista de programas (categorias de rubricas) da estação.
 */
public class RubricaCategoryFetcher
{
    private static final String namespace = null;

    private InputStream connectionStream = null;
    private final AsyncTask task;

    /**
     * Constructor.
     * 
     * @param task Tarefa assíncrona usada para verificar o cancelamento da descarga
     */
    public RubricaCategoryFetcher(AsyncTask task)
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
     * Método que efetua o parsing da lista de programas.
     * 
     * @param is Conteúdo de um determinado ficheiro XML
     * @return Lista de programas, ou null se a tarefa foi cancelada
     */
    private ArrayList<Options> parseStream(InputStream is) throws IOException, XmlPullParserException
    {
        try
        {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(is, null);
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, namespace, "RubricaCategories");

            ArrayList<Options> categories = new ArrayList<Options>();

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

                if(parser.getName().equals("RubricaCategory") == true)
                {
                    categories.add(parseCategory(parser));
                }
                else
                {
                    skipElement(parser);
                }
            }

            return categories;
        }
        finally
        {
            is.close();
        }
    }

    /**
     * Método que efetua o parsing de um programa: índice (RC_ID), nome (RC_NAME), horário (RC_SCHEDULE),
     * descrição em HTML (RC_DESCRIPTION) e imagem (RC_IMAGE).
     */
    private Options parseCategory(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        parser.require(XmlPullParser.START_TAG, namespace, "RubricaCategory");

        Options category = new Options();

        while(parser.next() != XmlPullParser.END_TAG)
        {
            if(parser.getEventType() != XmlPullParser.START_TAG)
            {
                continue;
            }

            String tagName = parser.getName();

            switch(tagName)
            {
                case "RC_ID":
                    category.setIndex(readElementInt(parser, tagName));
                    break;

                case "RC_NAME":
                    category.setName(readElementText(parser, tagName));
                    break;

                case "RC_SCHEDULE":
                    category.setTitle(readElementText(parser, tagName));
                    break;

                case "RC_DESCRIPTION":
                    category.setUrl(readElementText(parser, tagName));
                    break;

                case "RC_IMAGE":
                    category.setValue(readElementText(parser, tagName));
                    break;

                default:
                    skipElement(parser);
                    break;
            }
        }

        return category;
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
     * Método que devolve uma página de 20 programas da estação.
     * 
     * @param startLine Primeira linha a obter (a partir de 1)
     * @return Lista de programas, ou null se a tarefa foi cancelada
     */
    public ArrayList<Options> loadRubricaCategories(int startLine) throws IOException, XmlPullParserException
    {
        try
        {
            String url = String.format("http://www.radio.example/webservices/rubricas.asmx/GetRubricaCategories?fk_site_id=14&start_line=%d&end_line=%d", startLine, startLine + 19);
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
