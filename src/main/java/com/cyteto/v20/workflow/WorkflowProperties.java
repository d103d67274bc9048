/*
 * An indexed, iterable list of WorkflowField entries that can grow through addField.
 */
package com.cyteto.v20.workflow;

public interface WorkflowProperties extends Iterable<WorkflowField> {

	public int size();

	public WorkflowField get(int i);

	public void addField(WorkflowField field);
	
}
