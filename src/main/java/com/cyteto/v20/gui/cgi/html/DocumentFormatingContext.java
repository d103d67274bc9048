package com.cyteto.v20.gui.cgi.html;

import com.cyteto.v20.document.Document;

import org.apache.velocity.VelocityContext;

/**
 * Velocity context for rendering a document. Keys put into the context win; any other key that
 * names a field of the document gives that field's value formatted for display. "document" gives
 * the document itself.
 */
public class DocumentFormatingContext extends VelocityContext
{

  private Document document;


  public DocumentFormatingContext( Document document )
  {
    this.document = document;
  }


  public Document getDocument()
  {
    return document;
  }


  public Object internalGet( String key )
  {
    Object result = super.internalGet( key );
    if( result != null || document == null )
    {
      return result;
    }
    if( "document".equals( key ) )
    {
      return document;
    }
    if( document.hasValue( key ) )
    {
      return document.getLocalizedValue( key );
    }
    return null;
  }


  public boolean internalContainsKey( String key )
  {
    return super.internalContainsKey( key )
        || document != null && ( "document".equals( key ) || document.hasValue( key ) );
  }

}
