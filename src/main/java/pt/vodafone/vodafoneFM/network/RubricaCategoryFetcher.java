/*
 * Fills Options objects from the station's programme list through XmlFetcher, twenty per page,
 * reading RubricaCategory elements under RubricaCategories.
 */
package pt.vodafone.vodafoneFM.network;

import android.os.AsyncTask;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import pt.vodafone.vodafoneFM.data.Options;

/**
 * Classe que obtém a lista de programas (categorias de rubricas) da estação.
 */
public class RubricaCategoryFetcher extends XmlFetcher<Options>
{
    /**
     * Constructor.
     * 
     * @param task Tarefa assíncrona usada para verificar o cancelamento da descarga
     */
    public RubricaCategoryFetcher(AsyncTask task)
    {
        super(task);
    }

    @Override
    Options newItem()
    {
        return new Options();
    }

    /**
     * Método que efetua o parsing de um campo de um programa: índice (RC_ID), nome (RC_NAME), horário
     * (RC_SCHEDULE), descrição em HTML (RC_DESCRIPTION) e imagem (RC_IMAGE).
     */
    @Override
    void readField(Options category, XmlPullParser parser, String tagName) throws IOException, XmlPullParserException
    {
        // RC_SCHEDULE is stored through setTitle, RC_DESCRIPTION through setUrl and RC_IMAGE
        // through setValue; unknown tags are skipped whole.
        switch(tagName)
        {
            case "RC_ID":
                // RC_ID is read as an int, and RubricaFetcher.loadRubricas expects this value as
                // programmeIndex.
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

    /**
     * Método que devolve uma página de 20 programas da estação.
     * 
     * @param startLine Primeira linha a obter (a partir de 1)
     * @return Lista de programas, ou null se a tarefa foi cancelada
     */
    public ArrayList<Options> loadRubricaCategories(int startLine) throws IOException, XmlPullParserException
    {
        return loadList(String.format("http://www.radio.example/webservices/rubricas.asmx/GetRubricaCategories?fk_site_id=14&start_line=%d&end_line=%d", startLine, startLine + 19), "RubricaCategories", "RubricaCategory");
    }
}
