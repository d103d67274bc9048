/*
 * Reads and replaces the indexed values stored under one key of a document's preferences,
 * converting between them and a ValueList.
 */
package com.cyteto.v20.userpref.util;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.userpref.DocumentPreferences;

public class DocumentPrefUtils {
    
    public static ValueList getValues( DocumentPreferences prefs, Document base, String key ) {
        
        ValueList result = new ValueList();
        
        int count = prefs.count( base, key );
        
        for (int i=0;i<count;i++) {
            result.add( prefs.get( base, key, i ) );
        }
        
        return result;
        
    }
    
    
    
    /**
     * Replaces rather than appends: the key is cleared first, then values are added in list order,
     * and a null list leaves the key empty.
     */
    public static void setValues( DocumentPreferences prefs, Document base, String key, ValueList values ) {
        
        prefs.remove( base, key );
        
        if (values != null) {
            for (int i=0;i<values.size();i++) {
                prefs.add( base, key, values.get( i ) );
            }
        }
        
    }
    

}
