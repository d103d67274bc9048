package com.cyteto.v20.report.base;

import com.cyteto.v20.datastore.DatastoreType;
import com.cyteto.v20.datastore.impl.SnapshotDatastoreConfiguration;
import com.cyteto.v20.report.definition.ReportTemplates;

/**
 * Fixed settings for the Reports datastore, which keeps the report definitions (Report) and the
 * report selections (ReportSelection) as XML files. Its templates are made by ReportTemplates.
 */
public class ReportDatastoreConfiguration extends SnapshotDatastoreConfiguration {

    private static final long serialVersionUID = 1L;


    public ReportDatastoreConfiguration() {
        super();

        setType( DatastoreType.XML );
        setName( ReportTemplates.DATASTORE_NAME );
        setPath( "config/reports" );
        setUseCache( true );
        setSupportCompoundDocuments( false );
        setSupportCheckStructure( true );
        setSupportHistory( true );
    }

}
