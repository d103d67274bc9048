/*
 * Declares an application component that answers access questions by key: it looks up entries,
 * checks whether something is enabled or visible with a flag that allows creating missing entries,
 * and handles migration, reloading and deleting entries.
 */
package com.cyteto.v20.access.acl;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.datastore.DatastoreException;

public interface AccessControlList extends ApplicationComponent {

  AccessControlEntry get( AccessControlKey key, boolean create);
  /**
   * In ActionBasedACL, when no entry is found the OrNull variants answer true and the plain
   * variants answer false.
   */
  boolean enabledOrNull( AccessControlKey key, boolean create);
  boolean visibleOrNull( AccessControlKey key, boolean create);
  boolean enabled( AccessControlKey key, boolean create);
  boolean visible( AccessControlKey key, boolean create);
  boolean enabledOrNull( AccessControlEntry key);
  boolean visibleOrNull( AccessControlEntry key);
  
  void migrate( String actionName, AccessControlKey externalPath, Application application)
  throws DatastoreException, AccessException, ApplicationException;
  
  void reloadData();
  
  void deleteEntry( AccessControlKey key);
}
