package com.cyteto.v20.services;

/**
 * Thrown by {@link Services} when a session is missing or timed out or a login failed. The
 * message starts with the {@link ServiceCode}.
 */
public class ServiceException extends Exception {

    private static final long serialVersionUID = 1L;


    public ServiceException(ServiceCode code, String message) {
        super(code + ": " + message);
    }

}
