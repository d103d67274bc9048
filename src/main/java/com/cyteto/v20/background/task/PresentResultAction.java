/*
 * Action that presents a user task's result and can be unlinked from, and relinked to, a session.
 */
package com.cyteto.v20.background.task;

import com.cyteto.v20.action.Action;
import com.cyteto.v20.application.Application;

public interface PresentResultAction extends Action {
        
    public boolean getRemoveResult();
    
	public void unlink();
	
	public void link( Application application );
    
}
