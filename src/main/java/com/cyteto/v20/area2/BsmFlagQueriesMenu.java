/*
 * Menu node that groups stored IDQL queries by the document type they search. setApplication
 * records whether the ACL enables the "BsmFlagQueriesMenu" entry, then loads. Each named query
 * with a true "ShowMarkedDocuments" value and query text containing "BsmFlag" is parsed to find
 * its type, and each type becomes a QueryTypeMenu holding that type's query names. Submenus are
 * kept by type for find and size and by caption for iterator. The node shows only with access and
 * at least one submenu.
 */
package com.cyteto.v20.area2;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DocumentFinder;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.idql.IdqlQueryManager;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.MenuEntry;
import com.cyteto.v20.gui.MenuEntryRenderer;
import com.cyteto.v20.gui.MenuPlugin;
import com.cyteto.v20.gui.access.MenuEntryKey;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.parser.query.ParseException;
import com.cyteto.v20.util.Scroller;
import com.cyteto.v20.util.SimpleCompoundComparable;
import com.cyteto.v20.util.tree.TreeNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class BsmFlagQueriesMenu implements MenuPlugin {

  private boolean expanded ;
  private MenuEntry parent ;
  private String name ;
  /**
   * Stays true until setApplication reads the ACL.
   */
  private boolean hasAccess = true ;
  private Map < String, MenuEntry > children = new HashMap<>() ;
  private SortedMap < SimpleCompoundComparable, MenuEntry > sortedChildren = new TreeMap<>() ;

  @Override
  public boolean getVisible() {
    return hasAccess && ! isLeaf() ;
  }

  @Override
  public boolean getEnabled() {
    return true ;
  }

  @Override
  public LocalizeableObject getCaption() {
    return Loc.name( "BsmFlagArchiveQueries" ) ;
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
    // Read before load, but load runs whatever the result; the flag only affects getVisible.
    hasAccess = application.getAcl().enabledOrNull ( new MenuEntryKey ( "BsmFlagQueriesMenu" ), true ) ;
    load( application );
  }

  private void load( Application application ) {
    // Maps each document type to the names of its matching queries, in the order getNames returned
    // them.
    Map < String, List < String > > queriesByType = new HashMap<>() ;
    IdqlQueryManager m = IdqlQueryManager.getInstance( application );
    Collection < String > names = m.getNames( true, true ) ;
    for ( String name : names ) {
      Document idqlDocument = m.getIdqlDocument( name );
      // A query without a ShowMarkedDocuments value is skipped before that value is read as a
      // boolean.
      if ( idqlDocument.hasValue( "ShowMarkedDocuments" ) ) {
        if ( idqlDocument.booleanValue( "ShowMarkedDocuments" ) ) {
          String idqlLine = idqlDocument.stringValue( "Query" );
          // Null query text is skipped; the "BsmFlag" test is a plain substring match on the IDQL
          // text.
          if ( idqlLine != null && idqlLine.contains( "BsmFlag" ) ) {
            try {
              // Parsing serves here only to learn which document type the query targets.
              DocumentFinder q = Query.createFromIDQL( idqlDocument ) ;
              String type = q.getDocumentType();
              List < String > queriesForType = queriesByType.get( type ) ;
              // The list for a type is created when its first query is found.
              if ( queriesForType == null ) {
                queriesForType = new ArrayList<>() ;
                queriesByType.put( type, queriesForType );
              }
              queriesForType.add( name ) ;
            } catch ( ParseException ex ) {
              application.log( ex, "could not parse idql query '" + name + "'" );
            }
          }
        }
      }
    }

    // Every type found gets a submenu; unlike AreaQueriesMenu, there is no visibility check on the
    // QueryTypeMenu.
    for ( String type : queriesByType.keySet() ) {
      QueryTypeMenu qt = new QueryTypeMenu( this, application, type, queriesByType.get( type ) );
      children.put( type, qt );
      int i = 0;
      String s = qt.getCaption().toString( application );
      SimpleCompoundComparable scc = new SimpleCompoundComparable( 0, s, i );
      // When a caption is already taken at index 0, the newer entry moves to index 1 so it stays
      // in the sorted map.
      if ( sortedChildren.containsKey( scc ) ) {
        scc = new SimpleCompoundComparable( 0, s, ++i );
      }
      sortedChildren.put( scc, qt );
    }
  }

  @Override
  public void setExtraParam( String name ) {
    this.name = name ;
  }

}
