package com.cyteto.v20.gui.cgi.html;

/**
 * Base interface for all URL rewriters
 */
public interface URLRewriter
{

  public String rewrite( String url );
  
  public String getApplicationURL();
}
