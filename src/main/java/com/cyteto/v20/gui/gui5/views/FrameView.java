package com.cyteto.v20.gui.gui5.views;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.gui5.Gui5Ref;

/**
 * Shows a web page in a frame; the instance of its ref ("Frame/...") is the url.
 */
public class FrameView extends Gui5JavascriptView {

	public static final String ENTITY = "Frame";


	public FrameView( Application application, String url ) {
		super( application, new Gui5Ref( ENTITY, url ) );
		setType( "frame" );
		setJavascriptBaseClass( "bsm.view.Frame" );
		setCaption( url );
		setRecreatable( true );
		setFieldValue( "Url", new Value( url ) );
	}

}
