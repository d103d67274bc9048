/*
 * Dialog offering a choice between a single portal and a multi portal through two buttons in a
 * "buttons" table. performAction maps the clicked button to its action suffix, runs the matching
 * opener and then closes the dialog. openMultiPortal creates, saves, bookmarks and shows a new
 * Portal document in UserPref, and it shows any application or datastore error instead.
 * openSinglePortal lets the user pick a portlet, then shows and bookmarks the single-portal view
 * built from the chosen configuration.
 */
package com.cyteto.v20.gui.portal2;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.protocol.Reply;
import com.cyteto.v20.gui.view.ButtonComponent;
import com.cyteto.v20.locale.Loc;

import java.util.Map;

public class PortalSelectionDialog extends View {


	public PortalSelectionDialog( Application app ) {

		super( app );
		install();

	}


	private void install() {

		setCaption( Loc.local( "Portal", "Choose portal type" ) );

		Geometry g = new Geometry();
		addTable( "buttons", g );
		addButton(g, Loc.local( "Portal", "Single portal" ), null, null, "actionEvent:single", "buttons" );
		addButton(g.next(), Loc.local( "Portal", "Multi portal" ), null, null, "actionEvent:multi", "buttons" );

	}


	@Override
	public void performAction( Gui5Application app, String action, Gui5Ref ref, String fieldName, Map<String, Value> params, Reply reply ) {
		ButtonComponent b = findButton( action );
		if ( b != null ) {
			// A button's onAction such as "actionEvent:multi" splits on ':' into "actionEvent" and
			// "multi", and the part after the colon is kept; an action that names no button is
			// used as given.
			action = b.getOnAction().split(":")[1];
		}
		if ( action.equals( "multi" ) ) {
			openMultiPortal( app );
		} else if ( action.equals( "single" ) ) {
			openSinglePortal( app );
		}
		// The dialog closes even when the action matched neither choice.
		app.close( this );
	}


	public static void openMultiPortal( Gui5Application app ) {

		try {
			Query q = Query.create( "Portal" );
			q.setDatastore( "UserPref" );
			CollectionDocument result = app.performQuery( q );

			Document portal = app.create( "UserPref", "Portal" );
			// The title counts the existing portals, so with 2 Portal documents already present
			// the new one is titled "Home 3".
			portal.setValue( "Title", "Home " + (result.getDocumentCount() + 1) );
			PortalUtils.setAccessRights( portal );
			portal.save( false );

			Gui5Ref portalRef = new Gui5Ref( portal );
			app.getTopBarBookmarks().togglePortal( portalRef );

			app.show( portal );
		} catch ( ApplicationException | DatastoreException ex ) {
			app.show( ex );
		}

	}


	public static void openSinglePortal( Gui5Application app ) {
		PortletSelectionDialog d = new PortletSelectionDialog( app );
		d.setCallback( (type, value) -> {
			// The callback receives the chosen type and a value that links to the configuration
			// document, which is loaded with loadSilent.
			Document config = app.loadSilent( value.documentLinkValue() );
			View view = SinglePortalView.of( app, type, config );
			// Nothing is shown or bookmarked when SinglePortalView returns no view.
			if ( view != null ) {
				app.show( view );
				Gui5Ref ref = new Gui5Ref( view.getDocument() );
				app.getTopBarBookmarks().togglePortal( ref );
			}
		} );
		app.showDialog( d );
	}

}
