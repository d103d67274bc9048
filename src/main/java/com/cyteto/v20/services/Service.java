package com.cyteto.v20.services;

/**
 * A service obtained from {@link Services} for a session.
 */
public interface Service {

}
