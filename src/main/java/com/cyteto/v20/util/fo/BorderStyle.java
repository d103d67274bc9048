/*
 * Holds the border style values. doubleBorder prints as "double", a Java keyword, and every other
 * constant prints its own name through toString.
 */
package com.cyteto.v20.util.fo;

public enum BorderStyle implements FoEnum {

    none,
    hidden,
    dotted,
    dashed,
    doubleBorder( "double" ),
    groove,
    inset,
    outset,
    ridge,
    solid;

    private String alternativeName;

    BorderStyle() {
    }

    BorderStyle( String alternativeName ) {
        this.alternativeName = alternativeName;
    }

    @Override
    public String toString() {
        return alternativeName == null ? name() : alternativeName;
    }

}
