/*
 * A pluggable source of delegation data that DelegationManager forwards to; each method answers
 * for a single day.
 */
package com.cyteto.v20.access.delegation;

import com.cyteto.v20.access.User;
import com.cyteto.v20.access.UserId;
import com.cyteto.v20.util.time.PureDate;

import java.util.Collection;

public interface DelegationBackend {
    
    public Collection<User> getDelegators ( User delegate, PureDate day );
    
    /**
     * DelegationManager passes forGroupMembers through unchanged.
     */
    public Collection<UserId> getDelegations ( User delegator, PureDate day, boolean forGroupMembers );

    
    /** Returns all delegations that should receive a ballot notification */
    public Collection<UserId> getDelegationsForBallotNotification ( User delegator, PureDate day );
    
    
    
}
