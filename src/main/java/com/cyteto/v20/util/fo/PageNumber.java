/*
 * The current page number as an fo:page-number element inside a block. Only its left padding is
 * configurable, and FoUtils does no text substitution on it.
 */
package com.cyteto.v20.util.fo;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias( "fo:page-number" )
public class PageNumber implements BlockElement {

    @XStreamAsAttribute
    @XStreamAlias( "padding-left" )
    String paddingLeft;


    /**
     * Copies only the padding; no other state exists to copy.
     */
    @Override
    public PageNumber deepClone() {
        PageNumber copy = new PageNumber();
        copy.paddingLeft = this.paddingLeft;
        return copy;
    }
}
