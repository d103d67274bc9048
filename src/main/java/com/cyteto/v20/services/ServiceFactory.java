package com.cyteto.v20.services;

import com.cyteto.v20.application.Application;

/**
 * Registered with {@link Services} under its name; creates the service for a session.
 */
public interface ServiceFactory {

    String getName();

    Service createService(Application application);

}
