package com.cyteto.v20.report.definitionDatastore;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.LoadedDocument;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.cache.DocumentPool;
import com.cyteto.v20.cache.DocumentPoolConfig;
import com.cyteto.v20.datastore.CollectedQueryResult;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreConfiguration;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.DuplicateKeyException;
import com.cyteto.v20.datastore.GenericDatastore;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryIterator;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.DocumentList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.TemplateFactory;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.multiclient.Client;
import com.cyteto.v20.report.base.ReportDesignerAggregations;
import com.cyteto.v20.report.base.ReportDesignerChartData;
import com.cyteto.v20.report.definition.ReportTemplates;
import com.cyteto.v20.report.designer.ReportDesignerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * The ReportDefinitions datastore: a view on the Reports datastore for the report designer. A
 * stored Report keeps its columns in flat numbered fields (FieldName_0, Formula_0, ...). Here the
 * same report is a ReportDefinition, keyed by Id (the report's Name), whose Columns link to one
 * ReportDefinitionColumn document per column, keyed by ReportId and Id (the row number). Nothing
 * is kept here: loads and queries convert the stored reports, saves convert back and store the
 * Report in the Reports datastore.
 */
public class ReportDefinitionDatastore extends GenericDatastore {
  private static final long serialVersionUID = 1L;

  private static final String NAME = "ReportDefinitions";

  private static final String DEFINITION_TYPE = "ReportDefinition";

  private static final String COLUMN_TYPE = "ReportDefinitionColumn";

  /**
   * Fields of a column row that are not stored as numbered fields of the Report.
   */
  private static final List<String> COLUMN_KEYS = Arrays.asList( "Id", "ReportId", "Report" );

  /**
   * The column fields; a Report stores each as name + "_" + column index.
   */
  private static final List<String> COLUMN_FIELDS = Arrays.asList(
      "FieldName", "Visible", "Flat", "Aggregate", "Group", "PageBreak", "Formula", "FormulaIsValidAndInternalized",
      "Caption", "ChartData", "NumberFormat", "SortKey", "Asc", "ColumnWidth", "ColumnWidthPixel", "ValueBasedFormat",
      "Select", "PeriodicColumnMode", "IsImported", "ImportKey", "LookupField", "ImportColumn", "Mapping",
      "DefaultValue", "Pattern", "AutoTranslate", "ColumnId" );


  public ReportDefinitionDatastore( Application application, DatastoreConfiguration config,
                                    DocumentPoolConfig documentPoolConfig ) {
    super( application, config, documentPoolConfig );
    // The templates are made in code; they are registered once, when the first instance is made.
    if ( Templates.getGlobalTemplate( getName(), DEFINITION_TYPE ) == null ) {
      Templates.addFactory( new DefinitionTemplates( getName() ) );
    }
  }


  public static ReportDefinitionDatastore getInstance( Application application ) {
    return (ReportDefinitionDatastore)application.getDatastore( NAME );
  }


  /**
   * Drops the definition of the given Report and its column rows from the document pool, so they
   * are converted again from the saved Report.
   */
  public static void clearCache( Document report ) {
    Application application = report.getApplication();
    DocumentPool pool = application != null ? application.getDocumentPool() : Server.getServer().getDocumentPool();
    String clientId = application != null ? application.getClientId() : report.getClientId();
    Value name = report.getValue( "Name" );

    pool.uncache( clientId, new DocumentLink( NAME, DEFINITION_TYPE, new Value( name ) ) );
    for ( int i = 0; report.has( "FieldName_" + i ); i++ ) {
      pool.uncache( clientId, new DocumentLink( NAME, COLUMN_TYPE, new Value[] { new Value( name ), new Value( i ) } ) );
    }
  }


  /**
   * Converts a Report into a ReportDefinition of the given datastore and its column rows. The
   * first document of the list is the definition, the others are its columns in order. Filler
   * columns without a FieldName are left out; the rows are numbered from 0. The documents are
   * Saved when the report is persistent, else New.
   */
  public static List<Document> report2definition( Document report, ReportDefinitionDatastore datastore ) {
    Application application = report.getApplication() != null ? report.getApplication() : datastore.getApplication();
    String clientId = report.getClientId();
    DocumentTemplate definitionTemplate = Templates.getTemplate( application, datastore.getName(), DEFINITION_TYPE );
    DocumentTemplate columnTemplate = Templates.getTemplate( application, datastore.getName(), COLUMN_TYPE );

    Document definition = new Document( definitionTemplate, application, datastore, false, true, clientId );
    if ( report.getAccessRights() != null ) {
      definition.setAccessRights( report.getAccessRights() );
    }

    for ( int i = 0; i < report.size(); i++ ) {
      String field = report.getName( i );
      if ( ! isColumnField( field ) && ! field.equals( "Columns" ) && definition.has( field ) ) {
        definition.setValue( field, new Value( report.getValue( i ) ) );
      }
    }
    Value name = report.has( "Name" ) ? new Value( report.getValue( "Name" ) ) : new Value( (byte)0 );
    definition.setValue( "Id", name );

    List<Document> documents = new ArrayList<>();
    documents.add( definition );

    DocumentLink definitionLink = new DocumentLink( definition );
    ValueList links = new ValueList();
    int row = 0;
    for ( int i = 0; report.has( "FieldName_" + i ); i++ ) {
      if ( report.getValue( "FieldName_" + i ).isNull() ) {
        continue;
      }
      Document column = new Document( columnTemplate, application, datastore, false, true, clientId );
      column.setValue( "ReportId", new Value( name ) );
      column.setValue( "Id", new Value( row++ ) );
      column.setValue( "Report", new Value( definitionLink ) );
      for ( String field : COLUMN_FIELDS ) {
        if ( report.has( field + "_" + i ) && column.has( field ) ) {
          column.setValue( field, new Value( report.getValue( field + "_" + i ) ) );
        }
      }
      links.add( new DocumentLink( column ) );
      documents.add( column );
    }
    definition.setValue( "Columns", links );

    boolean persistent = report.getChangeState().isPersistent();
    for ( Document document : documents ) {
      document.setChangeState( persistent ? ChangeState.Saved : ChangeState.New );
      if ( persistent ) {
        document.setUnchanged();
      }
    }
    return documents;
  }


  /**
   * Converts a ReportDefinition and its column rows back into a new Report document. The report
   * takes the definition's Name, or its Id when no Name is set; the columns are numbered in the
   * order given.
   */
  public static Document definition2report( Document definition, DocumentList columns ) {
    Application application = definition.getApplication();
    Document report = application.createDocument( ReportTemplates.DATASTORE_NAME, ReportTemplates.TEMPLATE_NAME );
    if ( definition.getAccessRights() != null ) {
      report.setAccessRights( definition.getAccessRights() );
    }

    for ( int i = 0; i < definition.size(); i++ ) {
      String field = definition.getName( i );
      if ( ! field.equals( "Id" ) && ! field.equals( "Columns" ) && report.has( field ) ) {
        report.setValue( field, new Value( definition.getValue( i ) ) );
      }
    }
    boolean hasName = definition.has( "Name" ) && ! definition.getValue( "Name" ).isNull()
        && definition.stringValue( "Name" ).trim().length() > 0;
    report.setValue( "Name", new Value( definition.getValue( hasName ? "Name" : "Id" ) ) );

    int index = 0;
    for ( Document column : columns ) {
      if ( column == null ) {
        continue;
      }
      for ( int i = 0; i < column.size(); i++ ) {
        String field = column.getName( i );
        if ( COLUMN_KEYS.contains( field ) ) {
          continue;
        }
        String name = field + "_" + index;
        if ( report.has( name ) ) {
          report.setValue( name, new Value( column.getValue( i ) ) );
        }
        else {
          report.addValue( name, new Value( column.getValue( i ) ), false );
        }
      }
      index++;
    }
    return report;
  }


  @Override
  protected CollectionDocument queryImpl( Query query, QueryIterator iterator ) {
    // Every stored report is converted and its definition and columns are tested against the
    // query. Reports are read without access control; the converted documents carry the report's
    // rights and are checked by the iterator.
    Query reportQuery = Query.create( ReportTemplates.TEMPLATE_NAME );
    reportQuery.setAccessControl( false );
    CollectionDocument reports = application.getDatastore( ReportTemplates.DATASTORE_NAME ).query( reportQuery );

    boolean more = true;
    for ( int d = 0; more && d < reports.getDocumentCount(); d++ ) {
      for ( Document document : report2definition( reports.getDocument( d ), this ) ) {
        if ( query.evaluateDocument( document ) ) {
          more = iterator.iterate( document, query.getAccessControl() );
          if ( ! more ) {
            break;
          }
        }
      }
    }

    if ( iterator instanceof CollectedQueryResult ) {
      if ( query.getSorting() != null ) {
        ( (CollectedQueryResult)iterator ).sort( query.getSorting().getComparator( application ) );
      }
      return ( (CollectedQueryResult)iterator ).getData();
    }
    else {
      return null;
    }
  }


  @Override
  public void loadImpl( Document document ) throws DataNotFoundException {
    Document loaded;
    try {
      loaded = loadImpl( document.getClientId(), new DocumentLink( document ) ).getDocument();
    }
    catch ( AccessException ex ) {
      throw new DataNotFoundException( document );
    }
    document.cloneFrom( loaded, true, false, false );
    document.setChangeState( ChangeState.Saved );
  }


  @Override
  public LoadedDocument loadImpl( String clientId, DocumentLink documentLink ) throws DataNotFoundException, AccessException {
    if ( documentLink.getKeyCount() == 0 ) {
      throw new DataNotFoundException( documentLink );
    }
    Document report = loadReport( clientId, documentLink.getKey( 0 ) );
    if ( report == null ) {
      throw new DataNotFoundException( documentLink );
    }

    List<Document> documents = report2definition( report, this );
    if ( COLUMN_TYPE.equals( documentLink.getDocumentType() ) ) {
      // Columns are found by their row number, the second key.
      if ( documentLink.getKeyCount() > 1 ) {
        for ( int i = 1; i < documents.size(); i++ ) {
          Document column = documents.get( i );
          if ( column.stringValue( "Id" ).equals( documentLink.getKey( 1 ) ) ) {
            return new LoadedDocument( column );
          }
        }
      }
      throw new DataNotFoundException( documentLink );
    }
    return new LoadedDocument( documents.get( 0 ) );
  }


  @Override
  public boolean insertImpl( Document document ) throws DuplicateKeyException, DatastoreException {
    if ( COLUMN_TYPE.equals( document.getType() ) ) {
      return saveColumn( document, false );
    }
    Document report = definition2report( document, getColumns( document ) );
    storeReport( document, report, true );
    // The key follows the name of the stored report.
    document.setValue( "Id", new Value( report.getValue( "Name" ) ) );
    document.setChangeState( ChangeState.Saved );
    return true;
  }


  @Override
  public boolean updateImpl( Document document, Set<String> changedFields ) throws DataNotFoundException, DatastoreException {
    if ( COLUMN_TYPE.equals( document.getType() ) ) {
      return saveColumn( document, false );
    }
    Document report = definition2report( document, getColumns( document ) );
    // A stored definition always writes to the report it was loaded from.
    report.setValue( "Name", new Value( document.getValue( "Id" ) ) );
    if ( loadReport( document.getClientId(), document.stringValue( "Id" ) ) == null ) {
      throw new DataNotFoundException( document );
    }
    storeReport( document, report, false );
    document.setChangeState( ChangeState.Saved );
    return true;
  }


  @Override
  public void deleteImpl( Document document, String archive ) throws DataNotFoundException, DatastoreException {
    if ( COLUMN_TYPE.equals( document.getType() ) ) {
      saveColumn( document, true );
      return;
    }
    Document report = loadReport( document.getClientId(), document.stringValue( "Id" ) );
    if ( report == null ) {
      throw new DataNotFoundException( document );
    }
    try {
      report.delete( archive );
    }
    catch ( ApplicationException | AccessException ex ) {
      throw new DatastoreException( ex );
    }
  }


  /**
   * Writes one column row into the stored report of its ReportId, replacing the row with the same
   * Id, adding it as a new row, or with remove, dropping it. A row bound to its definition
   * document follows that definition's Id; while the definition is not stored yet, the row is
   * written later with it.
   */
  private boolean saveColumn( Document column, boolean remove ) throws DatastoreException {
    String reportName = column.stringValue( "ReportId" );
    DocumentLink definitionLink = column.has( "Report" ) ? column.getValue( "Report" ).documentLinkValue() : null;
    Document boundDefinition = definitionLink != null ? definitionLink.checkDocument() : null;
    if ( boundDefinition != null ) {
      reportName = boundDefinition.getChangeState().isPersistent() ? boundDefinition.stringValue( "Id" ) : null;
    }
    Document stored = loadReport( column.getClientId(), reportName );
    if ( stored != null ) {
      List<Document> documents = report2definition( stored, this );
      Document definition = documents.get( 0 );
      DocumentList columns = new DocumentList();
      boolean found = false;
      for ( int i = 1; i < documents.size(); i++ ) {
        Document other = documents.get( i );
        if ( other.intValue( "Id" ) == column.intValue( "Id" ) ) {
          found = true;
          if ( ! remove ) {
            columns.add( column );
          }
        }
        else {
          columns.add( other );
        }
      }
      if ( ! found && ! remove ) {
        columns.add( Math.max( 0, Math.min( column.intValue( "Id" ), columns.size() ) ), column );
      }
      storeReport( definition, definition2report( definition, columns ), false );
    }
    if ( ! remove ) {
      column.setChangeState( ChangeState.Saved );
    }
    return true;
  }


  /**
   * The column rows of a definition: the documents bound to its Columns links, else loaded from
   * this datastore. Rows that cannot be loaded are left out.
   */
  private DocumentList getColumns( Document definition ) {
    DocumentList columns = new DocumentList();
    for ( Value value : definition.collectionValue( "Columns" ) ) {
      DocumentLink link = value.documentLinkValue();
      if ( link == null ) {
        continue;
      }
      Document column = link.checkDocument();
      if ( column == null ) {
        try {
          column = loadImpl( definition.getClientId(), link ).getDocument();
        }
        catch ( DataNotFoundException | AccessException ex ) {
          application.log( ex );
        }
      }
      if ( column != null ) {
        columns.add( column );
      }
    }
    return columns;
  }


  /**
   * The stored Report of that name, or null if there is none.
   */
  private Document loadReport( String clientId, String name ) {
    if ( name == null || name.trim().length() == 0 ) {
      return null;
    }
    DocumentLink link = new DocumentLink( ReportTemplates.DATASTORE_NAME, ReportTemplates.TEMPLATE_NAME, new Value( name ) );
    try {
      return application.load( clientId, link );
    }
    catch ( DataNotFoundException ex ) {
      return null;
    }
  }


  /**
   * Saves the converted report in the Reports datastore: as a new Report, or over the stored one,
   * whose columns are replaced by the converted ones.
   */
  private void storeReport( Document definition, Document report, boolean insert ) throws DatastoreException {
    Document stored = loadReport( definition.getClientId(), report.stringValue( "Name" ) );
    try {
      if ( stored == null ) {
        report.save( true );
      }
      else if ( insert ) {
        throw new DuplicateKeyException( definition );
      }
      else {
        for ( int i = stored.size() - 1; i >= 0; i-- ) {
          if ( isColumnField( stored.getName( i ) ) ) {
            stored.removeValue( i );
          }
        }
        for ( int i = 0; i < report.size(); i++ ) {
          String field = report.getName( i );
          if ( stored.has( field ) ) {
            stored.setValue( field, new Value( report.getValue( i ) ) );
          }
          else {
            stored.addValue( field, new Value( report.getValue( i ) ), false );
          }
        }
        stored.save( true );
      }
    }
    catch ( ApplicationException ex ) {
      throw new DatastoreException( ex );
    }
  }


  /**
   * Whether a field of a Report is a numbered column field, e.g. FieldName_3.
   */
  private static boolean isColumnField( String field ) {
    int underscore = field.lastIndexOf( '_' );
    if ( underscore <= 0 || underscore == field.length() - 1 ) {
      return false;
    }
    for ( int i = underscore + 1; i < field.length(); i++ ) {
      if ( ! Character.isDigit( field.charAt( i ) ) ) {
        return false;
      }
    }
    return COLUMN_FIELDS.contains( field.substring( 0, underscore ) );
  }


  @Override
  public void checkStructureImpl( boolean addNewFields ) {
    // The data is kept in the Reports datastore, which checks its own structure.
  }


  @Override
  public boolean isInitializedForClient( Client client, boolean forLogin ) {
    return true;
  }


  @Override
  public void initialize( Client client, Client template, MemoryLog log ) {
    // Nothing to set up: a client's definitions are its reports.
  }


  @Override
  public void deleteClientData( Client client ) {
    // The reports are deleted with the Reports datastore.
  }


  @Override
  public Datastore newInstance() {
    return new ReportDefinitionDatastore( application, getConfig(), getDocumentPoolConfig() );
  }


  @Override
  @Deprecated
  public void setDefinition( Document def ) {
    // The configuration is fixed (ReportDefinitionDatastoreConfiguration); a definition document
    // has nothing to set here.
  }


  /**
   * The templates ReportDefinition and ReportDefinitionColumn. ReportDefinition has the fields of
   * a Report, opened by the ReportDesignerView, with the key Id instead of Name and the column
   * rows in Columns.
   */
  private static class DefinitionTemplates extends TemplateFactory {

    DefinitionTemplates( String datastoreName ) {
      super( datastoreName );
    }


    @Override
    public Collection<DocumentTemplate> create() {
      Collection<DocumentTemplate> templates = new ArrayList<>();

      Document definition = null;
      for ( DocumentTemplate template : new ReportTemplates().create() ) {
        if ( ReportTemplates.TEMPLATE_NAME.equals( template.getType() ) ) {
          definition = new Document( ( (DocumentBasedTemplate)template ).getDocument(), true, false );
        }
      }
      definition.setType( DEFINITION_TYPE );
      definition.setProperty( "DefaultView", new Value( "java:" + ReportDesignerView.class.getName() ) );
      // The Report's own events run when the converted Report is saved in the Reports datastore.
      for ( String property : new String[] { "DynamicFieldCount", "BeforeInsert", "BeforeUpdate", "AfterUpdate",
          "AfterInsert", "AfterDelete", "ValidityChecking", "AfterToolbarAction", "AfterReload" } ) {
        definition.removeProperty( property );
      }

      // Name is no key here; Id holds the name of the stored report.
      definition.removeValue( "Name" );
      definition.addValue( "Id", new Value( (byte)0 ), true );
      definition.setProperty( "Id", "Visible", false );
      definition.addValue( "Name", new Value( (byte)0 ), false );
      definition.setProperty( "Name", "Descriptive", true );
      definition.setProperty( "Name", "Tab", "Common" );
      definition.setProperty( "Name", "CharacterCounter", false );

      definition.addValue( "Columns", new Value( (byte)7 ), false );
      definition.setProperty( "Columns", "AllowedDocumentType", datastoreName + "." + COLUMN_TYPE );
      definition.setProperty( "Columns", "Tab", "Common" );

      // Designer settings, kept in the user's preferences and not stored with the report.
      for ( String flag : new String[] { "ShowData", "ShowDiagram", "ShowFormat", "ShowFigure", "ShowImport" } ) {
        definition.addValue( flag, new Value( false ), false, false );
        definition.setProperty( flag, "Tab", "Common" );
      }
      definition.setProperty( "ShowImport", "VisibleCondition", "UseReportImport" );

      templates.add( new DocumentBasedTemplate( definition, datastoreName, true ) );

      Document column = new Document( Server.getServer() );
      column.setType( COLUMN_TYPE );
      column.addValue( "ReportId", new Value( (byte)0 ), true );
      column.addValue( "Id", new Value( (byte)1 ), true );
      column.addValue( "Report", new Value( (byte)8 ), false );
      column.setProperty( "Report", "AllowedDocumentType", datastoreName + "." + DEFINITION_TYPE );
      column.setProperty( "ReportId", "Visible", false );
      column.setProperty( "Id", "Visible", false );
      column.setProperty( "Report", "Visible", false );

      column.addValue( "FieldName", new Value( (byte)0 ), false );
      column.addValue( "Formula", new Value( (byte)0 ), false );
      column.addValue( "Aggregate", new Value( (byte)0 ), false );
      column.addValue( "Group", new Value( false ), false );
      column.addValue( "PageBreak", new Value( false ), false );
      column.addValue( "Visible", new Value( true ), false );
      column.addValue( "SortKey", new Value( (byte)0 ), false );
      column.addValue( "Asc", new Value( true ), false );
      column.addValue( "ChartData", new Value( (byte)0 ), false );
      column.addValue( "Caption", new Value( (byte)0 ), false );
      column.addValue( "NumberFormat", new Value( (byte)0 ), false );
      column.addValue( "ColumnWidth", new Value( (byte)2 ), false );
      column.addValue( "ColumnWidthPixel", new Value( (byte)2 ), false );
      column.addValue( "PeriodicColumnMode", new Value( (byte)0 ), false );
      column.addValue( "Flat", new Value( false ), false );
      column.addValue( "IsImported", new Value( false ), false );
      column.addValue( "ImportKey", new Value( false ), false );
      column.addValue( "LookupField", new Value( (byte)0 ), false );
      column.addValue( "ImportColumn", new Value( (byte)0 ), false );
      column.addValue( "Mapping", new Value( (byte)7 ), false );
      column.addValue( "DefaultValue", new Value( (byte)0 ), false );
      column.addValue( "Pattern", new Value( (byte)0 ), false );
      column.addValue( "AutoTranslate", new Value( true ), false );
      column.addValue( "ValueBasedFormat", new Value( (byte)0 ), false );
      column.addValue( "FormulaIsValidAndInternalized", new Value( false ), false );
      column.addValue( "ColumnId", new Value( (byte)0 ), false );

      // The available fields are filled in by the designer under this collection name.
      column.setProperty( "FieldName", "Collection", "ReportDesignerFieldNames" );
      column.setProperty( "Aggregate", "Collection", ReportDesignerAggregations.COLLECTION_NAME );
      column.setProperty( "Aggregate", "CaptionsCategory", "Value.ReportDesigner_Aggregations" );
      column.setProperty( "ChartData", "Collection", ReportDesignerChartData.COLLECTION_NAME );
      column.setProperty( "ChartData", "CaptionsCategory", "Value.ChartData" );
      column.setProperty( "PeriodicColumnMode", "Collection", "PeriodicColumnMode" );
      column.setProperty( "PeriodicColumnMode", "CaptionsCategory", "Value.PeriodicColumnMode" );
      column.setProperty( "Mapping", "CopyToDuplicate", true );
      column.setProperty( "ValueBasedFormat", "Visible", false );
      column.setProperty( "FormulaIsValidAndInternalized", "Visible", false );
      column.setProperty( "ColumnId", "Visible", false );

      templates.add( new DocumentBasedTemplate( column, datastoreName, true ) );

      return templates;
    }
  }
}
