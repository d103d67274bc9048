/*
 * Collects Action objects in a map keyed by the string form of each action's ActionString, so each
 * key holds at most one action. add and addAll replace an existing entry with the same key, while
 * update keeps the stored object and copies only its display and bookmark fields into it.
 * createJSON serializes only the map's values, in HashMap order.
 */
package com.cyteto.v20.gui.gui5.protocol;

import com.cyteto.v20.ajax.json.JSONEntity;
import com.cyteto.v20.pojo.CanCreateJSON;
import com.cyteto.v20.pojo.Pojos;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class Actions implements CanCreateJSON {

    private Map<String,Action> actions;


    public Actions() {
        actions = new HashMap<>();
    }


    @Override
    public JSONEntity createJSON() {
        return Pojos.createJson( actions.values() );
    }


    public void add( Action action ) {
        // A later action with the same action string replaces the earlier one.
        actions.put( action.getActionString().toString(), action );
    }


    public void addAll( Collection<Action> newActions ) {

        for ( Action action : newActions ) {
            add( action );
        }

    }


    public Collection<Action> getActions() {
        // Returns the map's live values view, so later adds show up in it.
        return actions.values();
    }


    public int size() {
        return actions.size();
    }


    public void update( Action action ) {

        String key = action.getActionString().toString();
        Action current = actions.get( key );

        if ( current == null ) {

            actions.put( key, action );

        }
        else {

            // Only caption, short caption, tooltip, favorite, bookmark and bookmark order are
            // copied; every other field of the stored action is kept. Null values in the new
            // action overwrite the stored ones.
            current.setCaption( action.getCaption() );
            current.setShortCaption( action.getShortCaption() );
            current.setTooltip( action.getTooltip() );
            current.setFavorite( action.getFavorite() );
            current.setBookmark( action.getBookmark() );
            current.setBookmarkOrder( action.getBookmarkOrder() );

        }

    }

}
