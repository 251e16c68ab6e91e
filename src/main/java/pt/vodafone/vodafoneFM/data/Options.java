package pt.vodafone.vodafoneFM.data;

import java.io.Serializable;

/**
 * Informação sobre opções de menu
 */
public class Options implements Serializable
{
    /**
     * Serializable: every field is an int, String or Boolean, so instances serialize without
     * custom code; a field of a non-serializable type added later would break that.
     */
    private int index = 0;
    private String name = "";
    private String title = "";
    private String url = "";
    /**
     * Boxed Booleans: setters accept null, which replaces the false default, and unboxing such a
     * null into a boolean would throw NullPointerException.
     */
    private Boolean enabled = false;
    private Boolean visible = false;
    private Boolean selected = false;
    private String value = "";
	
    /**
     * Constructor vazio
     */
	public Options()
	{
	    // método propositadamente vazio
	}

	/**
	 * Método que devolve o índice associado à opção de menu.
	 */
	public int getIndex()
	{
		return index;
	}

	/**
	 * Método que define um índice para a opção de menu.
	 * 
	 * @param value Índice para a opção de menu
	 */
	public void setIndex(int value)
	{
		// index is not checked against any range or for duplicates.
		index = value;
	}

	/**
	 * Método que define se uma opção de menu está ativa.
	 * 
	 * @param value Estado que indica se uma opção de menu está ativa
	 */
	public void setEnabled(Boolean value)
	{
		enabled = value;
	}

	/**
	 * Método que define uma designação para a opção de menu.
	 * 
	 * @param value Designação para a opção de menu
	 */
	public void setName(String value)
	{
		name = value;
	}

	/**
	 * Método que devolve a designação associada à opção de menu.
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Método que define se uma opção de menu está visível.
	 * 
	 * @param value Estado que indica se uma opção de menu está visível
	 */
	public void setVisible(Boolean value)
	{
		visible = value;
	}

	/**
	 * Método que define um título para a opção de menu.
	 * 
	 * @param value Título para a opção de menu
	 */
	public void setTitle(String value)
	{
		title = value;
	}

	/**
	 * Método que devolve o título associado à opção de menu.
	 */
	public String getTitle()
	{
		return title;
	}

	/**
	 * Método que define um estado para uma opção de menu.
	 * 
	 * @param value Estado para uma opção de menu
	 */
	public void setSelected(Boolean value)
	{
		selected = value;
	}

	/**
	 * Método que define um URL para a opção de menu.
	 * 
	 * @param value URL para a opção de menu
	 */
	public void setUrl(String value)
	{
		url = value;
	}

	/**
	 * Método que devolve o URL associado à opção de menu.
	 */
	public String getUrl()
	{
		return url;
	}

	/**
	 * Método que define um valor para uma opção de menu.
	 * 
	 * @param value Valor para a opção de menu
	 */
	public void setValue(String value)
	{
		// this. is needed because the parameter shadows the field of the same name.
		this.value = value;
	}

	/**
	 * Método que devolve o valor associado à opção de menu.
	 * 
	 * @return Valor de uma opção de menu
	 */
	public String getValue()
	{
		return value;
	}
}
