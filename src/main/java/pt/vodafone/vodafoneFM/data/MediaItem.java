package pt.vodafone.vodafoneFM.data;

/**
 * Informação sobre conteúdos multimédia.
 */
public class MediaItem
{
    /**
     * No initializer, so id is 0 until setId is called.
     */
    private int id;
    /**
     * String fields start as "" and numbers as 0, so getters return "" rather than null until set;
     * setters other than setUrl will store a null they are given.
     */
    private String title = "";
    private String artist = "";
    private String imageUrl = "";
    /**
     * Defaults to 0; no range is checked.
     */
    private int position = 0;
    /**
     * duration and length are set separately; nothing here keeps them equal.
     */
    private int duration = 0;
    private int rating = 0;
    private int length = 0;
    private String url = "";
    /**
     * featured and live are independent flags, so both can be true at once.
     */
    private boolean featured = false;
    private boolean live = false;

    /**
     * Constructor vazio
     */
    public MediaItem()
    {
        // método propositadamente vazio
    }

    /**
     * Método que devolve o identificador do ficheiro multimédia
     */
    public int getId()
    {
        return id;
    }

    /**
     * Método que define o identificador do ficheiro multimédia.
     * 
     * @param i Identificador do ficheiro multimédia
     */
    public void setId(int value)
    {
        id = value;
    }

    /**
     * Método que define o título associado ao ficheiro multimédia.
     * 
     * @param value Título associado ao ficheiro multimédia
     */
    public void setTitle(String value)
    {
        title = value;
    }

    /**
     * Método que define um estado para indicar se o ficheiro multimédia foi ou não destacado.
     * 
     * @param value Estado para indicar se o ficheiro multimédia foi ou não destacado
     */
    public void setFeatured(boolean value)
    {
        featured = value;
    }

    /**
     * Método que devolve o título associado ao ficheiro multimédia.
     */
    public String getTitle()
    {
        return title;
    }

    /**
     * Método que define uma posição para o ficheiro multimédia.
     * 
     * @param value Posição para o ficheiro multimédia
     */
    public void setPosition(int value)
    {
        position = value;
    }

    /**
     * Método que define o grupo de intérpretes do ficheiro multimédia
     * 
     * @param value Grupo de intérpretes do ficheiro multimédia
     */
    public void setArtist(String value)
    {
        artist = value;
    }

    /**
     * Método que define um estado para indicar se está a decorrer o ficheiro multimédia.
     * 
     * @param value Estado para indicar se o ficheiro multimédia está a ser executado
     */
    public void setLive(boolean value)
    {
        live = value;
    }

    /**
     * Método que devolve o grupo de intérpretes do ficheiro multimédia.
     * 
     * @return Grupo de intérpretes do ficheiro multimédia
     */
    public String getArtist()
    {
        return artist;
    }

    /**
     * Método que define o tempo de duração do ficheiro multimédia.
     * 
     * @param value Tempo de duração do ficheiro multimédia
     */
    public void setDuration(int value)
    {
        duration = value;
    }

    /**
     * Método que define um URL da imagem associado ao ficheiro multimédia.
     * 
     * @param value URL da imagem associado ao ficheiro multimédia
     */
    public void setImageUrl(String value)
    {
        imageUrl = value;
    }

    /**
     * Método que devolve o URL associado à imagem relativa ao ficheiro multimédia.
     */
    public String getImageUrl()
    {
        return imageUrl;
    }

    /**
     * Método que define uma pontuação de classificação para o ficheiro multimédia.
     * 
     * @param value Pontuação de classificação para o ficheiro multimédia
     */
    public void setRating(int value)
    {
        // Any int is accepted; no range is enforced here.
        rating = value;
    }

    /**
     * Método que define o URL associado ao ficheiro multimédia.
     * 
     * @param value URL associado ao ficheiro multimédia
     */
    public void setUrl(String value)
    {
        // value must not be null. A .mp4 ending is kept in any case; a lowercase .mp3 is swapped,
        // e.g. "song.mp3" becomes "song.mp4"; every other ending, including .wma or ".MP3", gets
        // ".mp4" appended, e.g. "song.wma" becomes "song.wma.mp4".
        if(value.toLowerCase().endsWith(".mp4"))
        {
            url = value;
        }
        else if(value.endsWith(".mp3"))
        {
            // String.replace swaps every ".mp3" occurrence, not only the ending.
            url = value.replace(".mp3", ".mp4");
        }
        else
        {
            url = value + ".mp4";
        }
    }

    /**
     * Método que devolve a URL associada ao ficheiro multimédia.
     * 
     * @return URL associada ao ficheiro multimédia
     */
    public String getUrl()
    {
        return url;
    }

    /**
     * Método que define um tempo de duração para o ficheiro multimédia.
     * 
     * @param value Tempo de duração para o ficheiro multimédia
     */
    public void setLength(int value)
    {
        length = value;
    }

    /**
     * Método que devolve um estado para indicar se o o ficheiro multimédia foi ou não destacado.
     * 
     * @return Estado para indicar se o ficheiro multimédia foi ou não destacado
     */
    public boolean isFeatured()
    {
        return featured;
    }

    /**
     * Método que devolve um estado para indicar se o ficheiro multimédia está ou não a ser executado.
     * 
     * @return Estado para indicar se o ficheiro multimédia está ou não a ser executado
     */
    public boolean isLive()
    {
        return live;
    }
}
