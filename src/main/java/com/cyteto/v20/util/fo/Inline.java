/*
 * A run of text written as an fo:inline element; the converter writes the text field as the
 * element content and the remaining fields as attributes.
 */
package com.cyteto.v20.util.fo;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamConverter;
import com.thoughtworks.xstream.converters.extended.ToAttributedValueConverter;

@XStreamAlias( "fo:inline" )
@XStreamConverter( value = ToAttributedValueConverter.class,
                   strings = "text" )
public class Inline extends StaticContentElementWithText implements BlockElement {
    String text;


    public Inline() {

    }


    public Inline( String text ) {
        this.text = text;
    }


    /**
     * Copies the text, then lets clonePropertiesToCopy copy the inherited properties; FoUtils
     * later substitutes data into the copy's text.
     */
    public Inline deepClone() {
        Inline copy = new Inline( text );
        clonePropertiesToCopy( copy );
        return copy;
    }


}
