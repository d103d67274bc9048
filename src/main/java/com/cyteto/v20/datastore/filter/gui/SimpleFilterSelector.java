/*
 * Lets the user narrow down documents of a field's allowed type with a filter and then pick one or
 * more of them. The constructor loads the layout from a rav resource and sets up a "Collection"
 * value with most toolbar actions hidden. It then places a FilterView inside the "FilterView"
 * component. The view is its own action listener: "Filter" runs the filter's query and refills the
 * collection, "Cancel" closes it, and "FilterSelect" closes it and hands the event on to the
 * caller's listener. If the template is missing or defines no filters, only an error is shown and
 * filterView stays null.
 */
package com.cyteto.v20.datastore.filter.gui;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.filter.FilterUtils;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.view.ParentComponent;
import com.cyteto.v20.locale.LocalizedString;

import java.awt.event.ActionEvent;
import java.io.IOException;

/**
 * Selector to select one or more documents whose field have
 * to be filled
 *
 */
public class SimpleFilterSelector extends View implements ExtendedActionListener {
	
	private static final String RAV_FILE = "SimpleFilterSelector.rav";

	private FilterView filterView;
	/**
	 * Receives the "FilterSelect" event once a non-empty selection is confirmed.
	 */
	private ExtendedActionListener callerListener;

	public SimpleFilterSelector( Application application, DocumentField targetField,
		ExtendedActionListener callerListener ) {

		super( application );
		this.callerListener = callerListener;
		DocumentTemplate template = application.getTemplate( targetField.
			getAllowedDocumentType() );
		// The whole setup runs only when the allowed type has a template and that template
		// contains filters.
		if( template != null && FilterUtils.containsFilters( template ) ) {
			try {
				// If loading the layout fails, the exception is logged and construction carries
				// on.
				RapidView view = new RapidView( application, this, RAV_FILE );
				view.install( this );
			} catch( IOException ex ) {
				application.log( ex );
			}
			Document doc = getDocument();
			setActionListener( this );
			// 7 is the collection value type
			doc.addValue( "Collection", (byte) 7 );
			doc.setProperty( "Collection", "AllowedDocumentType",
				template.getType() );
			doc.setProperty( "Collection", "ShowNew", false );
			doc.setProperty( "Collection", "ShowFind", false );
			doc.setProperty( "Collection", "ShowListTag", true );
			doc.setProperty( "Collection", "ShowCut", false );
			doc.setProperty( "Collection", "ShowPaste", false );
			doc.setProperty( "Collection", "ShowRemove", false );
			doc.setProperty( "Collection", "ShowDelete", false );
			doc.setProperty( "Collection", "ShowQuicksearch", false );

			// This is the only place filterView is assigned, and the "Filter" command depends on
			// it.
			filterView = new FilterView( application, template );

			((ParentComponent) get( "FilterView" )).setSubView( filterView );

			redisplay();
		} else {
			// When the template is null, "-" fills the $0 placeholder.
			showError( new LocalizedString(
				"Error", "No filter is defined for '$0'",
				(template == null? "-": template) ) ); }
	}
	
	public void actionPerformed( ActionEvent e ) throws Exception {
		String command = e.getActionCommand();
		if( command.equals( "Filter" ) ) {
			// The filter view builds an execution whose query the application performs. The
			// resulting collection then replaces the "Collection" value and the view is redrawn.
			Query query = filterView.createExecution().getQuery();
			CollectionDocument result = application.perform( query );
			document.setValue( "Collection", result.getCollection() );
			redisplay();
		} else if( command.equals( "Cancel" ) ) {
			application.close( this );
		} else if( command.equals( "FilterSelect" ) ) {
			// An empty selection keeps the view open and only shows a hint.
			if( getSelectedValues().size() == 0 ) {
				showInfo( new LocalizedString(
					"Error", "Please select at least one entry" ) );
			} else {
				// The view is closed before the caller is told. The caller gets the same
				// "FilterSelect" event and can read the choice through getSelectedValues.
				application.close( this );
				callerListener.actionPerformed( e );
			}
		}
	}

	/**
	 * Returns the entries currently selected in the "Collection" value.
	 */
	public ValueList getSelectedValues() {
		return document.collectionValue( "Collection" ).getSelected();
	}

}
