/*
 * Written as fo:page-number-citation inside a block, with the reference and padding as attributes.
 * FoUtils leaves it untouched during substitution, so the ref-id is kept exactly as written.
 */
package com.cyteto.v20.util.fo;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * Seitenzahl an Cross-Reference ("z.B. Siehe Seite 3")
 */
@XStreamAlias( "fo:page-number-citation" )
public class PageNumberCitation implements BlockElement {

    /**
     * ID des Links
     */
    @XStreamAsAttribute
    @XStreamAlias( "ref-id" )
    String refId;

    /**
     * Written as the padding-left attribute and omitted when null.
     */
    @XStreamAsAttribute
    @XStreamAlias( "padding-left" )
    String paddingLeft;

    /**
     * Copies both attribute fields; nothing else exists to copy.
     */
    @Override
    public PageNumberCitation deepClone() {
        PageNumberCitation copy = new PageNumberCitation();
        copy.refId = this.refId;
        copy.paddingLeft = this.paddingLeft;
        return copy;
    }
}
