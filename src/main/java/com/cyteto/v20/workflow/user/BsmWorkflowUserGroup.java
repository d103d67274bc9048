/*
 * Adapts a platform Group to WorkflowUserGroup and wraps each given member in a BsmWorkflowUser
 * once, at construction. getUsers returns that list directly. Equality and hashing go by the
 * wrapped group alone, so two instances with equal groups but different member lists are equal.
 */
package com.cyteto.v20.workflow.user;

import com.cyteto.v20.access.Group;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.workflow.WorkflowUser;
import com.cyteto.v20.workflow.WorkflowUserGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A workflow group backed by a platform group; its members are platform users.
 */
public class BsmWorkflowUserGroup implements WorkflowUserGroup {

  private final Group group;
  private final List<WorkflowUser> users = new ArrayList<WorkflowUser>();

  public BsmWorkflowUserGroup( Group group, Collection<User> members ) {
    this.group = group;
    // A null member collection gives an empty group. Duplicates are kept here, unlike in
    // SimpleWorkflowUserGroup.add.
    if ( members != null ) {
      for ( User user : members ) {
        users.add( new BsmWorkflowUser( user ) );
      }
    }
  }

  /**
   * The group's id, as UserAndGroupId stores it.
   */
  @Override
  public String getId() {
    return "" + group.getId();
  }

  @Override
  public Collection<WorkflowUser> getUsers() {
    return users;
  }

  @Override
  public String describe( Application application ) {
    return group.getDescription() != null ? group.getDescription() : group.getName();
  }

  @Override
  public boolean equals( Object o ) {
    return o instanceof BsmWorkflowUserGroup && group.equals( ( (BsmWorkflowUserGroup) o ).group );
  }

  @Override
  public int hashCode() {
    return group.hashCode();
  }

}
