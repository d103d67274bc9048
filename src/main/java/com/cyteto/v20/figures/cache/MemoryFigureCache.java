package com.cyteto.v20.figures.cache;

import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.figures.CacheReply;
import com.cyteto.v20.figures.Result;
import com.cyteto.v20.figures.ResultId;
import com.cyteto.v20.util.SimpleCompoundKey;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps figure results in memory per client and result id, in front of the persistent cache
 * (which may be null). Results without a value are not kept, since their age is unknown.
 */
public class MemoryFigureCache implements ServerComponent {

    private final PersistentFigureCache persistentCache;

    private final Map<SimpleCompoundKey, Result> results = Collections.synchronizedMap( new HashMap<>() );


    public MemoryFigureCache( PersistentFigureCache persistentCache ) {
        this.persistentCache = persistentCache;
    }


    /**
     * Looks in memory first, then, if asked to, in the persistent cache; a persistent hit is kept
     * in memory too. Null when neither holds the result.
     */
    public CacheReply fetch( String clientId, ResultId resultId, boolean usePersistentCache ) {

        Result result = results.get( new SimpleCompoundKey( clientId, resultId ) );
        if ( result != null ) {
            return new CacheReply( result, false );
        }

        if ( usePersistentCache && persistentCache != null ) {
            result = persistentCache.fetch( clientId, resultId );
            if ( result != null ) {
                remember( clientId, result );
                return new CacheReply( result, true );
            }
        }

        return null;
    }


    /**
     * Keeps the result in memory and, if asked to, in the persistent cache.
     *
     * @param wasCachedPersistent whether the result it replaces came from the persistent cache
     */
    public void store( String clientId, Result result, boolean wasCachedPersistent, boolean usePersistentCache ) {

        if ( result == null || result.getValue() == null ) {
            return;
        }

        remember( clientId, result );

        if ( ( usePersistentCache || wasCachedPersistent ) && persistentCache != null ) {
            persistentCache.store( clientId, result );
        }
    }


    private void remember( String clientId, Result result ) {
        results.put( new SimpleCompoundKey( clientId, result.getId() ), result );
    }


    public int size() {
        return results.size();
    }


    public void clear() {
        results.clear();
    }


    @Override
    public void reload() {
        clear();
    }


    public static MemoryFigureCache getInstance( Server server ) {
        return server.getComponentOfType( MemoryFigureCache.class );
    }

}
