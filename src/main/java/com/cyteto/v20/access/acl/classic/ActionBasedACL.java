/*
 * Answers access control questions by mapping each key to a named action held by an ActionManager
 * and reading that action's access rights. A key's action name is either its own name, for an
 * ActionNameKey, or the dot-joined names of its parent chain. Static keys skip the manager and
 * carry their access level directly. Migration, reload and delete pass straight through to the
 * manager under the same derived name, so every key that resolves to the same name shares one
 * action.
 */
package com.cyteto.v20.access.acl.classic;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.acl.AccessControlEntry;
import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.access.acl.AccessControlList;
import com.cyteto.v20.access.acl.RootKey;
import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.access.acl.base.StaticAccessKey;
import com.cyteto.v20.application.Action;
import com.cyteto.v20.application.ActionManager;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.locale.LocalizedString;

import java.io.Serializable;

/**
 * Gets access control entries based on actions, action is reused for all ACL paths which point to the same action path.
 */
public class ActionBasedACL implements AccessControlList, Serializable {

  
  private static final long             serialVersionUID = 1L;
  /**
   * Owns all action storage; this class keeps no entries of its own.
   */
  private ActionManager actionManager;

  // prefix
  public static final AccessControlKey ACTION_NAME_KEYS = new SimpleKey(
    RootKey.ROOT, 
    "ActionNameKeys", 
    new LocalizedString( "ACL", "Base for named actions")
  );


  public ActionBasedACL(ActionManager actionManager) {
    this.actionManager = actionManager;
  }
  

  @Override
  public AccessControlEntry get(AccessControlKey key, boolean create) {
    // Static keys carry their own access level, so they never have a stored entry.
    if ( key instanceof StaticAccessKey) {
      return null;
    }

    Action action = null;
    // Without create, the manager is asked first so that a missing action is not fetched; with
    // create, getAction is called directly and gets the key's description.
    if ( create || hasAction( key)) {
      action = getAction( key); 
    }

    if ( action != null) {
      // A new wrapper is built on each call.
      return new ActionBasedEntry( ACTION_NAME_KEYS, action);
    }

    return null;
  }
  
  
  @Override
  public boolean enabledOrNull(AccessControlKey key, boolean create) {
    if ( key instanceof StaticAccessKey) {
      return Action.isEnabled( ((StaticAccessKey)key).getAccessLevel());
    }
    
    Action action = null;
    if ( create) {
      action = getAction( key); 
    } else {
      if ( hasAction( key)) {
        action = getAction( key); 
      }
    }    

    // A missing action counts as allowed here, while enabled and visible count it as denied.
    return action == null ? true : Action.isEnabled( action.getAccessRights());
  }


  @Override
  public boolean visibleOrNull(AccessControlKey key, boolean create) {
    if ( key instanceof StaticAccessKey) {
      return Action.isVisible( ((StaticAccessKey)key).getAccessLevel());
    }
    
    Action action = null;
    if ( create) {
      action = getAction( key); 
    } else {
      if ( hasAction( key)) {
        action = getAction( key); 
      }
    }    

    return action == null ? true : Action.isVisible( action.getAccessRights());
  }
  
  
  @Override
  public boolean enabled(AccessControlKey key, boolean create) {
    if ( key instanceof StaticAccessKey) {
      return Action.isEnabled( ((StaticAccessKey)key).getAccessLevel());
    }
    
    Action action = null;
    if ( create) {
      action = getAction( key); 
    } else {
      if ( hasAction( key)) {
        action = getAction( key); 
      }
    }    

    return action == null ? false : Action.isEnabled( action.getAccessRights());
  }


  @Override
  public boolean visible(AccessControlKey key, boolean create) {
    if ( key instanceof StaticAccessKey) {
      return Action.isVisible( ((StaticAccessKey)key).getAccessLevel());
    }
    
    Action action = null;
    if ( create) {
      action = getAction( key); 
    } else {
      if ( hasAction( key)) {
        action = getAction( key); 
      }
    }    

    return action == null ? false : Action.isVisible( action.getAccessRights());
  }
  
  
  @Override
  public boolean enabledOrNull(AccessControlEntry entry) {
    // A null entry means nothing is configured for the key, which this method treats as allowed.
    if ( entry == null) {
      return true; // ok
    }
    
    return Action.isEnabled( entry.getAccess());
  }


  @Override
  public boolean visibleOrNull(AccessControlEntry entry) {
    if ( entry == null) {
      return true; // ok
    }
    
    return Action.isVisible( entry.getAccess());
  }
  
  
  private boolean hasAction( AccessControlKey key) {
    return actionManager.hasAction( getActionName( key));    
  }
  
  
  /**
   * Passes the key's description along with the name, so the manager has text for an action it has
   * to supply.
   */
  protected Action getAction( AccessControlKey key) {
    return actionManager.getAction( getActionName( key), key.getDescription());    
  }
  
  
  /**
   * Both lookup and migration go through this method, so a key always resolves to the same stored
   * name.
   */
  private String getActionName( AccessControlKey key) {
    
    if ( key instanceof ActionNameKey) {
      // in this case, the "name" is exactly the action name, which is not necessarily a path
      return key.getName();
    } else {
      return createPath( key);
    }
  }
  

  private String createPath( AccessControlKey key) {
    // A key with no parent adds no segment. For example, a chain top (no parent), then "a", then
    // "b" gives null, then "a", then "a.b".
    if ( key.getParent() == null) {
      return null;
    } else {
      String parentPath = createPath( key.getParent());
      if ( parentPath == null) {
        return key.getName();
      } else {
        return parentPath + "." + key.getName(); // dot-syntax, like path
      }
    }
  }


  @Override
  public void migrate(String actionName, AccessControlKey key, Application application) 
  throws DatastoreException, AccessException, ApplicationException {

    // Moves the action stored as actionName to the name derived from the key.
    actionManager.rename( actionName, getActionName( key), application);
    
  }


  @Override
  public void reloadData() {
    actionManager.reloadData();
  }


  @Override
  public void deleteEntry(AccessControlKey key) {
    try {
      // Any exception from the delete is caught and dropped, so the caller gets no signal either
      // way.
      actionManager.delete( getActionName( key));
    } catch ( Exception ex) {}
  }

   
}
