/*
 * Multi-line text entry built on Textfield, reusing its value, counter helpers, caption, unit and
 * placeholder fields. In template mode it defers to Textfield.showGui4 with its own row count.
 * Otherwise it writes a TEXTAREA element directly, or plain text when the field is disabled and
 * not locked. defaultTextRows helps callers choose a row count from an expected text length.
 */
package com.cyteto.v20.gui.cgi.html;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.bsm.webgui.runtime.GuiRuntimeException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.gui.cgi.BrowserInfo;
import com.cyteto.v20.gui.velocity.engine.TemplateManager;
import com.cyteto.v20.locale.encoding.EncodingManager;
import com.cyteto.v20.util.StringUtils;

import java.io.PrintWriter;

import org.apache.velocity.VelocityContext;

/**
 * Entry field for multiple lines of text (<TEXTAREA>)
 */
public class Textarea extends Textfield
{

  public Textarea( int rows, int columns, String name, boolean lockToDisable, String aboveCaption, int maxLength,
      Application application, TemplateManager templateManager, boolean supportGui4, boolean htmlEditor, boolean isLink,
      String emptyText )
  {

    // The initial value is not passed on, so it stays null until a setter fills it. rows is set
    // after the superclass constructor because that constructor leaves the field at its default of
    // 1.
    super( columns, name, isLink, lockToDisable, aboveCaption, maxLength, application, templateManager, supportGui4,
        htmlEditor, emptyText );
    this.rows = rows;
  }


  public void show( GuiRuntime guiRuntime, VelocityContext parentContext, String storedValueName, boolean supportGui4 )
      throws GuiRuntimeException
  {

    if( this.application.gui4() && supportGui4 )
    {
      super.showGui4( guiRuntime, parentContext );
    }
    else
    {
      PrintWriter out = guiRuntime.getOut();

      if( aboveCaption != null )
      {
        out.println( aboveCaption + "<br>" );
      }

      // A disabled field whose lockToDisable is false is shown as plain text rather than a
      // read-only editor. A null value becomes an empty string.
      if( !enabled && !lockToDisable )
      {
        if( value == null )
          text.setText( "" );
        else
          text.setText( value );

        text.show( guiRuntime, parentContext, null, supportGui4 );
      }
      else
      {
        // The counter div id "msg_" + name is shared with the key and blur handlers written by
        // setCounterEvents. Both helpers emit nothing unless the field is enabled and maxLength is
        // positive.
        String messageField = "msg_" + name;
        startCounterDiv( out, messageField );
        endCounterDiv( out );

        int displayRows = rows;

        // this browser class shows one row more than requested
        BrowserInfo browser = new BrowserInfo( guiRuntime.getBSMRequestFacade().getServletRequest() );
        // For example, rows=5 writes ROWS=4 for browser class 3.
        if( browser.getBrowserClass() == 3 )
          displayRows = rows - 1;

        out.println( "<TEXTAREA NAME=\"" + name + "\" ROWS=" + ( displayRows ) + " COLS=" + columns );
        // The id attribute is written only when a maximum length is set.
        if( maxLength > 0 )
          out.println( " id=\"" + this.name + "\"" );

        StringBuffer onFocus = new StringBuffer( "document.bsmform['CurrentFocusField'].value='" + name + "';" );
        setCounterEvents( out, messageField, onFocus );
        out.println( " onFocus=\"" + onFocus + "\"" );

        String cls = "";
        if( !this.enabled )
        {
          cls += " ro";
          out.print( "READONLY=\"TRUE\" CLASS=\"RO\"" );
        }
        out.print( "class=\"" + cls + "\"" );

        if( emptyText != null )
        {
          out.print( " placeholder=\"" + emptyText + "\"" );
        }

        if( extraHtmlTagAttributes != null )
          out.print( " " + extraHtmlTagAttributes );

        out.println( ">" );

        if( value != null )
        {
          // & is escaped first so the entities added by the next steps are not escaped a second
          // time. The text is then converted to the browser encoding.
          String valueEnc = StringUtils.change( "&", "&amp;", value );
          valueEnc = StringUtils.change( "<", "&lt;", valueEnc );
          valueEnc = StringUtils.change( ">", "&gt;", valueEnc );
          valueEnc = StringUtils.change( "\"", "&quot;", valueEnc );
          valueEnc = EncodingManager.getInstance().unicode2browser( valueEnc );
          out.println( valueEnc );
        }

        out.println( "</TEXTAREA>" );
      }


      // The unit text follows the field in both the text and the editor branch.
      if( unit != null )
      {
        unit.show( guiRuntime, parentContext, null, supportGui4 );
      }
    }
  }


  /**
   * Suggest a meaningful number of rows to hold the expected count of characters of a textArea.
   * If the number is less or equal than 80 then 1 is returned. If larger then an additional
   * row is returned for every 80 characters.
   */
  public static int defaultTextRows( int characters )
  {
    // Traced: 80 or fewer gives 1, 81 gives (81+80)/80 = 2, 160 gives 240/80 = 3.
    if( characters > 80 )
    {
      return ( characters + 80 ) / 80;
    }
    return 1;
  }

}
