/*
 * Builds access keys for mobile tiles, either under the "mobile" folder below the tiles folder or
 * under its "menu" subfolder. Keys can only be obtained through the two factory methods.
 */
package com.cyteto.v20.access.acl.gui;

import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.locale.LocalizedString;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IntroTilesMobileKey extends SimpleKey {

  // path for keys below this folder
  public static final SimpleKey FOLDER = new SimpleKey( 
    IntroTilesKey.FOLDER, 
    "mobile", 
    new LocalizedString( "ACL", "Keys for tile in mobile version."));

  
  public static final SimpleKey FOLDER_MENU = new SimpleKey( 
      FOLDER, 
      "menu", 
      new LocalizedString( "ACL", "Keys for tile in mobile version."));
  
  
    
  private IntroTilesMobileKey( SimpleKey folder, String name, LocalizedString description) {
    super( folder, name, description);
  }

  
  /**
   * The description is derived from the name by inserting a space before each capital that follows
   * another character. For example, "myTileMenu" becomes "my Tile Menu", while a leading capital
   * gets no space.
   */
  public static IntroTilesMobileKey menu( String name) {

    // split camel case name into words for the description
    Pattern pattern = Pattern.compile("(.)([A-Z])");
    Matcher matcher = pattern.matcher( name);
    String message = matcher.replaceAll("$1 $2");
    
    LocalizedString description = new LocalizedString( "ACL", message);
        
    return new IntroTilesMobileKey( FOLDER_MENU, name, description);
  }
  

  /**
   * Custom keys sit directly under FOLDER, not under the menu subfolder, and need an explicit
   * description.
   */
  public static IntroTilesMobileKey custom( String name, LocalizedString description) {
    return new IntroTilesMobileKey( FOLDER, name, description);
  }
  
}
