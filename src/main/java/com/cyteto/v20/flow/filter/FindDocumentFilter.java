package com.cyteto.v20.flow.filter;

import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.flow.FlowContext;
import com.cyteto.v20.flow.FlowItem;
import com.cyteto.v20.flow.Target;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.LogMessage;

/**
 * Finds one document with the query, run with the item as its context, and stores a link to it
 * in the field <code>field</code>.
 * <p>
 * If no document is found, the item is dropped when <code>dropOnNotFound</code> is set, and
 * passed on unchanged otherwise. If several are found, the item is dropped when
 * <code>dropOnFoundMany</code> is set, and linked to the first one otherwise.
 * </p>
 */
public class FindDocumentFilter extends AbstractFilter {

    private String field;
    private Query query;
    private boolean dropOnNotFound;
    private boolean dropOnFoundMany;


    public FindDocumentFilter( Target target, String field, Query query, boolean dropOnNotFound, boolean dropOnFoundMany ) {
        super( target );
        this.field = field;
        this.query = query;
        this.dropOnNotFound = dropOnNotFound;
        this.dropOnFoundMany = dropOnFoundMany;
    }


    @Override
    public FlowItem filter( FlowItem source, FlowContext context ) {

        query.setAccessControl( false );
        query.setContext( source );

        CollectionDocument result = context.getApplication().perform( query );

        if ( result.getDocumentCount() == 0 ) {
            if ( dropOnNotFound ) {
                context.getLog().log( new LogMessage( LogLevel.WARNING,
                        new LocalizedString( "Flow", "No document found for $0, item dropped", source ) ) );
                return null;
            }
            return source;
        }

        if ( result.getDocumentCount() > 1 && dropOnFoundMany ) {
            context.getLog().log( new LogMessage( LogLevel.WARNING,
                    new LocalizedString( "Flow", "$0 documents found for $1, item dropped", result.getDocumentCount(), source ) ) );
            return null;
        }

        source.set( field, new Value( result.getDocumentLink( 0 ) ) );
        return source;
    }

}
