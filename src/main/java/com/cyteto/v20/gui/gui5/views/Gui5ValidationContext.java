package com.cyteto.v20.gui.gui5.views;

import com.cyteto.v20.document.ValidationContext;

/**
 * Validates a document in the light of the gui5 view that shows it: a field may be empty when
 * the view allows it.
 */
public class Gui5ValidationContext extends ValidationContext {

	private final Gui5EnabledView view;


	public Gui5ValidationContext( Gui5EnabledView view ) {
		this.view = view;
	}


	@Override
	public boolean getNullAllowed( String fieldName ) {
		return view.isNullAllowed( fieldName );
	}

}
