/*
 * Pairs a submitted one-time password with the user it belongs to; NO_CHECK carries neither.
 */
package com.cyteto.v20.totp;

import com.cyteto.v20.J;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;

public class TotpCheck {

    public static final TotpCheck NO_CHECK = new TotpCheck( null, null );

    public User user;
    public String totp;


    public TotpCheck( Application application, String totp ) {
        this.totp = totp;
        // Without an application the user stays null, as in NO_CHECK.
        if ( application != null ) {
            this.user = J.onNull( application.getRealUser(), application.getUser() );
        }
    }

}
