package com.cyteto.v20.gui.gui5.action;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.gui.MenuEntry;
import com.cyteto.v20.gui.SimpleMenuEntry;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.views.Refs;
import com.cyteto.v20.locale.Loc;

/**
 * A menu entry that opens the view of a gui5 ref ("ref:..." in a menu definition). Caption and
 * icon are those of the open action of the ref.
 */
public class RefMenuEntry extends SimpleMenuEntry {

	private final Gui5Ref ref;


	public RefMenuEntry( Application application, MenuEntry parent, Gui5Ref ref ) {
		super( parent, application, ref.toString(),
			Loc.untranslated( Refs.getCaption( ActionString.open( ref ), application, false ) ) );
		this.ref = ref;
		setImage( Refs.getIconForAction( ActionString.open( ref ), application ) );
	}


	public Gui5Ref getRef() {
		return ref;
	}


	@Override
	public boolean hasAction() {
		return true;
	}


	/**
	 * Opens the view of the ref; failures are shown to the user.
	 */
	@Override
	public void click() {
		try {
			Gui5Application gui5Application = (Gui5Application) application;
			gui5Application.show( gui5Application.getView( ref, true ) );
		} catch ( Exception ex ) {
			application.show( ex );
		}
	}

}
