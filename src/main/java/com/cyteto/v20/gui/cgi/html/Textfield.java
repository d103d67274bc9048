/*
 * Renders a single-line text entry, or a URL field with its link or preview, into a page. show
 * picks between two renderers. showGui4 fills a map and merges the "textfield" Velocity template.
 * showGui3 prints the input element, unit text and link markup directly to the runtime writer.
 * Both renderers read the same field state, which the constructors and setters fill before show is
 * called. startCounterDiv, setCounterEvents and endCounterDiv add a remaining-characters counter
 * only for enabled fields with a positive maxLength. Textarea reuses these helpers.
 */
package com.cyteto.v20.gui.cgi.html;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.bsm.webgui.runtime.GuiRuntimeException;
import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.velocity.engine.TemplateManager;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.encoding.EncodingManager;
import com.cyteto.v20.util.HtmlUtils;
import com.cyteto.v20.util.Parameters;
import com.cyteto.v20.util.StringUtils;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;

/**
 * Entry field for a text in one line
 */
public class Textfield extends PaneImpl implements AutoConfirmable
{

  /**
   * Text alignment codes for setTextAlign. The field starts at 0, so LEFT is the default.
   */
  public static final byte LEFT = 0;
  public static final byte RIGHT = 1;
  public static final byte CENTER = 2;
  public static final byte JUSTIFY = 3;

  protected int columns;
  protected String name;
  protected String value;
  /**
   * Used to show the value as plain text when the field is disabled and not locked.
   */
  protected Text text = new Text();
  private String linkPreference = null;
  // Link Preview Mode is rendered instead of the Link if it is set.
  // LinkPreviewMode : two modes are available: image, iframe
  // image : an image (with the entered URL as source) will be displayed.
  // iframe : an <iframe> will be rendered in the GUI.
  // Examples:
  // image:@w=320:@h=240 : Render an image with a width of 320 Pixels and a height of 240 Pixels.
  // iframe:@w=300:@h=300 : Render an iframe with a width of 300 Pixels and a height of 300 Pixels.
  protected Parameters linkPreviewMode;
  // If the lock property is set we don't have to change the disable property only to display the field but
  // it act like a constant
  protected boolean lockToDisable = true;
  private byte textAlign;

  protected boolean isLink = false;
  protected Link link;
  protected Image linkImage;
  protected boolean secret = false;
  protected Text unit;
  protected String aboveCaption;
  protected AutoConfirmAction autoConfirmAction;
  protected int maxLength;
  protected String charactersLeftMessage;
  protected TemplateManager templateManager;
  protected Application application;

  private static HtmlUtils htmlUtils = new HtmlUtils();
  /**
   * Read by the template renderer; Textarea sets it, and a plain text field keeps 1.
   */
  protected int rows = 1;
  private boolean htmlEditor;
  protected String emptyText;

  /**
   * Same as the constructor without supportGui4; that argument is ignored.
   */
  @Deprecated
  public Textfield(int columns,
                   String name,
                   boolean isLink,
                   boolean lockToDisable,
                   String aboveCaption,
                   int maxLength,
                   Application application,
                   TemplateManager templateManager,
                   boolean supportGui4,
                   boolean htmlEditor,
                   String emptyText )
  {
    this( columns, name, isLink, lockToDisable, aboveCaption, maxLength, application, templateManager,
          htmlEditor, emptyText);
  }

  public Textfield( int columns,
      String name,
      boolean isLink,
      boolean lockToDisable,
      String aboveCaption,
      int maxLength,
      Application application,
      TemplateManager templateManager,
      boolean htmlEditor,
      String emptyText )
  {
    this( columns, name, null, isLink, lockToDisable, aboveCaption,
        maxLength, application, templateManager, htmlEditor, emptyText );
  }

  /**
   * Same as the full constructor with no placeholder; supportGui4 is ignored.
   */
  @Deprecated
  public Textfield(
      int columns,
      String name,
      String userInput,
      boolean isLink,
      boolean lockToDisable,
      String aboveCaption,
      int maxLength,
      Application application,
      TemplateManager templateManager,
      boolean supportGui4,
      boolean htmlEditor )
  {
    this( columns, name, userInput, isLink, lockToDisable, aboveCaption,
        maxLength, application, templateManager, htmlEditor, null );
  }

  public Textfield(
      int columns,
      String name,
      String userInput,
      boolean isLink,
      boolean lockToDisable,
      String aboveCaption, int maxLength,
      Application application,
      TemplateManager templateManager,
      boolean htmlEditor,
      String emptyText)
  {
    this.columns = columns;
    this.name = name;
    this.value = userInput;
    this.isLink = isLink;
    this.lockToDisable = lockToDisable;
    this.aboveCaption = aboveCaption;
    this.maxLength = maxLength;
    this.application = application;
    this.templateManager = templateManager;
    this.htmlEditor = htmlEditor;
    // Falls back to the untranslated English phrase when no application is given.
    this.charactersLeftMessage = "characters left";
    if( application != null )
      this.charactersLeftMessage = Loc.system( this.charactersLeftMessage ).toString( application );

    if( isLink )
    {
      // A link field creates its Link from the initial input and always gets 100 columns,
      // overriding the columns argument.
      link = new Link( userInput );
      this.columns = 100;
    }
    if ( emptyText != null )
    {
      this.emptyText = emptyText;
    }
  }



  public void setSecret( boolean secret )
  {
    this.secret = secret;
  }



  public void setLinkImage( String imageFileName )
  {
    linkImage = new Image( imageFileName );
  }

  public void setLinkPreviewMode( String previewMode )
  {
    // The string is parsed into Parameters. Its first entry selects the mode, and the named
    // entries w and h give the size, e.g. "iframe:@w=300:@h=300".
    if ( previewMode == null )
    {
      linkPreviewMode = null;
    }
    else
    {
      linkPreviewMode = new Parameters( previewMode );
    }
  }


  public void setUnit( String unit )
  {

    if( unit == null )
      this.unit = null;
    else
      this.unit = new Text( unit );
  }



  public void show( GuiRuntime guiRuntime, VelocityContext parentContext, String storedValueName, boolean supportGui4 )
      throws GuiRuntimeException
  {

    // The template path is taken only when both the application and the caller allow it; every
    // other case uses direct HTML.
    if( this.application.gui4() && supportGui4 )
    {
      showGui4( guiRuntime, parentContext );
    }
    else
    {
      showGui3( guiRuntime, parentContext );
    }


  }

  public void showGui4( GuiRuntime guiRuntime, VelocityContext parentContext ) throws GuiRuntimeException
  {

    String align = null;
    // JUSTIFY has no own template value and maps to "center" like CENTER. An unknown code leaves
    // align null, so no "align" key is put.
    if( textAlign == LEFT )
    {
      align = "left";
    }
    if( textAlign == RIGHT )
    {
      align = "right";
    }
    if( textAlign == CENTER || textAlign == JUSTIFY )
    {
      align = "center";
    }
    // Tells the template whether the TYPE attribute marks this as a file field.
    boolean isFile = StringUtils.equal( "FILE", get( "TYPE" ), true, true, true );
    Template template = this.templateManager.get( "textfield", guiRuntime.getGuiLevel() );
    Map<String, Object> contextData = new HashMap<>();
    contextData.put( "application", application );
    contextData.put( "entity", this );
    contextData.put( "name", name );
    contextData.put( "rows", rows );
    contextData.put( "toolTip", getToolTip() );
    contextData.put( "value", getValueForDisplay() );
    contextData.put( "secret", secret );
    contextData.put( "columns", columns );
    contextData.put( "aboveCaption", aboveCaption );
    contextData.put( "unit", unit == null ? null : unit.getText() );
    contextData.put( "maxLength", maxLength );
    contextData.put( "charactersLeftMessage", charactersLeftMessage );
    contextData.put( "isLink", isLink );
    contextData.put( "style", style );
    contextData.put( "isFile", isFile );
    contextData.put( "emptyText", emptyText );
    if( J.notNull( linkPreviewMode ) )
    {
      // The mode name is lower-cased, so "IMAGE" and "image" reach the template alike.
      contextData.put( "linkPreviewMode", linkPreviewMode.get( 0 ).toLowerCase() );
      if( linkPreviewMode.has( "w" ) )
      {
        contextData.put( "width", linkPreviewMode.getValue( "w" ) );
      }
      if( linkPreviewMode.has( "h" ) )
      {
        contextData.put( "width", linkPreviewMode.getValue( "h" ) );
      }
    }
    contextData.put( "linkImage", linkImage );
    if( isLink )
    {
      // The URL is built from the displayed value and the link preference, the same way showGui3
      // builds it.
      String url = StringUtils.makeURL( getValueForDisplay(), linkPreference );
      contextData.put( "url", url );
    }
    if( align != null )
    {
      contextData.put( "align", align );
    }
    contextData.put( "htmlUtils", htmlUtils );
    contextData.put( "htmlEditor", htmlEditor);

    VelocityContext velocityContext = null;
    // When a parent context is given, it is chained behind the local map so the template can also
    // read the outer page's variables.
    if( parentContext == null )
    {
      velocityContext = new VelocityContext( contextData );
    }
    else
    {
      velocityContext = new VelocityContext( contextData, parentContext );
    }

    try
    {
      template.merge( velocityContext, guiRuntime.getOut() );
    }
    catch( Exception e )
    {
      BsmLogger.logger.fatal( "Error while rendering GUI-entity.", e );
      guiRuntime.getOut().println( "<span style=\"color:red\">Error while rendering GUI-entity.</span>" );
    }

  }

  public void showGui3( GuiRuntime request, VelocityContext ctx ) throws GuiRuntimeException
  {

    PrintWriter out = request.getOut();

    if( aboveCaption != null )
    {
      out.println( aboveCaption + "<br>" );
    }

    String value = getValueForDisplay();
    // A disabled link field prints no input and no text; only the unit and the link below are
    // shown.
    if( !isLink || enabled )
    {
      // A disabled, unlocked field shows its value as plain text. A secret value is always masked
      // with the same fixed run of asterisks, whatever its length.
      if( !enabled && !lockToDisable )
      {
        if( secret )
        {
          text.setText( "*************" );
        }
        else
        {
          if( getValueForDisplay() == null )
          {
            text.setText( "" );
          }
          else
          {
            text.setText( getValueForDisplay() );
          }
        }
        text.show( request, ctx, null, false );
      }
      else
      {
        // onFocus records this field's name in the form's CurrentFocusField input.
        StringBuffer onFocus = new StringBuffer( "document.bsmform['CurrentFocusField'].value='" + name + "';" );
        String messageField = "msg_" + this.name;
        startCounterDiv( out, messageField );
        endCounterDiv( out );

        out.print( "<input name=\"" + name + "\" id=\"" + name + "\" size=" + columns );
        setCounterEvents( out, messageField, onFocus );
        out.println( " onFocus=\"" + onFocus + "\"" );

        if( secret )
        {
          out.print( " type=password" );
        }

        if( autoConfirmAction != null )
        {
          // For example, an action with id 7 and action "save" produces submitNow('Id_7.save')
          // when the value changes.
          String confirmCode = "Id_" + autoConfirmAction.getId() + "." + autoConfirmAction.getAction();
          out.println( " onchange=\"submitNow('" + confirmCode + "')\"" );
        }

        // Only double quotes are escaped here before the encoding conversion. A null value leaves
        // out the value attribute, while an empty string from setValue(null) still writes
        // value="".
        if( getValueForDisplay() != null )
        {
          String valueEnc = StringUtils.change( "\"", "&quot;", value );
          valueEnc = EncodingManager.getInstance().unicode2browser( valueEnc );
          out.print( " value=\"" + valueEnc + "\"" );
        }
        super.showAttributes( request );
        if( extraHtmlTagAttributes != null )
        {
          out.print( " " + extraHtmlTagAttributes );
        }
        if( style != null )
        {
          out.print( " style=\"" + style + "\"" );
        }

        if( !enabled )
        {
          out.print( " readonly=\"true\"" );
        }

        // The CSS class joins the read state with the alignment, e.g. an enabled right-aligned
        // field gets "rwright". An alignment code outside 0–3 writes no class.
        String cls = ( enabled ? "rw" : "ro" );
        if( textAlign == LEFT )
        {
          out.print( " class=\"" + cls + "\"" );
        }
        else if( textAlign == RIGHT )
        {
          out.print( " class=\"" + cls + "right\"" );
        }
        else if( textAlign == CENTER )
        {
          out.print( " class=\"" + cls + "center\"" );
        }
        else if( textAlign == JUSTIFY )
        {
          out.print( " class=\"" + cls + "justify\"" );
        }

        if( this.toolTip != null )
        {
          out.print( " title=\"" + this.toolTip + "\"" );
        }

        if( emptyText != null )
        {
          out.print( " placeholder=\"" + emptyText + "\"" );
        }

        out.print( " >" );
      }
    }


    if( unit != null )
    {
      unit.show( request, ctx, null, false );
    }

    if( isLink )
    {
      if( enabled )
      {
        out.println( "<br>" );
      }
      // A link is shown only when both the built URL and the value are non-null.
      String url = StringUtils.makeURL( getValueForDisplay(), linkPreference );
      if( url != null && getValueForDisplay() != null )
      {
        // Without a preview mode, an optional image link comes first and then the text link; both
        // open in the window named "WWW".
        if( linkPreviewMode == null )
        {
          if( linkImage != null )
          {
            linkImage.setHref( url );
            linkImage.setTarget( "WWW" );
            linkImage.show( request, ctx, null, false );
            out.println( " &nbsp; " );
          }
          link.setText( url );
          link.setHref( url );
          link.setTarget( "WWW" );
          link.show( request, ctx, null, false );
        }
        if( linkPreviewMode != null && ( !( linkPreviewMode.size() == 0 ) ) )
        {
          if( linkPreviewMode.get( 0 ).toLowerCase().equals( "image" ) )
          {
            // The image preview appears only when the URL ends in a known image extension; any
            // other URL shows nothing.
            if( isImage( url ) )
            {
              out.print( "<img src=\"" + StringUtils.change( "\"", "&quot;", url ) + "\"" );
              if( linkPreviewMode.has( "w" ) )
              {
                out.println( " width=\"" + linkPreviewMode.getValue( "w" ) + "\"" );
              }
              if( linkPreviewMode.has( "h" ) )
              {
                out.println( " height=\"" + linkPreviewMode.getValue( "h" ) + "\"" );
              }
              out.println( "/>" );
            }
          }
          else if( linkPreviewMode.get( 0 ).toLowerCase().equals( "iframe" ) )
          {
            out.print( "<iframe src=\"" + StringUtils.change( "\"", "&quot;", url ) + "\"" );
            if( linkPreviewMode.has( "w" ) )
            {
              out.println( " width=\"" + linkPreviewMode.getValue( "w" ) + "\"" );
            }
            if( linkPreviewMode.has( "h" ) )
            {
              out.println( " height=\"" + linkPreviewMode.getValue( "h" ) + "\"" );
            }
            out.println( "/>" );
          }
          else
          {
            // An unrecognised first mode entry stops rendering with an exception that names the
            // mode.
            throw new NullPointerException( "Error: Invalid LinkPreviewMode '" + linkPreviewMode.get( 0 ) + "'" );
          }
        }
      }
    }
  }



  /**
   * Set the string to show in this field.
   */
  public void setValue( Value value )
  {
    // A null Value is stored as an empty string, unlike setText(null), which stores null.
    this.value = value == null ? "" : value.stringValue();
  }



  /**
   * Set the string to show in this field.
   */
  public void setText( String value )
  {
    this.value = value;
  }



  public void setUserInput( String value )
  {
    this.value = value;
  }

  public String getText()
  {
    return value;
  }

  public void setColumns( int columns )
  {
    this.columns = columns;
  }



  public void setLinkPreference( String pLinkPreference )
  {
    linkPreference = pLinkPreference;
  }



  public void setTextAlign( byte textAlign )
  {
    this.textAlign = textAlign;
  }



  public static boolean isImage( String url )
  {
    url = url.toLowerCase();
    // The check is case-insensitive on the end of the string, e.g. "PIC.JPG" matches, but
    // "a.png?x=1" does not. The argument must not be null.
    return url.endsWith( ".gif" ) || url.endsWith( ".jpg" ) || url.endsWith( ".png" ) || url.endsWith( ".jpeg" );
  }



  /**
   * Both renderers read the value through this method rather than the field, so a subclass can
   * change what is displayed.
   */
  protected String getValueForDisplay()
  {
    return value;
  }



  /**
   * This auto confirm action is submitted whenever the content of this field has been changed.
   */
  public void setAutoConfirmAction( AutoConfirmAction action )
  {
    autoConfirmAction = action;
  }



  public void setMaxLength( int maxLength )
  {
    this.maxLength = maxLength;
  }



  protected void startCounterDiv( PrintWriter out, String messageField )
  {
    // Opens the wrapper and a hidden message div that the script fills. endCounterDiv must be
    // called under the same condition so the wrapper closes.
    if( enabled && this.maxLength > 0 )
    {
      out.println( "<div class=\"counterContainer\">" );
      out.println( "<div class=\"counter\" style=\"visibility:hidden\" id=\"" + messageField + "\"></div>" );
    }
  }



  protected void setCounterEvents( PrintWriter out, String messageField, StringBuffer onFocus )
  {
    if( enabled && this.maxLength > 0 )
    {
      // For example, name "memo" with maxLength 200 gives checkTextOverflow( 'memo', 'msg_memo',
      // 200, true, 'characters left' ).
      String checkOverflowAlert = "checkTextOverflow( '" +
                                  name + "', '" + messageField + "', " +
                                  maxLength + ", true, '" + this.charactersLeftMessage +
                                  "' );";
      out.println( " onKeyUp=\"" + checkOverflowAlert + "\"" );
      out.println( " onBlur=\"hideMessage('" + messageField + "');\"" );
    }
  }



  protected void endCounterDiv( PrintWriter out )
  {
    if( enabled && this.maxLength > 0 )
    {
      out.println( "</div>" );
    }
  }

  public String getEmptyText()
  {
    return emptyText;
  }

  public void setEmptyText( String emptyText )
  {
    this.emptyText = emptyText;
  }
}
