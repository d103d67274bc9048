/*
 * Names three standard mailbox folders: inbox, sent items and drafts.
 */
package com.cyteto.v20.exchange;

public enum DefaultExchangeFolders {
	
	Inbox,
	SentItems,
	Drafts;
	
}
