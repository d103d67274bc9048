/*
 * View listing the application values, sorted by name, in a preformatted label with a Close
 * button. The constructor sets the view's reference, caption and icon, registers itself as action
 * listener, and builds the list through showParameters. actionPerformed closes the view when the
 * Close command arrives.
 */
package com.cyteto.v20.document.expression;

import com.cyteto.bsmcommons.StringList;
import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;

import java.awt.event.ActionEvent;
import java.util.Map;
import java.util.TreeMap;

public class ShowSystemParameters extends View implements ExtendedActionListener {


	/** Reference of this view. */
	public static final Gui5Ref REF = new Gui5Ref( "sysparams" );
	public static final String ICON = "fff_parameters";
	public static final LocalizeableObject CAPTION = Loc.name( "System parameters" );

	
	public ShowSystemParameters( Application application ) {
		super( application );
		setRef( REF );
		setCaption( CAPTION );
		setIcon( ICON );
		setShowInTimeline( false );
		setActionListener( this );
		Geometry g = new Geometry();
		// showParameters is static and takes any view, so it can fill a layout other than this
		// one.
		showParameters( this, g );
		g = g.newLine();
		addButton( g, Loc.system( "Close" ), null, null, "actionEvent:Close", null );
		g = g.newLine();
	}

	
	public static void showParameters( View view, Geometry g ) {
		StringList message = new StringList( "\n" );
		
		message.add( "Parameter:" );
		message.add( "<br><pre>" );
		Map<String, Value> parameters = view.getApplication().getApplicationValues().getValues();
		// Copying into a TreeMap orders the parameters by key in natural String order.
		TreeMap<String,Value> sorted = new TreeMap<>( parameters );
		for( Map.Entry<String, Value> entry: sorted.entrySet() ) {
			// Each line reads "$name (value)", using the value's string form.
			message.add( "$" + entry.getKey() + " (" + entry.getValue() + ")" );
		}
		message.add( "</pre>" );
		view.addLabel( g, message.toString() );
		g = g.newLine();
	}


	@Override
	public void actionPerformed( ActionEvent actionEvent ) throws Exception {
		String cmd = actionEvent.getActionCommand();
		// Only the Close command is acted on; any other command is ignored.
		if( J.equal( "Close", cmd ) ) {
			close();
		}
	}
	
	
}
