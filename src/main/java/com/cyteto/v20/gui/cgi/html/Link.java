/*
 * Renders a hyperlink around its text, or falls back to the plain Text rendering when there is no
 * address or the link is disabled. The anchor carries the href with quotes turned into &quot;, an
 * optional window target, the tool tip as title, the attributes set by put() and any raw extra
 * attributes.
 */
package com.cyteto.v20.gui.cgi.html;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.bsm.webgui.runtime.GuiRuntimeException;
import com.cyteto.v20.util.StringUtils;

import java.io.PrintWriter;

import org.apache.velocity.VelocityContext;

/**
 * A hyperlink with a text.
 */
public class Link extends Text
{

  protected String href;
  protected String target;


  public Link( String text )
  {
    super( text );
  }


  public Link( String text, String href )
  {
    super( text );
    this.href = href;
  }


  public void show( GuiRuntime guiRuntime, VelocityContext parentContext, String extra, boolean supportGui4 )
      throws GuiRuntimeException
  {
    if( !visible )
    {
      return;
    }
    PrintWriter out = guiRuntime.getOut();
    // Without an href or when disabled, Text.show writes the text with its font and style tags, so
    // the words still appear but cannot be clicked.
    if( href == null || !enabled )
    {
      super.show( guiRuntime, parentContext, extra, supportGui4 );
      return;
    }
    out.print( "<a href=\"" + StringUtils.change( "\"", "&quot;", href ) + "\"" );
    if( target != null )
    {
      out.print( " target=\"" + target + "\"" );
    }
    if( toolTip != null )
    {
      out.print( " title=\"" + toolTip + "\"" );
    }
    showAttributes( guiRuntime );
    if( extraHtmlTagAttributes != null )
    {
      out.print( " " + extraHtmlTagAttributes );
    }
    out.print( ">" );
    // In anchor mode the text is written bare, without the font and b/i/u tags of Text; with no
    // text, the address itself becomes the link text.
    out.print( text == null ? href : text );
    out.print( "</a>" );
  }


  public String getHref()
  {
    return href;
  }


  public void setHref( String href )
  {
    this.href = href;
  }


  public String getTarget()
  {
    return target;
  }


  public void setTarget( String target )
  {
    this.target = target;
  }

}
