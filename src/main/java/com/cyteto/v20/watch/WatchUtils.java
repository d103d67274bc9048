package com.cyteto.v20.watch;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.util.range.Range;
import com.cyteto.v20.util.range.SimpleRange;

/**
 * Helpers for watches: the scale of a watch and the timed action that checks the users' watches.
 */
public class WatchUtils {

    /**
     * Name of the timed action that checks the watches of the personal settings.
     */
    private static final String TIMED_ACTION_NAME = "WatchChecker";

    /**
     * Share of the span that is added below min and above max.
     */
    private static final double MARGIN = 0.1;


    /**
     * Widens min..max by a tenth of the span on both sides, so neither the value nor a range start
     * sits on the very edge of the scale. A span of zero is widened by a tenth of the value, or by
     * 1 when the value is 0.
     */
    public static Range<Double> expandRange( double min, double max ) {

        double span = max - min;
        if ( span == 0 ) {
            span = Math.abs( min ) == 0 ? 10 : Math.abs( min );
        }
        double low = min - span * MARGIN;
        double high = max + span * MARGIN;
        return new SimpleRange<Double>( low, true, high, true );
    }


    /**
     * Returns the timed action "WatchChecker" of the default datastore, and creates and saves it
     * when it does not exist yet. Returns null when it can be neither loaded nor created.
     */
    public static Document ensureTimedActionExists( Application application ) {

        try {
            Query query = new Query();
            query.setClientId( application.getClientId() );
            query.setType( "TimedAction" );
            query.setAccessControl( false );
            query.add( Query.exp( "TimedAction", "=", new Value( TIMED_ACTION_NAME ) ) );

            CollectionDocument documents = application.perform( query, "Default" );
            if ( documents.getDocumentCount() > 0 ) {
                return documents.getDocument( 0 );
            }

            Document timedAction = application.create( "Default", "TimedAction" );
            timedAction.setValue( "TimedAction", TIMED_ACTION_NAME );
            timedAction.setValue( "Description", TIMED_ACTION_NAME );
            timedAction.setValue( "Active", new Value( true ) );
            timedAction.save( true );
            return timedAction;
        }
        catch ( Exception ex ) {
            application.log( ex, "Cannot create timed action " + TIMED_ACTION_NAME );
            return null;
        }
    }

}
