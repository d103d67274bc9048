package com.cyteto.v20.gui.portal;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.gui.View;

/**
 * Portlet that is a view of its own, shown inside a portal view.
 */
public abstract class ViewBasedPortlet extends View {

	private final PortalView portalView;

	private final PortletConfig portletConfig;

	public ViewBasedPortlet(Application application, PortalView portalView, PortletConfig portletConfig) {
		super(application);
		this.portalView = portalView;
		this.portletConfig = portletConfig;
	}

	public PortalView getPortalView() {
		return portalView;
	}

	public PortletConfig getPortletConfig() {
		return portletConfig;
	}

	/**
	 * Loads the data of the portlet again and shows it.
	 */
	public abstract void reloadPortlet();

}
