/*
 * Each hiding mode carries a numeric string code, which toString returns in place of the constant
 * name.
 */
package com.cyteto.v20.document.format;

public enum HiddenMode {
    HideCell( "2" ),
    HideRow( "1" ),
    ShowRow( "0" );

    private String code;

    HiddenMode( String code ) {
        this.code = code;
    }

    @Override
    public String toString() {
        return code;
    }

}
