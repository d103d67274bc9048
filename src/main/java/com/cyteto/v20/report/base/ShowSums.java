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

/**
 * Where a report prints its totals or subtotals: not at all, above or below the rows they sum up.
 * Enumeration built by hand; the container instance publishes the names as the server collection
 * "ShowSums", whose captions come from category Value.ShowSums.
 */
public class ShowSums implements Comparable, Serializable, ProgrammingConstants {

    private static final long serialVersionUID = 1L;

    public static final String COLLECTION_NAME = "ShowSums";


    @Override
    public String getCollectionName() {
        return COLLECTION_NAME;
    }

    private final String name;

    /**
     * Creates an unnamed instance whose only job is to publish the name of every value into a
     * server collection.
     */
    public ShowSums( ServerCollectionManager serverCollectionManager ) {
        name = null;
        ReloadableCollection collection = new SimpleServerCollection( serverCollectionManager,
                                                                      COLLECTION_NAME );
        Iterator i = getAll().iterator();
        while ( i.hasNext() ) {
            collection.add( Value.create( ( (ShowSums) i.next() ).getName() ) );
        }
    }

    /**
     * Must stay declared above the constants, so NONE gets 0, ABOVE 1 and BELOW 2.
     */
    private static int nextOrdinal = 0;
    private final int ordinal = nextOrdinal++;

    private ShowSums( String name ) {
        this.name = name;
    }

    @Override
    public String getName() { return name; }

    @Override
    public String toString() { return getName(); }

    @Override
    public int compareTo( Object object ) {
        return this.ordinal - ( (ShowSums) object ).ordinal;
    }

    public static final ShowSums NONE = new ShowSums( "None" );
    public static final ShowSums ABOVE = new ShowSums( "Above" );
    public static final ShowSums BELOW = new ShowSums( "Below" );

    public static final ShowSums DEFAULT = BELOW;

    /**
     * The order must match the creation order of the constants, because readResolve uses the
     * ordinal as the index into this array.
     */
    private static final ShowSums[] VALS = {
        NONE,
        ABOVE,
        BELOW,
    };

    @SuppressWarnings("unused")
    private Object readResolve() throws ObjectStreamException {
        return VALS[ordinal];
    }

    /**
     * Exact, case-sensitive match on the name. A null or unknown name ends in
     * ClassNotFoundException, never in null.
     */
    public static ShowSums forName( String name ) throws ClassNotFoundException {
        for ( int i = 0; i < VALS.length; i++ ) {
            if ( VALS[i].name.equals( name ) )
                return VALS[i];
        }
        throw new ClassNotFoundException( "Invalid ShowSums name: '" + name + "'" );
    }

    @Override
    public void reload() {
    }

    @Override
    public List getAll() {
        return Arrays.asList( VALS );
    }

    @Override
    public ProgrammingConstants getDefault() {
        return DEFAULT;
    }

}
