/*
 * Imports the mails of one user's POP3 account into the stored INBOX mails of the application.
 * importPersonalPop3Mail reads the account from the employee document, connects, and hands each
 * server message to store. store fills a PersistentMail from the headers and calls readPart to
 * walk the MIME tree into body text and attachments. A message is flagged deleted only after it
 * was stored, and the folder is closed with expunge, so stored mails leave the account.
 */
package com.cyteto.v20.mail.pop3;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.mail.BsmMailer;
import com.cyteto.v20.mail.mail2.persistency.PersistentMail;
import com.cyteto.v20.mail.mail2.recipient.EMailRecipient;
import com.cyteto.v20.util.DateTime;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;

/**
 * Fetches the mails of a user's personal POP3 account into the user's INBOX. The account is read
 * from the user's employee document: Pop3Server, Pop3Port (optional), Pop3User, Pop3Password and
 * Pop3Ssl (optional). Fetched mails are removed from the POP3 server.
 */
public class POP3 {

  /**
   * @param employee the employee document of the user; its session receives the mails
   * @return the number of mails fetched
   */
  public static int importPersonalPop3Mail( Document employee ) throws MessagingException, IOException {

    // A missing or blank server means there is no account: nothing is contacted and 0 is returned.
    String server = employee.hasValue( "Pop3Server" ) ? employee.stringValue( "Pop3Server" ) : null;
    if ( server == null || server.trim().isEmpty() ) {
      return 0;
    }
    boolean ssl = employee.hasValue( "Pop3Ssl" ) && employee.booleanValue( "Pop3Ssl" );
    // -1 lets JavaMail use the default port of the protocol, 110 for pop3 and 995 for pop3s.
    int port = employee.hasValue( "Pop3Port" ) ? employee.intValue( "Pop3Port" ) : -1;
    String protocol = ssl ? "pop3s" : "pop3";

    Application application = employee.getApplication();
    Session session = Session.getInstance( new Properties() );
    Store store = session.getStore( protocol );
    store.connect( server.trim(), port, employee.stringValue( "Pop3User" ), employee.stringValue( "Pop3Password" ) );
    int count = 0;
    try {
      Folder inbox = store.getFolder( "INBOX" );
      inbox.open( Folder.READ_WRITE );
      try {
        for ( Message message : inbox.getMessages() ) {
          store( application, message );
          // The flag is set after store, so a message whose storing throws stays on the server,
          // while the messages before it are still removed by the expunging close.
          message.setFlag( Flags.Flag.DELETED, true );
          count++;
        }
      } finally {
        // true expunges the flagged messages; without it the same mails would be fetched again on
        // the next import.
        inbox.close( true );
      }
    } finally {
      store.close();
    }
    return count;

  }


  private static void store( Application application, Message message ) throws MessagingException, IOException {

    PersistentMail mail = PersistentMail.createNew( application, (byte) 1, "INBOX" );
    mail.setSubject( message.getSubject() );
    Address[] from = message.getFrom();
    if ( from != null && from.length > 0 ) {
      // The bare address goes into the sender recipient, while the full form with any personal
      // name is kept as SenderName.
      String address = from[0] instanceof InternetAddress ? ( (InternetAddress) from[0] ).getAddress() : from[0].toString();
      mail.setSender( new EMailRecipient( address ) );
      mail.getDocument().setValue( "SenderName", from[0].toString() );
    }
    if ( message.getSentDate() != null ) {
      mail.setTimestamp( new DateTime( message.getSentDate() ) );
    }
    mail.setSent( true );

    StringBuilder text = new StringBuilder();
    readPart( mail, message, text );
    mail.setText( text.toString() );

    try {
      mail.save();
    } catch ( Exception ex ) {
      // A failed save is rethrown as an IOException naming the subject, which also ends the import
      // loop of the caller.
      throw new IOException( "Cannot store mail '" + message.getSubject() + "'", ex );
    }
    BsmMailer.getInstance().wasSaved( application, mail );

  }


  /**
   * Text parts are appended to the text (html preferred to plain text within alternatives), all
   * other parts with a file name are attached.
   */
  private static void readPart( PersistentMail mail, Part part, StringBuilder text ) throws MessagingException, IOException {
    if ( part.isMimeType( "multipart/alternative" ) ) {
      Multipart multipart = (Multipart) part.getContent();
      Part best = null;
      for ( int i = 0; i < multipart.getCount(); i++ ) {
        Part sub = multipart.getBodyPart( i );
        // The first part is taken unless there is an html part, in which case the last html part
        // wins: [text/plain, text/html] gives the html, and [text/plain] alone gives the plain
        // text.
        if ( best == null || sub.isMimeType( "text/html" ) ) {
          best = sub;
        }
      }
      if ( best != null ) {
        readPart( mail, best, text );
      }
    } else if ( part.isMimeType( "multipart/*" ) ) {
      Multipart multipart = (Multipart) part.getContent();
      for ( int i = 0; i < multipart.getCount(); i++ ) {
        readPart( mail, multipart.getBodyPart( i ), text );
      }
    } else if ( part.getFileName() == null && part.isMimeType( "text/*" ) ) {
      // Only text parts without a file name reach this branch; text with a file name is attached
      // instead, and parts with neither, such as unnamed images, are skipped. Body texts are
      // joined with a newline.
      if ( text.length() > 0 ) {
        text.append( "\n" );
      }
      text.append( String.valueOf( part.getContent() ) );
    } else if ( part.getFileName() != null ) {
      File dir = Files.createTempDirectory( "pop3" ).toFile();
      // getName keeps only the last path element of the sent file name, so the file is written
      // inside the fresh temp directory.
      File file = new File( dir, new File( part.getFileName() ).getName() );
      try ( InputStream in = part.getInputStream() ) {
        Files.copy( in, file.toPath(), StandardCopyOption.REPLACE_EXISTING );
      }
      mail.addAttachment( file );
      // The file and its directory are removed right after addAttachment returns, so the
      // attachment has to be taken from the file during that call.
      file.delete();
      dir.delete();
    }
  }

}
