package com.cyteto.v20.rest.backend;

import com.cyteto.bsm.api.rest.Reply;
import com.cyteto.bsm.api.rest.StatusCode;
import com.cyteto.v20.rest.restlet.AuthenticationInfo;

/**
 * Outcome of borrowing a backend from the pool: either the backend with the authentication info
 * it is pooled under, or an error reply without a backend.
 */
public class Login extends Reply<Object> {


    private final BsmBackend backend;

    private final AuthenticationInfo authenticationInfo;


    public Login( BsmBackend backend, AuthenticationInfo authenticationInfo ) {
        super( StatusCode.OK, null );
        this.backend = backend;
        this.authenticationInfo = authenticationInfo;
    }


    public Login( StatusCode statusCode, String message ) {
        super( statusCode, message );
        this.backend = null;
        this.authenticationInfo = null;
    }


    /**
     * Null for a failed login.
     */
    public BsmBackend getBackend() {
        return backend;
    }


    /**
     * The key the backend goes back to the pool under; null for a failed login.
     */
    public AuthenticationInfo getAthenticationInfo() {
        return authenticationInfo;
    }


}
