/*
 * Serves the server's workflows from three collaborators handed in at construction: the datastores
 * for reading configurations, the engine configuration, and the store that maps instance ids to
 * workflow names and property sets. A lookup by instance id parses the id, asks the store for the
 * instance's workflow name, and then resolves the class by that name. Classes are built once per
 * name and cached in a map. The synchronized methods guard that map, and reload empties it so the
 * next lookups rebuild classes from the current configurations. Factories and instance lists are
 * built anew on each call, one per configuration found in the datastore.
 */
package com.cyteto.v20.workflow;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.datastore.DatastoreContainer;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.workflow.base.DefaultWorkflowClass;
import com.cyteto.v20.workflow.base.WorkflowConfigDatastoreConfiguration;
import com.cyteto.v20.workflow.osworkflow.SimpleConfiguration;
import com.cyteto.v20.workflow.osworkflow.persistence.DatastoreBasedWorkflowStore;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.StoreException;
import com.opensymphony.workflow.config.Configuration;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The workflows of the server: their configurations (WorkflowConfig), their classes
 * (WorkflowClass, by workflow name or by instance id), their instances and property sets. The
 * class of a workflow is the one its configuration names in "AlternativeWorkflowClassName" (with a
 * constructor (VoterResolver, Application, String workflowName) or a default one), else the
 * DefaultWorkflowClass, which does nothing.
 */
public class WorkflowContainer implements ServerComponent {

  private final DatastoreContainer datastores;
  private final SimpleConfiguration configuration;
  private final DatastoreBasedWorkflowStore store;
  /**
   * Filled lazily by getWorkflowClassByName and emptied by reload; both are synchronized on this
   * container.
   */
  private final Map<String, WorkflowClass> workflowClasses = new HashMap<String, WorkflowClass>();

  public WorkflowContainer( DatastoreContainer datastores, SimpleConfiguration configuration,
      DatastoreBasedWorkflowStore store ) {
    this.datastores = datastores;
    this.configuration = configuration;
    this.store = store;
  }

  /**
   * Yields null instead of failing when no server is running.
   */
  public static WorkflowContainer getInstance() {
    Server server = Server.getServer();
    return server == null ? null : server.getComponentOfType( WorkflowContainer.class );
  }

  public Configuration getConfiguration() {
    return configuration;
  }

  /**
   * The workflow class of an instance; IllegalArgumentException for an unknown instance.
   */
  public WorkflowClass getWorkflowClassById( String workflowId ) {
    // A non-numeric id is not caught here, so its NumberFormatException reaches the caller.
    String name = getWorkflowName( workflowId );
    if ( name == null ) {
      throw new IllegalArgumentException( "Unknown workflow instance '" + workflowId + "'" );
    }
    return getWorkflowClassByName( name );
  }

  public synchronized WorkflowClass getWorkflowClassByName( String workflowName ) {
    // Whatever createWorkflowClass returns is cached, including the DefaultWorkflowClass fallback
    // after a failed load, and it stays until reload.
    WorkflowClass workflowClass = workflowClasses.get( workflowName );
    if ( workflowClass == null ) {
      workflowClass = createWorkflowClass( workflowName );
      workflowClasses.put( workflowName, workflowClass );
    }
    return workflowClass;
  }

  private WorkflowClass createWorkflowClass( String workflowName ) {
    // The server itself serves as the application both for reading the configuration and for the
    // class constructor.
    Application application = Server.getServer();
    WorkflowConfig config = WF.getWorkflowConfig( application, workflowName );
    String className = config == null ? null : config.getAlternativeWorkflowClassName();
    // A missing configuration or a blank or whitespace-only class name selects the default class.
    if ( className == null || className.trim().length() == 0 ) {
      return new DefaultWorkflowClass();
    }
    try {
      // The trimmed name is loaded and initialized through the thread's context class loader, so "
      // a.B " loads a.B.
      Class<?> type = Class.forName( className.trim(), true, Thread.currentThread().getContextClassLoader() );
      try {
        // The three-argument constructor takes precedence, and its resolver is the server's
        // SingletonVoterResolver component.
        Constructor<?> constructor = type.getConstructor( VoterResolver.class, Application.class, String.class );
        VoterResolver voterResolver = application.getComponentOfType( SingletonVoterResolver.class );
        return (WorkflowClass) constructor.newInstance( voterResolver, application, workflowName );
      }
      catch ( NoSuchMethodException ex ) {
        // Only a missing three-argument constructor leads here; any other failure goes to the
        // outer catch.
        return (WorkflowClass) type.newInstance();
      }
    }
    catch ( Exception ex ) {
      // Any failure, such as an unknown class, a failing constructor or a class that is not a
      // WorkflowClass, is logged, and the default class is used instead.
      BsmLogger.logger.error( "Cannot create workflow class '" + className + "' of '" + workflowName + "'", ex );
      return new DefaultWorkflowClass();
    }
  }

  /**
   * The workflow name of an instance, or null for an unknown instance.
   */
  public String getWorkflowName( String workflowId ) {
    try {
      // A StoreException counts as an unknown instance.
      return store.findEntry( Long.parseLong( workflowId ) ).getWorkflowName();
    }
    catch ( StoreException ex ) {
      return null;
    }
  }

  public boolean checkWorkflowStillExisting( String workflowId ) {
    try {
      // Unlike getWorkflowName, this also turns a non-numeric id such as "abc" into false.
      return getWorkflowName( workflowId ) != null;
    }
    catch ( NumberFormatException ex ) {
      return false;
    }
  }

  public PropertySet getPropertySet( String workflowId ) {
    // The id must parse as a long; otherwise NumberFormatException is thrown.
    return store.getPropertySet( Long.parseLong( workflowId ) );
  }

  public WorkflowConfig getWorkflowConfig( String clientId, String workflowName ) {
    WorkflowConfigRealm realm = Server.getServer().getComponentOfType( WorkflowConfigRealm.class );
    // The cast holds because the realm wraps documents of this type as WorkflowConfig.
    return (WorkflowConfig) realm.find( clientId, WorkflowConfigRealmType.WORKFLOW_CONFIG, workflowName );
  }

  /**
   * The configurations of the "WorkflowConfig" datastore.
   */
  public List<WorkflowConfig> getAvailableWorkflowConfigs() {
    List<WorkflowConfig> configs = new ArrayList<WorkflowConfig>();
    WorkflowConfigRealm realm = Server.getServer().getComponentOfType( WorkflowConfigRealm.class );
    // All WorkflowConfig documents are queried with access control switched off, and each call
    // wraps them as new entities.
    Query query = Query.create( false, WorkflowConfigRealmType.WORKFLOW_CONFIG );
    query.setAccessControl( false );
    for ( Document document : datastores.get( WorkflowConfigDatastoreConfiguration.DATASTORE_NAME ).query( query ) ) {
      configs.add( new WorkflowConfig( realm, document ) );
    }
    return configs;
  }

  /**
   * The factory of the named workflow, or null when no configuration has that name.
   */
  public WorkflowFactory getWorkflowFactory( String workflowName ) {
    // workflowName must not be null; each call queries the configurations again and builds a new
    // factory.
    for ( WorkflowConfig config : getAvailableWorkflowConfigs() ) {
      if ( workflowName.equals( config.getName() ) ) {
        return new WorkflowFactory( Server.getServer(), this, configuration, store, workflowName );
      }
    }
    return null;
  }

  /**
   * The instances of all configured workflows.
   */
  public Collection<Workflow> getWorkflowInstances() {
    List<Workflow> instances = new ArrayList<Workflow>();
    for ( WorkflowConfig config : getAvailableWorkflowConfigs() ) {
      // One factory per configuration; their instances are concatenated in the order the
      // configurations are returned.
      instances.addAll( new WorkflowFactory( Server.getServer(), this, configuration, store, config.getName() )
          .getWorkflowInstances() );
    }
    return instances;
  }

  @Override
  public synchronized void reload() {
    // The next lookup rebuilds each class, so a changed AlternativeWorkflowClassName takes effect.
    workflowClasses.clear();
  }

}
