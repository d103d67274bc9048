package com.cyteto.v20.gui.cgi.html;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.bsm.webgui.runtime.GuiRuntimeException;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.velocity.VelocityContext;

/**
 * Standard pane: a container of sub panes with the attributes that all HTML elements share.
 * Rendering a plain PaneImpl renders its sub panes one after another.
 */
public class PaneImpl implements Pane
{

  /** Sub panes in the order they were added. */
  protected List<Pane> subs = new ArrayList<Pane>();

  /** Additional HTML attributes, written by showAttributes(), keyed by upper case name. */
  protected Map<String, String> attributes = new LinkedHashMap<String, String>();

  /** Raw HTML code that is appended to the opening tag of the element. */
  protected String extraHtmlTagAttributes;

  /** CSS style of the element. */
  protected String style;

  /** Tool tip text. */
  protected String toolTip;

  protected boolean enabled = true;

  protected boolean visible = true;


  public PaneImpl()
  {
  }


  public void show( GuiRuntime guiRuntime, VelocityContext parentContext, String extra, boolean supportGui4 )
      throws GuiRuntimeException
  {
    if( !visible )
    {
      return;
    }
    for( Pane sub : new ArrayList<Pane>( subs ) )
    {
      sub.show( guiRuntime, parentContext, extra, supportGui4 );
    }
  }


  /**
   * Writes the attributes set by put() as name="value" pairs into the current tag.
   */
  protected void showAttributes( GuiRuntime guiRuntime )
  {
    PrintWriter out = guiRuntime.getOut();
    for( Map.Entry<String, String> attribute : attributes.entrySet() )
    {
      out.print( " " + attribute.getKey() );
      if( attribute.getValue() != null )
      {
        out.print( "=\"" + attribute.getValue().replace( "\"", "&quot;" ) + "\"" );
      }
    }
  }


  public void add( Pane sub )
  {
    subs.add( sub );
  }


  public void clear()
  {
    subs.clear();
  }


  /**
   * Sets an HTML attribute of this element. The name is not case sensitive.
   */
  public void put( String name, String value )
  {
    attributes.put( name.toUpperCase(), value );
  }


  /**
   * Returns an HTML attribute set by put(), or null.
   */
  public String get( String name )
  {
    return attributes.get( name.toUpperCase() );
  }


  public void setExtraHtmlTagAttributes( String extraHtmlTagAttributes )
  {
    this.extraHtmlTagAttributes = extraHtmlTagAttributes;
  }


  public void setStyle( String style )
  {
    this.style = style;
  }


  public String getToolTip()
  {
    return toolTip;
  }


  public void setToolTip( String toolTip )
  {
    this.toolTip = toolTip;
  }


  public boolean isEnabled()
  {
    return enabled;
  }


  public void setEnabled( boolean enabled )
  {
    this.enabled = enabled;
  }


  public void setVisible( boolean visible )
  {
    this.visible = visible;
  }

}
