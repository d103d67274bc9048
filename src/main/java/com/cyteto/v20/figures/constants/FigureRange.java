package com.cyteto.v20.figures.constants;

/**
 * What a figure value covers: the whole lifetime of the document (TOTAL), one period between two
 * dates (PERIOD), or the periods summed up from an accumulation begin (ACCUMULATED).
 */
public enum FigureRange {

    TOTAL( "Total" ),
    PERIOD( "Period" ),
    ACCUMULATED( "Accumulated" );

    private final String name;


    private FigureRange( String name ) {
        this.name = name;
    }


    /**
     * The name shown in descriptions of figure parameters.
     */
    public String getName() {
        return name;
    }

}
