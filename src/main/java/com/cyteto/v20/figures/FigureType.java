package com.cyteto.v20.figures;

import com.cyteto.v20.application.components.ServerComponent;

import java.io.Serializable;

/**
 * Names the kind of calculation of a figure (e.g. "sum" in "sum_doc_invoice", or "bsh" and "java"). The instance made by the public constructor is the factory of the named
 * instances; it carries no name itself.
 */
public class FigureType implements ServerComponent, Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;


    public FigureType() {
        this( null );
    }


    private FigureType( String name ) {
        this.name = name;
    }


    /**
     * Returns null for a null name. A name that is empty or holds anything but letters and digits
     * throws ClassNotFoundException.
     */
    public FigureType create( String name ) throws ClassNotFoundException {

        if ( name == null ) {
            return null;
        }

        checkName( "figure type", name );
        return new FigureType( name );
    }


    /**
     * Throws ClassNotFoundException for a name that is empty or holds anything but letters and
     * digits; kind names what it is in the message.
     */
    static void checkName( String kind, String name ) throws ClassNotFoundException {

        if ( name.length() == 0 ) {
            throw new ClassNotFoundException( "Empty " + kind + " name" );
        }

        for ( int i = 0; i < name.length(); i++ ) {
            if ( !Character.isLetterOrDigit( name.charAt( i ) ) ) {
                throw new ClassNotFoundException( "Invalid " + kind + " name: '" + name + "'" );
            }
        }
    }


    @Override
    public boolean equals( Object object ) {
        return object instanceof FigureType && String.valueOf( name ).equals( String.valueOf( ( (FigureType) object ).name ) );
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
