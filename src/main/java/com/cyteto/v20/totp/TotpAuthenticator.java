/*
 * Decides after a password login whether the user must also enter a time-based one-time password,
 * renders the code entry page and checks submitted codes. isAuthenticationRequired records its
 * outcome through the application's TOTP-checked flag, so repeated calls return false. Logins that
 * skip the code raise the user's count of logins without multi-factor authentication. A successful
 * handleAuthenticationAttempt resets that count and records the time. The request helpers tell
 * code submissions and aborts apart by the "action" parameter.
 */
package com.cyteto.v20.totp;

import com.cyteto.bsm.webgui.runtime.GuiRuntimeException;
import com.cyteto.v20.access.User;
import com.cyteto.v20.access.password.PasswordManager;
import com.cyteto.v20.access.password.PasswordManagerConfig;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmVersion;
import com.cyteto.v20.application.GuiLevel;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.SystemConfig;
import com.cyteto.v20.gui.gui5.Gui5Servlet;
import com.cyteto.v20.gui.velocity.engine.TemplateManager;
import com.cyteto.v20.multiclient.Client;
import com.cyteto.v20.multiclient.ClientManager;
import com.cyteto.v20.util.ColorUtils;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.NameValuePair;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;

public class TotpAuthenticator {

    /**
     * Velocity template looked up at GUI level five to render the code entry page.
     */
    public static final String TEMPLATE_NAME = "totp-authenticator5";

    private final Application application;
    private final User user;


    private TotpAuthenticator( Application application, User user ) {
        this.application = application;
        this.user = user;
    }


    /**
     * Binds the authenticator to the application's current user at creation time.
     */
    public static TotpAuthenticator of( Application application ) {
        return new TotpAuthenticator( application, application.getUser() );
    }


    /**
     * Users without TOTP enabled are marked checked but not counted, while users who still need
     * setup pass and are counted as logging in without MFA. Otherwise a code is required once
     * either configured limit is reached. While a limit exists but is not reached, the login
     * passes and is counted.
     */
    public static boolean isAuthenticationRequired( Application application ) {

        if ( application.isTotpChecked() ) {
            return false;
        }

        User user = application.getUser();

        if ( !isEnabled( user ) ) {
            application.setTotpChecked();
            return false;
        }

        if ( TotpSetup.isSetupRequired( user ) ) {
            loginWithoutTotp( application, user );
            return false;
        }

        // a TOTP verification is needed if...

        PasswordManagerConfig config = PasswordManager.getInstance().getConfig( user );

        // With no limit configured, the user is marked checked and the count of logins without MFA
        // stays unchanged.
        if ( config.getTotpAfterLogins() == null && config.getTotpAfterDays() == null ) {
            // ...no limits are in place.
            application.setTotpChecked();
            return false;
        } else {

            // With a limit of 5 and four counted logins, 5 - 4 = 1 < 2, so the fifth login asks
            // for a code; at most the limit minus one logins pass without it.
            if ( config.getTotpAfterLogins() != null && config.getTotpAfterLogins() - user.getTotpNoMfaLogins() < 2 ) {

                // ...consecutive logins without multi-factor authentication was reached
                return true;

            } else {
                if ( config.getTotpAfterDays() != null ) {

                    if ( user.getTotpLastMfaLogin() == null ) {

                        // ...no MFA login has been recorded yet
                        return true;

                    } else {
                        // The deadline is the last MFA login plus the configured number of days;
                        // with a last MFA login on day 1 and 30 days, any login after day 31 at
                        // that time of day needs a code.
                        DateTime nextOTP = new DateTime( user.getTotpLastMfaLogin() );
                        nextOTP.add( Calendar.DAY_OF_MONTH, config.getTotpAfterDays() );

                        if ( application.now().compare( nextOTP ) > 0 ) {

                            // ...time since last MFA login has exceeded set value
                            return true;
                        }
                    }
                }
            }
        }

        loginWithoutTotp( application, user );
        return false;
    }


    /**
     * Marks the application checked and increments the user's count of logins without MFA. A
     * failure to store the user is only logged and does not stop the login.
     */
    private static void loginWithoutTotp( Application application, User user ) {
        application.setTotpChecked();

        // count the login without MFA
        try {
            user.setTotpNoMfaLogins( user.getTotpNoMfaLogins() + 1 );
            application.getAccessManager().update( user );
        } catch ( Exception ex ) {
            application.log( ex, "Error while resetting totp limits." );
        }
    }


    /**
     * Sets the count to zero and records the current time as the last MFA login, which restarts
     * both limits checked in isAuthenticationRequired. Storage failures are only logged.
     */
    private static void loginWithTotp( Application application, User user ) {

        application.setTotpChecked();

        // reset/update limits
        try {
            user.setTotpNoMfaLogins( 0 );
            user.setTotpLastMfaLogin( new Date() );
            application.getAccessManager().update( user );
        } catch ( Exception ex ) {
            application.log( ex, "Error while updating totp free login attempt." );
        }
    }


    public void showAuthenticator( HttpServletResponse res ) {
        showAuthenticator(res, null);
    }



    /**
     * Renders the template with branding, localized captions, the optional error and the
     * configured extra login links. If the template cannot be fetched, the session is logged out
     * and a plain 500 page is written in place of the code page.
     */
    private void showAuthenticator(HttpServletResponse res, String error) {


        try ( PrintWriter out = res.getWriter() ) {

            res.setContentType( "text/html" );
            res.setCharacterEncoding( "utf-8" );

            try {

                Map<String,Object> data = new HashMap<>();

                Client client = ClientManager.getInstance().get(application.getClientId());
                data.put("AccentColor", "#" + ColorUtils.toHex(client.getAccentColor()));
                data.put("ApplicationName", System.getProperty("application.name"));
                data.put("ApplicationTitle", Server.getServer().getApplicationTitle());
                data.put("BsmVersion", BsmVersion.getName());
                data.put("Favicon", System.getProperty("bsm.gui5.favicon", "images/favicon.ico"));
                data.put("ImageAlias", "images/");
                data.put("LogoName", Server.getServerProperty("Logo").stringValue());
                data.put("bsmBuildNumber", BsmVersion.getBuildNumber());
                data.put("bsmPatchNumber", System.getProperty("bsm.gui.patch.number", "0"));

                if (error != null) {
                    data.put("showErrorMessage", true);
                    data.put("ErrorMessage", error);
                }

                data.put("TwoFactorAuthentication", application.getCaption("TOTP", "Two-factor authentication"));
                data.put("TotpInfo", application.getCaption("TOTP", "Please enter a one time password generated by your two-factor authentication app."));
                data.put("Submit", application.getCaption("TOTP", "Submit"));
                data.put("Abort", application.getCaption("TOTP", "Abort"));
                data.put("TotpHelp", application.getCaption("TOTP", "Get detailed instructions"));
                data.put("TotpAdmin", application.getCaption("TOTP", "Contact administrator"));

                List<Gui5Servlet.LoginLink> links = new ArrayList<>();

                SystemConfig config = SystemConfig.getInstance();
                for (String entry : config.getLoginExtraLinks()) {
                    // Each configured entry is parsed as a name/value pair: the value is passed as
                    // the link's first argument and the name as its second.
                    NameValuePair pair = NameValuePair.parse(entry);
                    links.add(new Gui5Servlet.LoginLink(pair.getValue(), pair.getName()));
                }

                data.put("Links", links);

                TemplateManager manager = TemplateManager.getInstance(application);
                Template template = manager.get(TEMPLATE_NAME, GuiLevel.FIVE);
                template.merge(new VelocityContext(data), out);

            } catch (GuiRuntimeException ex) {

                // something went wrong while fetching the template
                application.log(ex, "Could not fetch TOTP authentication template." );

                // terminate session
                application.logout();

                // and tell user to
                res.setStatus( 500 );
                String html = "<html><head></head><body>";
                html += "<h1>500 - Unable to show two-factor authenticator</h1>";
                html += "<div><span>";
                html += "Your login and password are correct, ";
                html += "but the two-factor authenticator could not be shown due to a technical issue.";
                html += "Please try to login again or contact an administrator if the problem persists.";
                html += "</span></div>";
                html += "<div><a href=\"#\">Go back</a></div>";
                html += "</body></html>";
                out.println( html );

            }

        } catch ( IOException ex ) {
            // An IOException while getting, writing or closing the writer is only logged.
            application.log( ex );
        }
    }


    /**
     * Indicates whether the current request was sent because the user aborted
     * the TOTP authentication.
     */
    public static boolean isTotpAbort( HttpServletRequest req ) {
        String action = req.getParameter( "action" );
        return "totpAbort".equals( action );
    }


    /**
     * True only when the request's "action" parameter equals "totpAuth"; a missing parameter gives
     * false.
     */
    public static boolean isAuthenticationAttempt( HttpServletRequest req ) {
        String action = req.getParameter( "action" );
        return "totpAuth".equals( action );
    }


    /**
     * Indicates whether the application requires TOTP authentication and thus
     * contains the Totp module with TOTP turned on.
     */
    public static boolean isEnabled( User user ) {
        // A per-user disable flag overrides both the module and the password policy setting.
        if (user.getTotpDisabled()) {
            return false;
        }
        return TotpModule.isAvailable() && PasswordManager.getInstance().getConfig( user ).getTotpActive();
    }


    /**
     * Checks the "code" parameter against the user's stored secret. On failure it renders the code
     * page again with a localized error and returns false. On success it records the login as MFA
     * and returns true.
     */
    public boolean handleAuthenticationAttempt( HttpServletRequest req, HttpServletResponse res ) {
        String code = req.getParameter( "code" );
        TotpSecret secret = TotpSecret.of( user );

        boolean isAuthenticated = secret.verify( code );

        if ( !isAuthenticated ) {
            showAuthenticator(res, application.getCaption("TOTP", "Two-factor authentication failed."));
            return false;
        } else {
            loginWithTotp( application, user );
            return true;
        }
    }


}
