/*
 * Decides whether a user must set up one-time-password login and provides the view that performs
 * that setup. isSetupRequired treats a blank stored secret as not configured, and isForceSetup
 * adds two further conditions: the feature must be enabled, and the user must have too many logins
 * without the second factor. SetupView generates a secret when it is built, and install renders it
 * as a QR code and as text. A confirm action stores the secret on the user only after a submitted
 * code verifies against it. While setup is forced, the cancel action and ordinary closing are both
 * refused.
 */
package com.cyteto.v20.totp;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.User;
import com.cyteto.v20.access.password.PasswordManager;
import com.cyteto.v20.ajax.Severity;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.viewbuilder.ViewBuilder;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.Phrase;

import java.awt.event.ActionEvent;
import java.util.Date;

/**
 * TOTP user setup page and corresponding methods
 * @language-de-begin
 * TOTP Benutzer Setup Seite und zugehörige Methoden
 * @language-de-end
 */
public class TotpSetup {

    /**
     * Passed to the View base constructor so every SetupView is registered under this class.
     */
    public static final Gui5Ref REF = new Gui5Ref( TotpSetup.class );


    /**
     * Is TOTP setup required for this user?
     * @language-de-begin
     * Ist TOTP Setup für diesen Benutzer verpflichtend?
     * @language-de-end
     */
    public static boolean isSetupRequired( User user ) {

        String secret = user.getTotpSecret();

        // Both null and whitespace-only secrets count as missing, for example "  " trims to "" and
        // yields true.
        return secret == null || secret.trim().isEmpty();
    }


    /**
     * Does the user attempt to login without TOTP although he/she is required to?
     * @language-de-begin
     * Versucht der Benutzer sich ohne TOTP-Prüfung anzumelden, obwohl das nicht vorgesehen ist?
     * @language-de-end
     */
    public static boolean isForceSetup( User user ) {

        // The login comparison is strict: with a configured maximum of 3, a user with 3 logins
        // without MFA may still skip setup, and the 4th such login forces it.
        return TotpAuthenticator.isEnabled( user )
            && isSetupRequired( user )
            && user.getTotpNoMfaLogins() > PasswordManager.getInstance().getConfig( user ).getTotpMaxSetupLogins();
    }



    /**
     * TOTP setup page
     * @language-de-begin
     * TOTP Setup Seite
     * @language-de-end
     */
    public static final class SetupView extends View implements ExtendedActionListener {


        /**
         * Created once per view instance, so the QR code, the displayed text and the later verify
         * call all use the same secret.
         */
        private final TotpSecret secret = TotpSecret.generate();


        /**
         * Private so that views are only built through create, which also calls install.
         */
        private SetupView( Application application ) {

            super( application, REF );
        }


        @Override
        public void actionPerformed( ActionEvent actionEvent )

            throws Exception {

            String command = actionEvent.getActionCommand();

            // These command strings must match the actionEvent names given to the buttons in
            // install.
            if ( "confirm".equals( command ) ) {

              Document document = getDocument();
              String  code      = document.stringValue( "Code" );

              // An empty or missing code prompts the user to enter one instead of being verified
              // as a wrong password.
              if ( code != null && ! code.isEmpty() ) {

                  boolean verified = secret.verify( code );

                  if ( verified ) {

                      User user = application.getUser();

                      // The secret is persisted only after a successful verification. Because the
                      // secret is now set and the counter is reset, isForceSetup becomes false for
                      // this user.
                      user.setTotpSecret( secret.secret );
                      user.setTotpLastMfaLogin( new Date() );
                      user.setTotpNoMfaLogins( 0 );

                      AccessManager manager = AccessManager.getInstance( application );

                      // The user record must be saved before the view closes, so that the new
                      // secret and counters outlive this view.
                      manager.update( user );

                      // Runs only on success, so a failed or empty code leaves the view open for
                      // another try.
                      application.close( this );
                  }
                  else {

                      application.bubble( Severity.Error, Loc.local( "TOTP", "One time password is invalid" ) );
                  }
              }
              else {

                  application.bubble( Phrase.pleaseEnter( Loc.local( "TOTP", "One time password" ) ) );
              }
            }
            else if ( "cancel".equals( command ) ) {

                // While setup is forced, cancel does nothing; install also leaves the Cancel
                // button out in that case.
                if ( ! isForceSetup( application.getUser() ) ) {

                    application.close( this );
                }
            }
        }


        /**
         * Closing is not possible for forced setup
         */
        @Override
        public boolean requestClose( boolean isLogout ) {

            // A logout is always let through, so a forced user can still leave the session without
            // finishing setup.
            if ( ! isLogout && isForceSetup( application.getUser() ) ) {

                return false;
            }
            else {

                return super.requestClose( isLogout );
            }
        }


        public static View create( Application application ) {

            // Returns null instead of throwing when there is no application.
            if ( application == null ) return null;

            SetupView view = new SetupView( application );

            // install reads the secret field and application.getUser(), so it runs only after the
            // constructor has completed.
            view.install();

            return view;
        }


        private void install() {

            ViewBuilder vb = ViewBuilder.from( this );

            String appName = PasswordManager.getInstance().getConfig( application.getUser() ).getTotpAppName();

            // A null or empty configured app name falls back to a fixed default that is shown in
            // the QR code.
            if ( appName == null || appName.isEmpty() ) appName = "Projectile";

            // The user's login becomes the account label shown in the authenticator next to the
            // app name.
            TotpQrCode qrCode =

                new TotpQrCode.Builder( secret, appName  )
                    .label( application.getUser().getLogin() ).build();

            // The page has three parts: the instructions with the QR image and the secret in plain
            // text for manual entry, the "Code" input that actionPerformed reads, and the buttons.
            // Cancel appears only when setup is not forced.
            vb.build(

                Loc.local( "TOTP", "TOTP Setup" ),

                vb.table(
                        vb.label( Loc.local( "TOTP", "Scan qr code or enter secret manually into your authenticator application and confirm configuration with a generated one time password" ) ),
                        vb.newline(),
                        vb.label( "<img src=\"" + qrCode.dataUri() + "\"/>" ).trusted(),
                        vb.newline(),
                        vb.label( Loc.local( "TOTP", "TOTP Secret" ).append( "&nbsp;&nbsp;&nbsp;", secret.secret ) )
                ),

                vb.table(
                        vb.label( Loc.local( "TOTP", "One time password" ) ),
                        vb.field( "Code", (byte) 0 )
                ),

                vb.table(
                        vb.button( "System", "Confirm" ).actionEvent( "confirm" ),
                        vb.condition(
                                ! isForceSetup( application.getUser() ),
                                vb.button( "System", "Cancel" ).actionEvent( "cancel" )
                        )
                )
            );

            // Routes the button events set up above to actionPerformed in this class.
            setActionListener( this );
        }
    }

}
