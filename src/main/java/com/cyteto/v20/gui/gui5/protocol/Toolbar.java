/*
 * Builds a toolbar that travels as a Value named "_toolbar". Its entries are kept in insertion
 * order: plain strings act as markers ("-" separator, "->" filler, "&nbsp;" space) or labels, and
 * Menu, Action and Field objects are stored as they are. hasAction searches the top-level actions
 * and delegates to each menu.
 */
package com.cyteto.v20.gui.gui5.protocol;

import com.cyteto.v20.gui.gui5.action.ActionString;
import com.cyteto.v20.pojo.FieldName;

import java.util.ArrayList;
import java.util.List;

public class Toolbar extends Value {

    /**
     * Carries the same wire name "v" as the inherited value field.
     */
    @FieldName ("v")
    private List<Object> entries = new ArrayList<>();



    public Toolbar() {
        this.name = "_toolbar";
    }


    public void addSeparator() {
        entries.add( "-" );
    }


    public void addFiller() {
        entries.add( "->" );
    }


    public void addSpace() {
        entries.add( "&nbsp;" );
    }


    /**
     * A label equal to "-", "->" or "&nbsp;" cannot be told apart from a separator, filler or
     * space entry.
     */
    public void addLabel( String label ) {
        entries.add( label );
    }


    public Menu addMenu() {
        Menu menu = new Menu();
        entries.add( menu );
        return menu;
    }


    /**
     * Null actions and fields are skipped, while addLabel stores whatever string it gets.
     */
    public void addAction( Action action ) {
        if ( action != null ) {
            entries.add( action );
        }
    }


    public void addField( Field field ) {
        if ( field != null ) {
            entries.add( field );
        }
    }


    /**
     * Only Menu and Action entries are checked; strings and fields are ignored, and the first
     * match ends the scan. For example, an action that sits only inside a menu is found through
     * Menu.hasAction.
     */
    public boolean hasAction( ActionString action ) {
        for ( Object entry : entries ) {
            if ( entry instanceof Menu ) {
                if ( ((Menu)entry).hasAction( action ) ) {
                    return true;
                }
            }
            else if ( entry instanceof Action ) {
                if ( action.equals( ((Action)entry).getActionString() ) ) {
                    return true;
                }
            }
        }
        return false;
    }

}
