package com.cyteto.v20.action.standards;

import com.cyteto.v20.access.password.PasswordManager;
import com.cyteto.v20.access.password.gui.PasswordView;
import com.cyteto.v20.action.impl.AbstractAction;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.locale.LocalizedString;

/**
 * Action to change the password of the current user: shows the password view.
 */
public class ChangePasswordAction
extends AbstractAction {

    private static final long serialVersionUID = 1L;


    public ChangePasswordAction() {
        super(
            StandardsAcl.CHANGE_PASSWORD.getName(),
            "password",
            new LocalizedString( "Menu", "Change Password" ),
            StandardsAcl.CHANGE_PASSWORD
        );
    }


    /**
     * The view shows itself on creation.
     */
    @Override
    public void perform( Application application ) {
        new PasswordView( application, application.getComponentOfType( PasswordManager.class ) );
    }


}
