/*
 * Caches workflow descriptors by name. getDescriptor loads a missing one from the descriptor
 * folder, falls back to the standard file and keeps the result; register, remove and reload change
 * the cache directly. Every method synchronizes on the registry, so a load and a cache change
 * never interleave. getWorkflowNames lists only names already loaded or registered, not the files
 * in the folder.
 */
package com.cyteto.v20.workflow.osworkflow;

import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.components.ServerComponent;
import com.opensymphony.workflow.FactoryException;
import com.opensymphony.workflow.loader.WorkflowDescriptor;
import com.opensymphony.workflow.loader.WorkflowLoader;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

/**
 * The OSWorkflow descriptors of the server, by workflow name. A descriptor is read on first use
 * from "config/workflow/descriptors/&lt;name&gt;.xml"; workflows without a file of their own use
 * "standard.xml" of that folder, the ballot workflow built from a WorkflowConfig.
 */
public class WorkflowRegistry implements ServerComponent {

  public static final String DESCRIPTOR_DIRECTORY = "config/workflow/descriptors";
  public static final String STANDARD_DESCRIPTOR = "standard";

  /**
   * A TreeMap keeps the names sorted, so getWorkflowNames returns them in alphabetical order.
   */
  private final Map<String, WorkflowDescriptor> descriptors = new TreeMap<String, WorkflowDescriptor>();

  public synchronized WorkflowDescriptor getDescriptor( String workflowName ) throws FactoryException {
    WorkflowDescriptor descriptor = descriptors.get( workflowName );
    if ( descriptor == null ) {
      File directory = new File( Fullname.fullname( DESCRIPTOR_DIRECTORY ) );
      File file = new File( directory, workflowName + ".xml" );
      // For example, a name "Approval" with no "Approval.xml" loads "standard.xml", and the result
      // is still cached under "Approval".
      if ( !file.exists() ) {
        file = new File( directory, STANDARD_DESCRIPTOR + ".xml" );
      }
      try {
        descriptor = WorkflowLoader.load( file.toURI().toURL() );
      }
      catch ( Exception ex ) {
        // Nothing is cached on failure, so the next call reads the file again.
        throw new FactoryException( "Cannot load workflow descriptor '" + file + "' for '" + workflowName + "'", ex );
      }
      descriptors.put( workflowName, descriptor );
    }
    return descriptor;
  }

  public synchronized String[] getWorkflowNames() {
    return descriptors.keySet().toArray( new String[0] );
  }

  public synchronized void register( String workflowName, WorkflowDescriptor descriptor ) {
    descriptors.put( workflowName, descriptor );
  }

  public synchronized boolean has( String workflowName ) {
    return descriptors.containsKey( workflowName );
  }

  public synchronized boolean remove( String workflowName ) {
    return descriptors.remove( workflowName ) != null;
  }

  @Override
  public synchronized void reload() {
    // This also drops descriptors added by register; files are read again on their next use.
    descriptors.clear();
  }

}
