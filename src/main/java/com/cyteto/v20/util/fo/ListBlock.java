/*
 * A list written as an fo:list-block, with its items placed directly inside the element because
 * the list is implicit. FoUtils.replaceList uses a deep copy of it as the template for each data
 * row.
 */
package com.cyteto.v20.util.fo;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias( "fo:list-block" )
public class ListBlock extends StaticContentElementWithText {

    @XStreamImplicit
    List<ListItem> listItems = new ArrayList<>();

    public ListBlock() {
        // Every new instance gets a top margin of 5mm, including the copy that deepClone starts
        // from before clonePropertiesToCopy runs.
        marginTop = "5mm";
    }

    public void add( String bullet, String text ) {
        ListItem listItem = new ListItem( bullet, text );
        add( listItem );
    }


    public void add( ListItem listItem ) {
        listItems.add( listItem );
    }


    /**
     * Each item is cloned separately, so the copy's list and items are independent of this one and
     * can be rewritten per row without changing the template.
     */
    public ListBlock deepClone() {
        ListBlock copy = new ListBlock();
        for ( ListItem listItem : listItems ) {
            copy.listItems.add( listItem.deepClone() );
        }
        clonePropertiesToCopy( copy );
        return copy;
    }
}
