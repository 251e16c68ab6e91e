package pt.vodafone.vodafoneFM.data;

import java.util.Date;

/**
 * Informação de detalhe do agendamento.
 */
public class AgendaDetail
{
    private String imageFilename;
    /**
     * Owning Agenda. The parser sets it before reading the detail's fields, but adds the detail to
     * that agenda's list only after the detail's closing tag.
     */
    private Agenda agenda;
    private int id;
    private String location;
    /**
     * The parser reads this with Integer.parseInt, so an empty or non-numeric AGENDA_TYPE_ID
     * aborts parsing instead of leaving 0.
     */
    private int typeId;
    private String typeName;
    private String alignment;
    /**
     * The parser passes a date one year before parsing time to ParseUtils.parseDate as the
     * fallback for this value.
     */
    private Date date;
    private String description;
    private String venue;

    /**
     * Constructor vazio
     */
    public AgendaDetail()
    {
        // Método propositadamente vazio
    }

    /**
     * Método que devolve a data de realização do agendamento.
     */
    public Date getDate()
    {
        // Null when setDate was never called.
        return date;
    }

    /**
     * Método que define o identificador do agendamento.
     * 
     * @param i Identificador do agendamento
     */
    public void setId(int value)
    {
        id = value;
    }

    /**
     * Método que define o local de realização do agendamento.
     * 
     * @param value Local de realização do agendamento
     */
    public void setLocation(String value)
    {
        location = value;
    }

    /**
     * Método que define a data de realização do agendamento.
     * 
     * @param value Data de realização do agendamento
     */
    public void setDate(Date value)
    {
        date = value;
    }

    /**
     * Método que define o agendamento.
     * 
     * @param a Dados de informação sobre o agendamento.
     */
    public void setAgenda(Agenda a)
    {
        agenda = a;
    }

    /**
     * Método que devolve o local de realização do agendamento.
     */
    public String getLocation()
    {
        return location;
    }

    /**
     * Método que define o identificador do tipo de agendamento.
     * 
     * @param value Identificador do tipo de agendamento
     */
    public void setTypeId(int value)
    {
        typeId = value;
    }

    /**
     * Método que define a designação do lugar de realização do agendamento.
     * 
     * @param value Designação do lugar de realização do agendamento
     */
    public void setVenue(String value)
    {
        venue = value;
    }

    /**
     * Método que devolve a designação do local de realização do agendamento.
     */
    public String getVenue()
    {
        return venue;
    }

    /**
     * Método que define a designação do tipo de agendamento.
     * 
     * @param value Designação do tipo de agendamento
     */
    public void setTypeName(String value)
    {
        typeName = value;
    }

    /**
     * Método que devolve o nome do ficheiro associado a uma imagem de agendamento.
     */
    public String getImageFilename()
    {
        // Holds the file name as read from HP_IMAGE_FILENAME; this class does not turn it into a
        // URL.
        return imageFilename;
    }

    /**
     * Método que define o alinhamento associado ao agendamento.
     * 
     * @param value Alinhamento associado ao agendamento.
     */
    public void setAlignment(String value)
    {
        alignment = value;
    }

    /**
     * Método que devolve a informação de agendamento.
     */
    public Agenda getAgenda()
    {
        // Null until setAgenda is called.
        return agenda;
    }

    /**
     * Método que define uma descrição textual para o agendamento.
     * 
     * @param value Descrição textual para o agendamento
     */
    public void setDescription(String value)
    {
        description = value;
    }

    /**
     * Método que define o nome do ficheiro associado a uma imagem para o agendamento.
     * 
     * @param value Nome do ficheiro associado a uma imagem
     */
    public void setImageFilename(String value)
    {
        imageFilename = value;
    }
}
