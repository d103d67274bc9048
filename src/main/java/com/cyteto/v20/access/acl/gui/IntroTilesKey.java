/*
 * Defines access keys for custom tiles, each placed under the "tiles" folder key that sits below
 * the intro root key.
 */
package com.cyteto.v20.access.acl.gui;

import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.intro.access.IntroAcl;
import com.cyteto.v20.locale.LocalizedString;

public class IntroTilesKey extends SimpleKey {

  // path for keys below this folder
  public static final SimpleKey FOLDER = new SimpleKey( 
    IntroAcl.INTRO, 
    "tiles", 
    new LocalizedString( "ACL", "Keys for custom tiles."));

  
  /**
   * Every key built here is a direct child of FOLDER.
   */
  public IntroTilesKey(String name, LocalizedString description) {
    super( FOLDER, name, description);
  }

}
