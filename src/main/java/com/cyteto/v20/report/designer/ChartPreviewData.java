/*
 * Lets the report designer preview a built-in chart instead of a generated report.
 * Migration.preview sees createsView return true and calls createView, which refuses while the
 * definition document or the designer has unsaved changes and otherwise asks a yes/no question
 * with this object as listener. afterAnswer then either falls back to the ordinary list-based
 * report preview (NO) or runs the chart's view action (YES). createView must run before
 * afterAnswer, because it stores the designer, definition and format that afterAnswer reads.
 */
package com.cyteto.v20.report.designer;

import com.cyteto.v20.BSM;
import com.cyteto.v20.BSM.Answer;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.base.DocumentList;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.dialog.AnswerListener;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.ReportDefinition;

/**
 * Dummy implementation for built-in charts.
 * Built-in charts need to be rendered automatically,
 * they are not created as report.
 */
public class ChartPreviewData
                     implements PreviewData,
                                AnswerListener {

	private Document chartDocument;
	private DocumentList singleRowSample;
	private View reportDesigner;
	private ReportDefinition reportDefinition;
	private OutputFormat previewFormat;
	private Application application;
	private String chartActionCommand;
	private View chartView;
	
	
	
	public ChartPreviewData( Document chartDocument,
													 DocumentList singleRowSample,
													 View chartView,
													 String chartActionCommand ) {
		
		this.chartDocument = chartDocument;
		this.singleRowSample = singleRowSample;
		this.chartView = chartView;
		this.chartActionCommand = chartActionCommand;
		
		// The sample must hold at least one document, because the application, datastore name and
		// document type are all read from its first entry.
		this.application = singleRowSample.get( 0 ).getApplication();
	}
	
	
	
	@Override
	public String getDatastoreName() {
		
		return singleRowSample.get( 0 ).getDatastoreName();
	}

	
	
	@Override
	public String getDocumentType() {

		return singleRowSample.get( 0 ).getType();
	}

	
	
	@Override
	public DocumentList createData() {
		
		return singleRowSample;
	}

	
	
	@Override
	public boolean createsView() {
		
		return true;
	}

	
	
	@Override
	public void createView( OutputFormat previewFormat, 
												  View reportDesigner, 
												  ReportDefinition reportDefinition,
												  Document reportDefinitionDocument ) {
		
		this.reportDesigner = reportDesigner;
		this.reportDefinition = reportDefinition;
		this.previewFormat = previewFormat;
		
		if( reportDefinitionDocument.needSave() || reportDesigner.hasUnsavedData( true ) ) {
			
			reportDesigner.showMessage( Loc.error( "Please save the document first" ) );
		
      } else {

      	BSM.answer( application, 
                    Phrase.perform( chartDocument ),
                    this, 
                    Answer.YES, Answer.NO );
      }
	}

	
	
	@Override
	public void afterAnswer( Answer answer ) {
		
		if( answer == Answer.NO ) {
			
			Migration.createPreviewFromList( application, this, reportDesigner, reportDefinition, previewFormat );

    } else if( answer == Answer.YES ) {
    	
    	Document originalDocument = chartView.getDocument();
			try {
		    Document document = originalDocument;

		    // A copy is made only when the chart view's document has a "Display" field, and the
		    // copy gets the preview format as text. The original stays untouched, and the copy is
		    // installed only while the action runs.
		    if( originalDocument.has( "Display" ) ) {

		    	document = new Document( originalDocument );
		      document.setValue( "Display", previewFormat.toString() );
		      chartView.setDocument( document );
		    }

		    try {
		      application.performViewAction( chartView, chartActionCommand );

		    } catch( Exception ex ) {

		      application.show( ex );
		    }
			} finally {

			  // Restoring in finally puts the original document back even when the action throws
			  // past the inner catch, so the chart view does not keep the temporary copy after
			  // this call.
			  chartView.setDocument( originalDocument );
			}
    }
	}
}
