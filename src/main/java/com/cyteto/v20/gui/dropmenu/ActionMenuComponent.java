/*
 * Builds a drop menu whose icon, tooltip and selected action are always null and whose access key
 * is the all-rights key. It fills the menu with the given entries in order and keeps the
 * application, view and geometry for whoever renders it.
 */
package com.cyteto.v20.gui.dropmenu;

import com.cyteto.v20.access.acl.base.StaticAccessKey;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.browse.Browseable;
import com.cyteto.v20.gui.dropmenu.impl.SimpleDropMenuModel;
import com.cyteto.v20.locale.LocalizedString;

import java.util.List;

/**
 * A drop menu of actions placed on a view at a given geometry, e.g. the reports menu of a list.
 */
public class ActionMenuComponent extends SimpleDropMenuModel {

	private final Application application;

	private final View view;

	private final Geometry geometry;

	public ActionMenuComponent( Application application, View view, String name, LocalizedString caption,
			Geometry geometry, boolean dropDown, int columns, List<Browseable> entries ) {
		super( name, caption, null, null, StaticAccessKey.ALL_RIGHTS_KEY, dropDown, columns, null );
		this.application = application;
		this.view = view;
		this.geometry = geometry;
		// Entries keep their list order, and a null list throws. Toolbar actions that name a group
		// later appear in that group's sub menu, not at the top level.
		for ( Browseable entry : entries ) {
			addChild( entry );
		}
	}

	public Application getApplication() {
		return application;
	}

	public View getView() {
		return view;
	}

	public Geometry getGeometry() {
		return geometry;
	}

}
