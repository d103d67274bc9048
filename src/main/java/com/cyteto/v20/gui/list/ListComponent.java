package com.cyteto.v20.gui.list;

import com.cyteto.v20.gui.ComponentTypes;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.cgi.list.ListConfig;
import com.cyteto.v20.gui.cgi.list.impl.ListModel;
import com.cyteto.v20.gui.view.AbstractViewComponent;

/**
 * View component showing a list (component type {@link ComponentTypes#LIST}): the model holds the
 * rows, the config the columns and actions.
 */
public class ListComponent extends AbstractViewComponent {

	private ListModel listModel;

	private ListConfig listConfig;

	public ListComponent(String name, Geometry geometry) {
		super(ComponentTypes.LIST, name, geometry);
	}

	public ListModel getListModel() {
		return listModel;
	}

	public void setListModel(ListModel listModel) {
		this.listModel = listModel;
	}

	public ListConfig getListConfig() {
		return listConfig;
	}

	public void setListConfig(ListConfig listConfig) {
		this.listConfig = listConfig;
	}
}
