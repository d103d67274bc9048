/*
 * Ordered, growable list backing the WorkflowProperties interface. addField appends even
 * duplicates, get reads by insertion index and throws IndexOutOfBoundsException outside 0 to
 * size-1, and iterator walks the same list.
 */
package com.cyteto.v20.workflow.base;

import com.cyteto.v20.workflow.WorkflowField;
import com.cyteto.v20.workflow.WorkflowProperties;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SimpleWorkflowProperties implements WorkflowProperties {
	
	private List<WorkflowField> fields = new ArrayList<WorkflowField>();

	

	@Override
	public int size() {
		return fields.size();
	}

	
	
	@Override
	public WorkflowField get( int index ) {
		return fields.get( index );
	}
	
	
	@Override
	public void addField( WorkflowField field ) {
		fields.add( field );
	}

	
	
	@Override
	public Iterator<WorkflowField> iterator() {
		return fields.iterator();
	}
	
	
	
	

}
