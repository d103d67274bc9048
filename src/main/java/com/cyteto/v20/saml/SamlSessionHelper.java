/*
 * Keeps one browser's SAML login state in cookies: the address to return to after login, and a
 * comma-separated list of the plugin names already tried, newest first. The login handler adds to
 * that list and reads it to skip plugins already tried. The assertion consumer reads the list's
 * head to pick the plugin that validates a response. Both clear these cookies when a flow ends,
 * and a return address is accepted only when it points at this server.
 */
package com.cyteto.v20.saml;

import com.cyteto.v20.BSM;
import com.cyteto.v20.J;
import com.cyteto.v20.access.authentication.AuthenticationPluginConfig;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.log.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.ArrayUtils;

final class SamlSessionHelper {
    static final String COOKIE_RETURN_ADDRESS_NAME = "rtr_adrs";
    private static final String COOKIE_ATTEMPTED_PLUGINS_NAME = "atmpt_plgs";
    private static final String COOKIE_ATTEMPTED_PLUGINS_SEPARATOR = ",";
    static final String COOKIE_PATH = "/";
    /**
     * Lifetime in seconds, used for the attempt cookie here and for the return-address cookie set
     * by the login page script.
     */
    static final int COOKIE_MAX_AGE = 180;

    private final HttpServletRequest req;
    private final HttpServletResponse res;

    SamlSessionHelper( HttpServletRequest req, HttpServletResponse res ) {
        this.req = req;
        this.res = res;
    }

    /**
     * Decodes the return-address cookie as ISO-8859-1 and uses it only when it is a local address.
     * A missing, undecodable or foreign value yields /projectile/start.
     */
    String getReturnAddress() {
        String url;
        Cookie cookie = getCookieByName( COOKIE_RETURN_ADDRESS_NAME );

        url = "/projectile/start";

        try {
            if ( J.notNull( cookie ) ) {
                String cookieValue = cookie.getValue();
                if ( J.notNull( cookieValue ) ) {
                    String decoded = URLDecoder.decode( cookieValue, "ISO-8859-1" );
                    if ( isLocalAddress( decoded ) ) {
                        url = decoded;
                    }
                }
            }
        } catch ( UnsupportedEncodingException | IllegalArgumentException ex ) {
            // keep the default address
        }

        return url;
    }

    /**
     * Accepts root-relative paths such as /a/b, but not //host/b or a relative a/b. An absolute
     * URL must be http or https, with a host equal to the request's server name or to the host of
     * the configured application URL. Parse errors count as not local.
     */
    private boolean isLocalAddress( String address ) {
        try {
            URI uri = new URI( address );
            String scheme = uri.getScheme();
            if ( scheme == null ) {
                return uri.getRawAuthority() == null && address.startsWith( "/" ) && !address.startsWith( "//" );
            }
            if ( !scheme.equalsIgnoreCase( "http" ) && !scheme.equalsIgnoreCase( "https" ) ) {
                return false;
            }
            String host = uri.getHost();
            if ( host == null ) {
                return false;
            }
            if ( host.equalsIgnoreCase( req.getServerName() ) ) {
                return true;
            }
            String serverAddress = SamlModule.createServerAddress();
            String serverHost = serverAddress == null ? null : new URI( serverAddress ).getHost();
            return host.equalsIgnoreCase( serverHost );
        } catch ( URISyntaxException | RuntimeException ex ) {
            return false;
        }
    }

    boolean shouldAttemptAuthentication( AuthenticationPluginConfig config ) {
        boolean shouldAttempt = false;

        // Only active SAML configs qualify. Such a config is skipped when its name is in the
        // attempt cookie, or when its IdP SSO URL, entity id or public certificate is null; that
        // last case is also logged as a warning.
        if ( config.getMethod().equals( "SAML" ) && config.getActive() ) {
            Cookie cookie = getCookieByName( COOKIE_ATTEMPTED_PLUGINS_NAME );
            shouldAttempt = true; // set true by default

            if ( cookie != null ) {
                String value = cookie.getValue();
                if ( value != null ) {
                    String[] names = value.split( COOKIE_ATTEMPTED_PLUGINS_SEPARATOR );
                    // Names are compared exactly: a cookie holding a,b skips plugin b but not B.
                    shouldAttempt = !ArrayUtils.contains( names, config.getName() );
                }
            }

            if ( config.getIdPSsoUrl() == null || config.getIdPEntityIdUrl() == null || config.getIdPPublicCert() == null ) {
                shouldAttempt = false;
                // write into logger
                Logger logger = BSM.getLogger( "saml" );
                logger.warn( "---- MALFORMED CONFIGURATION ----" );
                logger.warn( "Active SAML authentication plugin config (" + config.getName() + ") contains empty fields, which are required to attempt authentication." );
                logger.warn( "---------------------------------" );
            }
        }

        return shouldAttempt;
    }

    /**
     * Prepends the name so the list stays newest first; for example, b,c plus a becomes a,b,c. A
     * name already present leaves the cookie unchanged. A new cookie's empty value splits into one
     * empty string, which the loop drops.
     */
    void addAttemptedPluginConfig( AuthenticationPluginConfig config ) {
        Cookie cookie = getCookieByName( COOKIE_ATTEMPTED_PLUGINS_NAME );

        if ( cookie == null ) {
            cookie = new Cookie( COOKIE_ATTEMPTED_PLUGINS_NAME, "" );
        }

        String[] values = cookie.getValue().split( COOKIE_ATTEMPTED_PLUGINS_SEPARATOR );
        if ( !ArrayUtils.contains( values, config.getName() ) ) {
            StringBuilder result = new StringBuilder( config.getName() );
            for ( String value : values ) {
                if ( !value.isEmpty() ) {
                    result.append( COOKIE_ATTEMPTED_PLUGINS_SEPARATOR );
                    result.append( value );
                }
            }
            cookie.setValue( result.toString() );
            // Path and max age are set again because a cookie read from a request carries neither.
            // Without them the browser would store a session cookie on the current path.
            cookie.setMaxAge( COOKIE_MAX_AGE );
            cookie.setPath( COOKIE_PATH );
            res.addCookie( cookie );
        }
    }

    /**
     * Returns the text before the first comma, which is the newest attempted plugin. It falls back
     * to the default plugin name when the cookie is absent or its head is empty.
     */
    String getLastAttemptedPluginName() {
        Cookie cookie = getCookieByName( COOKIE_ATTEMPTED_PLUGINS_NAME );

        String name = "";

        if ( cookie != null ) {
            String value = cookie.getValue();
            if ( value != null && !value.isEmpty() ) {
                int end = value.indexOf( COOKIE_ATTEMPTED_PLUGINS_SEPARATOR );
                if ( end < 0 ) {
                    end = value.length();
                }
                name = value.substring( 0, end );
            }
        }

        if (name.isEmpty()) {
            name = getDefaultPluginName();
        }

        return name;
    }

    /**
     * Scans the Config datastore for active SAML configs with a non-empty name. The first one
     * marked SamlDefault wins; otherwise the last one seen is used, and the result is the empty
     * string when none qualifies.
     */
    private String getDefaultPluginName() {
        String name = "";
        Query q = Query.create( false, "AuthenticationPluginConfig" );
        q.setDatastore( "Config" );
        CollectionDocument plugins = q.perform( Server.getServer() );
        for ( Document plugin : plugins ) {
            String method = plugin.stringValue("Method");
            if (method != null && method.equals("SAML") && plugin.booleanValue("Active")) {
                String pluginName = plugin.stringValue("Name");
                if (pluginName == null || pluginName.isEmpty()) {
                    continue;
                }
                name = pluginName;
                if (plugin.booleanValue("SamlDefault")) {
                    break;
                }
            }
        }
        return name;
    }

    private Cookie getCookieByName( String cookieName ) {
        Cookie[] cookies = req.getCookies();

        if (cookies != null) {
            for (Cookie cookie : cookies) {
                String name = cookie.getName();
                int maxAge = cookie.getMaxAge();
                // Cookies read from a request normally report a max age of -1, so this check only
                // excludes cookies marked 0; the first cookie with that name is returned.
                if (name.equals(cookieName) && maxAge != 0) {
                    return cookie;
                }
            }
        }

        return null;
    }

    void clearReturnAddress() {
        removeCookie( COOKIE_RETURN_ADDRESS_NAME );
    }

    void clearAttemptedPlugins() {
        removeCookie( COOKIE_ATTEMPTED_PLUGINS_NAME );
    }

    /**
     * Deletes a cookie by sending an empty one with max age 0 on the path it was set with, since a
     * cookie on a different path would not replace it.
     */
    private void removeCookie( String name ) {
        Cookie cookie = new Cookie( name, "" );
        cookie.setMaxAge( 0 );
        cookie.setPath( COOKIE_PATH );
        res.addCookie( cookie );
    }
}
