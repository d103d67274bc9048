package com.cyteto.v20.gui.portal;

import com.cyteto.v20.document.Document;

/**
 * The portal view of the former portal package; the portal itself is the one of
 * {@link com.cyteto.v20.gui.portal2.PortalView}.
 */
public class PortalView extends com.cyteto.v20.gui.portal2.PortalView {

	public PortalView(Document portal) {
		super(portal);
	}
}
