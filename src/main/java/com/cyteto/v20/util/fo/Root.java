/*
 * The top element of the document: it declares the fo and fox namespace prefixes as attributes and
 * owns the layout master set and the single page sequence. FoUtils writes, reads, fills and
 * renders trees that start here.
 */
package com.cyteto.v20.util.fo;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias( "fo:root" )
public class Root {

    @XStreamAsAttribute
    @XStreamAlias( "xmlns:fo" )
    String xmlnsFo = "http://www.w3.org/1999/XSL/Format";

    @XStreamAsAttribute
    @XStreamAlias( "xmlns:fox" )
    String xmlnsBsm = "http://xmlgraphics.apache.org/fop/extensions";

    @XStreamAsAttribute
    @XStreamAlias( "font-family" )
    String fontFamily;

    public Root() {}


    @XStreamAlias( "fo:layout-master-set" )
    LayoutMasterSet layoutMasterSet = new LayoutMasterSet();


    @XStreamAlias( "fo:page-sequence" )
    PageSequence pageSequence = new PageSequence();


    public PageSequence getPageSequence() {
        return pageSequence;
    }

}
