/*
 * Builds a view under the ref "Test" whose document gets seven fields, one per byte code 0 to 6,
 * and lays them out with the default layout of the client.
 */
package com.cyteto.v20.gui.gui5.views;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.layouts.LayoutUtils;
import com.cyteto.v20.gui.layouts.ViewFactory;

/**
 * Shows one field of each value type, to try the editors of the client.
 */
public class TestView extends Gui5StandardView {

	public static final Gui5Ref REF = new Gui5Ref( "Test" );


	public TestView( Application application ) {
		super( application, REF );
		setCaption( "Test" );

		Document document = getDocument();
		document.addValue( "String", (byte) 0 );
		document.addValue( "Integer", (byte) 1 );
		document.addValue( "Float", (byte) 2 );
		document.addValue( "Boolean", (byte) 3 );
		document.addValue( "Date", (byte) 4 );
		document.addValue( "DateTime", (byte) 5 );
		document.addValue( "Time", (byte) 6 );

		// This runs only after all seven fields are added, so the layout taken from the document
		// covers each of them.
		ViewFactory.install( LayoutUtils.getDefaultLayout( this ), document, this, true );
	}

}
