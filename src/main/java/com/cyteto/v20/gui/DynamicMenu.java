package com.cyteto.v20.gui;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.locale.LocalizeableObject;

/**
 * Menu entry whose children and behaviour are built in code rather than read from a menu file.
 * Subclasses override {@link #click()} or {@link #checkUpToDate()} to fill in their children.
 * It has no secondary action.
 */
public class DynamicMenu extends AbstractMenuEntry {

	public DynamicMenu(MenuEntry parent, String name) {
		super(parent, name);
	}

	public DynamicMenu(MenuEntry parent, Application application, String name, LocalizeableObject caption,
			String image, String disabledImage) {
		super(parent, application, name);
		setCaption(caption);
		setImage(image);
		setDisabledImage(disabledImage);
	}

	/**
	 * The children are added when the entry is built, so they are always there.
	 */
	@Override
	public boolean getChildrenResolved() {
		return true;
	}

	@Override
	public boolean hasSecondaryAction() {
		return false;
	}

	@Override
	public void clickSecondary() {
	}
}
