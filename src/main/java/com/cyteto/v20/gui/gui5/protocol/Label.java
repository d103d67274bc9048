/*
 * Holds a text label cell for the gui5 client: the caption, the tooltip and an inline CSS style.
 * Each style setter updates one style part and then rebuilds fieldStyle from all parts in a fixed
 * order, so the order of the calls does not change the result.
 */
package com.cyteto.v20.gui.gui5.protocol;

import com.cyteto.v20.J;
import com.cyteto.v20.pojo.Exclude;
import com.cyteto.v20.pojo.FieldName;
import com.cyteto.v20.util.HtmlUtils;

import java.awt.Color;
import java.util.List;

public class Label implements CellElement {

    
    
    
    public Label() {}
    
    
    
    public String getCaption() {
        return caption;
    }
    
    
    
    
    public void setCaption( String c ) {
        setCaption( c, false );
    }
    
    
    
    
    /**
     * Unless trusted is true, the caption is passed through the XSS whitelist escaper before it is
     * stored.
     */
    public void setCaption( String c, boolean trusted ) {
        if ( !trusted ) c = HtmlUtils.escapeXssWhitelisted( c );
        caption = c;
        
    }
    
    
    
    
    public String getTooltip() {
        return tooltip;
    }
    
    
    
    
    /**
     * The tooltip is always passed through the escaper; there is no trusted variant.
     */
    public void setTooltip( String tooltip ) {
        tooltip = HtmlUtils.escapeXssWhitelisted( tooltip );
        this.tooltip = tooltip;
    }





    public void setBold( boolean bold ) {
        if ( bold ) {
            boldStyle = "font-weight: bold;";
            
        } else {
            boldStyle = null;
            
        }

        makeFieldStyle();
    }





    public void setItalic( boolean italic ) {
        if ( italic ) {
            fontStyle = "font-style: italic;";
            
        } else {
            fontStyle = null;
            
        }

        makeFieldStyle();
    }


    
    
    public void setUnderline( boolean underline ) {
        if ( underline ) {
            decorationStyle = "text-decoration: underline;";
            
        } else {
            decorationStyle = null;
            
        }

        makeFieldStyle();
    }
    
    
    
    

    /**
     * The colour setters append to colorStyle rather than replace it. Two calls leave two
     * declarations in the style, and in CSS the later one applies.
     */
    public void setColor( Color color ) {
        colorStyle += "color: " + HtmlUtils.format( color ) + ";";
        makeFieldStyle();

    }




    /**
     * The colour string goes into the style as given.
     */
    public void setColor( String color ) {
        colorStyle += "color: " + color + ";";
        makeFieldStyle();

    }



    public void setBackgroundColor( Color color ) {
        colorStyle += "background-color: " + HtmlUtils.format( color ) + ";";
        makeFieldStyle();

    }




    public void setBackgroundColor( String color ) {
        colorStyle += "background-color: " + color + ";";
        makeFieldStyle();

    }




    /**
     * A null value, as J.isNull judges it, removes the width part; any other value is used as a
     * CSS width.
     */
    public void setWidth( String css ) {
        if ( J.isNull( css ) ) {
            widthStyle = null;
            

        } else {
            widthStyle = "width: " + css + ";";

            
        }
        
        makeFieldStyle();

    }




    public void setHeight( String css ) {
        if ( J.isNull( css ) ) {
            heightStyle = null;
            

        } else {
            heightStyle = "height: " + css + ";";

            
        }

        makeFieldStyle();

    }



    public void setTextAlign( String align ) {
        if ( align == null ) alignStyle = null;
        else alignStyle = "text-align: " + align + ";";

        makeFieldStyle();

    }



    public void setWhiteSpace( String ws ) {
        if ( ws == null ) {
            wrapStyle = null;

        } else {
            wrapStyle = "white-space: " + ws + ";";

        }

        makeFieldStyle();

    }




    /**
     * The order is bold, italic, underline, colour, width, height, alignment, wrapping; null parts
     * add nothing.
     */
    private void makeFieldStyle() {
        fieldStyle =
                ( boldStyle == null ? "" : boldStyle ) +
                ( fontStyle == null ? "" : fontStyle ) +
                ( decorationStyle == null ? "" : decorationStyle ) +
                ( colorStyle == null ? "" : colorStyle ) +
                ( widthStyle == null ? "" : widthStyle ) +
                ( heightStyle == null ? "" : heightStyle ) +
                ( alignStyle == null ? "" : alignStyle ) +
                ( wrapStyle == null ? "" : wrapStyle );
      
    }




    @Override
    public void setRowspan( int rowspan ) {
        this.rowspan = rowspan;
        
    }




    @Override
    public void setColspan( int colspan ) {
        this.colspan = colspan;
        
    }





    /**
     * Sent under the name "v".
     */
    @FieldName( "v" )
    private String caption;
    
    public String fieldStyle;
    public String fieldCls;
    
    public Boolean required = false;
    public String tooltip;
    @Exclude
    private String boldStyle, fontStyle, decorationStyle;
    /**
     * Starts empty, not null, so the colour setters can append to it.
     */
    @Exclude 
    private String colorStyle = "";
    @Exclude
    private String widthStyle, heightStyle;
    @Exclude
    private String alignStyle;
    @Exclude
    private String wrapStyle;
    public Integer rowspan;
    public Integer colspan;
    
    public String iconUrl;



    public List<Action> actions;

}
