package pt.vodafone.vodafoneFM.data;

import java.util.Date;

/**
 * Representa um programa.
 */
public class Program
{
    private int id;
    private Date date;
    private String imageUrl;
    private String description;
    private int duration;
    private String name;
    private String url;

    /**
     * Constructor vazio.
     */
	public Program()
    {
        // método propositadamente vazio
    }

    /**
     * Método que devolve o nome do programa
     * 
     * @return Nome do programa
     */
    public String getName()
    {
        // Getters for name, description and url return "" instead of null, so callers need no null
        // checks on them.
        return name != null ? name : "";
    }

    /**
     * Método que define o identificador do programa.
     * 
     * @param i Identificador do programa
     */
    public void setId(int value)
    {
        id = value;
    }

    /**
     * Método que define um nome para o programa.
     * 
     * @param value Nome para o programa
     */
    public void setName(String value)
    {
        name = value;
    }

    /**
     * Método que define uma data para o programa.
     * 
     * @param value Data para o programa
     */
    public void setDate(Date value)
    {
        date = value;
    }

    /**
     * Método que devolve uma descrição textual associada ao programa.
     * 
     * @return Descrição textual associada ao programa
     */
    public String getDescription()
    {
        return description != null ? description : "";
    }

    /**
     * Método que define uma duração ao programa.
     * 
     * @param value Duração ao programa
     */
    public void setDuration(int value)
    {
        // Any int is stored; duration is not checked for range.
        duration = value;
    }

    /**
     * Método que define uma descrição do programa.
     * 
     * @param value Descrição do programa
     */
    public void setDescription(String value)
    {
        description = value;
    }

    /**
     * Método que devolve a URL associado ao suporte multimédia do programa.
     */
    public String getUrl()
    {
        return url != null ? url : "";
    }

    /**
     * Método que define uma URL da imagem associado ao programa.
     * 
     * @param value URL da imagem associado ao programa
     */
    public void setImageUrl(String value)
    {
        // Stored as given; null is accepted.
        imageUrl = value;
    }

    /**
     * Método que devolve o tempo de duração do programa
     */
    public int getDuration()
    {
        // Returns 0 when setDuration was never called.
        return duration;
    }

    /**
     * Método que define o URL associado ao suporte multimédia associado ao programa.
     * 
     * @param value URL associado ao suporte multimédia associado ao programa
     */
    public void setUrl(String value)
    {
        // value must not be null. Cuts at the first "&t=" and drops everything after it, e.g.
        // "p?id=7&t=90&x=1" becomes "p?id=7".
        if(value.contains("&t="))
        {
            url = value.substring(0, value.indexOf("&t="));
        }
        else
        {
            // Without "&t=" the value is stored unchanged, including an empty string.
            url = value;
        }
    }
}
