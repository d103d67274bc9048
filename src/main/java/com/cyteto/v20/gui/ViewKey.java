/*
 * Builds an ACL key for a view from the view category, the view name without any leading
 * category-name-plus-dot prefix, and a localized label made from that name.
 */
package com.cyteto.v20.gui;

import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.gui.access.GuiAcl;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.StringUtils;

/**
 * A key pointing to a view to be used with ACL's 
 */
public class ViewKey extends SimpleKey {

	public ViewKey(String name) {
		super(GuiAcl.VIEW, realName(name), new LocalizedString("View", realName(name)));
	}
	
	/**
	 * A null name throws NullPointerException at startsWith.
	 */
	private static String realName(String name) {
		if (name.startsWith(GuiAcl.VIEW.getName() + ".")) {
			return StringUtils.after(name, GuiAcl.VIEW.getName() + ".");
		}
		else {
			return name;
		}
	}

}
