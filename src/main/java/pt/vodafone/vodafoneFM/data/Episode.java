package pt.vodafone.vodafoneFM.data;

import java.util.Date;

/**
 * Informação sobre um episódio associado a um programa de música.
 */
public class Episode
{
    /**
     * date, audioUrl and title stay null until set, so their getters can return null.
     */
    private int id;
    private Date date = null;
    private String audioUrl = null;
    private String title = null;

    /**
     * Constructor vazio.
     */
    public Episode()
    {
        // método propositadamente vazio
    }
    
    /**
     * Método que devolve a data associada à criação de um episódio de um programa.
     */
    public Date getDate()
    {
        return date;
    }

    /**
     * Método que define o identificador do episódio de um programa de música.
     * 
     * @param i Identificador do episódio de um programa de música
     */
    public void setId(int value)
    {
        id = value;
    }

    /**
     * Método que define URL associado ao suporte multimédia de um determinado episódio.
     * 
     * @param value URL associado ao suporte multimédia de um determinado episódio.
     */
    public void setAudioUrl(String value)
    {
        // value must not be null. A .m4a ending is kept in any case; a lowercase .mp3 is swapped,
        // e.g. "ep.mp3" becomes "ep.m4a"; any other value gets ".m4a" appended, e.g. "ep" becomes
        // "ep.m4a".
        if(value.toLowerCase().endsWith(".m4a"))
        {
            audioUrl = value;
        }
        else if(value.endsWith(".mp3"))
        {
            // String.replace swaps every ".mp3" in the URL, not only the ending.
            audioUrl = value.replace(".mp3", ".m4a");
        }
        else
        {
            audioUrl = value + ".m4a";
        }
    }

    /**
     * Método que define a data associada à criação de um episódio de um programa.
     * 
     * @param value Data associada à criação de um episódio de um programa.
     */
    public void setDate(Date value)
    {
        date = value;
    }

    /**
     * Método que devolve o URL associado à execução do suporte multimédia de um determinado episódio.
     */
    public String getAudioUrl()
    {
        return audioUrl;
    }

    /**
     * Método que define um título para um episódio associado a um programa de música.
     * 
     * @param value Título para um episódio associado a um programa de música.
     */
    public void setTitle(String value)
    {
        title = value;
    }

    /**
     * Método que devolve o título de um episódio.
     * 
     * @return Título de um episódio
     */
    public String getTitle()
    {
        return title;
    }
}
