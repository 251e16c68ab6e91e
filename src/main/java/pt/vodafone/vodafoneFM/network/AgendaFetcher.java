package pt.vodafone.vodafoneFM.network;

import android.os.AsyncTask;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import pt.vodafone.vodafoneFM.data.Agenda;
import pt.vodafone.vodafoneFM.data.AgendaDetail;
import pt.vodafone.vodafoneFM.utils.ParseUtils;

/**
 * Classe que contém a informação relativa à obtenção de detalhes sobre um agendamento.
 */
public class AgendaFetcher
{
    /**
     * A null namespace makes parser.require skip the namespace check and match on the element name
     * only.
     */
    private static final String namespace = null;

    /**
     * Kept as a field so fetchAgendas can close it in finally even when parsing throws.
     */
    private InputStream connectionStream = null;
    /**
     * Polled between XML events; once cancelled, the parsing methods return null instead of
     * partial data.
     */
    private final AsyncTask task;
    
    /**
     * Constructor.
     * 
     * @param task Tarefa assíncrona usada para verificar o cancelamento da descarga
     */
    public AgendaFetcher(AsyncTask task)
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
        // Reads time out after 10 s and connecting after 15 s, each throwing
        // SocketTimeoutException to the caller.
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
        // Expects the parser on <name> and leaves it on </name>. An empty element gives ""; a
        // child element inside makes the second require throw.
        parser.require(XmlPullParser.START_TAG, namespace, name);
        String text = readText(parser);
        parser.require(XmlPullParser.END_TAG, namespace, name);

        return text;
    }

    /**
     * Método que efetua o parsing de um determinado ficheiro XML.
     * 
     * @param is Conteúdo de um determinado ficheiro XML
     * @return Informação dos agendamentos a partir de um ficheiro XML
     */
    private ArrayList<Agenda> parseStream(InputStream is) throws IOException, XmlPullParserException
    {
        try
        {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser detect it from the document; with namespace
            // processing off, tags match by their plain names.
            parser.setInput(is, null);
            // Moves past the prolog to the root element, which parseAgendas requires to be
            // <Agendas>.
            parser.nextTag();
            return parseAgendas(parser);
        }
        finally
        {
            // Closed here on every outcome of parsing.
            is.close();
        }
    }

    /**
     * Método que efetua o parsing sobre um parser de um ficheiro XML
     * que contém informação sobre os agendamentos de eventos da estação ('Agenda').
     * 
     * @param parser Parser de um ficheiro XML
     * @return Agendamento de eventos da estação a partir de um ficheiro XML
     */
    private ArrayList<Agenda> parseAgendas(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        ArrayList<Agenda> agendas = new ArrayList<Agenda>();
        String tagName = null;

        parser.require(XmlPullParser.START_TAG, namespace, "Agendas");

        // Runs until the root's END_TAG. parseAgenda and skipElement each stop on the END_TAG of
        // the element they consumed, so nested closing tags do not end this loop, unless a
        // cancellation stops parseAgenda early; that case is caught after the loop.
        while(parser.next() != XmlPullParser.END_TAG)
        {
            if(task.isCancelled() == true)
            {
                // Cancellation discards the whole list, not just the unfinished entry.
                agendas = null;
                break;
            }
            
            if(parser.getEventType() != XmlPullParser.START_TAG)
            {
                continue;
            }

            tagName = parser.getName();

            // Agenda
            if(tagName.equals("Agenda") == true)
            {
                agendas.add(parseAgenda(parser));
            }
            else
            {
                // Unknown children of <Agendas> are skipped along with their whole subtree.
                skipElement(parser);
            }
        }

        // A cancellation inside parseAgenda returns null for that agenda, so the list is
        // discarded here too.
        return task.isCancelled() == true ? null : agendas;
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

        // Integer.parseInt throws NumberFormatException on empty or non-numeric text, which aborts
        // the whole fetch.
        return Integer.parseInt(text);
    }

    /**
     * Método que efetua o parsing sobre um parser de um ficheiro XML
     * da informação relativa ao agendamento de eventos da estação.
     * 
     * @param parser Parser de um ficheiro XML
     * @return Informação relativa ao agendamento de eventos da estação
     */
    private Agenda parseAgenda(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        String tagName = null;

        parser.require(XmlPullParser.START_TAG, namespace, "Agenda");

        // Fallback for DET_DATA_INICIO_DATA: exactly one year before the moment this agenda starts
        // being parsed.
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.add(Calendar.YEAR, -1);
        Date defaultDate = cal.getTime();
        Agenda agenda = new Agenda();

        while(parser.next() != XmlPullParser.END_TAG)
        {
            if(task.isCancelled() == true)
            {
                agenda = null;
                break;
            }
            
            if(parser.getEventType() != XmlPullParser.START_TAG)
            {
                continue;
            }

            tagName = parser.getName();

            switch(tagName)
            {
                // A_ID
                case "A_ID":
                {
                    agenda.setId(readElementInt(parser, "A_ID"));
                    break;
                }

                // AgendaDetail
                case "AgendaDetail":
                {
                    AgendaDetail detail = new AgendaDetail();
                    // Linked to its agenda before its fields are read; it joins the agenda's list
                    // only after its closing tag.
                    detail.setAgenda(agenda);

                    while(parser.next() != XmlPullParser.END_TAG)
                    {
                        if(task.isCancelled() == true)
                        {
                            // Returns null at once; the detail being read is dropped.
                            agenda = null;
                            return agenda;
                        }
                        
                        if(parser.getEventType() != XmlPullParser.START_TAG)
                        {
                            continue;
                        }

                        tagName = parser.getName();

                        switch(tagName)
                        {
                            // DET_ID
                            case "DET_ID":
                            {
                                detail.setId(readElementInt(parser, "DET_ID"));
                                break;
                            }

                            // A_TITLE
                            case "A_TITLE":
                            {
                                // A_TITLE and A_TEXT sit inside <AgendaDetail> but set the agenda,
                                // so a later detail overwrites the values from an earlier one.
                                agenda.setTitle(readElementText(parser, "A_TITLE"));
                                break;
                            }

                            // A_TEXT
                            case "A_TEXT":
                            {
                                agenda.setText(readElementText(parser, "A_TEXT"));
                                break;
                            }

                            // DET_LOCALIDADE
                            case "DET_LOCALIDADE":
                            {
                                detail.setLocation(readElementText(parser, "DET_LOCALIDADE"));
                                break;
                            }

                            // DET_DATA_INICIO_DATA
                            case "DET_DATA_INICIO_DATA":
                            {
                                // A trailing ":00.0000000" is cut to ":00", e.g.
                                // "20:30:00.0000000" becomes "20:30:00"; only seconds of 00 lose
                                // their fraction. defaultDate is passed as the fallback.
                                Date date = ParseUtils.parseDate(readElementText(parser, "DET_DATA_INICIO_DATA").replace(":00.0000000", ":00"), defaultDate);
                                detail.setDate(date);
                                break;
                            }

                            // DET_RECINTO
                            case "DET_RECINTO":
                            {
                                detail.setVenue(readElementText(parser, "DET_RECINTO"));
                                break;
                            }

                            // AGENDA_TYPE_ID
                            case "AGENDA_TYPE_ID":
                            {
                                detail.setTypeId(readElementInt(parser, "AGENDA_TYPE_ID"));
                                break;
                            }

                            // AGENDA_TYPE_NAME
                            case "AGENDA_TYPE_NAME":
                            {
                                detail.setTypeName(readElementText(parser, "AGENDA_TYPE_NAME"));
                                break;
                            }

                            // ALINHAMENTO
                            case "ALINHAMENTO":
                            {
                                detail.setAlignment(readElementText(parser, "ALINHAMENTO"));
                                break;
                            }

                            // DESCRIPTION
                            case "DESCRIPTION":
                            {
                                detail.setDescription(readElementText(parser, "DESCRIPTION"));
                                break;
                            }

                            // HP_IMAGE_FILENAME
                            case "HP_IMAGE_FILENAME":
                            {
                                detail.setImageFilename(readElementText(parser, "HP_IMAGE_FILENAME"));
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

                    // Added even when none of its elements were recognised, leaving id 0 and null
                    // fields.
                    agenda.addDetail(detail);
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

        return agenda;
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

        // Only text right after the start tag is read; an empty element returns "" with the parser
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

        // Counts open tags: for <a><b/></a> depth goes 1, 2, 1, 0 and stops on </a>, so the
        // caller's next() moves past it.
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
     * Método que obtem informação sobre os agendamentos de eventos da estação a partir de um ficheiro XML.
     * 
     * @return Agendamento de eventos da estação a partir de um ficheiro XML
     */
    public ArrayList<Agenda> fetchAgendas() throws IOException, XmlPullParserException
    {
        try
        {
            // Open connection
            String url = String.format("http://www.radio.example/webservices/agenda.asmx/GetAgenda?fk_site_id=%d&agenda_type=%d&start_line=%d&end_line=%d", 14, 0, 0, 0);            
            // All query values are fixed; start_line and end_line are both 0.
            connectionStream = openConnection(url);

            // Checked once after connecting, before any parsing starts.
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
                // Also reached after a cancel or a failed parse; parseStream may already have
                // closed this stream.
                connectionStream.close();
            }
        }
    }
}
