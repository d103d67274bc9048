package com.cyteto.v20.util.thread;

/**
 * A request sent to a thread running a transaction. The thread checks for it at safe points,
 * see ThreadUtils.checkForStopRequest.
 */
public enum TransactionRequest {

    /** The user wants the transaction to stop. */
    Stop;


    public boolean isStopRequest() {
        return this == Stop;
    }

}
