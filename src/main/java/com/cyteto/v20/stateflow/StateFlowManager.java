/*
 * Keeps a lazily built map from document type to its state flows. getFlows queries the datastore
 * on the first call and caches the result, and reload drops the cache so the next call queries
 * again. Both run under the instance lock, so a rebuild and a reload cannot interleave.
 */
package com.cyteto.v20.stateflow;

import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.workflow.base.WorkflowConfigDatastoreConfiguration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The state flows of the server by document type, read on first use from the "StateFlow"
 * documents of the "WorkflowConfig" datastore and read again after reload.
 */
public class StateFlowManager implements ServerComponent {

	private Map<String, List<StateFlow>> flowsByType;


	public static StateFlowManager getInstance() {
		Server server = Server.getServer();
		// Null when there is no server.
		return server == null ? null : server.getComponentOfType( StateFlowManager.class );
	}


	private synchronized Map<String, List<StateFlow>> getFlows() {
		if ( flowsByType == null ) {
			Map<String, List<StateFlow>> flows = new HashMap<String, List<StateFlow>>();
			Query query = Query.create( false, "StateFlow" );
			query.setAccessControl( false );
			for ( Document document : Server.getServer().getDatastore( WorkflowConfigDatastoreConfiguration.DATASTORE_NAME ).query( query ) ) {
				StateFlow flow = new StateFlow( document );
				List<StateFlow> list = flows.get( flow.getDocumentType() );
				if ( list == null ) {
					list = new ArrayList<StateFlow>();
					flows.put( flow.getDocumentType(), list );
				}
				list.add( flow );
			}
			// The map is stored only once fully built; an exception while reading leaves the cache
			// null, so the next call tries again.
			flowsByType = flows;
		}
		return flowsByType;
	}


	public boolean hasStateFlows( Document document ) {
		// True for a type with any flow, even when none allows a change from the document's
		// current state.
		return getFlows().containsKey( document.getType() );
	}


	/**
	 * The changes all flows of the document's type allow from its current state.
	 */
	public Collection<StateChange> getPossibleStateChanges( Document document ) {
		Collection<StateChange> changes = new ArrayList<StateChange>();
		List<StateFlow> flows = getFlows().get( document.getType() );
		if ( flows != null ) {
			for ( StateFlow flow : flows ) {
				// Flows of the same type add up: two flows that each allow a change from the
				// current state give two entries.
				changes.addAll( flow.getPossibleStateChanges( document ) );
			}
		}
		return changes;
	}


	@Override
	public synchronized void reload() {
		flowsByType = null;
	}

}
