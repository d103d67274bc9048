package com.cyteto.v20.area;

import com.cyteto.v20.J;
import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.area.impl.AreaNode;
import com.cyteto.v20.build.access.BuildAcl;
import com.cyteto.v20.build.impl.SimpleBuildKey;
import com.cyteto.v20.gui.browse.AbstractBrowseView;
import com.cyteto.v20.gui.browse.Browseable;

import java.util.ArrayList;
import java.util.Collection;

/**
 * An area (com.cyteto.v20.area2.Area) as one application sees it: its document types within the
 * application's current datastore, and the tree of nodes that AreaBrowseView browses.
 */
public class Area {

  private Application application ;
  private com.cyteto.v20.area2.Area area ;
  private AreaNode buildNode ;

  /**
   * Actions that the browse view does not handle itself go to the node that is current in the
   * view, if that node handles actions.
   */
  private ExtendedActionListener actionsListener = actionEvent -> {
    if ( actionEvent.getSource() instanceof AbstractBrowseView ) {
      Browseable current = ( ( AbstractBrowseView ) actionEvent.getSource() ).getCurrent();
      if ( current instanceof ExtendedActionListener ) {
        ( ( ExtendedActionListener ) current ).actionPerformed( actionEvent );
      }
    }
  };

  public Area( Application application, com.cyteto.v20.area2.Area area ) {
    this.application = application ;
    this.area = area ;
  }

  /**
   * The area stores its types as "datastore.type"; this returns the plain type names of those
   * entries that belong to the application's current datastore, e.g. "Keyword" for
   * "InfoMarket.Keyword" while InfoMarket is current.
   */
  public Collection < String > getDocumentTypes() {
    String datastore = application.getCurrentDatastoreName();
    Collection < String > documentTypes = new ArrayList<>() ;
    for ( String t : area.getDocumentTypes() ) {
      if ( J.equal( datastore, J.beforeFirst( t, "." ) ) ) {
        documentTypes.add( J.afterFirst( t, "." ) );
      }
    }
    return documentTypes ;
  }

  /**
   * The root node of the area's tree, made on first use. Its access is set below
   * BuildAcl.AREAS under the area's name.
   */
  public AreaNode getBuildNode() {
    if ( buildNode == null ) {
      buildNode = new AreaNode( new SimpleBuildKey( null, area.getName() ), area.getIcon(), area.getCaption(),
              new SimpleKey( BuildAcl.AREAS, area.getName(), area.getCaption() ) );
    }
    return buildNode ;
  }

  public ExtendedActionListener getActionsListener() {
    return actionsListener ;
  }

}
