package com.cyteto.v20.gui.gui5.views;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.gui.gui5.GUI5;
import com.cyteto.v20.gui.gui5.Gui5Ref;

/**
 * Shows a plugin application of the client ("app" refs, e.g. app/forum). The client loads the
 * plugin from its url, relative to the gui5 start page.
 */
public class PluginView extends Gui5JavascriptView {

	public static final String TYPE = "plugin";


	public PluginView( Application application, Gui5Ref ref, String icon, String caption ) {
		super( application, ref );
		setType( TYPE );
		setCaption( caption );
		if ( icon != null ) {
			setIcon( GUI5.iconUrl( icon, false ) );
		}
		setRecreatable( true );
	}


	/**
	 * The url of the plugin: "app/" plus the instance of the ref, e.g. "app/forum".
	 */
	public String getUrl() {
		Gui5Ref ref = getRef();
		return ref.getEntity() + Gui5Ref.SEPARATOR + ( ref.hasInstance() ? ref.getInstance() : "" );
	}

}
