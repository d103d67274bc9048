package com.cyteto.v20.mail.mail2.persistency;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.mail.mail2.recipient.EMailRecipient;
import com.cyteto.v20.mail.mail2.recipient.EntityBasedExternalRecipient;
import com.cyteto.v20.mail.mail2.recipient.EntityBasedInternalRecipient;
import com.cyteto.v20.mail.mail2.recipient.InternalMailRecipient;

/**
 * Turns the stored address of a recipient (see MailRecipient.getPersistentAddress) back into a
 * recipient: a link to an entity, a user name (internal) or an e-mail address (external).
 */
public class PersistentRecipient implements ServerComponent {

  /**
   * @return the recipient, or null when the address names no known user or no address
   */
  public static MailRecipient create( String clientId, Value address, boolean internal,
      DirectoryService directoryService, AccessManager accessManager ) {

    if ( !Value.notNull( address ) ) {
      return null;
    }

    // type 8 is a document link
    if ( address.getType() == 8 ) {
      MailRecipient recipient = internal ?
          new EntityBasedInternalRecipient( clientId, directoryService, accessManager, address.documentLinkValue() ) :
          new EntityBasedExternalRecipient( directoryService, clientId, address.documentLinkValue() );
      return internal ?
          ( recipient.getUser() == null ? null : recipient ) :
          ( recipient.getEMailAddress() == null ? null : recipient );
    }

    String text = address.stringValue().trim();
    if ( text.isEmpty() ) {
      return null;
    }

    if ( internal ) {
      User user = accessManager.getUserByName( clientId, text );
      return user == null ? null : new InternalMailRecipient( user );
    }
    return text.indexOf( '@' ) > 0 ? new EMailRecipient( text ) : null;

  }

}
