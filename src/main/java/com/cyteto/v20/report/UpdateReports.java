/*
 * Takes the report's values from the action's document: the Id is used as the report name, and the
 * client is the document's application's client. After the cache is marked dirty, servers and
 * shell applications stop there. Other applications go on to refresh their report views. If the
 * current view shows a Report document with a Name, that name is added to the
 * QueryManager_AvailableReports collection and every view whose document holds a Report value is
 * redisplayed.
 */
package com.cyteto.v20.report;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.ShellApplication;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentAction;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.report.selection.gui.ReportSelectionView;

import java.util.List;

/**
 * Marks the report as dirty and refreshes the report related views of
 * a client application.
 */
public class UpdateReports extends DocumentAction {


	@Override
	public void perform() {

		// As in the report cache, a missing flag means a non-system report.
		boolean isSystemReport =
				document.hasValue( "IsSystemReport" ) &&
				document.booleanValue( "IsSystemReport" );

		Application application = document.getApplication();
		String thisReportName = document.stringValue( "Id" );
		String documentType = document.stringValue( "DocumentType" );

		ReportUtils.markReportDirty(
				application,
				application.getClientId(),
				thisReportName,
				documentType,
				isSystemReport );

		if ( document.getApplication() instanceof Server || 
			 document.getApplication() instanceof ShellApplication ) {
			// no views to refresh on a server
			return;
		}

		List<View> views = application.getViews();
		for ( int i = 0; views != null && i < views.size(); i++ ) {
			View view = views.get( i );
			if ( view != null ) {
				// The report maker recomputes with update() before redisplay() shows the new
				// result.
				if ( view instanceof ReportMaker ) {
					ReportMaker reportMaker = (ReportMaker)view;
					reportMaker.update();
					reportMaker.redisplay();
				} else if ( view instanceof ReportSelectionView ) {
					((ReportSelectionView)view).reloadReportDefinitions();
					view.redisplay();
				}
			}
		}

		View view = application.getCurrentView();
		if ( view == null || view.getDocument() == null ) {
			return;
		}

		// From here on this local variable hides the action's own document.
		Document document = view.getDocument();
		if ( document.getType().equals("Report") && document.hasValue("Name") ) {

			Value reportName = document.getValue("Name");
			ValueList collection = application.getCollectionManager().getCollection("QueryManager_AvailableReports");
			collection.add(reportName, (byte)1);

			for ( int i = 0; views != null && i < views.size(); i++ ) {
				View currentView = views.get(i);
				Document currentDocument = currentView.getDocument();
				if ( currentDocument != null ) {
					if ( currentDocument.hasValue("Report") ) {
						currentView.redisplay();
					}
				}
			}

		}

	}


}
