/*
 * One list entry, written as fo:list-item, that holds a label (for example a bullet) and a body,
 * each wrapping a Block. The two-argument constructor fills both with text, and FoUtils
 * substitutes into both.
 */
package com.cyteto.v20.util.fo;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias( "fo:list-item" )
public class ListItem extends StaticContentElementWithText {

    @XStreamAlias( "fo:list-item-label" )
    ListItemLabel label;

    @XStreamAlias( "fo:list-item-body" )
    ListItemBody body;

    public ListItem() {}


    public ListItem( String bullet, String text ) {
        label = new ListItemLabel( bullet );
        body = new ListItemBody( text );
    }


    /**
     * Requires both label and body to be set; a copy of an item built with the no-argument
     * constructor throws NullPointerException.
     */
    public ListItem deepClone() {
        ListItem copy = new ListItem();
        copy.label = label.deepClone();
        copy.body = body.deepClone();
        clonePropertiesToCopy( copy );
        return copy;
    }

}
