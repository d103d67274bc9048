/*
 * Wraps one stored mail document and reads and writes every field through it, so the document is
 * the only state this class holds. A mail is obtained by copying any Mail into a new draft, by
 * createNew, or by load from a MailReference; changes reach the datastore only when save is
 * called, which also makes pending attachments permanent. Recipients are stored as persistent
 * addresses in an internal and an external list. On each read, PersistentRecipient turns them back
 * into recipient objects. Reply, replyAll and forward build new in-memory SimpleMail answers from
 * this mail's subject, text, sender, recipients, references and files.
 */
package com.cyteto.v20.mail.mail2.persistency;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.log.Log;
import com.cyteto.v20.mail.AttachmentManager;
import com.cyteto.v20.mail.mail2.Mail;
import com.cyteto.v20.mail.mail2.MailEnvelope;
import com.cyteto.v20.mail.mail2.MailId;
import com.cyteto.v20.mail.mail2.MailPart;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.mail.mail2.MailReference;
import com.cyteto.v20.mail.mail2.base.SimpleMail;
import com.cyteto.v20.mail.mail2.base.SimpleMailEnvelope;
import com.cyteto.v20.util.DateTime;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A mail stored as a "Mail" document of the "Mail" datastore, owned by one user and kept in one of
 * the owner's folders. The text is spread over Text0..Text9 and TextBuffer; attachments live in
 * the AttachmentManager under the mail id.
 */
public class PersistentMail implements Mail, MailId, MailerFields {

  private Document document;


  /**
   * Wraps a loaded or created mail document.
   */
  public PersistentMail( Document document ) {
    this.document = document;
  }


  /**
   * Stores a copy of the given mail as a new mail of the current user in DRAFTS: subject, sender,
   * recipients, text, references and attached files.
   */
  public PersistentMail( Mail mail, Application application ) throws ApplicationException {

    // The document gets its fresh id before any part is copied, because the attachments added
    // below are kept under this mail.
    this( createDocument( application, mail.getMailType(), DRAFTS ) );

    setSubject( mail.getSubject() );

    MailEnvelope envelope = mail.getEnvelope();
    if ( envelope != null ) {
      if ( envelope.getSender() != null ) {
        setSender( envelope.getSender() );
      }
      // To, CC and BCC recipients all go through addRecipient, so the stored mail keeps only
      // internal versus external and not which list a recipient came from.
      for ( MailRecipient recipient : envelope.getRecipients() ) {
        addRecipient( recipient );
      }
      for ( MailRecipient recipient : envelope.getCC() ) {
        addRecipient( recipient );
      }
      for ( MailRecipient recipient : envelope.getBCC() ) {
        addRecipient( recipient );
      }
    }

    StringBuilder text = new StringBuilder();
    ValueList references = new ValueList();
    // Raw texts are joined with newlines; for example, parts "Hello", a file and "Bye" give
    // "Hello\nBye". Parts without text add no empty line.
    for ( MailPart part : mail.getMailParts() ) {
      if ( part.getRawText() != null ) {
        if ( text.length() > 0 ) {
          text.append( "\n" );
        }
        text.append( part.getRawText() );
      }
      if ( part.getDocumentLink() != null ) {
        references.add( new Value( part.getDocumentLink() ) );
      }
      if ( part.getFile() != null ) {
        try {
          // The file goes to the attachment store at once, before this document has been saved.
          addAttachment( part.getFile() );
        } catch ( IOException ex ) {
          throw new ApplicationException( ex, Loc.error( "File '$0' does not exist", part.getFile().getName() ) );
        }
      }
    }
    setText( text.toString() );
    // References are always written, as an empty list when no part carries a link.
    document.setValue( "References", references );

  }


  /**
   * Creates a new unsaved mail of the current user.
   *
   * @param type 1 for a mail, 2 for an SMS
   * @param folder the folder the mail is stored in
   */
  public static PersistentMail createNew( Application application, byte type, String folder ) {
    // Nothing is stored until save is called on the result.
    return new PersistentMail( createDocument( application, type, folder ) );
  }


  private static Document createDocument( Application application, byte type, String folder ) {
    Document document = application.create( MAIL_DATASTORE, MAIL_TYPE );
    // A random UUID becomes the mail id. The MailReference link and the attachment store both key
    // on it.
    document.setValue( "Id", UUID.randomUUID().toString() );
    // The owner is the session's user, stored by name and looked up again by getCurrentOwner.
    document.setValue( "CurrentOwner", application.getUser().getName() );
    document.setValue( "Type", (int) type );
    document.setValue( "Timestamp", application.now() );
    document.setValue( "Folder", folder );
    document.setValue( "Read", false );
    document.setValue( "Sent", false );
    return document;
  }


  /**
   * Loads the referenced mail; null when it no longer exists.
   */
  public static PersistentMail load( Application application, MailReference reference ) {
    try {
      return new PersistentMail( application.load( reference.createLink() ) );
    } catch ( DataNotFoundException ex ) {
      BsmLogger.logger.error( "Mail " + reference.getMailId() + " not found", ex );
      return null;
    }
  }


  public Document getDocument() {
    return document;
  }

  @Override
  public String getMailId() {
    return document.stringValue( "Id" );
  }

  public String getFolder() {
    return document.stringValue( "Folder" );
  }

  public void setFolder( String folder ) {
    document.setValue( "Folder", folder );
  }

  @Override
  public String getSubject() {
    return document.stringValue( "Subject" );
  }

  public void setSubject( String subject ) {
    document.setValue( "Subject", subject );
  }

  public boolean getRead() {
    return document.booleanValue( "Read" );
  }

  public void setRead( boolean read ) {
    document.setValue( "Read", read );
  }

  public boolean getSent() {
    return document.booleanValue( "Sent" );
  }

  public void setSent( boolean sent ) {
    document.setValue( "Sent", sent );
  }

  @Override
  public byte getMailType() {
    // Type is stored as an int and narrowed back, so the values 1 and 2 come back unchanged.
    return (byte) document.intValue( "Type" );
  }

  public DateTime getTimestamp() {
    return document.dateValue( "Timestamp" );
  }

  public void setTimestamp( DateTime timestamp ) {
    document.setValue( "Timestamp", timestamp );
  }

  public DateTime getScheduled() {
    return document.dateValue( "Scheduled" );
  }

  public void setScheduled( DateTime scheduled ) {
    document.setValue( "Scheduled", scheduled );
  }

  public String getSenderName() {
    return document.stringValue( "SenderName" );
  }

  public String getCurrentOwnerName() {
    return document.stringValue( "CurrentOwner" );
  }

  public byte getState() {
    return document.getState();
  }

  public void setState( byte state ) {
    document.setState( state );
  }

  public boolean getUntouched() {
    return document.getUntouched();
  }

  public void setUntouched() {
    document.setUntouched();
  }


  public ValueList getReferences() {
    ValueList references = document.collectionValue( "References" );
    // A missing field gives a new empty list, so callers that add to it must write it back, as
    // addPart does.
    return references == null ? new ValueList() : references;
  }


  /**
   * The sender is stored by its address, and shown by its caption.
   */
  public void setSender( MailRecipient sender ) {
    // A recipient without an address stores a null Sender, while SenderName still gets its
    // caption.
    Value address = sender.getPersistentAddress();
    document.setValue( "Sender", address == null || address.isNull() ? null : address.stringValue() );
    document.setValue( "SenderName", sender.getCaption( document.getApplication() ) );
  }


  public MailRecipient getSender() {
    String clientId = document.getApplication().getClientId();
    Value sender = document.getValue( "Sender" );
    MailRecipient recipient = PersistentRecipient.create( clientId, sender, true, getDirectoryService(), getAccessManager() );
    if ( recipient == null ) {
      recipient = PersistentRecipient.create( clientId, sender, false, getDirectoryService(), getAccessManager() );
    }
    return recipient;
  }


  /**
   * Internal recipients go to InternalRecipients, all others to ExternalRecipients.
   */
  public void addRecipient( MailRecipient recipient ) {
    String field = recipient.isInternal() ? "InternalRecipients" : "ExternalRecipients";
    // The list is read, extended and set back. Entries without a value are kept but skipped later
    // when the list is resolved.
    ValueList list = document.collectionValue( field );
    list = list == null ? new ValueList() : list;
    list.add( recipient.getPersistentAddress() );
    document.setValue( field, list );
  }


  /**
   * @return the internal and external recipients that can be resolved
   */
  public List<MailRecipient> getRecipients() {
    // Recipients that cannot be resolved are dropped without notice, since no log is passed.
    return resolve( null );
  }


  /**
   * @return the names of the groups whose members receive the mail
   */
  public List<String> getRecipientGroups() {
    List<String> groups = new ArrayList<>();
    ValueList list = document.collectionValue( "RecipientGroups" );
    if ( list != null ) {
      for ( Value group : list ) {
        if ( Value.notNull( group ) ) {
          groups.add( group.stringValue() );
        }
      }
    }
    return groups;
  }


  /**
   * Checks that every recipient and group names someone who can receive the mail. Each problem is
   * written to the log.
   *
   * @return true if all recipients could be resolved
   */
  public boolean resolveRecipients( String clientId, DirectoryService directoryService, AccessManager accessManager, Log log ) {
    boolean ok = true;
    // Each list is resolved into a throwaway list, and only the flag counts. Because of &=, every
    // list and every group is still checked and logged after a first failure.
    ok &= resolve( clientId, "InternalRecipients", true, directoryService, accessManager, log, new ArrayList<>() );
    ok &= resolve( clientId, "ExternalRecipients", false, directoryService, accessManager, log, new ArrayList<>() );
    // Groups are only checked for existence here; getEnvelope expands them into members.
    for ( String group : getRecipientGroups() ) {
      if ( accessManager.getGroupByName( clientId, group ) == null ) {
        log.log( LogLevel.ERROR, Loc.error( "Unknown group '$0'", group ) );
        ok = false;
      }
    }
    return ok;
  }


  private List<MailRecipient> resolve( Log log ) {
    List<MailRecipient> recipients = new ArrayList<>();
    String clientId = document.getApplication().getClientId();
    resolve( clientId, "InternalRecipients", true, getDirectoryService(), getAccessManager(), log, recipients );
    resolve( clientId, "ExternalRecipients", false, getDirectoryService(), getAccessManager(), log, recipients );
    return recipients;
  }


  private boolean resolve( String clientId, String field, boolean internal, DirectoryService directoryService,
      AccessManager accessManager, Log log, List<MailRecipient> result ) {
    boolean ok = true;
    ValueList list = document.collectionValue( field );
    if ( list == null ) {
      // A mail without this field counts as fully resolved.
      return true;
    }
    for ( Value address : list ) {
      if ( !Value.notNull( address ) ) {
        continue;
      }
      // Each address resolves on its own: one that fails sets the flag to false, but the addresses
      // after it are still added.
      MailRecipient recipient = PersistentRecipient.create( clientId, address, internal, directoryService, accessManager );
      if ( recipient == null ) {
        ok = false;
        if ( log != null ) {
          log.log( LogLevel.ERROR, Loc.error( "Unknown recipient '$0'", address.toString() ) );
        }
      } else {
        result.add( recipient );
      }
    }
    return ok;
  }


  /**
   * The text spread over the ten slots and the buffer, in this order.
   */
  public String getDisplayText() {
    StringBuilder text = new StringBuilder();
    // Slots are joined in order Text0 to Text9, then TextBuffer; a missing slot adds nothing.
    for ( int i = 0; i < TEXT_SLOTS; i++ ) {
      String slot = document.stringValue( "Text" + i );
      if ( slot != null ) {
        text.append( slot );
      }
    }
    String buffer = document.stringValue( "TextBuffer" );
    if ( buffer != null ) {
      text.append( buffer );
    }
    return text.toString();
  }


  /**
   * Fills Text0..Text9 with 250 characters each, and the rest into TextBuffer.
   */
  public void setText( String text ) {
    String rest = text == null ? "" : text;
    // Every slot is rewritten, which also clears text left over from a longer earlier text. For
    // example, 600 characters fill Text0 and Text1 with 250 each and Text2 with 100, and leave
    // Text3 to Text9 and TextBuffer empty. With 3000 characters, 500 go to TextBuffer.
    for ( int i = 0; i < TEXT_SLOTS; i++ ) {
      int end = Math.min( TEXT_SLOT_SIZE, rest.length() );
      document.setValue( "Text" + i, rest.substring( 0, end ) );
      rest = rest.substring( end );
    }
    document.setValue( "TextBuffer", rest );
    // The full, unsplit text is written to MailText only when the document already has that value.
    if ( document.hasValue( "MailText" ) ) {
      document.setValue( "MailText", text );
    }
  }


  public List<File> getAttachments() {
    // Attachments are kept by the AttachmentManager under this mail; removal below goes by file
    // name only.
    return AttachmentManager.getInstance().getAll( this );
  }

  public void addAttachment( File file ) throws IOException {
    AttachmentManager.getInstance().add( this, file );
  }

  public void removeAttachment( File file ) {
    AttachmentManager.getInstance().remove( this, file.getName() );
  }


  /**
   * Saves the document and makes attachments added since the last save permanent.
   */
  public void save() throws DatastoreException, ApplicationException {
    // The document is saved first. If making the attachments permanent then fails, the saved
    // document remains and an ApplicationException is thrown.
    document.save( true );
    try {
      AttachmentManager.getInstance().permanent( this );
    } catch ( IOException ex ) {
      throw new ApplicationException( ex, Loc.error( "Cannot store attachments" ) );
    }
  }


  /**
   * Deletes the document and its attachments.
   */
  public void delete( String archiveName ) throws DatastoreException, AccessException, ApplicationException {
    // The document is deleted before its attachments.
    document.delete( archiveName );
    AttachmentManager.getInstance().delete( this );
  }


  @Override
  public MailEnvelope getEnvelope() {
    // The sender also becomes the reply-to, and both are null when the sender no longer resolves.
    MailRecipient sender = getSender();
    SimpleMailEnvelope envelope = new SimpleMailEnvelope( sender );
    envelope.setReplyTo( sender );
    for ( MailRecipient recipient : getRecipients() ) {
      envelope.addRecipient( recipient );
    }
    AccessManager accessManager = getAccessManager();
    String clientId = document.getApplication().getClientId();
    // Each known group is expanded into its users as internal recipients, after the direct
    // recipients. Unknown group names are skipped without notice.
    for ( String groupName : getRecipientGroups() ) {
      com.cyteto.v20.access.Group group = accessManager.getGroupByName( clientId, groupName );
      if ( group != null ) {
        for ( User user : accessManager.getUsers( group, true ) ) {
          envelope.addRecipient( new com.cyteto.v20.mail.mail2.recipient.InternalMailRecipient( user ) );
        }
      }
    }
    return envelope;
  }


  /**
   * The text (html), then one part per reference and one per attachment.
   */
  @Override
  public MailPart[] getMailParts() {
    List<MailPart> parts = new ArrayList<>();
    // The text part comes first and is always present, even when the text is empty.
    parts.add( new MailPart( getDisplayText(), true ) );
    for ( Value reference : getReferences() ) {
      if ( Value.notNull( reference ) ) {
        parts.add( new MailPart( reference ) );
      }
    }
    for ( File file : getAttachments() ) {
      parts.add( new MailPart( file ) );
    }
    return parts.toArray( new MailPart[parts.size()] );
  }

  @Override
  public void addPart( MailPart part ) {
    // Appended text runs through setText, so every slot is rewritten. A newline separates it from
    // existing text.
    if ( part.getRawText() != null ) {
      String text = getDisplayText();
      setText( text.isEmpty() ? part.getRawText() : text + "\n" + part.getRawText() );
    }
    if ( part.getDocumentLink() != null ) {
      ValueList references = getReferences();
      references.add( new Value( part.getDocumentLink() ) );
      document.setValue( "References", references );
    }
    if ( part.getFile() != null ) {
      try {
        addAttachment( part.getFile() );
      } catch ( IOException ex ) {
        // Unlike the copying constructor, a file that cannot be attached is only logged; the text
        // and link of the part are still kept.
        BsmLogger.logger.error( "Cannot attach " + part.getFile(), ex );
      }
    }
  }

  @Override
  public User getCurrentOwner() {
    // The owner is found by the stored user name within the session's client.
    return getAccessManager().getUserByName( document.getApplication().getClientId(), getCurrentOwnerName() );
  }


  /**
   * An answer to the sender, with the text quoted.
   */
  public Mail reply( MailRecipient sender ) throws IOException {
    SimpleMail reply = answer( sender, "Re: ", "> " );
    MailRecipient originalSender = getSender();
    // The original sender is added as recipient only when it still resolves.
    if ( originalSender != null ) {
      reply.getEnvelope().addRecipient( originalSender );
    }
    return reply;
  }


  /**
   * An answer to the sender and all other recipients, except the one who answers.
   */
  public Mail replyAll( MailRecipient sender ) throws IOException {
    Mail reply = reply( sender );
    // Direct recipients are added, but group members are not, except the answering sender as
    // matched by equals.
    for ( MailRecipient recipient : getRecipients() ) {
      if ( !recipient.equals( sender ) ) {
        reply.getEnvelope().addRecipient( recipient );
      }
    }
    return reply;
  }


  /**
   * The mail without recipients, with its references and attachments.
   */
  public Mail forward( MailRecipient sender ) throws IOException {
    // With no indent, the text is taken over unquoted and no recipients are copied.
    SimpleMail forward = answer( sender, "Fwd: ", null );
    for ( Value reference : getReferences() ) {
      if ( Value.notNull( reference ) ) {
        forward.addPart( new MailPart( reference ) );
      }
    }
    for ( File file : getAttachments() ) {
      forward.addPart( new MailPart( file ) );
    }
    return forward;
  }


  private SimpleMail answer( MailRecipient sender, String subjectPrefix, String indent ) throws IOException {
    String subject = getSubject() == null ? "" : getSubject();
    // The prefix is not doubled, and the check is case-sensitive. For example, "Offer" becomes
    // "Re: Offer", "Re: Offer" stays, and "RE: Offer" becomes "Re: RE: Offer".
    if ( !subject.startsWith( subjectPrefix ) ) {
      subject = subjectPrefix + subject;
    }
    // The answer belongs to the same session and stays in memory; SimpleMail.save would store it
    // as a new draft.
    SimpleMail answer = new SimpleMail( document.getApplication(), new SimpleMailEnvelope( sender ), subject, getMailType() );
    // The whole text of this mail becomes the answer's single part, wrapped with the indent: "> "
    // for reply and none for forward.
    answer.addPart( new MailPart( new MailPart( getDisplayText(), true ), indent, true, this, null ) );
    return answer;
  }


  private DirectoryService getDirectoryService() {
    // The directory service is looked up from the session on each call.
    return document.getApplication().getComponentOfType( DirectoryService.class );
  }

  private AccessManager getAccessManager() {
    return document.getApplication().getAccessManager();
  }

}
