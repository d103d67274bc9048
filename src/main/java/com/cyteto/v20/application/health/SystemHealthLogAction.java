package com.cyteto.v20.application.health;

import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.GeneralAction;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;

/**
 * Shows the system health config and the records about the SystemHealth
 * events in the event log.
 */
public class SystemHealthLogAction extends GeneralAction {

    public SystemHealthLogAction() {
        
    }

    /**
     * Shows the config document, then the SystemHealth events from the event log. A query failure
     * is shown to the user; any other exception is ignored.
     */
    @Override
    public void perform( Object source ) {
        
        try {
            
            application.show( new DocumentLink( "Config", "SystemHealth", new Value( "Default" ) ) );
        
            // Get all system health events of the event log
            Query query = Query.create( false, "Event" );
            query.setDatastore( "EventLog" );
            query.add( "Type", "=", new Value( "SystemHealth" ) );
            try {
                CollectionDocument collection;
                collection = application.perform( query );
                application.show( collection );
            } catch ( ApplicationException ex ) {
                application.show( ex );
            }

        } catch ( Exception ignored ) {
        }

    }

}
