package com.cyteto.v20.gui.portal;

import com.cyteto.v20.gui.ComponentTypes;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.view.AbstractViewComponent;

/**
 * View component showing a portal (component type {@link ComponentTypes#PORTAL}).
 */
public class PortalComponent extends AbstractViewComponent {

	public PortalComponent(String name, Geometry geometry) {
		super(ComponentTypes.PORTAL, name, geometry);
	}
}
