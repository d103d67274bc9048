package com.cyteto.v20.figures.constants;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * Type-safe enumeration of where a figure field is offered, as its field property
 * "FigureAvailability" names it: nowhere (None), in views (View), in reports (Report) or in both
 * (ViewAndReport).
 */
public class FigureAvailability implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Must stay above the constants so the counter is initialized before they draw their ordinals.
     */
    private static int nextOrdinal = 0;
    private final int ordinal = nextOrdinal++;

    private final String name;


    private FigureAvailability( String name ) {
        this.name = name;
    }


    public final static FigureAvailability NONE = new FigureAvailability( "None" );
    public final static FigureAvailability VIEW = new FigureAvailability( "View" );
    public final static FigureAvailability REPORT = new FigureAvailability( "Report" );
    public final static FigureAvailability VIEW_AND_REPORT = new FigureAvailability( "ViewAndReport" );

    /**
     * Must list the constants in declaration order, because readResolve uses the ordinal as the
     * index.
     */
    private final static FigureAvailability[] VALS = { NONE, VIEW, REPORT, VIEW_AND_REPORT };


    private Object readResolve() throws ObjectStreamException {
        return VALS[ordinal];
    }


    /**
     * Exact, case-sensitive match on the name; an unknown name or null throws
     * ClassNotFoundException.
     */
    public static FigureAvailability forName( String name ) throws ClassNotFoundException {
        for ( int i = 0; i < VALS.length; i ++ )
            if ( VALS[i].name.equals( name ) )
                return VALS[i];
        throw new ClassNotFoundException( "Invalid FigureAvailability name: '" + name + "'" );
    }

}
