/*
 * The label part of a list item, holding one Block and an end indent written as attributes. It
 * defaults to the label-end() indent, and the text constructor puts the label text into the block
 * as an Inline.
 */
package com.cyteto.v20.util.fo;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias( "fo:list-item-label" )
public class ListItemLabel extends StaticContentElementWithText {

    @XStreamAsAttribute
    @XStreamAlias( "end-indent" )
    String endIndent = "label-end()";

    @XStreamAlias( "fo:block" )
    Block block = new Block();

    public ListItemLabel() {}

    public ListItemLabel( String text ) {
        block.add( new Inline( text ) );
    }


    /**
     * Copies the indent, deep-copies the block and then the inherited properties, so that
     * rewriting the copy leaves the original unchanged.
     */
    public ListItemLabel deepClone() {
        ListItemLabel copy = new ListItemLabel();
        copy.endIndent = endIndent;
        copy.block = block.deepClone();
        clonePropertiesToCopy( copy );
        return copy;
    }

}
