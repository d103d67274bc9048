package com.cyteto.v20.access.acl.util;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.access.acl.RootKey;
import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.tree.Path;

import java.util.LinkedList;
import java.util.List;

/**
 * Conversion between access control keys and paths of names.
 */
public class AclUtils {

  /**
   * Builds the key for a path below the root key; each segment becomes one key, described by its
   * name in the "ACL" bundle.
   */
  public static AccessControlKey createKey( Path path) {
    AccessControlKey key = RootKey.ROOT;
    for ( int i=0; i<path.size(); i++) {
      String name = String.valueOf( path.get( i));
      key = new SimpleKey( key, name, new LocalizedString( "ACL", name));
    }
    return key;
  }


  /**
   * The names from the top down, leaving out the top key, which has no parent (same as the dotted
   * action names of ActionBasedACL). Key "b" under "a" under the root gives [a, b].
   */
  public static List<String> getPath( AccessControlKey key) {
    LinkedList<String> result = new LinkedList<>();
    for ( AccessControlKey k = key; k != null && k.getParent() != null; k = k.getParent()) {
      result.addFirst( k.getName());
    }
    return result;
  }
}
