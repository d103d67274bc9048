/*
 * Stores report outputs of saved queries as QueryResult documents and shows them again. save
 * creates the document, copies the report files into its folder and then trims older results down
 * to the configured maximum, optionally per user. The lookup helpers query QueryResult documents
 * by their Query link, sorted on "Created", so index 0 is the first result in that order.
 * createView rebuilds a list or dashboard report from the stored query for those formats, and
 * otherwise shows the stored files in a file set view.
 */
package com.cyteto.v20.chart;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryManager;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.flyer.Flyer;
import com.cyteto.v20.flyer.Folder;
import com.cyteto.v20.gui.DefaultViewCreator;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.chart.gui5.DashboardReport;
import com.cyteto.v20.report.list.ListReport;
import com.cyteto.v20.report.selection.ReportResult;
import com.cyteto.v20.util.Fileset;
import com.cyteto.v20.util.FilesetView;
import com.cyteto.v20.util.FilesetViewConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashSet;
import java.util.Set;

public class QueryResult implements DefaultViewCreator {

    public static void save( String query, int maxResults, String resultsPerPerson, DocumentTemplate template,
            Fileset reportFiles, OutputFormat reportFormat,
            Application application ) {
        // Nothing is stored for a null query, a non-positive maximum or an empty file set.
        if ( query != null && maxResults > 0 && reportFiles.size() > 0 ) {

            Document queryResultDocument = application.create( "QueryResult" );
            // The owner is the current user, linked through the Rights User type, which is what
            // the "Per person" filters compare against.
            queryResultDocument.setValue( "Owner", new DocumentLink( "Rights", "User", new Value( application.getUserId() ) ) );
            // The query text itself becomes the key of the link, so results of the same query
            // share this link value.
            DocumentLink qLink = new DocumentLink( "Settings", "IDQLQuery", new Value( query ) );
            queryResultDocument.setValue( "Query", qLink );

            queryResultDocument.setValue( "Format", reportFormat.getName() );

            if ( template != null ) {
                queryResultDocument.setValue( "Datastore", template.getDatastore() );
                queryResultDocument.setValue( "DocumentType", template.getType() );
            }
            try {
                // Files are attached and old results trimmed only after the document has saved;
                // any failure along the way is logged rather than thrown.
                if ( queryResultDocument.save( true ) ) {

                    Flyer flyer = Flyer.getInstance( application );

                    if ( flyer != null ) {
                        Folder folder = flyer.getFolder( queryResultDocument );
                        if ( folder != null ) {
                            for ( File f : reportFiles ) {
                                folder.addFile( f.getName(), new FileInputStream( f ), application.getUser(), null );
                            }

                            // Fileset keeps the chameleon zip apart from its other files, so it is
                            // added separately.
                            File chameleonZipFile = reportFiles.getChameleonZipFile();
                            if ( chameleonZipFile != null ) {
                                folder.addFile( chameleonZipFile.getName(), new FileInputStream( chameleonZipFile ), application.getUser(), null );
                            }
                        }
                    }

                    // Runs after the save, so the new result counts toward the limit.
                    updateMaxResults( qLink, maxResults, resultsPerPerson, application );
                }
            } catch ( Exception ex ) {
                application.log( ex, "could not store query result" );
            }

        }
    }

    /**
     * Negative maximums are clamped to 0, which deletes every matching result.
     */
    public static void updateMaxResults( DocumentLink query, int maxResults, String resultsPerPerson, Application application ) {
        if ( maxResults < 0 ) {
            maxResults = 0;
        }

        Query q = Query.create( "QueryResult", false );
        q.add( "Query", "=", new Value( query ) );
        q.sort( "Created", false );
        // With "Per person", only the current user's results are counted and trimmed.
        if ( "Per person".equals( resultsPerPerson ) ) {
            q.add( "Owner", "=", new Value( new DocumentLink( "Rights", "User", new Value( application.getUserId() ) ) ) );
        }
        CollectionDocument results = application.perform( q );

        // Deletes from the end of the sorted list until the limit holds; for example with five
        // results and a maximum of 3, the documents at index 4 and then 3 are removed. A failed
        // delete is logged, and the loop still ends because the entry was already removed from the
        // collection.
        while ( results.getDocumentCount() > maxResults ) {
            int index = results.getDocumentCount() - 1;
            Document result = results.getDocument( index );
            results.removeDocument( index );
            try {
                result.delete( true, true, "Shredder" );
            } catch ( Exception ex ) {
                application.log( ex, "could not delete query result" );
            }
        }
    }

    /**
     * Removes every stored result of the given query regardless of owner, logging each failed
     * delete.
     */
    public static void deleteAll( Document query, Application application ) {
        Query q = Query.create( "QueryResult", false );
        q.add( "Query", "=", new Value( query ) );
        for ( Document result: application.perform( q ) ) {
            try {
                result.delete( true, true, "Shredder" );
            } catch ( Exception ex ) {
                application.log( ex, "could not delete query result" );
            }
        }
    }

    /**
     * Stored results are in use only when the query has a positive "MaxResults".
     */
    public static boolean useLastResults( Document query ) {
        return query != null && query.hasValue( "MaxResults" ) && query.intValue( "MaxResults" ) > 0;
    }

    public static ValueList getLastQueryResults( Document query, Application application ) {
        return getQueryResults( query, application ).getCollection();
    }

    public static Document getLastQueryResult( Document query, Application application ) {
        CollectionDocument results = getQueryResults( query, application );
        // An empty result collection gives null.
        if ( results.getDocumentCount() > 0 ) {
            return results.getDocument( 0 );
        }

        return null;
    }

    private static CollectionDocument getQueryResults( Document query, Application application ) {
        // results of all users, or only the current user's if configured per person
        Query q = Query.create( "QueryResult", false );
        q.add( "Query", "=", new Value( query ) );
        q.sort( "Created", false );

        // Here the per-person setting is read from the query document itself, whereas
        // updateMaxResults receives it as a parameter.
        if ( query.hasValue( "ResultsPerPerson" ) && "Per person".equals( query.stringValue( "ResultsPerPerson" ) ) ) {
            q.add( "Owner", "=", new Value( new DocumentLink( "Rights", "User", new Value( application.getUserId() ) ) ) );
        }

        return application.perform( q );
    }

    /**
     * Formats whose file set view shows the creation time; other formats get no timestamp comment.
     */
    private static Set<OutputFormat> formatRequiresTimestamp = new HashSet<>();

    static {
        formatRequiresTimestamp.add( OutputFormat.CHART );
        formatRequiresTimestamp.add( OutputFormat.HTML );
        formatRequiresTimestamp.add( OutputFormat.LIST );
        formatRequiresTimestamp.add( OutputFormat.VIEW );
    }

    @Override
    public View createView( Application application, Document document ) {
        String time = document.dateTimeValue( "Created" ).getDateTimeString();
        // Spaces become non-breaking HTML spaces, so the timestamp is not wrapped.
        time = time.replace( " ", "&nbsp;" );
        LocalizeableObject createdAtText = Loc.name( "CreatedAt" ).append( ":&nbsp;", time );

        Fileset files = new Fileset( false );

        Flyer flyer = Flyer.getInstance( application );

        // Any failure while reading the folder is logged and leaves the file set with whatever was
        // collected so far.
        try {
            Folder folder = flyer.getFolder( document, true, false );

            // Files ending in ".chameleon.zip" become the set's zip file rather than listed files.
            for ( File f : folder.getAbsoluteFiles() ) {
                if ( f.getName().endsWith( ".chameleon.zip" ) ) {
                    files.setChameleonZipFile( f );
                } else {
                    files.add( f );
                }
            }

        } catch ( Exception ex ) {
            application.log( ex );
        }
        // VIEW is the fallback when the stored format name cannot be resolved.
        OutputFormat reportFormat = OutputFormat.VIEW;
        try {
            reportFormat = OutputFormat.forName( document.stringValue( "Format" ) );
        } catch ( ClassNotFoundException ex ) {
            application.log( ex );
        }
        
        files.setQuery(document.documentLinkValue( "Query"));

        // List and dashboard results are rebuilt from the stored query, datastore and document
        // type, with the stored files passed to the report view; any failure becomes a message
        // view.
        if ( reportFormat == OutputFormat.LIST || reportFormat == OutputFormat.DASHBOARD ) {
            try {
                Document query = document.followLink( "Query", false );
                String datastore = document.stringValue( "Datastore" );
                String type = document.stringValue( "DocumentType" );
                ReportDefinition iReport = QueryManager.createReportDefintion( query, datastore, type, application );

                ReportResult reportSelection;
                if ( reportFormat == OutputFormat.LIST ) {
                    ListReport listReport = new ListReport( application, iReport, createdAtText );
                    reportSelection = listReport.createView( files );
                } else {
                    DashboardReport dashboardReport = new DashboardReport( application, iReport, createdAtText );
                    reportSelection = dashboardReport.createView( files );
                }

                return reportSelection.getView();

            } catch ( Exception ex ) {
                return application.createMessageView( ex, "could not create " + reportFormat + " report from query result" );
            }
        } else {

            // FilesetView
            FilesetViewConfiguration filesetViewConfiguration = new FilesetViewConfiguration();
            filesetViewConfiguration.setTarget( "queryresult" );
            filesetViewConfiguration.setPreviewOnlyIfHtml( true );

            filesetViewConfiguration.setDataCreationTimeComment( formatRequiresTimestamp.contains( reportFormat ) ? createdAtText : null );
            filesetViewConfiguration.setChameleonZipFile( files.getChameleonZipFile() );
            
            return new FilesetView( application, files, filesetViewConfiguration );
            
            
        }
    }
}
