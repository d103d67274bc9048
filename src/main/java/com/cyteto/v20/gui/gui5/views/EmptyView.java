package com.cyteto.v20.gui.gui5.views;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;

/**
 * A view without layout whose document is filled by its user. Its values are not sent to the
 * client by the standard formatting.
 */
public class EmptyView extends Gui5StandardView {

	public EmptyView( Application application, Gui5Ref ref ) {
		super( application, ref );
		setCaption( ref.getEntity() );
	}

}
