package com.cyteto.v20.timedaction.impl;

import com.cyteto.v20.access.User;

import java.util.Collection;

/**
 * Resolves recipient groups of timed actions whose type the core does not know ("Type:Name" in
 * the recipients of a timed action). An application registers an implementation as a component.
 */
public interface TimedActionsRecipientGroups {

  Collection<User> getUsers( String groupType, String groupName );

}
