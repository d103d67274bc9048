/*
 * Maps each OSWorkflow store call onto document reads and writes. Documents are created from
 * global templates, looked up by one field equality across all clients, and saved or deleted one
 * at a time. fill copies a step into a document and toStep reads it back; null texts are kept as
 * empty strings and null dates as empty date values. Entries and steps draw ids from the one
 * counter nextId. A property set loads its document when it is built and writes the whole set back
 * on every change.
 */
package com.cyteto.v20.workflow.osworkflow.persistence;

import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreContainer;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.multiclient.impl.AllClients;
import com.cyteto.v20.util.DateTime;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.module.propertyset.memory.MemoryPropertySet;
import com.opensymphony.workflow.StoreException;
import com.opensymphony.workflow.query.WorkflowExpressionQuery;
import com.opensymphony.workflow.query.WorkflowQuery;
import com.opensymphony.workflow.spi.SimpleStep;
import com.opensymphony.workflow.spi.SimpleWorkflowEntry;
import com.opensymphony.workflow.spi.Step;
import com.opensymphony.workflow.spi.WorkflowEntry;
import com.opensymphony.workflow.spi.WorkflowStore;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The OSWorkflow store over the program's datastores: entries and steps are documents
 * "WorkflowEntry", "CurrentStep" and "HistoryStep" of the datastore "Workflow"; the property set
 * of an entry is one document "SimpleValue" with the id "oswf_&lt;entry id&gt;" of the datastore
 * "PropertySet". Entry ids are creation times in milliseconds, unique within the server.
 */
public class DatastoreBasedWorkflowStore implements WorkflowStore, ServerComponent {

  public static final String WORKFLOW_DATASTORE = "Workflow";
  public static final String PROPERTY_SET_DATASTORE = "PropertySet";
  public static final String PROPERTY_SET_PREFIX = "oswf_";

  private final DatastoreContainer datastores;
  /**
   * The last id handed out; nextId keeps each new id above it even when the clock stands still or
   * goes back.
   */
  private long lastId = 0;

  public DatastoreBasedWorkflowStore( DatastoreContainer datastores ) {
    this.datastores = datastores;
  }

  @Override
  public void init( Map props ) {
    // everything is configured by the datastores
  }

  // --- entries -------------------------------------------------------

  @Override
  public WorkflowEntry createEntry( String workflowName ) throws StoreException {
    // The id is stored as text, so every later lookup compares the text of the id.
    long id = nextId();
    Document document = create( WORKFLOW_DATASTORE, "WorkflowEntry" );
    document.setValue( "Id", "" + id );
    document.setValue( "Name", workflowName );
    document.setValue( "State", WorkflowEntry.CREATED );
    save( document );
    // The returned entry is built from the arguments, not read back from the saved document.
    return new SimpleWorkflowEntry( id, workflowName, WorkflowEntry.CREATED );
  }

  @Override
  public WorkflowEntry findEntry( long entryId ) throws StoreException {
    // Only the first match is used, and the entry is rebuilt from its stored name and state.
    Document document = find( WORKFLOW_DATASTORE, "WorkflowEntry", "Id", "" + entryId );
    if ( document == null ) {
      throw new StoreException( "Unknown workflow entry " + entryId );
    }
    return new SimpleWorkflowEntry( entryId, document.stringValue( "Name" ), document.intValue( "State" ) );
  }

  @Override
  public void setEntryState( long entryId, int state ) throws StoreException {
    Document document = find( WORKFLOW_DATASTORE, "WorkflowEntry", "Id", "" + entryId );
    if ( document == null ) {
      throw new StoreException( "Unknown workflow entry " + entryId );
    }
    document.setValue( "State", state );
    save( document );
  }

  /**
   * The ids of all entries of a workflow name, oldest first.
   */
  public List<Long> findEntries( String workflowName ) {
    List<Long> ids = new ArrayList<Long>();
    for ( Document document : findAll( WORKFLOW_DATASTORE, "WorkflowEntry", "Name", workflowName ) ) {
      // Ids are parsed back from their stored text.
      ids.add( Long.valueOf( document.stringValue( "Id" ) ) );
    }
    // Ids grow with creation time, so ascending numeric order puts the oldest entry first.
    java.util.Collections.sort( ids );
    return ids;
  }

  /**
   * Deletes the entry with its current and history steps; the property set stays.
   */
  public void deleteWorfklow( long entryId ) {
    String id = "" + entryId;
    // Steps are deleted before the entry; a failed delete is only logged, so the remaining
    // documents are still removed.
    for ( Document step : findAll( WORKFLOW_DATASTORE, "CurrentStep", "EntryId", id ) ) {
      delete( step );
    }
    for ( Document step : findAll( WORKFLOW_DATASTORE, "HistoryStep", "EntryId", id ) ) {
      delete( step );
    }
    for ( Document entry : findAll( WORKFLOW_DATASTORE, "WorkflowEntry", "Id", id ) ) {
      delete( entry );
    }
  }

  // --- steps ---------------------------------------------------------

  @Override
  public Step createCurrentStep( long entryId, int stepId, String owner, Date startDate, Date dueDate,
      String status, long[] previousIds ) throws StoreException {
    long id = nextId();
    // A new current step has action id 0 and no finish date or caller yet.
    SimpleStep step = new SimpleStep( id, entryId, stepId, 0, owner, startDate, dueDate, null, status,
        previousIds, null );
    Document document = create( WORKFLOW_DATASTORE, "CurrentStep" );
    fill( document, step );
    save( document );
    return step;
  }

  @Override
  public List findCurrentSteps( long entryId ) {
    return findSteps( "CurrentStep", entryId );
  }

  @Override
  public List findHistorySteps( long entryId ) {
    List steps = findSteps( "HistoryStep", entryId );
    // newest first, as OSWorkflow expects
    java.util.Collections.reverse( steps );
    return steps;
  }

  @Override
  public Step markFinished( Step step, int actionId, Date finishDate, String status, String caller )
      throws StoreException {
    // The cast relies on the step being a SimpleStep, as createCurrentStep and toStep build them;
    // any other Step type throws ClassCastException.
    SimpleStep finished = (SimpleStep) step;
    finished.setActionId( actionId );
    finished.setFinishDate( finishDate );
    finished.setStatus( status );
    finished.setCaller( caller );
    // The step object is updated even when no document is found; in that case nothing is saved.
    Document document = find( WORKFLOW_DATASTORE, "CurrentStep", "Id", "" + step.getId() );
    if ( document != null ) {
      fill( document, finished );
      save( document );
    }
    return finished;
  }

  @Override
  public void moveToHistory( Step step ) throws StoreException {
    // The history copy keeps the step's id, and the current document is deleted only after that
    // copy is saved, so a failing save leaves the current step in place.
    Document current = find( WORKFLOW_DATASTORE, "CurrentStep", "Id", "" + step.getId() );
    Document history = create( WORKFLOW_DATASTORE, "HistoryStep" );
    fill( history, step );
    save( history );
    if ( current != null ) {
      delete( current );
    }
  }

  // --- property sets ---------------------------------------------------

  @Override
  public PropertySet getPropertySet( long entryId ) {
    // Each call builds a new set from the stored document; two sets of one entry do not see each
    // other's later changes, and the last write replaces the whole document.
    return new DatastorePropertySet( PROPERTY_SET_PREFIX + entryId );
  }

  // --- queries -------------------------------------------------------

  @Override
  public List query( WorkflowQuery query ) throws StoreException {
    throw new StoreException( "Workflow queries are not supported by the datastore based store" );
  }

  @Override
  public List query( WorkflowExpressionQuery query ) throws StoreException {
    throw new StoreException( "Workflow queries are not supported by the datastore based store" );
  }

  // --- helpers -------------------------------------------------------

  private synchronized long nextId() {
    // With lastId 1000, a clock at 1000 gives 1001 and a clock at 1200 gives 1200.
    long id = System.currentTimeMillis();
    if ( id <= lastId ) {
      id = lastId + 1;
    }
    lastId = id;
    return id;
  }

  /**
   * The document starts from the datastore's global template of that type, so it has all its
   * fields before any value is set.
   */
  private Document create( String datastoreName, String type ) {
    Datastore datastore = datastores.get( datastoreName );
    Document document = Templates.getGlobalTemplate( datastoreName, type ).createNew( datastore.getApplication(), datastore );
    document.setApplication( datastore.getApplication() );
    return document;
  }

  private List<Document> findAll( String datastoreName, String type, String field, String value ) {
    Query query = Query.create( false, type );
    // Lookups see the documents of every client and ignore access rights, so results do not depend
    // on the user running the action.
    query.setClientAccess( AllClients.ALL_CLIENTS );
    query.setAccessControl( false );
    query.add( Query.exp( field, "=", new Value( value ) ) );
    List<Document> result = new ArrayList<Document>();
    // Results are copied into a list the caller owns; findSteps sorts it and findHistorySteps
    // reverses it.
    for ( Document document : datastores.get( datastoreName ).query( query ) ) {
      result.add( document );
    }
    return result;
  }

  private Document find( String datastoreName, String type, String field, String value ) {
    List<Document> documents = findAll( datastoreName, type, field, value );
    // With several matches the first in query order wins; with none the result is null.
    return documents.isEmpty() ? null : documents.get( 0 );
  }

  private void save( Document document ) throws StoreException {
    try {
      document.save( true );
    }
    catch ( Exception ex ) {
      // Save failures become StoreException, the exception the engine's store interface declares.
      throw new StoreException( "Cannot store workflow document " + document.getType(), ex );
    }
  }

  private void delete( Document document ) {
    try {
      // Failures are logged and swallowed, so the caller goes on as if the document were gone.
      document.getDatastore().delete( document, "Shredder" );
    }
    catch ( Exception ex ) {
      document.getApplication().log( ex, "Cannot delete workflow document " + document.getType() );
    }
  }

  private List findSteps( String type, long entryId ) {
    List<Step> steps = new ArrayList<Step>();
    for ( Document document : findAll( WORKFLOW_DATASTORE, type, "EntryId", "" + entryId ) ) {
      steps.add( toStep( document ) );
    }
    // Sorting by id, which grows with creation, puts the oldest step first.
    java.util.Collections.sort( steps, ( a, b ) -> Long.compare( a.getId(), b.getId() ) );
    return steps;
  }

  private void fill( Document document, Step step ) {
    document.setValue( "Id", "" + step.getId() );
    document.setValue( "EntryId", "" + step.getEntryId() );
    document.setValue( "StepId", step.getStepId() );
    document.setValue( "ActionId", step.getActionId() );
    // Null owner, status and caller are saved as empty text, and toStep turns empty text back into
    // null.
    document.setValue( "Owner", step.getOwner() == null ? "" : step.getOwner() );
    setDate( document, "StartDate", step.getStartDate() );
    setDate( document, "DueDate", step.getDueDate() );
    setDate( document, "FinishDate", step.getFinishDate() );
    document.setValue( "Status", step.getStatus() == null ? "" : step.getStatus() );
    document.setValue( "Caller", step.getCaller() == null ? "" : step.getCaller() );
    StringBuilder previous = new StringBuilder();
    long[] previousIds = step.getPreviousStepIds();
    // Previous ids are joined with commas, so {5, 7} becomes "5,7"; a null or empty array gives
    // "".
    for ( int i = 0; previousIds != null && i < previousIds.length; i++ ) {
      previous.append( i > 0 ? "," : "" ).append( previousIds[i] );
    }
    document.setValue( "PreviousIds", previous.toString() );
  }

  private void setDate( Document document, String field, Date date ) {
    if ( date == null ) {
      // A null date is stored as a Value built from the code byte alone, with no date; getDate
      // gives null when the stored value isNull.
      document.setValue( field, new Value( (byte) 5 ) );
    }
    else {
      document.setValue( field, new DateTime( date ) );
    }
  }

  private Date getDate( Document document, String field ) {
    Value value = document.getValue( field );
    // A field whose value is null yields null; any other is turned into a java.util.Date.
    return value.isNull() ? null : value.dateTimeValue().getTime();
  }

  private Step toStep( Document document ) {
    String previous = document.stringValue( "PreviousIds" );
    long[] previousIds = new long[0];
    // A missing or empty list yields an empty array, never null; "5,7" gives {5, 7}.
    if ( previous != null && previous.length() > 0 ) {
      String[] parts = previous.split( "," );
      previousIds = new long[parts.length];
      for ( int i = 0; i < parts.length; i++ ) {
        previousIds[i] = Long.parseLong( parts[i] );
      }
    }
    String owner = document.stringValue( "Owner" );
    String status = document.stringValue( "Status" );
    String caller = document.stringValue( "Caller" );
    return new SimpleStep(
        Long.parseLong( document.stringValue( "Id" ) ),
        Long.parseLong( document.stringValue( "EntryId" ) ),
        document.intValue( "StepId" ),
        document.intValue( "ActionId" ),
        owner == null || owner.length() == 0 ? null : owner,
        getDate( document, "StartDate" ),
        getDate( document, "DueDate" ),
        getDate( document, "FinishDate" ),
        status == null || status.length() == 0 ? null : status,
        previousIds,
        caller == null || caller.length() == 0 ? null : caller );
  }


  /**
   * A property set kept in one "SimpleValue" document: its field "Value" holds the properties in
   * java.util.Properties form. Every change is written at once; values are kept as strings.
   */
  private class DatastorePropertySet extends MemoryPropertySet {

    private final String id;
    /**
     * True while the constructor copies the stored properties in, so setImpl does not write each
     * one back.
     */
    private boolean loading;

    DatastorePropertySet( String id ) {
      this.id = id;
      Document document = find( PROPERTY_SET_DATASTORE, "SimpleValue", "Id", id );
      if ( document != null ) {
        Properties properties = new Properties();
        try {
          // A read error is only logged, and the set starts with whatever was read before it.
          properties.load( new StringReader( document.stringValue( "Value" ) ) );
        }
        catch ( IOException ex ) {
          document.getApplication().log( ex, "Cannot read property set " + id );
        }
        loading = true;
        for ( String key : properties.stringPropertyNames() ) {
          // Every value is loaded back as a string, whatever type it had when it was set.
          setString( key, properties.getProperty( key ) );
        }
        loading = false;
      }
    }

    @Override
    protected synchronized void setImpl( int type, String key, Object value ) {
      super.setImpl( type, key, value );
      if ( !loading ) {
        // Each change rewrites the whole document, so ten changes mean ten saves.
        write();
      }
    }

    @Override
    public synchronized void remove( String key ) {
      super.remove( key );
      write();
    }

    private void write() {
      Properties properties = new Properties();
      for ( Iterator i = getKeys().iterator(); i.hasNext(); ) {
        String key = (String) i.next();
        Object value = getMap().get( key );
        // Null values are stored as empty text; all others are stored as getString returns them.
        properties.setProperty( key, value == null ? "" : "" + getString( key ) );
      }
      Document document = find( PROPERTY_SET_DATASTORE, "SimpleValue", "Id", id );
      try {
        // An empty set deletes its document rather than saving an empty one, so a later load
        // starts with no properties.
        if ( properties.isEmpty() ) {
          if ( document != null ) {
            delete( document );
          }
          return;
        }
        if ( document == null ) {
          document = create( PROPERTY_SET_DATASTORE, "SimpleValue" );
          document.setValue( "Id", id );
        }
        StringWriter text = new StringWriter();
        // Properties.store escapes keys and values, so Properties.load in the constructor reads
        // them back unchanged.
        properties.store( text, null );
        document.setValue( "Value", text.toString() );
        save( document );
      }
      catch ( Exception ex ) {
        throw new IllegalStateException( "Cannot store property set " + id, ex );
      }
    }
  }

}
