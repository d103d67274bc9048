/*
 * Presents a query, reached through the portlet document's "PortletConfig" link, as a portlet.
 * createView shows the last stored result when the query asks for that, and otherwise runs the
 * query into a search result view. A missing or unreadable query becomes a message view. reload
 * reruns only those queries that use last results and keeps no view, createConfigView opens the
 * query document itself, and getLastCreated gives no time.
 */
package com.cyteto.v20.gui.portal2;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.chart.QueryResult;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.QueryManager;
import com.cyteto.v20.datastore.SearchConfig;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.parser.query.ParseException;
import com.cyteto.v20.util.DateTime;

public class QueryPortlet2 implements Portlet2 {


    @Override
    public View createView( Document portletDocument ) {

        Application application = portletDocument.getApplication();

        Document queryDocument = null;

        try {
            // A missing link target and a denied read are caught separately so the message names
            // the case. On access denial the caption comes from the link value, since the linked
            // document cannot be read.
            queryDocument = portletDocument.followLink( "PortletConfig" );
        }
        catch( DataNotFoundException ex ) {
            return application.createMessageView(
                    Phrase.notDefined(Loc.name( "Query" ))
            );
        }
        catch( AccessException ex ) {
            return application.createMessageView( Phrase.noAccessTo(
                    Loc.name( "Query" ).append( application.getCaption(
                            portletDocument.documentLinkValue( "PortletConfig" )
                    ) )
            ) );
        }

        // When stored results are preferred and one exists, it is shown as it is. If building its
        // view fails, the error is logged and control falls through to running the query afresh.
        if( QueryResult.useLastResults( queryDocument ) ) {

            Document queryResult = QueryResult.getLastQueryResult( queryDocument, application );
            if( queryResult != null ) {

                try {
                    return application.createDocumentView( queryResult );
                }
                catch( ApplicationException ex ) {
                    application.log( ex );
                }
            }
        }

        try {

            SearchConfig searchConfig = new SearchConfig();
            searchConfig.onSingleResult = QueryManager.OnSingleResult.List;
            searchConfig.showTools = false;
            // The state id differs per portlet because it includes the portlet's Id; for example,
            // Id 42 gives "gui_QueryPortlet2_42".
            searchConfig.stateId = "gui_QueryPortlet2_" + portletDocument.get( String.class, "Id" );

            return QueryManager.createSearchResult( queryDocument, searchConfig );
        }
        catch( ParseException ex ) {
            return application.createMessageView( ex, null );
        }
    }


    @Override
    public View createConfigView( Document portletDocument ) {

        Application application = portletDocument.getApplication();
        View view = null;

        try {

            Document query = portletDocument.followLink( "PortletConfig" );
            view = application.createDocumentView( query );
        }
        catch( BsmException ex ) {
            view = application.createMessageView( ex, ex.getMessage() );
        }

        return view;
    }


    @Override
    public void reload( Document portletDocument ) {

        try {

            Document queryDocument = portletDocument.followLink( "PortletConfig" );

            if( QueryResult.useLastResults( queryDocument ) ) {

                SearchConfig searchConfig = new SearchConfig();
                searchConfig.onSingleResult = QueryManager.OnSingleResult.List;
                searchConfig.showTools = false;

                 // The returned view is dropped, and any exception thrown while reloading ends the
                 // method quietly.
                 QueryManager.createSearchResult( queryDocument, searchConfig );

            }
        }
        catch( Exception ex ) {
        }
    }


    @Override
    public DateTime getLastCreated( Document portletDocument ) {
        // Always null, so SinglePortalView.afterShow never re-installs a query portlet when the
        // view is shown.
        return null;
    }

}
