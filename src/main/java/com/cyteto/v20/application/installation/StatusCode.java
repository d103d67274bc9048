package com.cyteto.v20.application.installation;

/**
 * Result of the installation check at server start.
 */
public enum StatusCode {

  OK,
  APPLICATION_PATH_UNDEFINED,
  INSTALLATION_PROPERTIES_MISSING,
  INSTALLATION_PROPERTIES_INVALID,
  WRONG_SOFTWARE_VERSION,
  LOCKFILE_EXISTS,
  LOCKFILE_CANNOT_BE_CREATED

}
