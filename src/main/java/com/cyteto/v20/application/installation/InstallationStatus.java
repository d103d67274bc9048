package com.cyteto.v20.application.installation;

/**
 * Outcome of {@link Installation#getStatus()}: a status code and an optional detail message.
 */
public class InstallationStatus {

  private final StatusCode statusCode;

  private final String message;


  public InstallationStatus( StatusCode statusCode, String message ) {
    this.statusCode = statusCode;
    this.message = message;
  }


  public StatusCode getStatusCode() {
    return statusCode;
  }


  @Override
  public String toString() {
    return message == null ? statusCode.name() : statusCode.name() + ": " + message;
  }

}
