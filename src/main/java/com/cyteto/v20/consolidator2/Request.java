package com.cyteto.v20.consolidator2;

/**
 * A request for data a consolidator gathers over all documents of one client. Requests asking
 * for the same data must be equal, so that a loop that already has one answers the other.
 */
public interface Request {

    /**
     * The client whose documents are gathered.
     */
    String getClientId();

    /**
     * A new, empty result, filled by the consolidator document by document.
     */
    Result createResult();

}
