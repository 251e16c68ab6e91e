package pt.vodafone.vodafoneFM.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Informação sobre um agendamento.
 */
public class Agenda
{
    /**
     * Stays 0 until setId is called.
     */
    private int id;
    private List<AgendaDetail> details;
    private String title;
    private String text;
    
    /**
     * Constructor vazio
     */
    public Agenda()
    {
        // Método propositadamente vazio
    }

    /**
     * Método que devolve o título do agendamento.
     */
    public String getTitle()
    {
        return title;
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
     * Método que define o título do agendamento.
     * 
     * @param value Título
     */
    public void setTitle(String value)
    {
        title = value;
    }

    /**
     * Método que adiciona informação de detalhe de agendamento.
     * 
     * @param d Informação de detalhe de agendamento
     */
    public void addDetail(AgendaDetail d)
    {
        // details stays null until the first addDetail, so getDetails returns null, not an empty
        // list, for an agenda without details.
        if(details == null)
        {
            // Starts with capacity 1 and grows with each further detail.
            details = new ArrayList<AgendaDetail>(1);
        }

        details.add(d);
    }

    /**
     * Método que devolve o conjunto de informação sobre detalhes de um agendamento.
     */
    public List<AgendaDetail> getDetails()
    {
        // Returns the list itself, not a copy, so changes to it change this agenda.
        return details;
    }

    /**
     * Método que define informação textual associada a um agendamento.
     * 
     * @param value Informação textual
     */
    public void setText(String value)
    {
        text = value;
    }
}
