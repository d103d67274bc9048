/*
 * Base for background work that runs in an application session for one user. call creates the
 * session from a factory, starts a transaction, passes the session to the subclass's perform, and
 * ends the transaction whenever a session was created. The factory is a static field shared by all
 * tasks and is built lazily unless set beforehand.
 */
package com.cyteto.v20.background.concurrent;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.components.impl.ApplicationFactory;
import com.cyteto.v20.application.components.impl.StandardApplicationFactory;

import java.util.concurrent.Callable;

public abstract class FutureTask<T> implements Callable<T> {

	private User user;
	
	private static ApplicationFactory applicationFactory;
        
    public FutureTask( User user ) {
    	this.user = user;
    }
    
    @Override
    public T call() throws Exception {
    	
    	Application application = null;
    	try {
        	application = getApplicationFactory().create( user );
    		application.startTransaction();
        	return perform( application );    		
    	} catch( Exception ex ) {
    		BsmLogger.log( ex );
    		return null;
    	} finally {
    		// If the factory itself throws, no session exists and there is nothing to end.
    		if( application != null ) {
    			application.endTransaction();
    		}
    	}
    }

    private ApplicationFactory getApplicationFactory() {
    	if( applicationFactory == null ) {
    		applicationFactory = new StandardApplicationFactory();
    	}
    	return applicationFactory;
    }
    
    /**
     * Writes the static field, so the factory changes for every FutureTask, not just this one.
     */
    public void setApplicationFactory( ApplicationFactory applicationFactory ) {
    	FutureTask.applicationFactory = applicationFactory;
    }
        
    public abstract T perform( Application application );
    
}
