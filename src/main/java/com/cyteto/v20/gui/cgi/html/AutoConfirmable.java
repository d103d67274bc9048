package com.cyteto.v20.gui.cgi.html;

/**
 * An input element that submits an auto confirm action as soon as its content changes.
 */
public interface AutoConfirmable
{

  public void setAutoConfirmAction( AutoConfirmAction action );

}
