/*
 * Supplies each row of the report designer's column list with one 'format values' action, choosing
 * the plain or the selected icon variant. The row's document link is resolved from an already
 * loaded document where possible, otherwise through the application. If that also fails, the row
 * gets no action.
 */
package com.cyteto.v20.report.designer;

import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.cgi.list.ConditionalRowActions;
import com.cyteto.v20.gui.cgi.list.RowAction;
import com.cyteto.v20.locale.Loc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Additional 'format values' toolbar button.
 * You may override this class to add more conditional actions.
 */
public class ConditionalReportColumnActions
						 implements ConditionalRowActions {

	/**
	 * HAS_NO_FORMAT and HAS_FORMAT differ only in id and icon and fire the same
	 * "actionEvent:ValueBasedFormat" command, so either variant triggers the same handling.
	 */
	public static RowAction HAS_NO_FORMAT = new RowAction( "ValueBasedFormatFalse",
		    																								 "famfamfam/color_swatch.png",
		    																								 Loc.name( "ValueBasedFormat" ),
		    																								 "actionEvent:ValueBasedFormat",
		    																								 true ,
		                                             		     "Columns" );

	public static RowAction HAS_FORMAT = new RowAction( "ValueBasedFormatTrue",
	                                                      "famfamfam/color_swatch_selected.png",
	                                                      Loc.name( "ValueBasedFormat" ),
	                                                      "actionEvent:ValueBasedFormat",
	                                                      true,
	                                                      "Columns" );

	
	@Override
	public Collection<RowAction> getConditionalRowActions( View parentView,
																												 Value row ) {
		
		Document document = row.documentLinkValue().checkDocument();

		if( document == null ) {

			// A BsmException while loading is swallowed, which leaves document null, so an empty
			// action list is returned.
			try {

				document = parentView.getApplication().getDocument( row.documentLinkValue() );

			} catch( BsmException ex ) {

			}
		}
		
		List<RowAction> actions = new ArrayList<>();
		
		//
		// Display proper variant of 'format values button'
		//
		if( document != null ) {
		  // A null ValueBasedFormat field selects the plain icon, and any stored value selects the
		  // highlighted one.
		  if( document.getValue( "ValueBasedFormat" ).isNull() ) {
		    actions.add( HAS_NO_FORMAT );
		  } else {
		    actions.add( HAS_FORMAT );
		  }
		}

		return actions;
	}
}
