/*
 * Contract for a store of report definitions: it lists definition names, optionally filtered by a
 * short type name, and marks entries dirty by type, collection and element.
 */
package com.cyteto.v20.report.container;

import com.cyteto.v20.application.Application;

import java.util.Collection;

/**
 * The class containing report definitions.
 * 
 *
 */
public interface ReportContainer {


	public Collection<String> getNames( Application application );
	public Collection<String> getNames( Application application, String typeShort );
	
	public void markDirty( String typeShort, String collectionName, String element, boolean newState );


}
