/*
 * Reports a request whose size falls outside the allowed range, as a localized message.
 */
package com.cyteto.v20.gui.cgi.base;

import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.locale.LocalizedString;

/**
 * Request is too large.
 */
public class RequestSizeException extends BsmException {

    private static final long serialVersionUID = 1L;

    public RequestSizeException( long currentRequestSize, long maxRequestSize ) {
        // Both sizes become strings that fill $0 and $1 in order.
        super( new LocalizedString(
                   "System",
                   "Request size invalid: $0. Valid request are 0 to $1 bytes.",
                   ""+ currentRequestSize,
                   ""+ maxRequestSize ));
    }

}
