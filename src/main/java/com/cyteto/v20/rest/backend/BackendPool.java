/*
 * Keeps one shared keyed pool of BsmBackend instances, keyed by AuthenticationInfo, built from
 * BackendFactory with default GenericKeyedObjectPool settings. getBackend borrows a backend and
 * wraps it with its key in a Login. On failure it returns a Login carrying only a status code and
 * message. Callers hand the Login back through returnBackend, and a reload clears the pool's idle
 * backends.
 */
package com.cyteto.v20.rest.backend;

import com.cyteto.bsm.api.rest.StatusCode;
import com.cyteto.v20.access.authentication.AuthenticationException;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.ReloadHook;
import com.cyteto.v20.application.ReloadManager;
import com.cyteto.v20.application.health.SystemHealth;
import com.cyteto.v20.application.health.SystemHealthCheck;
import com.cyteto.v20.rest.restlet.AuthenticationInfo;

import org.apache.commons.pool.KeyedPoolableObjectFactory;
import org.apache.commons.pool.impl.GenericKeyedObjectPool;

public class BackendPool implements ReloadHook {


    private static final BackendPool instance = new BackendPool();
    public static BackendPool getInstance() {
        return instance;
    }


    /**
     * Keys are matched by AuthenticationInfo equality, so equal contexts draw from the same set of
     * pooled backends.
     */
    private GenericKeyedObjectPool<AuthenticationInfo, BsmBackend> pool;


    public BackendPool() {
        KeyedPoolableObjectFactory<AuthenticationInfo, BsmBackend> factory =
            new BackendFactory();
        GenericKeyedObjectPool.Config config = new GenericKeyedObjectPool.Config();
        pool = new GenericKeyedObjectPool<AuthenticationInfo, BsmBackend>(
                factory, config );
        // Every constructed BackendPool registers itself as a reload hook, the singleton included.
        ReloadManager.register( this );
    }


    public Login getBackend( AuthenticationInfo context ) {
        try {
            BsmBackend backend = pool.borrowObject( context );
            // Health is checked after borrowing. An unhealthy system yields SYSTEM_ERROR with the
            // health message instead of a usable Login.
            SystemHealth health = SystemHealthCheck.getHealthStatus();
            if ( health.isOK() ) return new Login( backend, context );
            else return new Login( StatusCode.SYSTEM_ERROR, health.getMessage().toString() );
        }
        catch ( AuthenticationException ex ) {
            return new Login( StatusCode.LOGIN_FAILED, null );
        }
        catch ( Exception ex ) {
            BsmLogger.log( ex );
            return new Login( StatusCode.SYSTEM_ERROR, ex.getMessage() );
        }
    }


    public void returnBackend( Login login ) {
        if ( ( login == null ) || ( login.getBackend() == null )
                || ( login.getAthenticationInfo() == null ) ) return;
        returnBackend( login.getAthenticationInfo(), login.getBackend() );
    }


    public void returnBackend( AuthenticationInfo context, BsmBackend backend ) {
        try {
            pool.returnObject( context, backend );
        }
        catch ( Exception ex ) {
            // A failed return is only logged; the caller is not told.
            BsmLogger.log( ex );
        }
    }


    @Override
    public void reload() {
        // GenericKeyedObjectPool.clear destroys idle backends through
        // BackendFactory.destroyObject; backends currently borrowed are not affected.
        pool.clear();
    }


    @Override
    public String getUniqueId() {
        return this.getClass().getSimpleName();
    }


    @Override
    public int compareTo( ReloadHook o ) {
        return Integer.MAX_VALUE;
    }


}
