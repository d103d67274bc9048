package com.cyteto.v20.workflow.osworkflow;

import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.workflow.osworkflow.persistence.DatastoreBasedWorkflowStore;
import com.opensymphony.workflow.FactoryException;
import com.opensymphony.workflow.config.Configuration;
import com.opensymphony.workflow.loader.WorkflowDescriptor;
import com.opensymphony.workflow.spi.WorkflowStore;

import java.net.URL;
import java.util.Collections;
import java.util.Map;

/**
 * The OSWorkflow configuration of the server: descriptors come from the WorkflowRegistry, the
 * store is the DatastoreBasedWorkflowStore. It needs no configuration file.
 */
public class SimpleConfiguration implements Configuration, ServerComponent {

  private final WorkflowRegistry registry;
  private final DatastoreBasedWorkflowStore store;

  public SimpleConfiguration( WorkflowRegistry registry, DatastoreBasedWorkflowStore store ) {
    this.registry = registry;
    this.store = store;
  }

  @Override
  public boolean isInitialized() {
    return true;
  }

  @Override
  public String getPersistence() {
    return DatastoreBasedWorkflowStore.class.getName();
  }

  @Override
  public Map getPersistenceArgs() {
    return Collections.EMPTY_MAP;
  }

  @Override
  public WorkflowDescriptor getWorkflow( String name ) throws FactoryException {
    return registry.getDescriptor( name );
  }

  @Override
  public String[] getWorkflowNames() {
    return registry.getWorkflowNames();
  }

  @Override
  public WorkflowStore getWorkflowStore() {
    return store;
  }

  /**
   * There is no configuration file: descriptors are found by the registry.
   */
  @Override
  public void load( URL url ) {
    registry.reload();
  }

  @Override
  public boolean removeWorkflow( String workflow ) {
    return registry.remove( workflow );
  }

  /**
   * Without replace an existing descriptor of that name is kept and false returned.
   */
  @Override
  public boolean saveWorkflow( String name, WorkflowDescriptor descriptor, boolean replace ) {
    if ( !replace && registry.has( name ) ) {
      return false;
    }
    registry.register( name, descriptor );
    return true;
  }

}
