/*
 * Loads one page of station videos as Program objects. loadVideos builds the paged request URL and
 * hands it to the inherited loadList. loadList creates one Program per Video element through
 * newItem and fills it field by field through readField. A cancelled task makes the page come back
 * as null.
 */
package pt.vodafone.vodafoneFM.network;

import android.os.AsyncTask;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import pt.vodafone.vodafoneFM.data.Program;
import pt.vodafone.vodafoneFM.utils.ParseUtils;

/**
 * Classe que obtém a lista de vídeos da estação.
 */
public class VideoListFetcher extends XmlFetcher<Program>
{
    /**
     * Constructor.
     * 
     * @param task Tarefa assíncrona usada para verificar o cancelamento da descarga
     */
    public VideoListFetcher(AsyncTask task)
    {
        super(task);
    }

    /**
     * Called by XmlFetcher.parseItem once per Video element, so each item starts as a fresh
     * Program.
     */
    @Override
    Program newItem()
    {
        return new Program();
    }

    /**
     * Método que efetua o parsing de um campo de um vídeo: VIDEO_TYPE 1 (ficheiro, NAME com o caminho da imagem
     * e URL com o ficheiro) ou 2 (YouTube, URL com o identificador do vídeo).
     */
    @Override
    void readField(Program program, XmlPullParser parser, String tagName) throws IOException, XmlPullParserException
    {
        // Every case must consume its element through the end tag, as the read and skip helpers
        // do, because parseItem stops at the first END_TAG it meets.
        switch(tagName)
        {
            case "VIDEO_ID":
                // readElementInt throws NumberFormatException on an empty or non-numeric value.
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

            // Any other tag is skipped with all its children, so extra fields in the feed do not
            // break parsing.
            default:
                skipElement(parser);
                break;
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
        // A page spans 20 rows with end_line inclusive: startLine 1 asks for rows 1 to 20, and
        // startLine 21 for rows 21 to 40.
        return loadList(String.format("http://www.radio.example/webservices/videos.asmx/GetVideos?fk_site_id=14&start_line=%d&end_line=%d", startLine, startLine + 19), "Videos", "Video");
    }
}
