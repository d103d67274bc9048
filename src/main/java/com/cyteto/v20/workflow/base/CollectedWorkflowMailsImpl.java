/*
 * Deprecated subclass of CollectedWorkflowMails that only forwards the system configuration,
 * directory service, symbolic names and translator to its parent constructor and adds no behaviour
 * of its own.
 */
package com.cyteto.v20.workflow.base;

import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.application.SymbolicNames;
import com.cyteto.v20.application.SystemConfig;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.workflow.CollectedWorkflowMails;

@Deprecated
public class CollectedWorkflowMailsImpl extends CollectedWorkflowMails {
	
	
	public CollectedWorkflowMailsImpl( 
		SystemConfig systemConfig,
		DirectoryService directoryService,
		SymbolicNames symbolicNames,
		Translator translator )
	{
		super( systemConfig, directoryService, symbolicNames, translator );
	}

}
