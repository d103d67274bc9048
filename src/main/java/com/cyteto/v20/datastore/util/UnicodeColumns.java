package com.cyteto.v20.datastore.util;

import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;

/**
 * Decides whether the column of a field holds unicode text. The field property "Unicode" decides
 * when it is set; otherwise the datastore's setting applies.
 */
public class UnicodeColumns {


    private UnicodeColumns() {
    }


    public static boolean isUnicode( boolean datastoreUnicode, DocumentTemplate template, String fieldName ) {
        DocumentField field = template == null || fieldName == null ? null : template.getField( fieldName );
        return isUnicode( datastoreUnicode, template, field );
    }


    public static boolean isUnicode( boolean datastoreUnicode, DocumentTemplate template, DocumentField field ) {
        if ( field != null ) {
            Boolean unicode = field.getUnicode();
            if ( unicode != null ) {
                return unicode;
            }
        }
        return datastoreUnicode;
    }


    /**
     * A document without datastore uses no unicode columns unless its field says so.
     */
    public static boolean isUnicode( Datastore datastore, DocumentTemplate template, String fieldName ) {
        return isUnicode( datastore != null && datastore.getUnicode(), template, fieldName );
    }


}
