package com.cyteto.v20.search;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;

/**
 * What a search looks through: Documents - the text fields of documents matching the pattern,
 * Queries - the result of a named query.
 */
public enum SearchableCategory {
    Documents,
    Queries;


    /**
     * The names of all categories, in declaration order, as options of a selection field.
     */
    public static ValueList createValueList() {
        ValueList list = new ValueList();
        for ( SearchableCategory category : values() ) {
            list.add( new Value( category.name() ) );
        }
        return list;
    }

}
