/*
 * Enumerates the kinds of system health failure, each carrying a fixed localizable message that
 * SystemHealth later joins into one text for the user.
 */
package com.cyteto.v20.application.health;

import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;

public enum HealthProblem {

    DATABASE_PROBLEM( Loc.system( "Problems with database connection." ) ),
    DISK_FULL( Loc.system( "Disk full." ) ),
    DISK_NOT_WRITABLE( Loc.system( "Problems writing to disk." ) );


    private LocalizeableObject message;


    private HealthProblem( LocalizeableObject message ) {
        this.message = message;
    }


    public LocalizeableObject getMessage() {
        return message;
    }

}
