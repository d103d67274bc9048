package com.cyteto.v20.gui.cgi.list;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.document.Value;

/**
 * Remembers, per application, the list entry the user opened last, so that the view showing it
 * can find it again.
 */
public class CurrentlyOpenedEntry implements ApplicationComponent {

	private Value currentlyOpenedValue;

	public CurrentlyOpenedEntry() {
	}

	/**
	 * The list value of the entry opened last; null if none is open.
	 */
	public Value getCurrentlyOpenedValue() {
		return currentlyOpenedValue;
	}

	public void setCurrentlyOpenedValue( Value currentlyOpenedValue ) {
		this.currentlyOpenedValue = currentlyOpenedValue;
	}

	public static CurrentlyOpenedEntry getInstance( Application application ) {
		return application.getComponentOfType( CurrentlyOpenedEntry.class );
	}

	/**
	 * The list value of the entry the application opened last; null if none is open.
	 */
	public static Value getValue( Application application ) {
		CurrentlyOpenedEntry entry = getInstance( application );
		return entry == null ? null : entry.getCurrentlyOpenedValue();
	}

}
