/*
 * Declares the operations a timed-action plugin registry provides: setting the available actions
 * from an application and a tag string, checking whether a planned action is handled, performing
 * it for one or several mail recipients, resolving recipients, creating configuration documents
 * and collections, and returning the plugin for a planned action.
 */
package com.cyteto.v20.util;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.timedaction.CollectedMails;
import com.cyteto.v20.timedaction.PlannedAction;
import com.cyteto.v20.timedaction.TimedActionPlugin;

/**
 * Abstraction from the actual implementation of TimedActionPlugins.
 */
public interface TimedActionPlugins {

	public void setAvailableActions( Application application, String tags );
	public boolean doesHandle( PlannedAction action );
	/**
	 * Two performAction overloads differ only in taking an array of recipients or a single
	 * recipient.
	 */
	public boolean performAction( Application application,
		PlannedAction action, Document activity,
		MailRecipient[] mailRecipient, CollectedMails collectedMails );
	public boolean performAction( Application application,
		PlannedAction action, Document activity,
		MailRecipient mailRecipient, CollectedMails collectedMails );
	/**
	 * The wantCc and asBcc flags are passed through to the implementation to pick which recipients
	 * to return.
	 */
	public MailRecipient[] getRecipients( Application application,
		PlannedAction plannedAction, Document activity, boolean wantCc, boolean asBcc );
	public Document createConfigurationDocument( Application application, String actionType, String documentType );
	public void createCollections( Application application );
	public TimedActionPlugin getPlugin( PlannedAction prp );

}
