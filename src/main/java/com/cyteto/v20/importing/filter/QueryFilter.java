/*
 * Turns a cell value into a link to the first document found by a stored query, with the value's
 * text as the query's single user input, or returns a fixed default when nothing matches. It also
 * describes itself by the query text for import warnings.
 */
package com.cyteto.v20.importing.filter;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.importing.FilterIf;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;

import java.util.Collections;
import java.util.List;

public class QueryFilter implements FilterIf, CanDescribe {

    private Query query;
    private Value defaultValue;
    private Application application;

    public QueryFilter(Application application, Query query, Value defaultValue ) {
        this.application = application;
        this.query = query;
        this.defaultValue = defaultValue;
    }

    @Override
    public Value filter(Value value) {

        // Builds a new Query from the template on each call, and the user inputs are set on that
        // one rather than on the stored field.
        Query query = new Query( this.query );

        List<String> userInputs = Collections.singletonList( getString( value ) );

        query.setUserInputs( userInputs );

        // Only the first document of the result is used; any others are ignored.
        CollectionDocument collection = application.perform( query );
        if ( collection.getDocumentCount() > 0 ) {
            return new Value( collection.getDocumentLink( 0 ) );
        }

        // The default is returned as given, null included.
        return defaultValue;

    }

    private String getString(Value value ) {

        // Null input becomes an empty string for the query.
        if ( value == null || value.isNull() ) {
            return "";
        } else {

            if ( value.getType() == 2 ) {

                double dValue = value.doubleValue();

                // Whole numbers drop the fraction: 42.0 becomes "42", while 4.5 stays "4.5".
                if ( dValue % 1 == 0 ) {
                    // no decimals
                    return Long.toString( value.longValue() );
                } else {
                    return Double.toString( dValue );
                }

            } else {
                return value.stringValue();
            }

        }

    }

    @Override
    public LocalizeableObject describe() {
        // Label followed by the query's IDQL text, left untranslated.
        return new LocalizedString( "Document", "Query" )
                .append(" ", Loc.untranslated( query.toIdql() ) );
    }

}
