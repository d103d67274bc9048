/*
 * Receives the identity provider's SAML response and turns it into a login. A POST is validated
 * with the settings of the plugin named at the head of the attempt cookie, or of the default
 * plugin. The SAML name ID and a client id are then matched to exactly one user, who is logged in
 * before the attempt cookie is cleared. A login, an unmatched user, a failed validation and a
 * missing plugin config all end in redirect, which sends the browser to the return address stored
 * in a cookie. A GET carries no response and is only forwarded to the start servlet with its
 * parameters.
 */
package com.cyteto.v20.saml;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.v20.BSM;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.authentication.AuthenticationPluginConfig;
import com.cyteto.v20.application.BsmProperties;
import com.cyteto.v20.application.BsmVersion;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.log.Logger;
import com.onelogin.saml2.Auth;
import com.onelogin.saml2.exception.SettingsException;
import com.onelogin.saml2.settings.Saml2Settings;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class SamlAcsServlet extends HttpServlet {

    @Override
    protected void doGet( HttpServletRequest req, HttpServletResponse resp ) throws IOException {

        // Forwards the request parameters to the projectile start servlet
        StringBuilder address = new StringBuilder( "/projectile/start" );

        // Builds the query string by hand in map order, e.g. parameters a=1, a=2, b=3 become
        // ?a=1,2&b=3: each key appears once and its values are joined with commas.
        Map<String, String[]> map = req.getParameterMap();
        boolean first = true;
        for ( Map.Entry<String, String[]> mapEntry : map.entrySet() ) {
            // Only the first parameter is preceded by ?, and every later one by &; with no
            // parameters the address stays /projectile/start.
            if ( first ) {
                address.append( "?" );
                first = false;
            } else {
                address.append( "&" );
            }
            address.append( mapEntry.getKey() ).append( "=" );
            boolean succeeding = false;
            for ( String value : mapEntry.getValue() ) {
                if ( succeeding ) {
                    address.append( "," );
                }
                address.append( value );
                succeeding = true;
            }
        }

        resp.sendRedirect( address.toString() );

    }

    @Override
    protected void doPost( HttpServletRequest req, HttpServletResponse res ) throws IOException {

        // Without the SAML module the posted response is not processed; the browser is only sent
        // back to its return address.
        if ( !SamlModule.isAvailable() ) {
            redirect( req, res );
            return;
        }

        try {
            SamlSessionHelper helper = new SamlSessionHelper( req, res );
            // The plugin chosen here is the newest entry in the attempt cookie, or the default
            // SAML plugin when the cookie is missing or its head is empty.
            String lastPluginName = helper.getLastAttemptedPluginName();
            Logger logger = BSM.getLogger( "saml" );
            AuthenticationPluginConfig config = null;
            // Client addresses are logged unless this system property holds something other than
            // "true"; Boolean.parseBoolean ignores case and treats any other text as false.
            String property = System.getProperty( "bsm.saml.sso.logging.showClient", "true" );
            boolean showClientAddress = Boolean.parseBoolean( property );
            // A missing plugin config is only logged: config stays null, the response is not
            // processed and the user still reaches the redirect below.
            try {
                config = AuthenticationPluginConfig.load( lastPluginName );
            } catch ( FileNotFoundException ex ) {
                logger.error( "---- AUTHENTICATION ERROR ----" );
                logger.error( "Could not load AuthenticationPluginConfig (" + lastPluginName + ")." );
                logger.error( "Falling back on manual authentication. Redirecting user to login page ..." );
                if ( showClientAddress ) {
                    logger.error( ">> Client Address: " + req.getRemoteAddr() + " <<" );
                }
                logger.error( "------------------------------" );
            }

            if ( config != null ) {
                // processResponse validates the posted SAML response against this plugin's
                // settings; isAuthenticated, getNameId and the error lists below all report its
                // outcome.
                Saml2Settings settings = SamlSettingsProvider.getSettings( config );
                Auth auth = new Auth( settings, req, res );
                auth.processResponse();

                if ( auth.isAuthenticated() ) {

                    // determine client id
                    String clientId = req.getParameter( "client" );
                    // Client id precedence: the trimmed "client" parameter, then "clientId" as
                    // given, then the trimmed bsm.saml.sso.fallbackClient property; clientId may
                    // still be null or empty when none of them is set.
                    if ( clientId != null ) {
                        clientId = clientId.trim();
                    }
                    if ( clientId == null || clientId.isEmpty() ) {
                        clientId = req.getParameter( "clientId" );
                    }
                    if ( clientId == null || clientId.isEmpty() ) {
                        String fallback = BsmProperties.get( "bsm.saml.sso.fallbackClient" );
                        if ( fallback != null ) {
                            fallback = fallback.trim();
                            if ( !fallback.isEmpty() ) {
                                clientId = fallback;
                            }
                        }
                    }

                    // look up user by SAML name id
                    String nameId = auth.getNameId();
                    AccessManager manager = AccessManager.getInstance();
                    // Name ID matching follows the plugin's case-sensitivity flag, and the result
                    // type tells whether exactly one usable user was found.
                    AccessManager.SamlUser user = manager.getUserBySamlNameId( nameId, clientId, config.getCaseSensitive() );

                    if ( user.type == AccessManager.SamlUserType.ONE_APPLICABLE ) {
                        // user found
                        GuiRuntime guiRuntime = WebBasedApplication.createRequestInformation( null, req, res, null );
                        WebBasedApplication application = WebBasedApplication.login( guiRuntime, true, user.user, new Value( false ), false );
                        if ( application != null ) {
                            application.setServletURL( "/projectile/start" );
                        }
                        // The attempt cookie is cleared only after a login. After a failure it
                        // keeps this plugin's name, so the login handler skips that plugin until
                        // the cookie expires.
                        helper.clearAttemptedPlugins();
                    } else {
                        // user not found
                        logger.warn("---- LOGIN FAILED ----");
                        // Each result type that is not a match gets its own warning; any other
                        // type is logged with only the frame lines.
                        switch ( user.type ) {
                            case NONE_ACTIVE:
                                logger.warn("Could not find an active user for SAML Name ID: \"" + auth.getNameId() + "\".");
                                break;
                            case MULTIPLE:
                                logger.warn("Found multiple viable users for SAML Name ID: \"" + auth.getNameId() + "\".");
                                break;
                            case NONE_FOUND:
                                logger.warn("No user exists for SAML NameID: \"" + auth.getNameId() + "\".");
                                break;
                            default:
                                break;
                        }
                        if ( showClientAddress ) {
                            logger.error(">> Client Address: " + req.getRemoteAddr() + " <<");
                        }
                        logger.warn("----------------------");
                    }


                } else {
                    // Validation failed: every library error and the last error reason are logged.
                    logger.error( "---- AUTHENTICATION FAILED ----" );
                    List<String> errors = auth.getErrors();
                    for ( String error : errors ) {
                        logger.error( " > " + error );
                    }
                    logger.error( auth.getLastErrorReason() );
                    if ( showClientAddress ) {
                        logger.error( ">> Client Address: " + req.getRemoteAddr() + " <<" );
                    }
                    logger.error( "-------------------------------" );
                }
            }

            // Reached after a login and after each logged failure above, so the browser leaves
            // this endpoint in those cases.
            redirect( req, res );
        } catch ( SettingsException ex ) {
            Logger logger = BSM.getLogger( "saml" );
            logger.fatal( "---- MALFORMED CONFIGURATION ----" );
            logger.fatal( ex.getMessage() );
            logger.fatal( "---------------------------------" );
        } catch ( Exception ex ) {
            Logger logger = BSM.getLogger( "saml" );
            logger.debug( "---- RESPONSE PROCESSING FAILED ----" );
            logger.debug( ex.getMessage() );
            logger.debug( "------------------------------------" );
        }
    }

    /**
     * Answers with a page rather than an HTTP redirect. The page refreshes at once to the return
     * address from the cookie, or to /projectile/start, and removes both the return-address cookie
     * and gui_mode.
     */
    private void redirect( HttpServletRequest req, HttpServletResponse res ) throws IOException {
        SamlSessionHelper helper = new SamlSessionHelper( req, res );
        String address = helper.getReturnAddress();
        helper.clearReturnAddress();

        // the address comes from a cookie, so escape it for the HTML attribute
        String safeAddress = address.replace( "&", "&amp;" ).replace( "\"", "&quot;" )
                .replace( "<", "&lt;" ).replace( ">", "&gt;" );

        String number = BsmVersion.getBuildNumber();

        // A meta refresh with zero delay does the navigation. The favicon query changes with each
        // build number, and the script expires gui_mode on the shared cookie path.
        String html = "<html><head><meta charset=\"iso-8859-1\" />" +
                "<meta http-equiv=\"refresh\" content=\"0; url=" + safeAddress + "\">" +
                "<link rel=\"shortcut icon\" href=\"/projectile/images/favicon.ico?" + number + "\"/>" +
                "<script>document.cookie = 'gui_mode=; max-age=0; path=" + SamlSessionHelper.COOKIE_PATH + "';</script>" +
                "</head></html>";
        res.setDateHeader( "Expires", 0 );
        res.setHeader( "Cache-Control", "private, no-store, no-cache, must-revalidate" );
        res.setHeader( "Pragma", "no-cache" );
        res.setStatus( HttpServletResponse.SC_OK );
        res.setContentType( "text/html" );
        // The content length comes from the same byte conversion that is written, so the two
        // match.
        res.setContentLength( html.getBytes().length );
        OutputStream os = res.getOutputStream();
        os.write( html.getBytes() );
        os.flush();
        os.close();
    }
}
