package pt.vodafone.vodafoneFM.data;

import java.util.Date;

/**
 * Informação sobre música.
 */
public class LastPlayedSong
{
    private Date startDate;
    private String title;
    private String artist;
    /**
     * 0 also means no SONG_ID was read; SongFetcher calls SongSoundFetcher only for ids other than
     * 0.
     */
    private int songId;
    private String timePlayed;
    /**
     * The parser reads this with Integer.parseInt, so an empty HOURS element aborts parsing
     * instead of leaving 0.
     */
    private int hours;
    private String albumImage;
    private String mediaUrl;

    /**
     * Constructor vazio
     */
    public LastPlayedSong()
    {
        // método propositadamente vazio
    }

    /**
     * Método que devolve o título associado à música.
     */
    public String getTitle()
    {
        return title;
    }

    /**
     * Método que define o identificador da música.
     * 
     * @param value Identificador da música
     */
    public void setSongId(int value)
    {
        songId = value;
    }

    /**
     * Método que define um título para a música.
     * 
     * @param value Título para a música
     */
    public void setTitle(String value)
    {
        title = value;
    }

    /**
     * Método que define uma data inicial para a música.
     * 
     * @param value Data inicial para a música
     */
    public void setStartDate(Date value)
    {
        startDate = value;
    }

    /**
     * Método que devolve o título associado ao intérprete de uma música.
     */
    public String getArtist()
    {
        return artist;
    }

    /**
     * Método que define as horas associadas a uma música.
     * 
     * @param value Horas associadas a uma música
     */
    public void setHours(int value)
    {
        hours = value;
    }

    /**
     * Método que define um intérprete para uma música.
     * 
     * @param value Intérprete para uma música
     */
    public void setArtist(String value)
    {
        artist = value;
    }

    /**
     * Método que devolve o identificador da música.
     */
    public int getSongId()
    {
        return songId;
    }

    /**
     * Método que define uma URL da imagem para uma música.
     * 
     * @param value URL da imagem para uma música
     */
    public void setAlbumImage(String value)
    {
        albumImage = value;
    }

    /**
     * Método que devolve o URL associado à imagem da música.
     */
    public String getAlbumImage()
    {
        return albumImage;
    }

    /**
     * Método que define o tempo que a música foi tocada.
     * 
     * @param value Tempo que a música foi tocada
     */
    public void setTimePlayed(String value)
    {
        timePlayed = value;

        // Remove a última componente (segundos) quando existe
        if(timePlayed != null && timePlayed.lastIndexOf(":") >= 0)
        {
            // "12:34:56" becomes "12:34" and "34:56" becomes "34"; a value without a colon, or
            // null, is kept as given.
            timePlayed = timePlayed.substring(0, timePlayed.lastIndexOf(":"));
        }
    }

    /**
     * Método que devolve o tempo da música.
     */
    public String getTimePlayed()
    {
        return timePlayed;
    }

    /**
     * Método que define uma URL de suporte multimédia para uma música.
     * 
     * @param value URL de suporte multimédia para uma música
     */
    public void setMediaUrl(String value)
    {
        // value must not be null. A .mp4 ending is matched in any case and kept; only lowercase
        // .mp3 and .wma endings are swapped, e.g. "a.mp3" becomes "a.mp4"; anything else gets
        // ".mp4" appended, e.g. "a.MP3" becomes "a.MP3.mp4".
        if(value.toLowerCase().endsWith(".mp4"))
        {
            mediaUrl = value;
        }
        else if(value.endsWith(".mp3"))
        {
            // String.replace changes every ".mp3" in the string, not only the ending.
            mediaUrl = value.replace(".mp3", ".mp4");
        }
        else if(value.endsWith(".wma"))
        {
            mediaUrl = value.replace(".wma", ".mp4");
        }
        else
        {
            mediaUrl = value + ".mp4";
        }
    }

    /**
     * Método que devolve o URL associado a suporte multimédia para a música.
     */
    public String getMediaUrl()
    {
        return mediaUrl;
    }
}
