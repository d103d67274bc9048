/*
 * Loads the personal settings document through PersonalSettings.load with a true flag and shows it
 * in the application; if loading or showing throws, the exception is passed to application.show
 * instead.
 */
package com.cyteto.v20.userpref.gui;

import com.cyteto.v20.application.GeneralAction;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.userpref.PersonalSettings;

public class ShowPersonalSettings extends GeneralAction {

    @Override
    public void perform( Object source ) {
        try {
            Document document = PersonalSettings.load( application, true );

            application.show( document );
        }
        catch ( Exception ex ) {
            application.show( ex );
        }
    }
}
