/*
 * Provides a fixed set of named column modes as shared constants, a hand-built enumeration that
 * also acts as a programming-constants provider. Each constant takes an ordinal from a static
 * counter at class initialization; compareTo orders by it and readResolve uses it to return the
 * shared constant after deserialization. forName and create look constants up by name, getAll and
 * all expose them, and the public constructor copies every name into a server collection. DEFAULT
 * is NONE; reload, start and stop do nothing.
 */
package com.cyteto.v20.report.base;

import com.cyteto.v20.application.ServerCollectionManager;
import com.cyteto.v20.application.components.ProgrammingConstants;
import com.cyteto.v20.application.components.SimpleServerCollection;
import com.cyteto.v20.application.components.impl.ReloadableCollection;
import com.cyteto.v20.document.Value;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class PeriodicColumnMode implements Comparable, Serializable, ProgrammingConstants {

    /**
     * The period collection name
     */
    public static final String COLLECTION_NAME = "PeriodicColumnMode";


    @Override
    public String getCollectionName() {
        return COLLECTION_NAME;
    }
    private final String name;

    /**
     * Builds a nameless provider instance that adds the name of each constant, in array order, to
     * the server collection registered under COLLECTION_NAME.
     */
    public PeriodicColumnMode( ServerCollectionManager serverCollectionManager ) {
        name = null;
        ReloadableCollection collection = new SimpleServerCollection( serverCollectionManager,
                                                                      COLLECTION_NAME );
        Iterator i = getAll().iterator();
        while ( i.hasNext() ) {
            collection.add( Value.create(((PeriodicColumnMode)i.next()).getName() ) );
        }
    }
    
    /**
     * Declared before the constants so it is already zero when their initializers run, giving NONE
     * 0 up to ACCUMULATED_START 5.
     */
    private static int nextOrdinal = 0;
    private final int ordinal = nextOrdinal++;
    
    private PeriodicColumnMode( String name ) {
        this.name = name;
    }

    @Override
    public String getName() { return name; }
    
    @Override
    public String toString() { return getName(); }
    
    /* (non-Javadoc)
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo(Object object) {
        // Orders by creation order; e.g. PERIODIC (1) against SUM (4) gives -3.
        return this.ordinal - ((PeriodicColumnMode)object).ordinal;
    }
    
    public static final PeriodicColumnMode NONE = 
        new PeriodicColumnMode("None");
    public static final PeriodicColumnMode PERIODIC = 
        new PeriodicColumnMode("Periodic");
    public static final PeriodicColumnMode ACCUMULATED = 
        new PeriodicColumnMode("Accumulated");
    public static final PeriodicColumnMode TOTAL = 
        new PeriodicColumnMode("Total");
    public static final PeriodicColumnMode SUM = 
        new PeriodicColumnMode("Sum");
    public static final PeriodicColumnMode ACCUMULATED_START = 
        new PeriodicColumnMode("Accumulated_Start");
        
    public static final PeriodicColumnMode DEFAULT = NONE;
    
    /**
     * Must keep the creation order of the constants, since readResolve uses ordinal as the index
     * into this array.
     */
    private static final PeriodicColumnMode[] VALS = {
        NONE, 
        PERIODIC,
        ACCUMULATED,
        TOTAL,
        SUM,
        ACCUMULATED_START,
    };
    
    @SuppressWarnings("unused")
    private Object readResolve() throws ObjectStreamException {
        // Swaps a deserialized copy for the shared constant, so identity comparisons still hold
        // after serialization.
        return VALS[ordinal];
    }

    /**
     * Exact, case-sensitive search; e.g. "Sum" returns SUM, while "sum" or null throws
     * ClassNotFoundException.
     */
    public static PeriodicColumnMode forName( String name ) throws ClassNotFoundException {
        for (int i=0; i<VALS.length; i++) {
            if (VALS[i].name.equals(name))
                return VALS[i];
        }
        throw new ClassNotFoundException( "Invalid PeriodicColumnMode name: '" + name + "'" );
    }

    public PeriodicColumnMode create( String name ) throws ClassNotFoundException {
        return PeriodicColumnMode.forName(name);
    }

    @Override
    public void reload() {
	}

    @Override
    public List getAll() {
    	return Arrays.asList( VALS );
    }

	
    public static PeriodicColumnMode[] all() {
        return VALS;
    }

	@Override
	public ProgrammingConstants getDefault() {
		return DEFAULT;
	}

	@Override
	public void start() {
	}

	@Override
	public void stop() {
	}

    public int getOrder() {
        return Integer.MIN_VALUE;
    }

}
