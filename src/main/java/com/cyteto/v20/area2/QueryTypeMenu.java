package com.cyteto.v20.area2;

import com.cyteto.v20.application.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.idql.IdqlQueryManager;
import com.cyteto.v20.gui.AbstractMenuEntry;
import com.cyteto.v20.gui.MenuEntry;
import com.cyteto.v20.gui.SimpleMenuEntry;
import com.cyteto.v20.locale.Loc;

import java.util.Collection;
import java.util.TreeSet;

/**
 * Submenu of one document type that lists named IDQL queries; clicking an entry runs the query
 * ("namedidql:" action). It is visible only when it holds at least one query.
 */
public class QueryTypeMenu extends AbstractMenuEntry {

  /**
   * Lists the queries of the type that the user may see and that are shown in menus.
   */
  public QueryTypeMenu( MenuEntry parent, Application application, String type ) {
    this( parent, application, type, IdqlQueryManager.getInstance( application ).getNames( true, type, true, true ) );
  }

  /**
   * Lists the given queries, sorted by name.
   */
  public QueryTypeMenu( MenuEntry parent, Application application, String type, Collection < String > queryNames ) {
    super( parent, application, type );
    setCaption( Loc.name( type ) );
    setImage( "report" );
    setExpandable( true );
    for ( String name : new TreeSet<>( queryNames ) ) {
      Action action = new Action( name, Loc.query( name ), "namedidql:" + name, true, true,
              null, null, null, null, "report", null, (byte) 5 );
      add( new SimpleMenuEntry( this, application, action ) );
    }
  }

  @Override
  public boolean getVisible() {
    return super.getVisible() && ! isLeaf() ;
  }

  @Override
  public boolean getChildrenResolved() {
    return true ;
  }

  @Override
  public boolean hasSecondaryAction() {
    return false ;
  }

  @Override
  public void clickSecondary() {
  }

}
