/*
 * Menu entry that runs an Action, built either from a name and caption or from an Action whose
 * caption, visibility, enablement and images it reads once; it can also carry an optional
 * secondary action and an area string.
 */
package com.cyteto.v20.gui;

import com.cyteto.v20.application.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.HtmlUtils;

/**
 * Simple menu entry with an action (as in toolbar UI...)
 */
public class SimpleMenuEntry extends AbstractMenuEntry {

	private Action secondaryAction;
	
	private String area;

	public SimpleMenuEntry(MenuEntry parent, Application application,
			String name, LocalizedString caption) {
		super(parent, application, name);
		setCaption( caption );
	}

	public SimpleMenuEntry(MenuEntry parent, Application application,
			Action action) {
		// This super constructor takes no application, so it is assigned right after.
		super( parent, action.getName() );
		this.application = application;
		setAction( action );
		// The action's caption is resolved, escaped with HtmlUtils.escapeXss and marked
		// untranslated so it is shown as is.
		LocalizedString caption = Loc.untranslated(
				HtmlUtils.escapeXss( application, action.getCaption().toString( application ) ) );
		setCaption( caption );
		setVisible( action.getVisible() );
		setEnabled( action.getEnabled() );
		setImage( action.getImage() );
		setDisabledImage( action.getDisabledImage() );
	}

	@Override
	public boolean getChildrenResolved() {
		return true;
	}

	public Action getSecondaryAction() {
		return secondaryAction;
	}

	public void setSecondaryAction(Action secondaryAction) {
		this.secondaryAction = secondaryAction;
	}

	@Override
	public boolean hasSecondaryAction() {
		return secondaryAction != null;
	}

	@Override
	public void clickSecondary() {
		// Without a secondary action the click does nothing; failures go to application.show
		// instead of the caller.
		if (secondaryAction != null) {
			try {
				application.performAction(secondaryAction);
			} catch (Exception ex) {
				application.show(ex);
			}
		}
	}
	
	public void setArea( String area ) {
		this.area = area;
	}
	
	public String getArea() {
		return area;
	}	

}
