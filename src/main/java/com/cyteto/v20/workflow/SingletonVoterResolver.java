package com.cyteto.v20.workflow;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.workflow.user.BsmWorkflowUser;

import java.util.HashSet;
import java.util.Set;

/**
 * The standard VoterResolver, one for the server. Resolves a WorkflowGroup by its kind of members:
 * the initiator, named users, named groups (voting as one voter each), or the users behind the
 * documents linked in a field of the context document.
 */
public class SingletonVoterResolver implements VoterResolver, ServerComponent {

  /**
   * @param user the initiator; may be null, then an INITIATOR group stays empty.
   * @param context may be null, then a CONTEXT_RELATED group stays empty.
   * @throws IllegalArgumentException for an unknown kind of members.
   */
  @Override
  public Set<Voter> getVoters( WorkflowGroup group, Application application, User user,
      ExecutionContext context ) throws IllegalArgumentException {

    Set<Voter> voters = new HashSet<Voter>();
    if ( group == null ) {
      return voters;
    }
    String members = group.getMembers();
    String clientId = application.getClientId();

    if ( WorkflowGroup.INITIATOR.equals( members ) ) {
      if ( user != null ) {
        voters.add( new BsmWorkflowUser( user ) );
      }
    }
    else if ( WorkflowGroup.USERS.equals( members ) ) {
      AccessManager accessManager = application.getComponentOfType( AccessManager.class );
      for ( String name : group.getNames() ) {
        User member = accessManager.getUserByName( clientId, name );
        if ( member != null ) {
          voters.add( new BsmWorkflowUser( member ) );
        }
      }
    }
    else if ( WorkflowGroup.GROUPS.equals( members ) ) {
      UserManager userManager = application.getComponentOfType( UserManager.class );
      for ( String name : group.getNames() ) {
        WorkflowUserGroup userGroup = userManager.getUserGroupByName( clientId, name, true );
        if ( userGroup != null ) {
          voters.add( userGroup );
        }
      }
    }
    else if ( WorkflowGroup.CONTEXT_RELATED.equals( members ) ) {
      if ( context != null ) {
        // A fixed related document (e.g. of a reminder) wins over the workflow's own document.
        DataItem item = context.getFixedRelatedDocument();
        if ( item == null ) {
          item = context.getContextItem();
        }
        String field = group.getContextField();
        if ( item != null && field != null && item.has( field ) ) {
          DirectoryService directoryService = application.getComponentOfType( DirectoryService.class );
          Value value = item.get( field );
          if ( !value.isNull() ) {
            if ( value.getType() == 7 ) {
              ValueList links = value.collectionValue();
              for ( int i = 0; i < links.size(); i++ ) {
                addLinkedUser( voters, directoryService, clientId, links.get( i ) );
              }
            }
            else {
              addLinkedUser( voters, directoryService, clientId, value );
            }
          }
        }
      }
    }
    else {
      throw new IllegalArgumentException( "Unknown members '" + members + "' of workflow group '"
          + group.getName() + "'" );
    }

    if ( group.getExcludeInitiator() && user != null ) {
      voters.remove( new BsmWorkflowUser( user ) );
    }
    return voters;
  }

  /**
   * Adds the platform user behind a document link (e.g. an employee); a link without user adds
   * nobody.
   */
  private void addLinkedUser( Set<Voter> voters, DirectoryService directoryService, String clientId, Value value ) {
    // type 8: document link
    if ( value.isNull() || value.getType() != 8 ) {
      return;
    }
    User member = directoryService.getUser( clientId, value.documentLinkValue() );
    if ( member != null ) {
      voters.add( new BsmWorkflowUser( member ) );
    }
  }

}
