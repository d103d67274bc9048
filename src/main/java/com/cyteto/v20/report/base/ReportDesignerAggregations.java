package com.cyteto.v20.report.base;

import com.cyteto.v20.application.ServerCollectionManager;
import com.cyteto.v20.application.components.RegisteredCollection;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.application.components.SimpleServerCollection;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.report.Aggregator;

/**
 * Server collection "ReportDesigner_Aggregations": the names of the aggregate functions a report
 * column can have, as the report definition stores them. The captions come from category
 * Value.ReportDesigner_Aggregations.
 */
public class ReportDesignerAggregations extends SimpleServerCollection implements ServerComponent, RegisteredCollection {

    private static final long serialVersionUID = 1L;

    public static final String COLLECTION_NAME = "ReportDesigner_Aggregations";


    public ReportDesignerAggregations( ServerCollectionManager serverCollectionManager ) {
        super( serverCollectionManager, COLLECTION_NAME );
        for ( Aggregator.Type type : Aggregator.Type.values() ) {
            add( new Value( type.name() ) );
        }
    }


    @Override
    public String getCollectionName() {
        return COLLECTION_NAME;
    }

}
