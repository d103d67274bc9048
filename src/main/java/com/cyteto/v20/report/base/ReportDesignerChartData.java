package com.cyteto.v20.report.base;

import com.cyteto.v20.application.ServerCollectionManager;
import com.cyteto.v20.application.components.RegisteredCollection;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.application.components.SimpleServerCollection;
import com.cyteto.v20.document.Value;

/**
 * Server collection "ChartData": the roles a report column can play in a chart, as the report
 * definition reads them: INDEX, DATA, z-DATA and ANNOTATION for the first chart and with "-2" to
 * "-5" for the further ones, and DISCRIMINATOR. The captions come from category Value.ChartData.
 */
public class ReportDesignerChartData extends SimpleServerCollection implements ServerComponent, RegisteredCollection {

    private static final long serialVersionUID = 1L;

    public static final String COLLECTION_NAME = "ChartData";

    private static final String[] ROLES = { "INDEX", "DATA", "z-DATA", "ANNOTATION" };

    private static final int CHARTS = 5;


    public ReportDesignerChartData( ServerCollectionManager serverCollectionManager ) {
        super( serverCollectionManager, COLLECTION_NAME );
        add( new Value( "" ) );
        for ( String role : ROLES ) {
            for ( int chart = 1; chart <= CHARTS; chart++ ) {
                add( new Value( role + ( chart > 1 ? "-" + chart : "" ) ) );
            }
        }
        add( new Value( "DISCRIMINATOR" ) );
    }


    @Override
    public String getCollectionName() {
        return COLLECTION_NAME;
    }

}
