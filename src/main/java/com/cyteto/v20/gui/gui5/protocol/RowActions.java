package com.cyteto.v20.gui.gui5.protocol;

import java.util.ArrayList;
import java.util.List;

/**
 * Row entry that the client sees as xtype "actions", holding its actions in order.
 */
public class RowActions {

	// JSON properties: Make sure they are never renamed.
	public String xtype = "actions";
	public List<Action> actions = new ArrayList<>();
	
	
	public void addAction( Action actionJson ) {
		actions.add( actionJson );
	}
	
}
