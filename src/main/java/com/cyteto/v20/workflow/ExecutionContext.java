/*
 * Minimal workflow context: persisted values by key, the context item and a fixed related
 * document.
 */
package com.cyteto.v20.workflow;

import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.document.Value;

public interface ExecutionContext {

    public Value unpersist( String key ) throws com.opensymphony.workflow.WorkflowException;

    public DataItem getContextItem();

    public DataItem getFixedRelatedDocument();

}
