/*
 * Values for linefeed treatment. toString returns the hyphenated name where one is given and the
 * constant's own name otherwise, so treatAsSpace prints as treat-as-space and ignore prints as
 * ignore.
 */
package com.cyteto.v20.util.fo;

public enum LinefeedTreatment implements FoEnum {
    ignore,
    preserve,
    treatAsSpace( "treat-as-space" ),
    treatAsZeroWidthSpace( "treat-as-zero-width-space" );


    private String alternativeName;

    LinefeedTreatment() {}


    LinefeedTreatment( String alternativeName ) {
        this.alternativeName = alternativeName;
    }


    public String toString() {
        return alternativeName == null ? name() : alternativeName;
    }

}
