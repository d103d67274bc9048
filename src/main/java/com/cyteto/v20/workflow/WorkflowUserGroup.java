package com.cyteto.v20.workflow;

import java.util.Collection;

/**
 * A group of users voting as one voter.
 */
public interface WorkflowUserGroup extends Voter {

  String getId();

  Collection<WorkflowUser> getUsers();

}
