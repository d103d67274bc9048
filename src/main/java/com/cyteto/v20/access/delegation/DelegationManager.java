/*
 * A server component that answers delegation queries by forwarding them to a DelegationBackend set
 * at run time. Until a backend is set, every query returns an empty list, so callers need not
 * check for null. The shared instance is found through the server's component registry.
 */
package com.cyteto.v20.access.delegation;

import com.cyteto.v20.access.User;
import com.cyteto.v20.access.UserId;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.util.time.PureDate;

import java.util.Collection;
import java.util.Collections;

public class DelegationManager implements ServerComponent {
    
    private DelegationBackend backend;

    
    
    public void setDelegationBackend ( DelegationBackend backend ) {
        this.backend = backend;
    }
    

    
    
    


    /** Returns all users that have delegated rights for the specified day to the specified delegate */ 
    public Collection<User> getDelegators ( User delegate, PureDate day ) {
        // Unlike the two methods below, this one passes a null delegate on to the backend.
        if ( backend == null ) return Collections.emptyList ();
        return backend.getDelegators ( delegate, day );
    }





    /** Returns all users to which the specified user has delegated rights for the specified day */ 
    public Collection<UserId> getDelegations(
            User delegator, 
            PureDate day, 
            boolean forGroupMembers ) {
        
        // A null delegator short-circuits to an empty, immutable list.
        if ( backend == null || delegator == null ) return Collections.emptyList ();
        
        return backend.getDelegations ( delegator, day, forGroupMembers );
        
    }


    
    public Collection<UserId> getDelegationsForBallotNotification (
            User delegator, 
            PureDate day ) {
        
        if ( backend == null || delegator == null ) return Collections.emptyList ();
        
        return backend.getDelegationsForBallotNotification ( delegator, day );
        
    }
    

    

    
    @Override
    public void reload () {        
    }


    
    
    public static DelegationManager getInstance () {
        // Returns whatever DelegationManager the running server has registered rather than
        // creating a new one.
        return Server.getServer ().getComponentOfType ( DelegationManager.class );
    }
    
}
