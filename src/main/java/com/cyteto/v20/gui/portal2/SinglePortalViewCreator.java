/*
 * Default view creator that wraps a "SinglePortal" document in a SinglePortalView and gives null
 * for any other document.
 */
package com.cyteto.v20.gui.portal2;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.DefaultViewCreator;
import com.cyteto.v20.gui.View;

public class SinglePortalViewCreator implements DefaultViewCreator {


    @Override
    public View createView( Application application, Document document ) {

        return SinglePortalView.of( document );
    }

}
