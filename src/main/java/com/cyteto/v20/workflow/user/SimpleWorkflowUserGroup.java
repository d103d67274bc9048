package com.cyteto.v20.workflow.user;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.workflow.WorkflowUser;
import com.cyteto.v20.workflow.WorkflowUserGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A group of workflow users built up member by member, e.g. when a stored ballot is loaded.
 */
public class SimpleWorkflowUserGroup implements WorkflowUserGroup {

  private final String id;
  private final String name;
  private final List<WorkflowUser> users = new ArrayList<WorkflowUser>();

  /**
   * @param name may be null; the id is then shown instead.
   */
  public SimpleWorkflowUserGroup( String id, String name ) {
    this.id = id;
    this.name = name;
  }

  public void add( WorkflowUser user ) {
    if ( !users.contains( user ) ) {
      users.add( user );
    }
  }

  @Override
  public String getId() {
    return id;
  }

  @Override
  public Collection<WorkflowUser> getUsers() {
    return users;
  }

  @Override
  public String describe( Application application ) {
    return name != null ? name : id;
  }

  @Override
  public boolean equals( Object o ) {
    return o instanceof SimpleWorkflowUserGroup && id.equals( ( (SimpleWorkflowUserGroup) o ).id );
  }

  @Override
  public int hashCode() {
    return id.hashCode();
  }

}
