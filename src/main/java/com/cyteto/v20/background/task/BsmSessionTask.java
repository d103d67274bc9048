/*
 * Base for serializable background tasks that rebuild a user session from a client id and a user
 * id when they run. call creates the session, starts a transaction named after the task class,
 * lets the subclass link its state to the session, runs callImpl, and ends the transaction even if
 * linking or callImpl throws. Profiling is enabled on the session only when the flag was set
 * before call.
 */
package com.cyteto.v20.background.task;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.UserApplication;

/**
 * <p>
 * A background task which provides an {@link Application} instance centrally.
 * The constructor accepts information to create the {@link Application} 
 * instance, e.g. by {@link #createSession()}.
 * </p>
 */
public abstract class BsmSessionTask<R> extends BsmTask<R> {

    private static final long serialVersionUID = 1L;
    
    private String clientId;
    
    private int userId;    
    
    @Override
    public R call() throws Exception {
        // Created before the try, so a failed user lookup or session build ends no transaction.
        Application application = createSession();
        // For a subclass named ExportTask, the transaction is named "Task ExportTask".
        application.startTransaction( "Task " + getClass().getSimpleName() );
        try {
        	
        	// Runs after the transaction has started, so the subclass can attach its objects to
        	// the live session. unlink is not called on this path.
        	link( application );
            
        	return callImpl( application );
        	
        } finally {
            application.endTransaction();
        }                
    }
    
    public abstract R callImpl( Application application ) throws Exception;

    public BsmSessionTask( String clientId, int userId ) {
        this.clientId = clientId;
        this.userId = userId;
    }
    
    protected Application createSession() {
        AccessManager accessManager = AccessManager.getInstance();
        User user = accessManager.getUserById( clientId, userId );
        Application application = new UserApplication( 
                user );
        application.logWarn( 
                "Session task started: " + describe().toString( application ) );
        
        if( useProfiler ) {
        	application.transactionProfiling = true;
        }
        return application;
    }
    
    
    /**
     * Checked only inside createSession, so changing it after call has begun has no effect on that
     * run.
     */
    private boolean useProfiler = false;
    
    
    public boolean getUseProfiler() {
    	return useProfiler;
    }
    
    
    public void setUseProfiler( boolean useProfiler ) {
    	this.useProfiler = useProfiler;
    }

	
	public abstract void unlink();
	
	
	public abstract void link( Application application );
}
