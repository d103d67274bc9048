/*
 * Default view creator that returns a new PortalView wrapping the given document each time a view
 * is requested.
 */
package com.cyteto.v20.gui.portal2;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.DefaultViewCreator;
import com.cyteto.v20.gui.View;

public class PortalViewCreator implements DefaultViewCreator {

    @Override
    public View createView ( Application application, Document document ){
        return new PortalView ( document );
    }

}
