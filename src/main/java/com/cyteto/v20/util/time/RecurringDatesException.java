/*
 * Signals an invalid recurrence, passing the message to the base exception marked as untranslated.
 */
package com.cyteto.v20.util.time;

import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.locale.Loc;

public class RecurringDatesException extends BsmException {


    public RecurringDatesException( String message ) {
        super( Loc.untranslated( message ) );
    }


}
