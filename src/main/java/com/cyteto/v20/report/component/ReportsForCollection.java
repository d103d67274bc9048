/*
 * Opens the report selection view for the document shown in the source view, but only when that
 * document has type "Collection"; any other type just logs a warning.
 */
package com.cyteto.v20.report.component;

import com.cyteto.v20.application.GeneralAction;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.report.ReportManager;

public class ReportsForCollection extends GeneralAction {
	
	@Override
	public void perform ( Object p_source ) {
		ReportManager reportManager = application.getComponentOfType( ReportManager.class );
		
		// The source must be a View; anything else fails here with a ClassCastException.
		View view = (View)p_source;
		Document current = view.getDocument();
		
		if ( current.getType().equals( "Collection" ) ) {
			View reportView = reportManager.createReportSelectionView( new CollectionDocument( current ) );
			application.show( reportView );
		}
		else {
			application.log( "Warning: Reports for collection called on a non-collection document" );
		}
		
	}


}
