/*
 * Describes a dialog through public fields; getStructure creates the Structure on demand.
 */
package com.cyteto.v20.gui.gui5.protocol;

import com.cyteto.v20.gui.gui5.Gui5Ref;

public class Dialog {

    public String title;
    public Gui5Ref ref;
    public String mode;
    public Boolean asDetail;
    public String width;
    public String height;

    public Structure structure;


    public Structure getStructure() {

        // Created on first use, so callers can fill the structure without a null check; reading
        // the public field directly can still give null.
        if ( structure == null ) {
            structure = new Structure();
        }

        return structure;

    }

}
