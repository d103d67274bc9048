/*
 * Attributes of a page region, written as XML attributes. The constructor sets only margin and
 * extent, so the other fields stay null, and XStream omits null fields from the output.
 */
package com.cyteto.v20.util.fo;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

public class Region {

    @XStreamAsAttribute
    String margin;

    @XStreamAsAttribute
    @XStreamAlias( "region-name" )
    String regionName;

    @XStreamAsAttribute
    @XStreamAlias( "margin-top" )
    String marginTop;

    @XStreamAsAttribute
    @XStreamAlias( "margin-bottom" )
    String marginBottom;

    @XStreamAsAttribute
    @XStreamAlias( "display-align" )
    DisplayAlign displayAlign;

    @XStreamAsAttribute
    String extent;


    public Region( String margin, String extent ) {
        this.margin = margin;
        this.extent = extent;
    }


}
