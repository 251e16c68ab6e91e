/*
 * Fills Episode objects for one programme through XmlFetcher, reading Rubrica elements under
 * Rubricas, twenty per page. programmeIndex is the RC_ID that RubricaCategoryFetcher reads.
 */
package pt.vodafone.vodafoneFM.network;

import android.os.AsyncTask;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import pt.vodafone.vodafoneFM.data.Episode;
import pt.vodafone.vodafoneFM.utils.ParseUtils;

/**
 * Classe que obtém os episódios (rubricas) de um programa da estação.
 */
public class RubricaFetcher extends XmlFetcher<Episode>
{
    /**
     * Constructor.
     * 
     * @param task Tarefa assíncrona usada para verificar o cancelamento da descarga
     */
    public RubricaFetcher(AsyncTask task)
    {
        super(task);
    }

    @Override
    Episode newItem()
    {
        return new Episode();
    }

    /**
     * Método que efetua o parsing de um campo de um episódio: identificador (R_ID), data (R_DATE), título em
     * HTML (R_TITLE) e ficheiro áudio (R_AUDIO_FILE).
     */
    @Override
    void readField(Episode episode, XmlPullParser parser, String tagName) throws IOException, XmlPullParserException
    {
        switch(tagName)
        {
            case "R_ID":
                episode.setId(readElementInt(parser, tagName));
                break;

            case "R_DATE":
                // The date text goes to ParseUtils.parseDate with null as the second argument;
                // that method decides what a malformed date becomes.
                episode.setDate(ParseUtils.parseDate(readElementText(parser, tagName), null));
                break;

            case "R_TITLE":
                episode.setTitle(readElementText(parser, tagName));
                break;

            case "R_AUDIO_FILE":
                // Only the id, date, title and audio file are kept; the default branch skips every
                // other tag.
                episode.setAudioUrl(readElementText(parser, tagName));
                break;

            default:
                skipElement(parser);
                break;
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
        return loadList(String.format("http://www.radio.example/webservices/rubricas.asmx/GetRubricas?rc_id=%d&start_line=%d&end_line=%d", programmeIndex, startLine, startLine + 19), "Rubricas", "Rubrica");
    }
}
