/*
 * Copies indexed user-preference values to and from a ValueList and writes reset records for a
 * state id.
 */
package com.cyteto.v20.userpref.util;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.userpref.UserPreferences;
import com.cyteto.v20.util.DateTime;

public class UserPrefUtils {

    public static ValueList getValues( UserPreferences prefs, String key ) {

        ValueList result = new ValueList();

        int count = prefs.count( key );

        for (int i = 0; i < count; i++) {
            result.add( prefs.get( key, i ) );
        }

        return result;

    }

    /**
     * values must not be null: the key is removed before values.size() is read.
     */
    public static void setValues( UserPreferences prefs, String key, ValueList values ) {

        prefs.remove( key );

        for (int i = 0; i < values.size(); i++) {
            prefs.add( key, values.get( i ) );
        }

    }

    /**
     * Saves a UserPrefReset document with the current time and the state id, the same Date and
     * StateId fields UserPrefDeletionCache reads. Any failure is logged and not rethrown.
     */
    public static void reset( String stateId, Application app ) {

        try {

            Document doc = app.create( "UserPref", "UserPrefReset" );
            doc.setValue( "System", new DocumentLink( "Config", "System",
                    new Value( "Default" ) ) );
            doc.setValue( "Date", new DateTime() );
            doc.setValue( "StateId", stateId );
            doc.save( false );

        } catch (Exception ex) {
            app.log( ex );
        }

    }

}
