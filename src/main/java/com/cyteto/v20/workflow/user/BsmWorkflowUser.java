/*
 * Adapts a platform User to the WorkflowUser interface by forwarding each identity getter to the
 * wrapped user. Equality and hashing also delegate to that user, so two wrappers of equal users
 * count as one workflow user, for example in a list that checks contains.
 */
package com.cyteto.v20.workflow.user;

import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.workflow.WorkflowUser;

/**
 * A workflow user backed by a platform user.
 */
public class BsmWorkflowUser implements WorkflowUser, ApplicationComponent {

  private final User user;

  public BsmWorkflowUser( User user ) {
    this.user = user;
  }

  @Override
  public Integer getId() {
    return user.getId();
  }

  @Override
  public Object getRealUser() {
    return user;
  }

  @Override
  public String getName() {
    return user.getName();
  }

  @Override
  public String getEmail() {
    return user.getEmail();
  }

  @Override
  public String getClientId() {
    return user.getClientId();
  }

  /**
   * The name the directory service gives for ballots, else the user's description, else his
   * name.
   */
  @Override
  public String describe( Application application ) {
    DirectoryService directoryService = application.getComponentOfType( DirectoryService.class );
    if ( directoryService != null ) {
      // The wrapper itself, not the platform user, is passed to the directory service.
      String name = directoryService.getUserNameForBallot( this );
      if ( name != null ) {
        return name;
      }
    }
    // Reached when there is no DirectoryService component or it returns null. Only null is
    // checked, so an empty description is still returned.
    return user.getDescription() != null ? user.getDescription() : user.getName();
  }

  @Override
  public boolean equals( Object o ) {
    return o instanceof BsmWorkflowUser && user.equals( ( (BsmWorkflowUser) o ).user );
  }

  @Override
  public int hashCode() {
    return user.hashCode();
  }

  @Override
  public String toString() {
    return user.toString();
  }

}
