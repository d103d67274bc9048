/*
 * Starts SAML single sign-on for a request by walking the stored authentication plugin configs and
 * sending an AuthnRequest for the first one that qualifies. Unless the attempt is forced, whether
 * a config qualifies is decided by the session helper, using the attempt cookie. Once a request
 * goes out, the plugin is recorded in that cookie. The browser then gets a page that saves its
 * current URL as the return address and moves on to the identity provider. When no plugin
 * redirects, the attempt cookie is cleared so a later visit starts over.
 */
package com.cyteto.v20.saml;

import com.cyteto.v20.BSM;
import com.cyteto.v20.access.authentication.AuthenticationPluginConfig;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.BsmProperties;
import com.cyteto.v20.application.BsmVersion;
import com.cyteto.v20.application.components.ConfigDatastore;
import com.cyteto.v20.application.components.impl.VolatileProperties;
import com.cyteto.v20.log.Logger;
import com.onelogin.saml2.Auth;
import com.onelogin.saml2.exception.SettingsException;
import com.onelogin.saml2.settings.Saml2Settings;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public final class SamlLoginHandler {
    private final HttpServletRequest req;
    private final HttpServletResponse res;
    private final SamlSessionHelper helper;

    public SamlLoginHandler( HttpServletRequest req, HttpServletResponse res ) {
        this.req = req;
        this.res = res;

        this.helper = new SamlSessionHelper( req, res );
    }

    /**
     * @param forceAuthenticationAttempt Forces an authentication attempt.
     * @return Returns whether the user was redirected to an identity provider.
     */
    public boolean attemptSamlAuthenticationPluginsLogin( boolean forceAuthenticationAttempt ) {

        // Returns false without writing anything when the module is missing or the volatile
        // property saml.sso.enable is false; that property defaults to true.
        if ( !SamlModule.isAvailable() ) {
            return false;
        }

        boolean enabled = VolatileProperties.getInstance().getBoolean( "saml.sso.enable", true );
        if ( !enabled ) {
            return false;
        }
        // Configs are tried in the order findAll returns them. The first one whose request is sent
        // ends the method, because the response then holds the redirect page.
        for ( String name : ConfigDatastore.findAll( "AuthenticationPluginConfig" ) ) {
            try {
                AuthenticationPluginConfig config = AuthenticationPluginConfig.load( name );
                // With forceAuthenticationAttempt, every config is sent, including inactive,
                // non-SAML and already attempted ones.
                if ( forceAuthenticationAttempt || helper.shouldAttemptAuthentication( config ) ) {
                    boolean isRedirected = sendAuthnRequest( config );
                    if ( isRedirected ) {
                        return true;
                    }
                }
            } catch ( IOException | SAXException | ParserConfigurationException | RuntimeException ex ) {
                Logger logger = BSM.getLogger( "saml" );
                logger.error( "---- CRITICAL ERROR ----" );
                logger.error( "A critical error occurred. Could not attempt authentication." );
                // A random id from 0 to 999 is written both to the saml log and next to the full
                // exception in the general log, so the two entries can be matched.
                int id = (int) (Math.random() * 1000.0);
                logger.error( "Check log files for further information (" + id + ")." );
                logger.error( "--------------------------------" );
                BsmLogger.log( "SAML-Error ID: " + id, ex );
            }
        }

        // Reached only when no request was sent.
        helper.clearAttemptedPlugins();

        return false;
    }

    /**
     * Asks the library for the login URL with stay set to true, so it returns the URL instead of
     * redirecting. On success it records the plugin and writes the redirect page. Settings or I/O
     * failures are logged and return false, so the caller moves on to the next config.
     */
    private boolean sendAuthnRequest( AuthenticationPluginConfig config ) {
        try {
            Saml2Settings settings = SamlSettingsProvider.getSettings( config );
            Auth auth = new Auth( settings, req, res );
            String address = auth.login( null, false, false, true, true );
            // The cookie is added before redirect writes and closes the body, because cookies
            // added after the response is committed are lost.
            helper.addAttemptedPluginConfig( config );
            redirect( address );
            return true;
        } catch ( SettingsException | IOException ex ) {
            Logger logger = BSM.getLogger( "saml" );
            logger.fatal( "---- MALFORMED CONFIGURATION ----" );
            logger.fatal( ex.getMessage() );
            logger.fatal( "---------------------------------" );
        }
        return false;
    }

    /**
     * The script runs on load. It stores the current page URL, URI-encoded, in the return-address
     * cookie for COOKIE_MAX_AGE seconds, sets gui_mode and then navigates to the identity provider
     * address.
     */
    private void redirect( String address ) throws IOException {
        String number = BsmVersion.getBuildNumber();

        String html = "<html><head><meta charset=\"iso-8859-1\" />" +
                "<link rel=\"shortcut icon\" href=\"/projectile/images/favicon.ico?" + number + "\"/>" +
                "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">" +
                "<script>" +
                "window.onload = function() {" +
                "var cName = \"" + SamlSessionHelper.COOKIE_RETURN_ADDRESS_NAME + "\";" +
                "var cPath = \"" + SamlSessionHelper.COOKIE_PATH + "\";" +
                "var cMaxAge = \"" + SamlSessionHelper.COOKIE_MAX_AGE + "\";" +
                "var cValue = encodeURIComponent(window.location.href);" +
                "document.cookie = cName + \"=\" + cValue + \";max-age=\" + cMaxAge + \";path=\" + cPath;";

        // checking if one should determine gui_mode cookie or not
        String guiModeOverwrite = BsmProperties.get("bsm.mobile.guiModeOverwrite", "").trim();
        // With bsm.mobile.guiModeOverwrite empty, the browser chooses: a window at most 640 wide
        // or at most 480 high gets mobile, any other gets desktop. A non-empty value is written as
        // it is.
        if (guiModeOverwrite.isEmpty()) {
            html += "document.cookie = 'gui_mode=' + (window.innerWidth <= 640 || window.innerHeight <= 480 ? 'mobile' : 'desktop') + '; path=" + SamlSessionHelper.COOKIE_PATH + "';";
        } else {
            html += "document.cookie = 'gui_mode=" + guiModeOverwrite + "; path=" + SamlSessionHelper.COOKIE_PATH + "';";
        }
        // write redirect script to html page
        html +=
                "window.setTimeout('window.location = \"" + address + "\"', 0);" +
                        "};</script></head></html>";

        res.setDateHeader( "Expires", 0 );
        res.setHeader( "Cache-Control", "private, no-store, no-cache, must-revalidate" );
        res.setHeader( "Pragma", "no-cache" );
        res.setStatus( HttpServletResponse.SC_OK );
        res.setContentType( "text/html" );
        res.setContentLength( html.getBytes().length );
        OutputStream os = res.getOutputStream();
        os.write( html.getBytes() );
        os.flush();
        os.close();
    }
}
