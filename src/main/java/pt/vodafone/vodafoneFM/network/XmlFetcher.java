/*
 * Provides shared plumbing for reading XML web service replies. openConnection makes the GET
 * request, newParser checks the root element, and the static read and skip helpers move the pull
 * parser one element at a time, each leaving it on that element's end tag. loadList drives a whole
 * list: it walks the root's children and hands each item element to parseItem, which asks the
 * subclass for a new object (newItem) and for each field (readField). It checks the owning
 * AsyncTask for cancellation before every child. Because the helpers are static, SongSoundFetcher
 * uses them without a task.
 */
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

/**
 * Classe base dos fetchers que obtêm uma lista XML: ligação, parsing da lista e leitura de elementos.
 */
abstract class XmlFetcher<T>
{
    /**
     * A null namespace makes every require call match the name in any namespace.
     */
    static final String namespace = null;

    /**
     * Polled by loadList, so it must not be null: isCancelled is called on it without a check.
     */
    private final AsyncTask task;

    /**
     * Constructor.
     * 
     * @param task Tarefa assíncrona usada para verificar o cancelamento da descarga
     */
    XmlFetcher(AsyncTask task)
    {
        this.task = task;
    }

    /**
     * Método que estabelece uma ligação.
     * 
     * @param link Informação sobre uma ligação
     */
    static InputStream openConnection(String link) throws IOException
    {
        URL url = new URL(link);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // The connection waits up to 15 s to connect and up to 10 s for each read before failing
        // with an IOException.
        connection.setReadTimeout(10000 /* milliseconds */);
        connection.setConnectTimeout(15000 /* milliseconds */);
        connection.setRequestMethod("GET");
        connection.setRequestProperty("User-Agent", "Apache-HTTPClient/Unavailable (Java 1.4)");
        connection.setRequestProperty("Accept", "*/*");
        connection.setDoInput(true);
        connection.connect();

        // For an error status such as 404 this throws IOException instead of returning the body;
        // the caller owns the returned stream and must close it.
        return connection.getInputStream();
    }

    /**
     * Método que cria o parser de um ficheiro XML e verifica a sua etiqueta raiz.
     */
    static XmlPullParser newParser(InputStream is, String root) throws IOException, XmlPullParserException
    {
        XmlPullParser parser = Xml.newPullParser();
        // With namespace processing off, tag names are matched as they appear, prefix included.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        // A null encoding lets the parser detect it from the stream.
        parser.setInput(is, null);
        // nextTag skips the declaration and whitespace up to the first tag; require then throws
        // XmlPullParserException unless it is a start tag named root.
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, namespace, root);

        return parser;
    }

    /**
     * Reads the text of the element whose start tag is current and leaves the parser on its end
     * tag. For <A>x</A> it returns "x". For <A></A>, next gives END_TAG at once and the result is
     * empty. If a child element comes first, the parser is left on it and the END_TAG check in
     * readElementText fails.
     */
    static String readText(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        String result = "";

        if(parser.next() == XmlPullParser.TEXT)
        {
            result = parser.getText();
            parser.nextTag();
        }

        return result;
    }

    /**
     * Checks that the parser starts on <name> and ends on </name>, so a call on the wrong element
     * fails with XmlPullParserException instead of reading it.
     */
    static String readElementText(XmlPullParser parser, String name) throws IOException, XmlPullParserException
    {
        parser.require(XmlPullParser.START_TAG, namespace, name);
        String text = readText(parser);
        parser.require(XmlPullParser.END_TAG, namespace, name);

        return text;
    }

    static int readElementInt(XmlPullParser parser, String name) throws IOException, XmlPullParserException
    {
        // An empty element gives "" and so a NumberFormatException.
        return Integer.parseInt(readElementText(parser, name));
    }

    /**
     * Skips the current element and all its content by counting depth. For <A><B/></A> the events
     * are B start (2), B end (1) and A end (0), which leaves the parser on A's end tag.
     */
    static void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException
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
     * Método que descarrega uma lista e efetua o seu parsing.
     * 
     * @param url Endereço da lista
     * @param root Etiqueta raiz da lista
     * @param itemName Etiqueta de cada elemento da lista
     * @return Lista, ou null se a tarefa foi cancelada
     */
    ArrayList<T> loadList(String url, String root, String itemName) throws IOException, XmlPullParserException
    {
        InputStream is = openConnection(url);

        try
        {
            // Cancellation is checked once the connection is open and again before each child, so
            // a cancelled task stops at the next element; the finally block still closes the
            // stream.
            if(task.isCancelled() == true)
            {
                return null;
            }

            XmlPullParser parser = newParser(is, root);
            ArrayList<T> items = new ArrayList<T>();

            // Children are consumed whole by parseItem or skipElement, so the first END_TAG seen
            // here is the root's.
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

                // Only itemName elements become items; siblings with other names are skipped with
                // their content.
                if(parser.getName().equals(itemName) == true)
                {
                    items.add(parseItem(parser));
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
     * Método que efetua o parsing de um elemento da lista, campo a campo.
     */
    private T parseItem(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        // The parser starts on the item's start tag. readField must leave it on each field's end
        // tag, or this loop would stop early at that tag. Text between fields is ignored.
        T item = newItem();

        while(parser.next() != XmlPullParser.END_TAG)
        {
            if(parser.getEventType() == XmlPullParser.START_TAG)
            {
                readField(item, parser, parser.getName());
            }
        }

        return item;
    }

    /**
     * Must return a new instance on each call, or every list entry would be the same object.
     */
    abstract T newItem();

    /**
     * Método que lê um campo de um elemento da lista; um campo desconhecido é saltado (skipElement).
     */
    abstract void readField(T item, XmlPullParser parser, String tagName) throws IOException, XmlPullParserException;
}
