package com.cyteto.v20.ajax.extjs;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.LoadContext;
import com.cyteto.v20.document.template.DocumentField;

/**
 * Loads the values that the ExtJS editor of a list column offers for selection: the available
 * values of the column's field, for the document of a grid row where a load context tells it.
 * Created by {@link ListMaster}.
 */
public class ListLoader {


    private final Application application;

    private final DocumentField field;

    private final LoadContext loadContext;


    ListLoader( Application application, DocumentField field, LoadContext loadContext ) {
        this.application = application;
        this.field = field;
        this.loadContext = loadContext;
    }


}
