package com.cyteto.v20.flow.filter;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.flow.FlowContext;
import com.cyteto.v20.flow.FlowItem;
import com.cyteto.v20.flow.Target;

/**
 * Finds documents and stores the resulting collection in the field <code>field</code>.
 * <p>
 * If the field is missing, it is created as an empty collection.
 * If the field has any other type than collection, the Query <code>query</code> is executed once.
 * If the field is an empty collection, the query is executed once.
 * If the field is a non-empty collection, each element in that collection is used as a context for the query.
 * Finally <code>field</code> is cast to collection type and reset to the result of this filter.
 * </p>
 */
public class FindDocumentsFilter extends AbstractFilter {

    private String field;
    private Query query;

    public FindDocumentsFilter(
            Target target,
            String field,
            Query query ) {
        super( target );
        this.field = field;
        this.query = query;
    }


    @Override
    public FlowItem filter( FlowItem source, FlowContext context ) {

        Application application = context.getApplication();

        // Access control is switched off on the query object before every run below.
        query.setAccessControl( false );

        // Collects the results of every query run for this item.
        CollectionDocument result = new CollectionDocument( application, false );

        // make sure field exists (type 7 is the collection type)
        if (!source.has(field)) {
            source.set(field,new Value((byte) 7));
        }

        Value fieldValue = source.get(field);
        if (fieldValue.getType()== 7) {

            ValueList values = fieldValue.collectionValue();
            if (values.size()>0) {

                // Each element runs against its own copy of the item, so the source keeps its
                // collection while the loop reads it.
                for (Value value : values) {
                    // cast source back to this type in order to be able to use it as a value in a query
                    FlowItem currentItem = source.duplicateFlowItem();
                    currentItem.get(field).convertTo(value.getType());
                    currentItem.set(field,value);
                    performQuery( application, query, currentItem, result );
                }
            }
            else {
                // An empty collection still runs the query once, against the unchanged item.
                performQuery( application, query, source, result );
            }
        }
        else {
            performQuery( application, query, source, result );
        }

        // Converted to the collection type first, so the field holds that type whatever it held
        // before.
        source.get(field).convertTo((byte) 7);
        source.set(field,new Value(result.getCollection()));

        return source;
    }


    private void performQuery( Application application, Query query, FlowItem source, CollectionDocument result ) {

        // The query object is shared across calls, so the context set here stays attached to it
        // afterwards.
        query.setContext( source );

        result.add( application.perform( query ), false );
    }

}
