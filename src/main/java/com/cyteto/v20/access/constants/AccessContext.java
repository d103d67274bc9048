/*
 * A fixed set of named access contexts kept as shared constants, compared by declaration order and
 * looked up by name. Each instance takes the next value of a static counter as its ordinal, which
 * drives compareTo and readResolve. The public constructor instead publishes the names in VALS as
 * values of a server collection named AccessContext. That instance has no name of its own.
 */
package com.cyteto.v20.access.constants;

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

/** Access contexts */
public class AccessContext implements Comparable, Serializable, ProgrammingConstants {
    
    

    public static final String COLLECTION_NAME = "AccessContext";


    public AccessContext ( ServerCollectionManager serverCollectionManager ) {
        name = null;
        // The collection is filled from getAll, that is from VALS, so only the contexts listed
        // there are added.
        ReloadableCollection collection = new SimpleServerCollection ( serverCollectionManager, COLLECTION_NAME );
        Iterator<AccessContext> i = getAll().iterator();
        while ( i.hasNext() ) {
            collection.add ( Value.create ( i.next().getName() ) );
        }
    }


    @Override
    public String getCollectionName() {
        return COLLECTION_NAME;
    }


    private static int nextOrdinal = 0;
    private final String name;
    /**
     * Static initializers run in text order and the counter comes before the constants. So
     * STANDARD gets 0, DEPENDENT_DELETE 1, ARCHIVE 2, DEPENDENT_ARCHIVE 3 and FLYER 4. Any later
     * instance, including one built by the public constructor, takes the next number.
     */
    private final int ordinal = nextOrdinal++;
    
    private AccessContext ( String name ) {
        this.name = name;
    }
    
    
    
    /** Returns the string name of this access context */
    @Override
    public String getName () {
        return name;
    }
    
    
    
    @Override
    public String toString () {
        return getName ();
    }
    
    
    
    @Override
    public int compareTo ( Object o ) {
        // Ordinals are small, so the subtraction cannot overflow; for example ARCHIVE (2) against
        // STANDARD (0) gives 2, so ARCHIVE sorts after it. An argument that is not an
        // AccessContext throws ClassCastException.
        return ordinal - ( ( AccessContext ) o ).ordinal;
    }
    
    
    
    public static final AccessContext STANDARD = new AccessContext ( "STANDARD" );
    public static final AccessContext DEPENDENT_DELETE = new AccessContext ( "DEPENDENT_DELETE" );
    public static final AccessContext ARCHIVE = new AccessContext ( "ARCHIVE" );
    public static final AccessContext DEPENDENT_ARCHIVE = new AccessContext ( "DEPENDENT_ARCHIVE" );
    public static final AccessContext FLYER = new AccessContext ( "FLYER" );
    
    /** Default */
    public static final AccessContext DEFAULT = STANDARD;
    
    
    private static final AccessContext [] VALS = {
        STANDARD,
        DEPENDENT_DELETE,
        ARCHIVE,
        DEPENDENT_ARCHIVE
    };
    
    
    
    /** Resolves deserialized instances to the shared constants */
    private Object readResolve () throws ObjectStreamException {
        // Indexes VALS by ordinal, so a deserialized STANDARD (ordinal 0) is swapped for the
        // shared STANDARD constant and identity comparisons keep working.
        return VALS [ ordinal ];
    }
    
    
    
    /** Returns access context by the given name */
    public static AccessContext forName ( String name ) throws ClassNotFoundException {
        for ( int i = 0; i < VALS.length; i++ ) {
            // Matching is exact and case-sensitive. A null name never matches and so ends in the
            // exception below.
            if ( VALS [ i ].name.equals ( name ) ) {
                return VALS [ i ];
            }
        }
        throw new ClassNotFoundException ( "Invalid AccessContext name: '" + name + "'" );
    }
    
    
    /** Returns access context by the given name */
    public AccessContext create ( String name ) throws ClassNotFoundException {
        return forName ( name );
    }

    
    
    @Override
    public void reload () {
    }


    @Override
    public List getAll () {
        return Arrays.asList ( VALS );
    }
    
    
    
    public static AccessContext[] all () {
        return VALS;
    }
    

    
    @Override
    public ProgrammingConstants getDefault () {
        return DEFAULT;
    }


    @Override
    public void start () {
    }


    @Override
    public void stop () {
    }


    public int getOrder () {
        // Returns the smallest int value, so in an ascending sort by getOrder this entry comes
        // first.
        return Integer.MIN_VALUE;
    }
    
    
}
