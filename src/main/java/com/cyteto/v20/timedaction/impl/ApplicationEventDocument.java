/*
 * Planned action that also reads an Event name from its document and rebinds that document on
 * relink.
 */
package com.cyteto.v20.timedaction.impl;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;

public class ApplicationEventDocument extends AbstractPlannedActionDocument {

    private String event;


    protected ApplicationEventDocument( Document document ) {
        super( document );

        this.event = document.stringValue( "Event" );
    }


    public String getEvent() {
        return this.event;
    }


    @Override
    public void relink( Application application ) {
        document = document.cloneTo( application );
    }
}
