/*
 * Opens a frame view for one portal entry, whose title and URL come from ExtPortal by id. The
 * constructor first checks the feature license, then sets a caption, with a fallback, and the
 * icon, marks the view as recreatable and stores the URL in the "Url" field.
 */
package com.cyteto.v20.gui.gui5.views;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmRuntimeException;
import com.cyteto.v20.application.ExtPortal;
import com.cyteto.v20.application.health.SystemHealthLogger;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;

public class ExtPortalView extends Gui5JavascriptView {

	public static final String REF = "ExtPortal";
	public static final String ICON = "famfamfam/application_view_gallery.png";

	public static void checkFeature( Application application ) {
		// Without the "ExtPortal" feature, the expiry is logged and a BsmRuntimeException stops
		// the view from being built.
		if (!application.getAccessManager().hasFeature( REF )) {
			SystemHealthLogger.logLicenseExpired( REF, application );
			LocalizedString message = Loc.system("Feature license expired: $0", REF);
			throw new BsmRuntimeException( message );
		}
	}

	public ExtPortalView( Application application, String id ) {

		super( application, new Gui5Ref( REF, id ) );

		checkFeature( application );

		ExtPortal config = ExtPortal.getInstance( application );
		String caption = config.getTitle( id );
		// An id with no title gives a caption such as "Portal-View 3".
		if (caption == null) {
			caption = "Portal-View " + id;
		}
		setCaption( caption );
		setIcon( ICON );

		setType( "frame" );
		setJavascriptBaseClass( "bsm.view.ExtPortal" );

		setRecreatable( true );

		String url = config.getUrl( id );
		setFieldValue( "Url", new Value(url) );

	}

}
