/*
 * Defines a named, typed source of entries that can load entries between two dates and report the
 * earliest overdue date. It also declares whether it supports creating new entries and
 * auto-closing.
 */
package com.cyteto.v20.intro.consolidate;

import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.util.DateTime;

import java.util.Date;
import java.util.List;

public interface ConsolidatePlugin extends ExtendedActionListener {

	
	public String getName();
	
	
	public String getType();
	
	
	public List<ConsolidateEntry> loadEntries( Date earliest, Date latest, boolean view );
	
	
	public Date findEarliestOverdue();
	
	
	public boolean getSupportsNewEntry();
	
	
	public void createNew( DateTime date, String subject );
	
	
	public boolean getSupportsAutoClose();
	
		
}
