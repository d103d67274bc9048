/*
 * Holds the background repeat values, whose toString gives the hyphenated spelling such as
 * "repeat-x", so FoEnumConverter writes and matches that instead of the Java name.
 */
package com.cyteto.v20.util.fo;

public enum BackgroundRepeat implements FoEnum {

    repeat,
    repeatX( "repeat-x" ),
    repeatY( "repeat-y" ),
    noRepeat( "no-repeat" );

    private String alternativeName;

    BackgroundRepeat() {
    }

    BackgroundRepeat( String alternativeName ) {
        this.alternativeName = alternativeName;
    }

    @Override
    public String toString() {
        return alternativeName == null ? name() : alternativeName;
    }


}
