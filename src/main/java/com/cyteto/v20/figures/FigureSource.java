package com.cyteto.v20.figures;

import com.cyteto.v20.application.components.ServerComponent;

import java.io.Serializable;

/**
 * Names where the values of a figure come from (e.g. "doc" in "sum_doc_invoice", or "figure" for scripted and Java figures). The instance made by the public constructor is the factory of the named
 * instances; it carries no name itself.
 */
public class FigureSource implements ServerComponent, Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;


    public FigureSource() {
        this( null );
    }


    private FigureSource( String name ) {
        this.name = name;
    }


    /**
     * Returns null for a null name. A name that is empty or holds anything but letters and digits
     * throws ClassNotFoundException.
     */
    public FigureSource create( String name ) throws ClassNotFoundException {

        if ( name == null ) {
            return null;
        }

        FigureType.checkName( "figure source", name );
        return new FigureSource( name );
    }


    @Override
    public boolean equals( Object object ) {
        return object instanceof FigureSource && String.valueOf( name ).equals( String.valueOf( ( (FigureSource) object ).name ) );
    }


    @Override
    public int hashCode() {
        return String.valueOf( name ).hashCode();
    }


    @Override
    public String toString() {
        return name;
    }

}
