package com.cyteto.v20.rest.modules.task;

/**
 * A background task of the server as the task module shows it. Background tasks are not listed
 * yet: the backend answers their calls with the credential check only.
 */
public interface BackgroundTask {

}
