/*
 * Wraps failures from building or sending mail into the application's own exception type. When
 * built from a JavaMail MessagingException, it also carries a localized message that names the
 * kind of mail failure and includes the exception's own text.
 */
package com.cyteto.v20.util;

import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.locale.LocalizedString;

import javax.mail.AuthenticationFailedException;
import javax.mail.FolderClosedException;
import javax.mail.FolderNotFoundException;
import javax.mail.IllegalWriteException;
import javax.mail.MessageRemovedException;
import javax.mail.MessagingException;
import javax.mail.MethodNotSupportedException;
import javax.mail.NoSuchProviderException;
import javax.mail.SendFailedException;
import javax.mail.StoreClosedException;
import javax.mail.internet.ParseException;
import javax.mail.search.SearchException;

public class EMailException extends BsmException {

	private static final long serialVersionUID = 1L;

	/**
	 * The translated message is stored in the inherited localizedMessage field, which takes the
	 * place of any message set by the superclass.
	 */
	public EMailException(MessagingException ex) {
		super(ex);
		this.localizedMessage = translate(ex);
	}

	/**
	 * Plain exceptions get no mail-specific translation.
	 */
	public EMailException(Exception ex) {
		super(ex);
	}

	/**
	 * The caller's message is used as given and is not translated.
	 */
	public EMailException(MessagingException ex, LocalizedString message) {
		super(ex, message);
	}


	/**
	 * The subclass checks run in order and the first match wins, and any other MessagingException
	 * gets the unspecified text. The exception message fills the $0 slot. Example: an
	 * AuthenticationFailedException with message "535" gives "MailServer: Authentication failed
	 * ($0)" with the argument "535".
	 */
	private LocalizedString translate(MessagingException ex) {
		if (ex instanceof AuthenticationFailedException) {
			return new LocalizedString("Mail", "MailServer: Authentication failed ($0)", ex.getMessage());
		}
		if (ex instanceof FolderClosedException) {
			return new LocalizedString("Mail", "MailServer: Folder closed ($0)", ex.getMessage());
		}
		if (ex instanceof FolderNotFoundException) {
			return new LocalizedString("Mail", "MailServer: Folder not found ($0)", ex.getMessage());
		}
		if (ex instanceof IllegalWriteException) {
			return new LocalizedString("Mail", "MailServer: Illegal write ($0)", ex.getMessage());
		}
		if (ex instanceof MessageRemovedException) {
			return new LocalizedString("Mail", "MailServer: Message removed ($0)", ex.getMessage());
		}
		if (ex instanceof MethodNotSupportedException) {
			return new LocalizedString("Mail", "MailServer: Method not supported ($0)", ex.getMessage());
		}
		if (ex instanceof NoSuchProviderException) {
			return new LocalizedString("Mail", "MailServer: No such provider ($0)", ex.getMessage());
		}
		if (ex instanceof ParseException) {
			return new LocalizedString("Mail", "MailServer: Parse exception ($0)", ex.getMessage());
		}
		if (ex instanceof SearchException) {
			return new LocalizedString("Mail", "MailServer: Search exception ($0)", ex.getMessage());
		}
		if (ex instanceof SendFailedException) {
			return new LocalizedString("Mail", "MailServer: Send failed ($0)", ex.getMessage());
		}
		if (ex instanceof StoreClosedException) {
			return new LocalizedString("Mail", "MailServer: Store closed ($0)", ex.getMessage());
		}
		return new LocalizedString("Mail", "MailServer: Unspecified error ($0)", ex.getMessage());
	}


}
