/*
 * Shows a multi-level drill-down of documents for one main document type. A query chosen in the
 * Queries field fills ListField0 with document links. Selecting one shows that document in the
 * first BorderView. Each shown document's field, named by the next level's list field, then feeds
 * select for the following level, recursively through show. The views, subViewComponents and
 * selected fields hold the state shared by these steps. Navigation handlers take a yes/no
 * argument: any other value runs checkSaved first, whose yes/no dialog fires the same action again
 * with the answer.
 */
package com.cyteto.v20.gui.layouts.workqueue;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DocumentFinder;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryManager;
import com.cyteto.v20.datastore.QueryParameterDialog;
import com.cyteto.v20.datastore.idql.IdqlQueryManager;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.cgi.list.CurrentlyOpenedEntry;
import com.cyteto.v20.gui.cgi.list.ListConfig;
import com.cyteto.v20.gui.cgi.list.config.TemplateBasedListConfig;
import com.cyteto.v20.gui.layouts.StandardLayout;
import com.cyteto.v20.gui.layouts.ViewFactory;
import com.cyteto.v20.gui.rav.RavBasedView;
import com.cyteto.v20.gui.view.BorderView;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.gui.view.SubViewComponent;
import com.cyteto.v20.parser.query.ParseException;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.ObjectUtils;
import com.cyteto.v20.util.StringUtils;

import java.awt.event.ActionEvent;
import java.util.Map;

/**

 A work queue view shows several levels of documents. The content of
 the first list is retrieved by a query. The selection in the first
 level determines the content of the second level and so on.

 */
public class WorkQueueView extends RavBasedView {


  /**
   * Built with this view and installed as its action listener; it is also handed to the query
   * parameter dialog, so that dialog's events come back to this view.
   */
  private ActionListenerHelper actionHelper = new ActionListenerHelper( this );
  /**
   * Fetched from the application in the constructor; listSelect reads from it the link the list
   * last opened.
   */
  private CurrentlyOpenedEntry currentlyOpenedEntry;


  /**
   * One BorderView per configured level; views[i] holds the document currently chosen at level i,
   * or an empty Document when nothing is chosen.
   */
  private BorderView[] views;
  /**
   * Parallel to views; show hides an entry when its level has no document and shows it again when
   * one is set.
   */
  private SubViewComponent[] subViewComponents;
  private WorkQueueConfig config;
  private IdqlQueryManager idqlQueryManager;
  private String mainDocumentType;
  /**
   * The level-0 link that select last found in ListField0, or null; updateList reselects it after
   * a re-query so the selection survives.
   */
  private Value selected;


  public WorkQueueView( Application application, WorkQueueConfig config ) {

    // Passes no preset query, so the config's default query, if any, decides the first list.
    this( application, config, null );

  }

  public WorkQueueView( Application application, WorkQueueConfig config,
      String presetQueryName ) {

    super( application );

    this.config = config;

    setRef( config.getRef() );

    runRav();

    Document document = getDocument();

    document.setType( "WorkQueueView" );

    document.setProperty( "ShowSave", false );
    document.setProperty( "ShowSaveAndClose", false );
    document.setProperty( "ShowPrint", false );
    document.setProperty( "ShowProperties", false );

    setActionListener( actionHelper );

    currentlyOpenedEntry = application.getComponentOfType(
        CurrentlyOpenedEntry.class );

    if( config.getDisplayName() != null ) {
      setCaption( config.getDisplayName().toString( application ) );
    }

    // The first level fixes the main document type, which drives the query names, the list's
    // allowed type, the collection name and equals.
    WorkQueueLevel topLevel = config.get( 0 );

    mainDocumentType = topLevel.getDocumentType();

    this.idqlQueryManager = application.getComponentOfType(
        IdqlQueryManager.class );


    // Query names collection

    ValueList queries = new ValueList();

    // Keyed by the main document type; the Queries field finds its choices through this name.
    String collectionName = "WorkQueueView_" + mainDocumentType;

    application.getCollectionManager().put( collectionName, queries );

    // Names are gathered from the IDQL manager first, then from the client's QueryManager, then
    // "All", then the config's default query. The same order is used later in performQuery when a
    // name is resolved.
    for( String queryName : idqlQueryManager.getNames(
        true, mainDocumentType, true, false ) ) {

      queries.add( queryName );

    }

    QueryManager queryManager = application.getQueryManager();

    Map< String, String > defaultInputs =
        application.createQueryDefaultInputs();

    for( String queryName : queryManager.getNames(
        application.getClientId(), mainDocumentType, true, defaultInputs ) ) {

      queries.add( Value.create( queryName ), (byte)1 );

    }

    // "All" has no stored query; performQuery builds an unrestricted query over the main type when
    // this name is chosen.
    queries.add( "All" );

    if( config.getDefaultQuery() != null ) {

      queries.add( new Value( config.getDefaultQuery().getName() ), (byte)1 );

    }



    // Confirming a choice in Queries fires PerformQuery, which reaches the public performQuery
    // handler.
    document.addValue( "Queries", "" );
    document.setProperty( "Queries",
        "OnConfirm", "actionEvent:PerformQuery" );
    document.setProperty( "Queries", "CaptionsCategory", "Query" );
    document.setProperty( "Queries", "AutoTranslate", true );
    document.setProperty( "Queries", "Collection", collectionName );

    String fieldName = "ListField0";

    // The field must exist before configureList runs, because configureList looks up this field's
    // component and attaches the list config to it.
    document.addValue( fieldName, new Value( (byte)7 ) );

    configureList( fieldName );

    views = new BorderView[config.getLevelCount()];
    subViewComponents = new SubViewComponent[config.getLevelCount()];

    // Adds one transient BorderView per level as sub-view "DocumentTable"+i; show later installs a
    // layout and document into each.
    for( int i=0; i<config.getLevelCount(); i++ ) {

      views[i] = new BorderView( application );
      views[i].setTransient( true );

      subViewComponents[i] = addSubView(
          new Geometry(), views[i], "DocumentTable" + i, null );

    }

    // These action names end in _Check. The handlers treat any argument other than yes or no as a
    // first request and guard it with checkSaved.
    document.setProperty( "Action_001__Previous",
        "actionEvent:Previous_Check" );

    document.setProperty( "Action_002__Next",
        "actionEvent:Next_Check" );

    document.setProperty( "Action_003__Reload",
        "actionEvent:Reload_Check" );


    document.setProperty( "IconOnly_Previous",
        "famfamfam/resultset_previous.png" );

    document.setProperty( "IconOnly_Next",
        "famfamfam/resultset_next.png" );

    document.setProperty( "IconOnly_Reload", "reload" );

    document.setProperty( "ShowCaptionInBar_Previous", true );
    document.setProperty( "ShowCaptionInBar_Next", true );

    // A preset name, passed by reload, wins over the config default. With neither, Queries keeps
    // the empty value set above.
    if( presetQueryName != null ) {

      document.setValue( "Queries", presetQueryName );

    }
    else {

      if( config.getDefaultQuery() != null ) {

        document.setValue( "Queries", config.getDefaultQuery().getName() );

      }


    }


    // Runs the chosen query at once, so the list and levels are filled when the view first
    // appears.
    performQuery();

  }

  /**
   * Writes the list's display properties onto the view document, then wraps them in a
   * TemplateBasedListConfig set on the field component. ScrollAmount grows with depth: with 3
   * levels it is 30. New is offered only when the user may create the main type, and it fires
   * Create.
   */
  private void configureList( String fieldName ) {

    Document document = getDocument();

    document.setProperty( fieldName, "AllowedDocumentType", mainDocumentType );
    document.setProperty( fieldName, "ShowListTag", true );

    String columnConfig = config.getColumnConfig();

    if( columnConfig != null ) {

      document.setProperty( fieldName, "ColumnConfig", columnConfig );

    }

    document.setProperty( fieldName, "OpenAction", "actionEvent:ListSelect_Check" );

    document.setProperty( fieldName, "UseAjaxToOpen", false );

    document.setProperty( fieldName, "SlimDisplay", true );

    if( application.getUser().getCreatableDocuments(
        application.getAccessManager() ).contains( mainDocumentType ) ) {

      document.setProperty( fieldName, "ShowNew", true );
      document.setProperty( fieldName, "NewAction", "actionEvent:Create" );

    }
    else {

      document.setProperty( fieldName, "ShowNew", false );

    }

    document.setProperty( fieldName, "ShowFind", false );
    document.setProperty( fieldName, "ShowCut", false );
    document.setProperty( fieldName, "ShowCopy", false );
    document.setProperty( fieldName, "ShowPaste", false );
    document.setProperty( fieldName, "ShowRemove", false );
    document.setProperty( fieldName, "ShowInvert", false );

    document.setProperty( fieldName, "ScrollAmount", 10 * config.getLevelCount() );
    document.setProperty( fieldName, "ScrollIncrease", 100 );

    document.setProperty( fieldName, "ForceReadOnlyList", true );

    document.setProperty( fieldName, "Width", 500 );

    FieldComponent field = getFieldComponentImpl( fieldName );

    ListConfig listConfig = new TemplateBasedListConfig( document, fieldName, null );

    field.setListConfig( listConfig );

  }




  /**
   * Creates a document through the one shown at level 1, using level 0's list field name. When
   * createNew returns a document, it is linked and selected at level 0, which refills every level
   * below.
   */
  public void create( ActionEvent e, View v ) {

    Document parentDocument = views[1].getDocument();

    WorkQueueLevel level = config.get( 0 );

    Document newDocument = parentDocument.createNew( level.getListField() );

    if( newDocument != null ) {

      select( 0, new Value( new DocumentLink( newDocument ) ) );

    }

  }



  /**
   * The level index arrives as text and is converted with Value.toInt. The level's document opens
   * on its own, and an ApplicationException is only logged.
   */
  public void open( ActionEvent e, View v, String levelIndexName ) {

    int levelIndex = Value.toInt( levelIndexName );

    Document levelDocument = views[levelIndex].getDocument();

    if( levelDocument != null ) {

      try {

        application.show( levelDocument );

      }
      catch( ApplicationException ex ) {

        application.log( ex );

      }

    }

  }





  /**
   * "yes" means the discard dialog was confirmed, so the opened entry is selected without
   * checking. "no" just closes the dialog. Anything else is a first request that runs only if
   * nothing is unsaved.
   */
  public void listSelect( ActionEvent e, View v, String yesNo ) {

    if( StringUtils.equal( "yes", yesNo, true, true, true ) ) {

      select( 0, currentlyOpenedEntry.getCurrentlyOpenedValue() );

    }
    else if( StringUtils.equal( "no", yesNo, true, true, true ) ) {

      removeDialog();

    }
    else {

      if( checkSaved( "ListSelect" ) ) select( 0, currentlyOpenedEntry.getCurrentlyOpenedValue() );

    }

  }

  public void performQuery( ActionEvent e, View v ) {

    performQuery();

  }





  /**
   * Resolves the name in order: IDQL manager, client QueryManager, the config default by
   * case-insensitive name, then "All". If none matches, the list is emptied and its label blanked.
   * Default inputs are substituted first. If user inputs still remain, a parameter dialog is shown
   * instead of running, and its OK answer reaches userParameters.
   */
  private void performQuery() {

    String queryName = document.stringValue( "Queries" );

    if( queryName != null ) {

      try {


        DocumentFinder query = idqlQueryManager.get( queryName );

        if( query == null ) {

          query = application.getQueryManager().getQuery( application.getClientId(), queryName );

        }

        if( query == null && config.getDefaultQuery() != null &&
            StringUtils.equal( config.getDefaultQuery().getName(), queryName, true, true, true ) ) {

          query = config.getDefaultQuery();

        }

        if( query == null && StringUtils.equal( "All", queryName, true, true, true ) ) {

          query = Query.create( true, mainDocumentType );
          query.setName( "All" );

        }

        if( query == null ) {

          updateList( query, new ValueList() );

        }
        else {

          Map< String, String > defaultInputs =
              application.createQueryDefaultInputs();

          query.replaceDefaultParameters( defaultInputs );

          boolean hasParameters = query.hasUserInputs2( defaultInputs );

          if( hasParameters ) {

            QueryParameterDialog dialog = new QueryParameterDialog(
                application, query, hasParameters, false, actionHelper,
                "UserParameters_", null );

            // The query is not run here; the list is filled only when the dialog's
            // "UserParameters_" action comes back with ok.
            application.show( dialog );

          }
          else {

            ValueList listDocuments = application.perform( query ).getCollection();

            updateList( query, listDocuments );

          }

        }

      }
      catch( ParseException ex ) {

        application.show( ex );

      }

    }

  }



  /**
   * Sets the label to the query caption plus the row count, for example "Open (12)" for twelve
   * results. It then replaces the list and reselects the remembered link. If that link is not in
   * the new list, select clears selected.
   */
  private void updateList( DocumentFinder query, ValueList listDocuments ) {

    LabelComponent listLabel = (LabelComponent)getFromTab( null, "ListLabel0" );

    if( query == null ) {

      listLabel.setCaption( "" );

    }
    else {

      listLabel.setCaption( application.getCaption(
          "Query", query.getName() ) + " (" + listDocuments.size() + ")" );

    }

    document.setValue( "ListField0", listDocuments );

    Value selectedDocument = new Value( (byte)8 );

    // Without a remembered selection, a fresh Value is passed. select then clears the levels if
    // ObjectUtils.isNull treats it as null.
    if( selected != null ) selectedDocument = selected;

    select( 0, selectedDocument );

  }





  /**
   * A level is unsaved when its document has a datastore and its state is not 1; the first such
   * level stops the scan. If any is unsaved, it shows a yes/no dialog whose action is
   * "actionEvent:"+action+"_". It returns false so the caller waits for the answer. Setting the
   * system property debugUnsaved to "1" appends the current document's change dump.
   */
  private boolean checkSaved( String action ) {

    boolean saved = true;

    for( int i=0; i<config.getLevelCount(); i++ ) {

      Document levelDocument = views[i].getDocument();
      if( levelDocument.getDatastore() != null && levelDocument.getState() != 1 ) {
        saved = false;
        break;
      }

    }

    if( saved ) return true;

    String message = application.getCaption( "System",
        "Discard unsaved changes" ) + "?";

    // Debug
    if( System.getProperty( "debugUnsaved", "0" ).equals( "1" ) ) {

      message += "\n\n" + application.getCurrentDocument().debugChanged();

    }


    showDialog( new ViewDialog( (byte)4, message,
        "actionEvent:" + action + "_", ViewDialog.yesNoOptions(),
        ViewDialog.yesNoCaptions( application ) ) );

    return false;

  }

  /**
   * Resolves the link to a document and shows it at the given level, which recurses through deeper
   * levels. If checkDocument gives null or a state other than 0, the document is fetched again. An
   * AccessException then leaves whatever checkDocument returned.
   */
  private void select( int level, Value value ) {

    try {

      Document newDocument = null;

      if( ! ObjectUtils.isNull( value ) ) {

        newDocument = value.documentLinkValue().checkDocument();

        if( newDocument == null
            || newDocument.getState() != 0 ) {

          try {

            newDocument =
                application.getDocument( value.documentLinkValue() );

          }
          catch( AccessException e ) {

          }

        }

      }

      show( newDocument, level );

      // Only level 0 touches the list: the found row becomes the single selected row and is
      // remembered. A value not in the list leaves no row selected and clears selected.
      if( level == 0 ) {

        ValueList list = document.collectionValue( "ListField0" );

        int index = list.find( value );

        if( index != -1 ) {

          selected = value;

          list.selectAll( false );

          list.select( index, true );

          reloadColumnConfiguration( null, "ListField0" );

        }
        else {

          selected = null;

        }

        redisplay( false, true );

      }

      removeDialog();

    }
    catch( DataNotFoundException ex ) {

      // A DataNotFoundException is shown as an error, and removeDialog is skipped on that path.
      showError( application.getCaption( "Error", "Document not found in datastore" ) );

    }

  }



  /**
   * Reloading closes this view and opens a new one with the same config and current query name.
   * The constructor therefore rebuilds the query collection and reruns the query.
   */
  public void reload( ActionEvent e, View v, String yesNo ) {

    if( StringUtils.equal( "yes", yesNo, true, true, true ) ) {

      String queryName = document.stringValue( "Queries" );

      close();
      application.show( new WorkQueueView( application, config, queryName ) );

    }
    else if( StringUtils.equal( "no", yesNo, true, true, true ) ) {

      removeDialog();

    }
    else {

      if( checkSaved( "Reload" ) ) {

        String queryName = document.stringValue( "Queries" );

        close();
        application.show( new WorkQueueView( application, config, queryName ) );

      }

    }

  }




  public void previous( ActionEvent e, View v, String yesNo ) {

    if( StringUtils.equal( "yes", yesNo, true, true, true ) ) {

      previous();

    }
    else if( StringUtils.equal( "no", yesNo, true, true, true ) ) {

      removeDialog();

    }
    else {

      if( checkSaved( "Previous" ) ) previous();

    }

  }



  /**
   * Finds the level-0 document's link in the list and steps one row back. It does not wrap: at
   * index 0 nothing happens, and a document missing from the list is ignored.
   */
  private void previous() {

    Document workDocument = views[0].getDocument();

    ValueList list = document.collectionValue( "ListField0" );

    int index = list.find( new Value( new DocumentLink( workDocument ) ) );

    if( index != -1 ) {

      if( index > 0 ) select( 0, list.get( index - 1 ) );

    }

  }




  public void next( ActionEvent e, View v, String yesNo ) {

    if( StringUtils.equal( "yes", yesNo, true, true, true ) ) {

      next();

    }
    else if( StringUtils.equal( "no", yesNo, true, true, true ) ) {

      removeDialog();

    }
    else {

      if( checkSaved( "Next" ) ) next();

    }

  }


  /**
   * Steps one row forward without wrapping. With 5 rows, index 4 is the last, so nothing happens.
   */
  private void next() {

    Document workDocument = views[0].getDocument();

    ValueList list = document.collectionValue( "ListField0" );

    int index = list.find( new Value( new DocumentLink( workDocument ) ) );

    if( index != -1 ) {

      if( index < list.size() - 1 ) select( 0, list.get( index + 1 ) );

    }

  }



  /**
   * With a null document, this level and every deeper one get an empty Document and hidden
   * sub-views, and DocumentLabel0 reads "No data found". Otherwise it installs the level's
   * configured layout, or the document's own when none is set. It then selects the next level from
   * the list field that level names.
   */
  private void show( Document showDocument, int level ) {

    if( showDocument == null ) {

      LabelComponent label0 = (LabelComponent)getFromTab( null, "DocumentLabel0" );
      label0.setCaption( application.getCaption( "System", "No data found" ) );
      for( int i=level; i<config.getLevelCount(); i++ ) {

        Document newDocument =
            new Document( application );

        views[i].clear();
        views[i].setDocument( newDocument );
        views[i].redisplay();

        subViewComponents[i].setVisible( false );

      }

    }
    else {

      int nextLevel = level + 1;

      Document layoutDefinition = config.get( level ).getLayout();
      if( layoutDefinition == null ) layoutDefinition = showDocument;

      views[level].setDocument( showDocument );

      StandardLayout standardLayout = new StandardLayout(
          layoutDefinition, application );

      ViewFactory.install( standardLayout, layoutDefinition,
          views[level], application.gui5() );

      views[level].redisplay();

      subViewComponents[level].setVisible( true );

      if( nextLevel < config.getLevelCount() ) {

        DocumentField listField = showDocument.getField( config.get( nextLevel ).getListField() );

        Value listValue = showDocument.getValue( listField.getName() );

        select( nextLevel, listValue );

      }

    }

    // Runs after any recursion and refreshes labels and Open buttons from this level down. A
    // document without a datastore, such as the empty placeholders, gets a blank label and a
    // hidden Open button.
    for( int i=level; i<config.getLevelCount(); i++ ) {

      LabelComponent label = (LabelComponent)getFromTab( null,
          "DocumentLabel" + i );

      Document levelDocument = views[i].getDocument();

      if( levelDocument.getDatastore() == null ) {

        label.setCaption( "" );
        getFromTab( null, "Open" + i ).setVisible( false );

      }
      else {

        label.setCaption( levelDocument.getDisplayName( true ) );
        getFromTab( null, "Open" + i ).setVisible( true );

      }

    }

  }


  /**

   Two work queue views are equal, if their main document types are equal.

   */
  @Override
  public boolean equals( Object o ) {

    try {

      if( ! ( o instanceof WorkQueueView ) ) return false;

      return mainDocumentType.equals( ( (WorkQueueView)o ).mainDocumentType );

    }
    catch( Exception ex ) {

      application.log( ex );

      return false;

    }

  }

  /**
   * The View argument is the parameter dialog, and its own application is used. On ok the dialog's
   * query runs and refills the list. The dialog closes on any answer.
   */
  public void userParameters( ActionEvent e, View v, String okCancel )
      throws ParseException {

    QueryParameterDialog dialog = (QueryParameterDialog)v;
    Application application = dialog.getApplication();

    if( StringUtils.equal( "ok", okCancel, true, true, true ) ) {

      DocumentFinder query = dialog.getQuery();

      ValueList result = application.perform( query ).getCollection();

      updateList( query, result );

    }

    application.close( dialog );

  }

}
