/*
 * Renders one image as an HTML IMG tag written straight to the runtime output, optionally wrapped
 * in a hyperlink. The image path is set through setImage, which also looks up a stored size on the
 * server to fill the width and height. Width, height, alignment, alternative text, link target and
 * URL rewriting are set through the setters before show is called. When a link is present, the
 * link address passes through the URLRewriter handed to rewriteURLs, unless setNoRewrite(true) was
 * called.
 */
package com.cyteto.v20.gui.cgi.html;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.bsm.webgui.runtime.GuiRuntimeException;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.chart.ImageFile;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.util.HtmlUtils;
import com.cyteto.v20.util.StringUtils;

import org.apache.velocity.VelocityContext;

/**
 * Class to show an image 
 */
public class Image extends PaneImpl
{

  /**
   * Alignment codes read by show; any other byte value emits no ALIGN attribute.
   */
  public static final byte TOP = 0;
  public static final byte CENTER = 1;
  public static final byte BOTTOM = 2;

  protected String image;
  protected String href;
  protected String target;
  /**
   * Pixel width and height; zero or negative values leave the attribute out so the browser uses
   * the natural size.
   */
  protected int w;
  protected int h;
  protected String alternativeText;
  /**
   * Defaults to TOP, so ALIGN=TOP is written unless another alignment is set.
   */
  protected byte alignment = TOP;
  protected URLRewriter rewriter;
  protected boolean noRewrite = false;

  public Image( String image )
  {
    setImage( image );
  }


  public Image( String image, String href )
  {
    setImage( image );
    this.href = href;
  }

  public void setImage( String image )
  {
    this.image = image;
    // The size string is expected as width and height separated by a colon, e.g. "120:40" gives
    // w=120 and h=40. When it is null, w and h keep whatever they held before, which is 0 on a new
    // instance.
    String size = Server.getImageSize( this.image );
    if( size != null )
    {
      int sep = size.indexOf( ':' );
      w = Integer.parseInt( size.substring( 0, sep ) );
      h = Integer.parseInt( size.substring( sep + 1 ) );
    }
  }

  public String getImage()
  {
    return image;
  }

  public String getHref()
  {
    return href;
  }

  public void setWidth( int w )
  {
    this.w = w;
  }

  public void setHeight( int h )
  {
    this.h = h;
  }

  public void setAlternativeText( String alternativeText )
  {
    this.alternativeText = alternativeText;
  }

  public void setHref( String href )
  {
    this.href = href;
  }

  public void setTarget( String target )
  {
    this.target = target;
  }

  public void setAlignment( byte alignment )
  {
    this.alignment = alignment;
  }

  public void show( GuiRuntime guiRuntime, VelocityContext parentContext, String storedValueName, boolean supportGui4 )
      throws GuiRuntimeException
  {

    // An invisible image writes nothing at all, not even the link.
    if( !visible )
    {
      return;
    }

    StringBuffer html = new StringBuffer();

    if( href != null )
    {
      html.append( "<span" );
      // With a link set, the parent context must carry a "visualConfig" entry; its selected colour
      // becomes the hover background.
      VisualConfig visualConfig = (VisualConfig)parentContext.get( "visualConfig" );
      html.append( " onMouseOver=\"this.style.backgroundColor='" +
                   HtmlUtils.format( visualConfig.getSelectedColor() ) + "'\"" );
      html.append( " onMouseOut=\"this.style.backgroundColor=''\"" );
      html.append( ">" );
      html.append( "<A HREF=\"" );
      // A rewriter is used only when one was registered and rewriting was not switched off. Double
      // quotes are escaped in both branches so the address cannot end the HREF attribute early.
      if( rewriter != null && !noRewrite )
      {
        html.append( StringUtils.change( "\"", "&quot;", rewriter.rewrite( href ) ) );
      }
      else
      {
        html.append( StringUtils.change( "\"", "&quot;", href ) );
      }
      html.append( "\"" );
      if( target != null )
      {
        html.append( " target=\"" + this.target + "\"" );
      }
      html.append( ">" );
      html.append( "</span>" );
    }

    html.append( "<IMG SRC=\"" + image + "\" BORDER=0" );

    showAttributes( guiRuntime );

    if( w > 0 )
    {
      html.append( " WIDTH=" + w );
    }

    if( h > 0 )
    {
      html.append( " HEIGHT=" + h );
    }

    if( alignment == TOP )
    {
      html.append( " ALIGN=TOP" );
    }

    if( alignment == CENTER )
    {
      html.append( " ALIGN=MIDDLE" );
    }

    if( alignment == BOTTOM )
    {
      html.append( " ALIGN=BOTTOM" );
    }

    if( alternativeText != null )
    {
      html.append( " ALT=\"" + alternativeText + "\"" );
    }

    // The same alternative text also becomes the tooltip.
    if( alternativeText != null )
    {
      html.append( " TITLE=\"" + alternativeText + "\"" );
    }

    html.append( ">" );

    if( href != null )
    {
      html.append( "</A>" );
    }

    guiRuntime.getOut().println( html.toString() );
  }


  public void rewriteURLs( URLRewriter rewriter )
  {
    this.rewriter = rewriter;
  }


  public void setNoRewrite( boolean noRewrite )
  {
    this.noRewrite = noRewrite;
  }


  public static Image create( ImageFile file )
  {
    // The explicit sizes from the ImageFile replace any size found by setImage.
    Image image = new Image( file.getFile().getAbsolutePath() );
    image.setWidth( file.getW() );
    image.setHeight( file.getH() );
    return image;
  }

}
