/*
 * Issues and checks signed JWT application keys whose subject is an application id, using the
 * secret read from SECRET_FILE both to sign and to verify. A key passes isValid only when its
 * token verifies and the named application's config document marks it active. Active flags are
 * cached per application id, and reload empties that cache, so config changes take effect only
 * after a reload. The static initializer registers a hook instance when the class is first
 * initialized.
 */
package com.cyteto.v20.rest.apps;

import com.cyteto.v20.access.jwt.JWT;
import com.cyteto.v20.access.jwt.SecretPassword;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.ReloadHook;
import com.cyteto.v20.application.ReloadManager;
import com.cyteto.v20.application.components.ConfigDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.util.DateTime;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtException;

import java.util.HashMap;
import java.util.Map;

public class ApplicationKeys implements ReloadHook {


    public static final String SECRET_FILE = "config/rest-applicationkeys.secret";


    static {
        ReloadManager.register( new ApplicationKeys() );
    }


    public static String createKey( String applicationId ) {
        String secretKey = SecretPassword.getPassword( SECRET_FILE );
        DateTime expires = new DateTime();
        // The expiry moves forward by DateTime.add with these arguments; DateTime defines their
        // units.
        expires.add( 1, 1000 );
        return JWT.createToken( applicationId, expires.getTime(), secretKey );
    }


    public static boolean isValid( String applicationKey ) {
        try {
            String secretKey = SecretPassword.getPassword( SECRET_FILE );
            // A JwtException from verification, such as a failed signature check, yields false
            // instead of propagating.
            Claims claims = JWT.verifyToken( applicationKey, secretKey );
            String applicationId = claims.getSubject();
            RestApplication restApplication = getRestApplication( applicationId );
            return restApplication != null && restApplication.isActive();
        }
        catch ( JwtException ex ) {
            return false;
        }
    }


    private static Map<String, RestApplication> cache = new HashMap<String, RestApplication>();
    /**
     * The lock covers only the map access, so the datastore read runs unlocked. Two threads that
     * miss together may both read, and the later put wins. A failed read is cached as inactive, so
     * a missing or broken document keeps the application rejected until the next reload.
     */
    private static RestApplication getRestApplication( String applicationId ) {
        RestApplication restApplication = null;
        synchronized ( cache ) {
            restApplication = cache.get( applicationId );
        }
        if ( restApplication == null ) {
            try {
                Document document = ConfigDatastore.readConfigDocument( "RestApplication", applicationId );
                boolean active = document.booleanValue( "Active" );
                restApplication = new RestApplication( applicationId, active );
            } catch ( Exception ex ) {
                BsmLogger.log( ex );
                restApplication = new RestApplication( applicationId, false );
            }
            synchronized ( cache ) {
                cache.put( applicationId, restApplication );
            }
        }
        return restApplication;
    }


    @Override
    public void reload() {
        synchronized ( cache ) {
            cache.clear();
        }
    }


    @Override
    public String getUniqueId() {
        return getClass().getSimpleName();
    }

    @Override
    public int compareTo( ReloadHook o ) {
        return Integer.MAX_VALUE;
    }


    /**
     * The system property is read on each call and defaults to "applicationKey".
     */
    public static String getCookieName() {
        return System.getProperty( "bsm.rest.apps.cookie.name", "applicationKey" );
    }


}
