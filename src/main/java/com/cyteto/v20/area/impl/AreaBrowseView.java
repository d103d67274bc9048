/*
 * Browse view for one area. The constructor wires the area's action listener and seeds the view
 * document with a "Collection" value and an "AddEntries" flag. It copies field properties from the
 * Default Collection template, and shows the clear, file and report buttons only when the ACL
 * enables "ShowTools". setCollection either replaces or merges into that collection, and clear,
 * file and report all act on it; file and report first copy it into a fresh CollectionDocument.
 * Browsing and moving up keep the "ParamView" sub-view in step with the current node.
 */
package com.cyteto.v20.area.impl;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.area.Area;
import com.cyteto.v20.document.ClipboardDocument;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.access.DocumentActionKey;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.util.DocumentUtils;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.browse.AbstractBrowseView;
import com.cyteto.v20.gui.browse.Browseable;
import com.cyteto.v20.gui.view.SubViewComponent;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.ReportManager;
import com.cyteto.v20.report.selection.impl.DefaultReportSelection;
import com.cyteto.v20.util.ActionListenerHelper;

import java.awt.event.ActionEvent;

import org.apache.commons.lang3.ClassUtils;

public class AreaBrowseView extends AbstractBrowseView {

  private static final String RAV_FILE = "AreaBrowseView.rav";

  private Area area;
  private ActionListenerHelper actionListenerHelper = new ActionListenerHelper( this );

  public AreaBrowseView( Application application, Area area ) {
    super( application, area.getBuildNode() );
    this.area = area;
    // Replaces the helper from the field initializer with one that also forwards to the area's own
    // actions listener, then installs it on the view.
    this.actionListenerHelper = new ActionListenerHelper( this, area.getActionsListener() );
    setActionListener( actionListenerHelper );
    final Document document = getDocument();
    document.addValue( "Collection", new Value( (byte) 7 ) );
    // AddEntries starts false, so setCollection replaces the collection until this flag is set to
    // true.
    document.addValue( "AddEntries", new Value( false ) );
    DocumentTemplate t = application.getTemplate( "Default", "Collection" );
    // Without a Default Collection template, the Collection field keeps its plain settings.
    if ( t != null ) {
      DocumentUtils.setPropertiesFrom( document, "Collection", t.getField( "Entries" ) );
    }
    // One ACL check governs all three tool buttons; the trailing true is passed to enabledOrNull
    // together with the key.
    boolean showTools = application.getAcl().enabledOrNull ( new DocumentActionKey ( "Collection", "ShowTools" ), true ) ;
    get ( "bClear" ).setVisible( showTools );
    get ( "bFile" ).setVisible( showTools );
    get ( "bReport" ).setVisible( showTools );
  }

  @Override
  protected String getRavFileName() {
    return RAV_FILE ;
  }

  public ValueList getCollection() {
    return getDocument().collectionValue( "Collection" );
  }

  /**
   * With AddEntries set, each incoming value is added to the existing list, and any shortfall in
   * growth is reported as skipped duplicates: 3 existing plus 4 incoming ending at 5 entries
   * reports 2. Otherwise the whole list is replaced. In both cases the view is redisplayed.
   */
  public void setCollection( ValueList collection ) {
    if ( document.booleanValue( "AddEntries" ) ) {
      final ValueList item = getCollection();
      int old = item.size();
      for ( Value v : collection ) {
        item.add( v, (byte) 1 );
      }
      int newValues = old + collection.size();
      int dupl = newValues - item.size();
      if ( dupl > 0 ) {
        showInfo( new LocalizedString( "System", "$0 duplicate(s) skipped", dupl + "" ) );
      }
    } else {
      getDocument().setValue( "Collection", collection );
    }
    redisplay();
  }

  public Area getArea() {
    return area ;
  }

  /**
   * Two views are equal when their areas' build nodes share a key; isAssignable also accepts
   * subclasses of AreaBrowseView.
   */
  public boolean equals ( Object o ) {
    if ( o != null && ClassUtils.isAssignable( o.getClass(), AreaBrowseView.class ) ) {
      return ( ( AreaBrowseView ) o ).getArea().getBuildNode().getKey().equals( area.getBuildNode().getKey() ) ;
    } else {
      return false ;
    }
  }

  @Override
  public void browse( Browseable b ) {
    setCurrent( b );
    super.browse( b );
  }

  @Override
  public void up( int steps ) {
    super.up( steps );
    final Browseable item = getCurrent();
    setCurrent( item );
    redisplay();
  }

  /**
   * Only AreaNode items carry a parameter view; for anything else, null included, the sub-view is
   * cleared and hidden.
   */
  public void setCurrent( Browseable b ) {
    View paramView = null ;
    if ( b instanceof AreaNode ) {
      paramView = ( ( AreaNode ) b ).getParamView();
    }
    SubViewComponent p = ( SubViewComponent ) get( "ParamView" );
    p.setSubView( paramView );
    p.setVisible( paramView != null );
  }

  public View getParamView() {
    final Browseable item = getCurrent();
    if ( item instanceof AreaNode ) {
      return ( ( AreaNode ) item ).getParamView();
    } else {
      return null ;
    }
  }

  /**
   * Empties the shown collection in place, so the document keeps the same list object.
   */
  public void clear ( ActionEvent e, View v ) throws Exception {
    ValueList collection = getCollection();
    collection.clear();
    redisplay();
  }

  /**
   * Saves a new collection document holding the current entries, then adds a link to it to the
   * personal clipboard unless that link is already there.
   */
  public void file ( ActionEvent e, View v ) throws Exception {
    CollectionDocument cd = createCollectionDocument();
    cd.save( true );
    final Value link = new Value( cd.createDocumentLink() );

    ClipboardDocument personalClipboard = application.getPersonalClipboard();
    if ( ! personalClipboard.contains( link ) ) {
      personalClipboard.addAndSave( link );
    }
  }

  /**
   * Opens a report selection view over a copy of the current entries, using the default output
   * format.
   */
  public void report ( ActionEvent e, View v ) throws Exception {
    ReportManager sc = application.getComponentOfType( ReportManager.class );
    CollectionDocument cd = createCollectionDocument();
    View sel = sc.createReportSelectionView( new DefaultReportSelection( sc, cd, OutputFormat.DEFAULT ), cd );
    application.show( sel );
  }

  /**
   * Builds a CollectionDocument in the default datastore with a copy of the current entries, typed
   * by that datastore's Collection template; saving is left to the caller.
   */
  private CollectionDocument createCollectionDocument() {
    final CollectionDocument cd = new CollectionDocument( application, true );
    cd.getCollection().addAll( getCollection() );
    cd.setDatastore( application.getDefaultDatastore() );
    cd.setTemplate( application.getTemplate( application.getDefaultDatastore(), "Collection" ) );
    return cd ;
  }

}
