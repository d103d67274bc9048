/*
 * A menu built as a tree: its items are submenus, actions, fields and "-" separators, kept in
 * insertion order and sent under "items". hasAction searches the whole tree for an action string.
 */
package com.cyteto.v20.gui.gui5.protocol;

import com.cyteto.v20.gui.gui5.action.ActionString;
import com.cyteto.v20.pojo.FieldName;
import com.cyteto.v20.pojo.InheritFields;

import java.util.ArrayList;
import java.util.List;

@InheritFields
public class Menu extends Action {
    
    
    
    /**
     * Appends a new empty submenu and returns it so the caller can fill it.
     */
    public Menu addMenu() {
        Menu mi = new Menu();
        items.add( mi );
        return mi;
        
    }
    
    
    
    
    
    public void addSeparator() {
        items.add( "-" );
        
    }
    
    
    
    

    public void addAction( Action mi ) {
        items.add( mi );
        
    }




    public void addField( Field field ) {
        items.add( field );

    }


    
    
    
    public int size() {
        return items.size();
        
    }
    


    /**
     * Checks recursively, depth first. Submenus are tested before plain actions because Menu
     * extends Action, so a submenu matches through its items and not through its own action
     * string. Separators and fields never match.
     */
    public boolean hasAction( ActionString actionString ) {
        for ( Object o: items ) {
            if ( o instanceof Menu ) {
                if ( ( (Menu) o ).hasAction( actionString ) ) return true;


            } else if ( o instanceof Action ) {
                if ( actionString.equals( ( (Action) o ).getActionString() ) ) return true;

            }

        }

        return false;

    }




    @FieldName( "items" )
    private List<Object> items = new ArrayList<>();
    
    
    
    
}
