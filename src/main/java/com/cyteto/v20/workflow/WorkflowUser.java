package com.cyteto.v20.workflow;

/**
 * A single user taking part in a workflow.
 */
public interface WorkflowUser extends Voter {

  /**
   * The user id within the client, or null for users outside the platform.
   */
  Integer getId();

  /**
   * The platform user behind this workflow user, or null for users outside the platform.
   */
  Object getRealUser();

  /**
   * The user's name, e.g. his login name; for users outside the platform their given name.
   */
  String getName();

  String getEmail();

  /**
   * The client the user belongs to.
   */
  String getClientId();

}
