package com.cyteto.v20.gui.impl;

import com.cyteto.v20.gui.ComponentTypes;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.velocity.entity.IsolatedPane;
import com.cyteto.v20.gui.view.AbstractViewComponent;

/**
 * View component that is rendered by a velocity based GUI entity of its own (component type
 * {@link ComponentTypes#VELOCITY}).
 */
public class RenderableViewComponent extends AbstractViewComponent {

	private final IsolatedPane guiEntity;

	public RenderableViewComponent(String name, Geometry geometry, IsolatedPane guiEntity) {
		super(ComponentTypes.VELOCITY, name, geometry);
		this.guiEntity = guiEntity;
	}

	/**
	 * The entity that renders this component.
	 */
	public IsolatedPane getGuiEntity() {
		return guiEntity;
	}
}
