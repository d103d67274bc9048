package com.cyteto.v20.area.impl;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.build.BuildKey;
import com.cyteto.v20.locale.LocalizedString;

/**
 * A node below another node of an area. Subclasses may reach the node they hang below through
 * {@link #parent}.
 */
public class AreaSubNode extends AreaNode {

  protected final AreaNode parent ;

  public AreaSubNode( AreaNode parent, BuildKey key, String icon, LocalizedString caption, AccessControlKey accessControlKey ) {
    super( key, icon, caption, accessControlKey );
    this.parent = parent ;
  }

}
