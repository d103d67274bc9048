package com.cyteto.v20.gui.tree;

import com.cyteto.v20.gui.ComponentTypes;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.view.AbstractViewComponent;

/**
 * View component showing a tree (component type {@link ComponentTypes#TREE}).
 */
public class TreeComponent extends AbstractViewComponent {

	public TreeComponent(String name, Geometry geometry) {
		super(ComponentTypes.TREE, name, geometry);
	}
}
