/*
 * Map sent back to the client; addSavedNewRow keeps one list under the key "savedNewRows" and
 * appends a SavedNewRow entry to it on each call.
 */
package com.cyteto.v20.gui.gui5.protocol;

import com.cyteto.v20.gui.gui5.Gui5Ref;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Answer extends HashMap<String,Object> {

    private static final long serialVersionUID = 1L;


    public void addSavedNewRow( Gui5Ref parentRef, String fieldName, List<Gui5Ref> newRows ) {

        @SuppressWarnings( "unchecked" )
        List<SavedNewRow> savedNewRows = (List< SavedNewRow >)get( "savedNewRows" );

        // The list is created and stored on the first call, so later calls append to the same
        // list.
        if ( savedNewRows == null ) {

            savedNewRows = new ArrayList<SavedNewRow>();
            put( "savedNewRows", savedNewRows );

        }

        savedNewRows.add( new SavedNewRow( parentRef, fieldName, newRows ) );

    }

}
