package com.cyteto.v20.workflow;

import com.cyteto.v20.application.Application;

/**
 * Someone who may vote on a ballot: a single WorkflowUser or a WorkflowUserGroup voting as one.
 */
public interface Voter {

  /**
   * Display name of the voter, e.g. the user's description or the group's name.
   */
  String describe( Application application );

}
