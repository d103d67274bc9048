/*
 * The whole cache is one map that is read from a serialized file on first use and written back in
 * full after every store. fetch, store and reload are synchronized on the instance, so only one
 * thread touches the map and the file at a time. reload only drops the map, and the next call
 * reads the file again. MemoryFigureCache sits in front of this cache and passes on only results
 * that have a value.
 */
package com.cyteto.v20.figures.cache;

import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.figures.Result;
import com.cyteto.v20.figures.ResultId;
import com.cyteto.v20.util.SimpleCompoundKey;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps figure results across restarts, per client and result id, in the file
 * cache/figures.ser. Results that cannot be serialized are kept until the server stops.
 */
public class PersistentFigureCache implements ServerComponent {

    private final File file = new File( Fullname.fullname( "cache/figures.ser" ) );

    private Map<SimpleCompoundKey, Result> results;


    public synchronized Result fetch( String clientId, ResultId resultId ) {
        return load().get( new SimpleCompoundKey( clientId, resultId ) );
    }


    public synchronized void store( String clientId, Result result ) {
        load().put( new SimpleCompoundKey( clientId, result.getId() ), result );
        save();
    }


    @Override
    public synchronized void reload() {
        // Each store has already written the file, so dropping the map loses only results that
        // could not be serialized.
        results = null;
    }


    @SuppressWarnings( "unchecked" )
    private Map<SimpleCompoundKey, Result> load() {

        if ( results == null ) {
            // The map starts out empty. A missing file, or a read that fails, then leaves an empty
            // cache instead of an error, because the cast result is assigned only when the read
            // succeeds.
            results = new HashMap<>();
            if ( file.exists() ) {
                try ( ObjectInputStream in = new ObjectInputStream( new FileInputStream( file ) ) ) {
                    results = (Map<SimpleCompoundKey, Result>) in.readObject();
                }
                catch ( Exception ex ) {
                    BsmLogger.logger.error( "Cannot read figure cache " + file, ex );
                }
            }
        }
        return results;
    }


    private void save() {

        // Creates the cache directory before the first write.
        file.getParentFile().mkdirs();
        try ( ObjectOutputStream out = new ObjectOutputStream( new FileOutputStream( file ) ) ) {
            // Writes a copy of the whole map each time. If writing fails, the entry is kept only
            // in memory.
            out.writeObject( new HashMap<>( results ) );
        }
        catch ( Exception ex ) {
            BsmLogger.logger.error( "Cannot write figure cache " + file, ex );
        }
    }

}
