/*
 * Supplies the backend pool with per-user BsmBackend instances keyed by AuthenticationInfo.
 * makeObject resolves the user and wraps it, and destroyObject logs that user out. Activation and
 * passivation do nothing and validateObject always returns true, so idle backends are handed out
 * again exactly as they were returned.
 */
package com.cyteto.v20.rest.backend;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.User;
import com.cyteto.v20.access.authentication.AuthenticationException;
import com.cyteto.v20.access.password.LoginParser;
import com.cyteto.v20.access.password.PasswordManager;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.rest.restlet.AuthenticationInfo;

import org.apache.commons.pool.KeyedPoolableObjectFactory;

public class BackendFactory implements KeyedPoolableObjectFactory<AuthenticationInfo, BsmBackend> {


    @Override
    public void activateObject( AuthenticationInfo context, BsmBackend backend )
                                                                                 throws Exception {

    }

    @Override
    public void destroyObject( AuthenticationInfo context, BsmBackend backend )
                                                                                  throws Exception {
        // The pool calls this when it discards a backend, for instance when reload clears the idle
        // objects.
        backend.destroy();
    }

    @Override
    public BsmBackend makeObject( AuthenticationInfo context ) throws Exception {
        boolean loginCaseSensitive = PasswordManager.isLoginCaseSensitive();
        LoginParser loginParser = new LoginParser( context.getClientId(), context.getLogin() );
        // A target login from the parser takes precedence; the plain login is used only when there
        // is none.
        String login = loginParser.getTargetLogin();
        if ( login == null ) login = loginParser.getLogin();
        User user =
            AccessManager.getInstance().findUserByLogin( login,
                    context.getClientId(), loginCaseSensitive );
        // This exception surfaces from borrowObject, and BackendPool maps it to LOGIN_FAILED.
        if ( user == null ) throw new AuthenticationException();
        return new BsmBackend( new UserApplication( user ) );
    }

    @Override
    public void passivateObject( AuthenticationInfo context, BsmBackend backend )
                                                                           throws Exception {

    }

    @Override
    public boolean validateObject( AuthenticationInfo context, BsmBackend backend ) {
        return true;
    }


}
