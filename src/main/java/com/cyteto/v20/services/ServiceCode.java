package com.cyteto.v20.services;

/**
 * Reason of a {@link ServiceException}.
 */
public enum ServiceCode {

    NoSession,
    Timeout,
    LoginFailed

}
