/*
 * Menu node listing query-type submenus for one area, whose name is set by setExtraParam.
 * setApplication must come after setExtraParam, because load looks the area up by that name. Load
 * then builds one QueryTypeMenu per document type the ACL shows, keyed by bare type name in
 * children and by caption in sortedChildren. The node hides itself when no child was added. add
 * always throws, so children come only from load.
 */
package com.cyteto.v20.area2;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.MenuEntry;
import com.cyteto.v20.gui.MenuEntryRenderer;
import com.cyteto.v20.gui.MenuPlugin;
import com.cyteto.v20.gui.access.MenuEntryKey;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.util.Scroller;
import com.cyteto.v20.util.SimpleCompoundComparable;
import com.cyteto.v20.util.tree.TreeNode;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class AreaQueriesMenu implements MenuPlugin {

  private boolean expanded ;
  private MenuEntry parent ;
  private String name ;
  /**
   * Bare type name to submenu; find and size use this map.
   */
  private Map < String, MenuEntry > children = new HashMap<>() ;
  /**
   * The same submenus keyed by caption, which gives iterator its caption order.
   */
  private SortedMap < SimpleCompoundComparable, MenuEntry > sortedChildren = new TreeMap<>() ;

  @Override
  public boolean getVisible() {
    return ! isLeaf() ;
  }

  @Override
  public boolean getEnabled() {
    return true ;
  }

  @Override
  public LocalizeableObject getCaption() {
    return Loc.system( "Queries" ) ;
  }

  @Override
  public String getImage() {
    return "report";
  }

  @Override
  public String getDisabledImage() {
    return null ;
  }

  @Override
  public boolean getChildrenResolved() {
    return true ;
  }

  @Override
  public boolean hasAction() {
    return false ;
  }

  @Override
  public void click() {
  }

  @Override
  public boolean getSelectable() {
    return false ;
  }

  @Override
  public boolean getSelected() {
    return false ;
  }

  @Override
  public void setSelected( boolean b ) {
  }

  @Override
  public boolean getExpanded() {
    return expanded ;
  }

  @Override
  public void setExpanded( boolean b ) {
    this.expanded = b ;
  }

  @Override
  public MenuEntryRenderer getRenderer() {
    return null ;
  }

  @Override
  public Scroller getScroller() {
    return null ;
  }

  @Override
  public boolean getExpandable() {
    return true ;
  }

  @Override
  public boolean getBold() {
    return false ;
  }

  @Override
  public String getSecondaryImage() {
    return null ;
  }

  @Override
  public MenuEntry getParent() {
    return parent ;
  }

  @Override
  public void setParent( MenuEntry p ) {
    this.parent = p ;
  }

  @Override
  public boolean hasSecondaryAction() {
    return false ;
  }

  @Override
  public void clickSecondary() {
  }

  /**
   * Walks the children in caption order, not insertion order.
   */
  @Override
  public Iterator iterator() {
    return sortedChildren.values().iterator() ;
  }

  @Override
  public int size() {
    return children.size() ;
  }

  @Override
  public void add( TreeNode n ) {
    throw new UnsupportedOperationException() ;
  }

  @Override
  public boolean isLeaf() {
    return size () == 0 ;
  }

  @Override
  public TreeNode find( String name ) {
    return children.get( name );
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public void setApplication( Application application ) {
    load( application );
  }

  /**
   * Nothing is added unless the area exists, the area's "Queries" menu key passes the ACL, and the
   * system property bsm.gui.menu.showAreaReports is true or absent.
   */
  private void load( Application application ) {
    Area area = Areas.getInstance().getArea( name ) ;
    if ( area != null && isVisible( name + "Queries", application ) && Value.toBoolean( System.getProperty( "bsm.gui.menu.showAreaReports", "true" ) ) ) {
      for ( String t : area.getDocumentTypes() ) {
        // The ACL check uses the full key, for example "queries.types.Settings.IDQLQuery"; the
        // child map then keeps only the part after the first dot, "IDQLQuery".
        if ( ! isVisible( "queries.types." + t, application ) ) continue ;
        t = J.afterFirst( t, "." ) ;
        QueryTypeMenu qt = new QueryTypeMenu( this, application, t );
        // Submenus that report themselves invisible are left out of both maps.
        if ( qt.getVisible() ) {
          children.put( t, qt );
          int i = 0;
          String s = qt.getCaption().toString( application );
          SimpleCompoundComparable scc = new SimpleCompoundComparable( 0, s, i );
          // When another child already holds this caption at index 0, the key moves to index 1 so
          // both entries stay in the sorted map.
          if ( sortedChildren.containsKey( scc ) ) {
            scc = new SimpleCompoundComparable( 0, s, ++i );
          }
          sortedChildren.put( scc, qt );
        }
      }
    }
  }

  private boolean isVisible( String entryKey, Application application ) {
    // Visible means an access level of 3 or higher; true is passed with the key to the ACL lookup.
    return application.getAcl().get( new MenuEntryKey( entryKey ), true ).getAccess() >= 3 ;
  }

  @Override
  public void setExtraParam( String name ) {
    this.name = name ;
  }

}
