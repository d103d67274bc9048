package com.cyteto.v20.application;

import org.junit.Assert;
import org.junit.Test;

/**
 * The gui5 login runs the AfterLogin it finds among the components without a null check, so one
 * must be there, and applications without a browser GUI pass through it untouched.
 */
public class DefaultAfterLoginTest
{

    @Test
    public void loginFindsAndRunsTheAfterLogin()
    {
        Application application = new BareApplication( true );
        AfterLogin afterLogin = application.getComponentOfType( AfterLogin.class );
        Assert.assertTrue( afterLogin instanceof DefaultAfterLogin );
        afterLogin.run( application );
    }

}
