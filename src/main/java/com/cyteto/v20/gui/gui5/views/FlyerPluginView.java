/*
 * Plugin view for a flyer folder. It stays out of the timeline, passes the Flyer module's archive
 * setting to the client when that module exists, and answers a few underscore-prefixed field names
 * from the folder itself instead of stored values.
 */
package com.cyteto.v20.gui.gui5.views;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.flyer.Flyer;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.locale.Loc;

public class FlyerPluginView extends PluginView {

	private Document folder;

	public FlyerPluginView( Document folder, Application application, Gui5Ref ref, String icon, String caption ) {
		super(application, ref, icon, caption);
		this.folder = folder;
		setShowInTimeline( false );
		Flyer flyer = (Flyer) application.getModule("Flyer");
		// The archive property is left unset when no "Flyer" module is present.
		if (flyer != null) {
			setJavascriptProperty( "archiveFeature", new Value(flyer.getFlyerConfig().getArchiveFeature()) );
		}
	}

	@Override
	public Value getFieldValue(String name) {
		// These pseudo-fields are computed on every read: the state is always 0, the type is the
		// folder type's localized name, and the description comes in two variants chosen by the
		// boolean flag. Other names go to PluginView.
		if (name.equals( "_state" )) {
			return new Value( (byte) 0 );
		} else if (name.equals("_type")) {
			return new Value( Loc.name(folder.getType()).toString(application) );
		} else if (name.equals("_description")) {
			return new Value(folder.getDescription(false).toString(application));
		} else if (name.equals("_localvalue")) {
			return new Value(folder.getDescription(true).toString(application));
		}
		return super.getFieldValue(name);
	}

}
