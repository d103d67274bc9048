/*
 * The body part of a list item, holding one Block and a start indent written as attributes. It
 * defaults to the body-start() indent, and the text constructor puts an Inline into the block.
 */
package com.cyteto.v20.util.fo;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias( "fo:list-item-body" )
public class ListItemBody extends StaticContentElementWithText {

    @XStreamAsAttribute
    @XStreamAlias( "start-indent" )
    String startIndent = "body-start()";

    @XStreamAlias( "fo:block" )
    Block block = new Block();

    public ListItemBody() {}

    public ListItemBody( String text ) {
        // The text is added to the block as a single Inline, which FoUtils later runs as a
        // template.
        block.add( new Inline( text ) );
    }


    /**
     * Copies the indent, deep-copies the block and then the inherited properties, so the copy can
     * be rewritten independently.
     */
    public ListItemBody deepClone() {
        ListItemBody copy = new ListItemBody();
        copy.startIndent = startIndent;
        copy.block = block.deepClone();
        clonePropertiesToCopy( copy );
        return copy;
    }
}
