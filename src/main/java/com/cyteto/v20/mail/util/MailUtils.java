package com.cyteto.v20.mail.util;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.mail.BsmMailer;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.mail.mail2.persistency.PersistentMail;
import com.cyteto.v20.mail.mail2.recipient.InternalMailRecipient;

import java.util.Collections;
import java.util.List;

/**
 * Helpers for mails: the current user as recipient, text preparation, and reading and deleting
 * stored mails by id.
 */
public class MailUtils {

  /**
   * Marks text meant only for e-mails; in the mailer it is dropped up to the end of its line.
   */
  private static final String EMAIL_ONLY = "$eml$";


  /**
   * @return the user of the session as (internal) recipient, e.g. as sender
   */
  public static MailRecipient getRecipient( Application application ) {
    return new InternalMailRecipient( application.getUser() );
  }


  /**
   * For an e-mail the "$eml$" markers are removed and the marked text kept; otherwise each marker
   * and the rest of its line are removed. E.g. "a\n$eml$<br>\nb" gives "a\n<br>\nb" for e-mail and
   * "a\n\nb" otherwise.
   */
  public static String prepareText( String text, boolean email ) {
    if ( text == null ) {
      return null;
    }
    if ( email ) {
      return text.replace( EMAIL_ONLY, "" );
    }
    StringBuilder result = new StringBuilder();
    int start = 0;
    int marker;
    while ( ( marker = text.indexOf( EMAIL_ONLY, start ) ) >= 0 ) {
      result.append( text, start, marker );
      int lineEnd = text.indexOf( '\n', marker );
      start = lineEnd < 0 ? text.length() : lineEnd;
    }
    result.append( text.substring( start ) );
    return result.toString();
  }


  /**
   * Deletes a stored mail with its attachments. Errors are logged.
   */
  public static void delete( Application application, String mailId ) {
    delete( application, Collections.singletonList( mailId ) );
  }


  /**
   * Deletes stored mails with their attachments. Errors are logged, and the others are still
   * deleted.
   */
  public static void delete( Application application, List<String> mailIds ) {
    BsmMailer mailer = application.getComponentOfType( BsmMailer.class );
    for ( String mailId : mailIds ) {
      try {
        PersistentMail mail = mailer.getMail( application, mailId );
        mail.delete( null );
        mailer.wasDeleted( application, mail );
      } catch ( Exception ex ) {
        application.log( ex );
      }
    }
  }


  /**
   * Sets the read flag of stored mails.
   */
  public static void markRead( Application application, List<String> mailIds, boolean read ) throws Exception {
    BsmMailer mailer = application.getComponentOfType( BsmMailer.class );
    for ( String mailId : mailIds ) {
      PersistentMail mail = mailer.getMail( application, mailId );
      if ( mail.getRead() != read ) {
        mail.setRead( read );
        mail.save();
        mailer.wasSaved( application, mail );
      }
    }
  }

}
