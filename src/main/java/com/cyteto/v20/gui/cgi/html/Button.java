package com.cyteto.v20.gui.cgi.html;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.bsm.webgui.runtime.GuiRuntimeException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.util.HtmlUtils;

import java.awt.Color;
import java.io.PrintWriter;

import org.apache.velocity.VelocityContext;

/**
 * Command button
 *
 */
public class Button extends PaneImpl {

    /**
     * Constructor.
     *
     * @param caption
     *            the caption
     * @param name
     *            the name
     */
    public Button( String caption, String name ) {
        this.caption = caption;
        this.name = name;
    }


    /**
     * Renders either a styled link that submits through JavaScript or a plain submit input.
     * showAsText selects which.
     */
    public void show( GuiRuntime guiRuntime, VelocityContext parentContext, String extra, boolean supportGui4 )
            throws GuiRuntimeException {

        PrintWriter out = guiRuntime.getOut();

        if ( showAsText ) {
            out.print( "<span" );
            // In text mode the parent context must hold "visualConfig"; a missing entry fails on
            // the next line.
            VisualConfig visualConfig = (VisualConfig) parentContext.get( "visualConfig" );
            out.print( " onMouseOver=\"this.style.backgroundColor='" + HtmlUtils.format( visualConfig.getSelectedColor() ) + "'\"" );
            // An empty value restores the background the span inherits.
            out.print( " onMouseOut=\"this.style.backgroundColor=''\"" );
            out.print( ">" );

            // name sits inside a single-quoted JavaScript string within a double-quoted attribute.
            // It must contain neither kind of quote.
            out.print( "<a href=\"javascript:submitNow('" + name + "')\"" );
            if ( extraHtmlTagAttributes != null ) {
                out.print( " " + extraHtmlTagAttributes );
            }
            out.print( " style=\"" );
            if ( foregroundColor != null ) {
                out.print( "color:#" + Value.toHex( foregroundColor ) + ";" );
            }
            if ( bold ) {
                out.print( "font-weight:bold;" );
            }
            if ( italic ) {
                out.print( "font-style:italic;" );
            }
            // underline and strikethrough both set text-decoration. If both are on, the later
            // declaration wins and only line-through shows.
            if ( underline ) {
                out.print( "text-decoration:underline;" );
            }
            if ( strikethrough ) {
                out.print( "text-decoration:line-through;" );
            }
            out.print( "\"" );

            out.print( " >" );
            // The caption is printed as given, so HTML in it is rendered as markup.
            out.print( caption );
            out.print( "</a>" );
            out.print( "</span>" );
        } else {
            // name and caption go into double-quoted attributes and must not contain a double
            // quote.
            out.print( "<input type=submit name=\"" + name + "\" value=\"" + caption + "\"" );
            if ( extraHtmlTagAttributes != null ) {
                out.print( " " + extraHtmlTagAttributes );
            }
            out.println( ">" );
        }

    }

    /** caption */
    private String caption;


    /**
     * Get the caption.
     *
     * @return the caption
     */
    public String getCaption() {
        return caption;
    }


    /**
     * Set the caption.
     *
     * @param caption
     *            the caption
     */
    public void setCaption( String caption ) {
        this.caption = caption;
    }


    /** symbolic name */
    private String name;


    /**
     * Get the symbolic name.
     *
     * @return the name
     */
    public String getName() {
        return name;
    }


    /**
     * Set the symbolic name.
     *
     * @param name
     *            the name
     */
    public void setName( String name ) {
        this.name = name;
    }


    /**
     * Always returns false; the matching setter ignores its argument.
     */
    @Deprecated
    public boolean getHideButtonFeatures() {
        return false;
    }

    @Deprecated
    public void setHideButtonFeatures( boolean hideButtonFeatures ) {
    }


    /**
     * Get the background color.
     *
     * @return the background color
     */
    public Color getBackgroundColor() {
        return backgroundColor;
    }


    /**
     * Set the background color.
     *
     * @param backgroundColor
     *            the background color
     */
    public void setBackgroundColor( Color backgroundColor ) {
        this.backgroundColor = backgroundColor;
    }


    /**
     * Get the foreground color.
     *
     * @return the foreground color
     */
    public Color getForegroundColor() {
        return foregroundColor;
    }


    /**
     * Set the foreground color.
     *
     * @param foregroundColor
     *            the foreground color
     */
    public void setForegroundColor( Color foregroundColor ) {
        this.foregroundColor = foregroundColor;
    }


    /** background color */
    private Color backgroundColor;

    /** foreground color */
    private Color foregroundColor;


    /**
     * The default false renders a standard submit input.
     */
    private boolean showAsText = false;

    public boolean getShowAsText() {
        return showAsText;
    }

    public void setShowAsText( boolean showAsText ) {
        this.showAsText = showAsText;
    }


    private boolean bold = false;

    public void setBold( boolean bold ) {
        this.bold = bold;
    }


    private boolean strikethrough = false;

    public boolean getStrikethrough() {
        return strikethrough;
    }

    public void setStrikethrough( boolean strikethrough ) {
        this.strikethrough = strikethrough;
    }


    /**
     * underline
     */
    protected boolean underline = false;

    /**
     * Turn on/off underlined text style.
     */
    public void setUnderline( boolean newUnderline ) {
        underline = newUnderline;
    }

    /**
     * <p>
     * Whether to render underlined text.
     * </p>
     *
     * @return true if the underline text style is turned on
     */
    public boolean getUnderline() {
        return underline;
    }


    /**
     * italic
     */

    protected boolean italic = false;

    /**
     * Turn on/off italic text style.
     */
    public void setItalic( boolean newItalic ) {
        italic = newItalic;
    }

    /**
     * Whether to render italic text.
     *
     * @return true if the italic text style is turned on
     */
    public boolean getItalic() {
        return italic;
    }

}
