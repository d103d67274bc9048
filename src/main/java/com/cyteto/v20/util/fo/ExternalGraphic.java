/*
 * Models an external graphic with its source and its content width and height attributes.
 * deepClone builds a new instance from src and copies both sizes.
 */
package com.cyteto.v20.util.fo;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias( "fo:external-graphic" )
public class ExternalGraphic implements BlockElement {

    @XStreamAsAttribute
    @XStreamAlias( "content-width" )
    public String contentWidth;

    @XStreamAsAttribute
    @XStreamAlias( "content-height" )
    public String contentHeight;

    @XStreamAsAttribute
    public String src;

    public ExternalGraphic() {
    }

    public ExternalGraphic( String src ) {
        this.src = src;
    }

    @Override
    public ExternalGraphic deepClone() {
        // Strings are immutable, so sharing them keeps the copy independent.
        ExternalGraphic copy = new ExternalGraphic( src );
        copy.contentWidth = contentWidth;
        copy.contentHeight = contentHeight;
        return copy;
    }
}
