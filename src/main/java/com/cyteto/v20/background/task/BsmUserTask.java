/*
 * Narrows a session task to one whose result is an action that presents the outcome, and requires
 * each task to name an icon.
 */
package com.cyteto.v20.background.task;

import com.cyteto.v20.application.Application;

public abstract class BsmUserTask extends BsmSessionTask<PresentResultAction> {

    private static final long serialVersionUID = 1L;

    @Override
    public abstract PresentResultAction callImpl( Application application )
            throws Exception;
    
    public abstract String getIcon();    
    
    public BsmUserTask( String clientId, int userId ) {
        super( clientId, userId );
    }

}
