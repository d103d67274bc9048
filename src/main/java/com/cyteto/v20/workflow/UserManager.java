package com.cyteto.v20.workflow;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.Group;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.workflow.user.BsmWorkflowUser;
import com.cyteto.v20.workflow.user.BsmWorkflowUserGroup;

import org.picocontainer.Startable;

/**
 * Looks up workflow users and groups among the platform's users and groups.
 */
public class UserManager implements ServerComponent, Startable {

  private AccessManager getAccessManager() {
    return Server.getServer().getAccessManager();
  }

  /**
   * The user of the id; the group part of the id is not needed to find him.
   */
  public WorkflowUser getUser( String clientId, UserAndGroupId id ) throws WorkflowException {
    User user = id.getUserId() == null ? null : getAccessManager().getUserById( clientId, id.getUserId() );
    if ( user == null ) {
      throw new WorkflowException( "Unknown workflow user '" + id + "' in client '" + clientId + "'" );
    }
    return new BsmWorkflowUser( user );
  }

  /**
   * The group of that name, with its users (deep) if withUsers is set, else without members; null
   * for an unknown name.
   */
  public WorkflowUserGroup getUserGroupByName( String clientId, String groupName, boolean withUsers ) {
    AccessManager accessManager = getAccessManager();
    Group group = accessManager.getGroupByName( clientId, groupName );
    if ( group == null ) {
      return null;
    }
    return new BsmWorkflowUserGroup( group, withUsers ? accessManager.getUsers( group, Group.DEEP_USERS ) : null );
  }

  @Override
  public void start() {
    // nothing to do
  }

  @Override
  public void stop() {
    // nothing to do
  }

}
