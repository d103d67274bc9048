package com.cyteto.v20.gui.portal2;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

import com.cyteto.v20.application.BareApplication;
import com.cyteto.v20.gui.gui5.Gui5Ref;

/**
 * Portals open the views listed in bsm.gui5.portal.user_context for the current employee, with or
 * without an instance in the stored ref; other views, and all views without the setting, as stored.
 */
public class DefaultPortalSettingsTest
{

    @After
    public void clearSetting()
    {
        System.clearProperty( DefaultPortalSettings.USER_CONTEXT_PROPERTY );
    }

    @Test
    public void listedViewsHaveAUserContext()
    {
        PortalSettings settings = new BareApplication( true ).getComponentOfType( PortalSettings.class );
        Gui5Ref timesheet = new Gui5Ref( "Timesheet" );
        Assert.assertFalse( settings.hasUserContext( timesheet ) );

        System.setProperty( DefaultPortalSettings.USER_CONTEXT_PROPERTY, "Calendar, Timesheet" );
        Assert.assertTrue( settings.hasUserContext( timesheet ) );
        Assert.assertTrue( settings.hasUserContext( new Gui5Ref( "Calendar/^.|Default|Employee|1|7" ) ) );
        Assert.assertFalse( settings.hasUserContext( new Gui5Ref( "Search" ) ) );
    }

}
