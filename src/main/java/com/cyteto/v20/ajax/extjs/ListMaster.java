package com.cyteto.v20.ajax.extjs;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.LoadContext;
import com.cyteto.v20.document.template.DocumentField;

/**
 * Creates the loaders of the selectable values for list columns.
 */
public class ListMaster {


    /**
     * A loader for a field that is not bound to the documents of grid rows.
     *
     * @see #createLoader(Application, DocumentField, LoadContext)
     */
    public static ListLoader createLoader( Application application, DocumentField field ) {
        return createLoader( application, field, null );
    }


    /**
     * Creates the loader of the values offered for the given field, or null if the field offers
     * no selection of values (then its column needs nothing to be loaded).
     *
     * @param loadContext tells the document of each grid row; null if the values do not depend
     *                    on the row
     */
    public static ListLoader createLoader( Application application, DocumentField field, LoadContext loadContext ) {
        if ( field == null || !field.hasValueSelection() ) {
            return null;
        }
        return new ListLoader( application, field, loadContext );
    }


}
