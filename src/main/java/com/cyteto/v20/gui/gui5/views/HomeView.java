package com.cyteto.v20.gui.gui5.views;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.start.StartView;

/**
 * The home page of the client. It lists the refs of the views the page starts with ("Views"):
 * the start view and the views of the personal context.
 */
public class HomeView extends Gui5StandardView {

	public static final Gui5Ref REF = new Gui5Ref( "Home" );


	public HomeView( Gui5Application application ) {
		super( application, REF );
		setCaption( REF.getEntity() );
		setShowInTimeline( false );

		ValueList views = new ValueList();
		views.add( new Value( StartView.REF.toString() ) );
		views.add( new Value( ContextView.REF.toString() ) );
		getDocument().addValue( "Views", new Value( views ), false );
	}

}
