package com.cyteto.v20.gui.portal2;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.util.DateTime;

/**
 * An interface for a portlet containing a View. Besides the view, a
 * portlet also provides its configuration view, reloading and the
 * time of its last creation.
 */
public interface Portlet2
{

    View createView ( Document portlet );

    View createConfigView ( Document portletConfig );

    void reload ( Document portlet );

    /**
     * PortalView compares this with the time a PortletView recorded to decide whether to rebuild.
     */
    DateTime getLastCreated ( Document portlet );

}
