/*
 * Portlet that displays a chart document reached through the portlet document's "PortletConfig"
 * link. createView reuses the chart's latest stored result when one exists, executes the chart
 * otherwise, and wraps the result's files in a FilesetView. createConfigView loads the chart's
 * user data and shows the chart document itself. reload re-executes the chart and ignores any
 * failure. getLastCreated reports the Created time of the latest stored result, or null.
 */
package com.cyteto.v20.gui.portal2;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.Fileset;
import com.cyteto.v20.util.FilesetView;
import com.cyteto.v20.util.FilesetViewConfiguration;

public class ChartPortlet2 implements Portlet2 {

	@Override
	public View createView( Document portletDocument ) {

		Application app = portletDocument.getApplication();

		Document chart = null;

		try {

			// A missing link target yields a "not defined" message view, and a denied one yields a
			// "no access" message naming the linked document's caption.
			chart = portletDocument.followLink( "PortletConfig", false );

		} catch ( DataNotFoundException ex ) {

			return app.createMessageView(
				Phrase.notDefined( Loc.name( "Chart" ) ) );

		} catch ( AccessException ex ) {

			return app.createMessageView(
				Phrase.noAccessTo( Loc.name( "Chart" )
					.append( app.getCaption(
							portletDocument.documentLinkValue(
								"PortletConfig" ) ) ) ) );

		}

		ChartResult result = null;

		// A stored result is reused; the chart is executed only when getLatestResult finds none.
		Document lastResult = ChartUtils.getLatestResult( chart );

		if ( lastResult != null ) {

			result = ChartResult.load( lastResult );

			// The Chart link of the stored result document is copied onto the loaded fileset.
			result.getFiles().setChart( lastResult.documentLinkValue( "Chart" ) );

		} else {

			try {

				result = ChartUtils.execute( chart, app );

			} catch ( Exception ex ) {

				// Execution errors are only logged here and not shown to the user.
				app.log( ex );

			}

		}

		Fileset files = result.getFiles();

		FilesetViewConfiguration c = new FilesetViewConfiguration();
		c.setTarget( "chartresult" );
		// Printing is on by default; setting the system property bsm.gui5.portlet.chart.showPrint
		// to a value that Value.toBoolean reads as false turns it off.
		c.setShowPrint(
				Value.toBoolean(
						System.getProperty(
								"bsm.gui5.portlet.chart.showPrint", "true" ) ) );
		c.setDataCreationTimeComment(
				Loc.name( "CreatedAt" ).append(
						": ", result.getCreated().getDateTimeString() ) );
		c.setPreviewOnlyIfHtml( true );
		c.setChameleonZipFile(
				files.getChameleonZipFile() );

		return new FilesetView(
				app,
				files,
				c );

	}


	@Override
	public View createConfigView( Document portletDocument ) {
		Application app = portletDocument.getApplication();
		View v = null;
		try {
			// Any BsmException from following the link or loading user data becomes a message view
			// that carries the exception and its message.
			Document chart = portletDocument.followLink(
					"PortletConfig" );
			ChartUtils.loadUserData( chart, app );
			v = app.createDocumentView( chart );
		} catch ( BsmException ex ) {
			v = app.createMessageView(
					ex, ex.getMessage() );
		}
		return v;
	}


	@Override
	public void reload( Document portletDocument ) {

		try {
			Application app = portletDocument.getApplication();
			Document chart = portletDocument.followLink(
					"PortletConfig" );
			// The returned result is discarded, and any exception, including a missing or
			// inaccessible link, is swallowed.
			ChartUtils.execute( chart, app );
		} catch ( Exception ex ) {
			// failures during reload are ignored
		}

	}


	@Override
	public DateTime getLastCreated( Document portletDocument ) {
		try {
			Document chart = portletDocument.followLink(
					"PortletConfig" );
			// Null is returned both when no result exists and when the link cannot be followed;
			// otherwise the result's Created value is returned.
			Document result = ChartUtils.getLatestResult(
					chart );
			if ( result == null ) {
				return null;
			}
			return result.dateTimeValue(
					"Created" );
		} catch ( DataNotFoundException | AccessException ex ) {
			return null;
		}
	}
	
}
