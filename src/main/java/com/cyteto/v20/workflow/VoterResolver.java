package com.cyteto.v20.workflow;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;

import java.util.Set;

/**
 * Resolves the members of a workflow group into the voters of a ballot.
 */
public interface VoterResolver {

  Set<Voter> getVoters(
      WorkflowGroup group,
      Application application,
      User user,
      ExecutionContext context )
      throws IllegalArgumentException, com.opensymphony.workflow.WorkflowException;

}
