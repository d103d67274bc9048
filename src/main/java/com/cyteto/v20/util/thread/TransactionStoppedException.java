package com.cyteto.v20.util.thread;

import com.cyteto.v20.application.BsmRuntimeException;
import com.cyteto.v20.locale.Loc;

/**
 * Thrown in a thread whose transaction the user asked to stop. Unchecked, so it can pass through
 * code that does not know about stop requests.
 */
public class TransactionStoppedException extends BsmRuntimeException {

    private static final long serialVersionUID = 1L;


    public TransactionStoppedException() {
        super( Loc.system( "Transaction stopped by user request" ) );
    }

}
