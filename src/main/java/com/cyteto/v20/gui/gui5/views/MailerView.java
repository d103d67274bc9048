/*
 * Shows one mail document for reading or editing, and the mail list of the user's folders beside
 * it. If the bound document is not of type Mail, a new DRAFTS mail is created, and that mail's
 * folder picks the extra toolbar actions. performAction maps action names to action* methods. Most
 * of them return the name of the folder they changed, and checkReloadAfterAction then reloads that
 * folder. The folder map, current folder and list document live in one Mails object, stored in the
 * application data, so every MailerView of one application shares them.
 */
package com.cyteto.v20.gui.gui5.views;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.v20.J;
import com.cyteto.v20.access.AddressbookView;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.application.BsmProperties;
import com.cyteto.v20.application.EmergencyFlags;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.archive.ArchiveManagerContainer;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryIterator;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.DefaultDropDownOptions;
import com.cyteto.v20.gui.SimpleUploadDialog;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.access.GuiAcl;
import com.cyteto.v20.gui.access.MailerActionKey;
import com.cyteto.v20.gui.cgi.FileServlet;
import com.cyteto.v20.gui.gui5.GUI5;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.action.ActionString;
import com.cyteto.v20.gui.gui5.protocol.Action;
import com.cyteto.v20.gui.gui5.protocol.DropDownOptions;
import com.cyteto.v20.gui.gui5.protocol.Field;
import com.cyteto.v20.gui.gui5.protocol.Reply;
import com.cyteto.v20.gui.gui5.protocol.Toolbar;
import com.cyteto.v20.gui.gui5.protocol.Xtype;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.mail.BsmMailer;
import com.cyteto.v20.mail.MailFolder;
import com.cyteto.v20.mail.MailMove;
import com.cyteto.v20.mail.MailSearch;
import com.cyteto.v20.mail.MailView;
import com.cyteto.v20.mail.mail2.MailReference;
import com.cyteto.v20.mail.mail2.persistency.PersistentMail;
import com.cyteto.v20.mail.pop3.POP3;
import com.cyteto.v20.mail.util.MailUtils;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.FileUtils;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Mail
 */
public class MailerView extends AbstractDocumentView implements GuiAcl, com.cyteto.v20.mail.MailerView {

  public static Gui5Ref REF = new Gui5Ref( "Mailer" );

  /**
   * Key under which the shared Mails object is kept in the application data; getMails creates it
   * on first use.
   */
  public static final String appDataKey = "Gui5Mails";

  /**
   * List columns used when the current folder is INBOX; every other folder shows OUTGOING_COLUMNS,
   * chosen in getMailListColumns.
   */
  private static final String INCOMING_COLUMNS =
  	"Subject, SenderName, Timestamp";
  private static final String OUTGOING_COLUMNS =
  	"Subject, InternalRecipients, ExternalRecipients, Timestamp";

  protected BsmMailer mailServer;
	protected DirectoryService directoryService;

	protected PersistentMail mail;
  protected Mails mails;
  protected MailView helper;

	private SimpleUploadDialog uploadDialog;


  /**
   * Maps a folder name to the folder-specific action names that createActions appends after the
   * common toolbar entries. The names must match the actionName strings passed to addAction. Only
   * INBOX, DRAFTS, SCHEDULED, SENT and FAILED have entries.
   */
  static public Map<String, List<String> > toolbarActions = new HashMap<String, List<String> >();

  static {
  	List<String> list;

  	list = new ArrayList<String>();
  	toolbarActions.put( "DRAFTS", list );
  	list.add( "Send" );
  	list.add( "Save" );
  	list.add( "Adressbook" );
  	list.add( "Check" );
  	list.add( "Attachments" );

    list = new ArrayList<String>();
    toolbarActions.put( "SCHEDULED", list );
    list.add( "Send" );
    list.add( "Save" );
  	list.add( "Adressbook" );
  	list.add( "Check" );

   	list = new ArrayList<String>();
   	toolbarActions.put( "SENT", list );
		list.add( "Remove" );
		list.add( "Forward" );

  	list = new ArrayList<String>();
  	toolbarActions.put( "INBOX", list );
  	list.add( "Save" );
  	list.add( "Remove" );
  	list.add( "Move" );
  	list.add( "Reply" );
  	list.add( "ReplyToAll" );
  	list.add( "Forward" );

  	list = new ArrayList<String>();
  	toolbarActions.put( "FAILED", list );
  	list.add( "Resend" );
  	list.add( "Remove" );
  }


  /**
   * The ref argument is not used; the view is bound to a fresh, untyped Document, so
   * beforeCreatingLayout replaces it with a new DRAFTS mail.
   */
  public MailerView( Application application, Gui5Ref ref ) {
    this( new Document( application ) );
  }


  /**
   * mails must be fetched before showCurrentList, which reads it; for a non-Mail document the
   * shared list is reloaded and shown right away.
   */
  public MailerView( Document doc ) {

  	// Document with type 'Mail' is bound to this MailerView

  	super( doc, true, true );
    setActionListener( new ActionListenerHelper( this ) );

    mails = getMails( application );

    if ( !"Mail".equals( doc.getType() ) ) {
      showCurrentList( true );
    }
  }


  private String getMailListColumns() {
  	if ( J.equal( mails.getFolderName(), "INBOX" ) ) {
  		return INCOMING_COLUMNS;
  	}
  	else {
  		return OUTGOING_COLUMNS;
  	}
  }


  @Override
  protected void beforeCreatingLayout() {

  	// Both components are looked up each time a layout is built and are later used by send, check,
  	// save, delete and POP3 import.
  	directoryService = application.getComponentOfType( DirectoryService.class );
    mailServer = application.getComponentOfType( BsmMailer.class );

    // A document that is not a Mail is swapped for a newly created DRAFTS mail, and the ref is
    // reset to it so that later view actions address the new mail.
    if ( !"Mail".equals( getDocument().getType() ) ) {
      mail = PersistentMail.createNew( application,
      		(byte)1, "DRAFTS" );
      setDocument( mail.getDocument() );
      setRef( new Gui5Ref( mail.getDocument() ) );
    }

    // layoutName takes the mail's folder, and createActions uses it as the key into
    // toolbarActions.
    mail = new PersistentMail( getDocument() );
    layoutName = mail.getFolder();

    helper = new MailView( mail );

    Document npDoc = getNonPersistentDocument();
  	// The BeforeShow property routes to beforeShow, which marks the mail as read when it is
  	// displayed.
  	npDoc.setProperty( "BeforeShow", "actionEvent:beforeShow" );
  	// currentFolder is a non-persistent toolbar field that starts at this mail's folder; its
  	// OnConfirm property lets a folder choice come back as a confirm action.
  	npDoc.addValue( "currentFolder", new Value( layoutName ) );
  	npDoc.setProperty( "currentFolder", "Null", false );
  	npDoc.setProperty( "currentFolder", "OnConfirm", "actionEvent: " );


  	// MailText holds the editable text; actionSave copies it back into the mail with setText.
  	getDocument().setValue( "MailText", mail.getDisplayText() );
  }


  @Override
  protected AbstractDocumentView createNewInstanceForReopen() {
  	return new MailerView( getDocument() );
  }


  /**
   * Actions created by addAction, keyed by Action.getAction(); filled once per view instance, on
   * the first createActions call.
   */
  private Map<String, Action> all = new HashMap<String, Action>();


  /**
   * Creates the action and caches it in all only when the ACL enables the MailerActionKey for that
   * name; otherwise it returns null and nothing is cached.
   */
  private Action addAction( String actionName, String icon,
  		boolean iconOnly, String category, String tip ) {

  	Action action = createAction( actionName, icon, iconOnly, category, tip );

  	if ( application.getAcl().enabledOrNull(
  			new MailerActionKey( actionName ), true ) ) {

	    all.put( action.getAction(), action );
	    return action;
  	}
  	else {
  		return null;
  	}
  }


  /**
   * Returns null when the ACL disables the action. A null category falls back to "Tooltip", so
   * "Check" takes its caption from the Tooltip category.
   */
  private Action createAction( String actionName, String icon,
  		boolean iconOnly, String category, String tip ) {

  	if ( application.getAcl().enabledOrNull(
  			new MailerActionKey( actionName ), true ) ) {

	    Action action = new Action( ActionString.viewAction( getRef(), actionName ) );
	    action.setIcon( GUI5.iconUrl( icon, false ) );
	    action.setCaption( application.getCaption(
	    		category != null ? category : "Tooltip", tip ) );
	    action.setIconOnly( iconOnly );
	    return action;
  	}
  	else {
  		return null;
  	}
  }


  /**
   * Builds the toolbar in two parts: the common actions plus the folder selector and Print, then
   * the actions that toolbarActions lists for layoutName, looked up in all.
   */
  @Override
  public void createActions( Gui5Application application, Gui5Ref ref, Reply reply ) {

  	Toolbar toolbar = new Toolbar();

  	if ( all.isEmpty() ) {
	    addAction( "Save", "save", true, "Mail", "Save Mail" );
	    addAction( "Remove", "cancel", true, "Mail", "Delete Mail" );
	    addAction( "Move", "mail_to_folder", true, "Mail", "Move mail to folder" );
	    addAction( "Adressbook", "adressbook", true, "Mail", "Addressbook" );
	    // When bsm.mailer.isAttachmentsVisible is false, no "Attachments" action is cached, so the
	    // DRAFTS lookup below finds nothing for that name.
	    if ( BsmProperties.getBoolean( "bsm.mailer.isAttachmentsVisible", true ) ) {
	    	addAction( "Attachments", "fff_attach", true, "Mail", "AttachFiles" );
	    }
	    addAction( "Check", "checkRecipients", true, null, "check Recipients" );
	    addAction( "Send", "send", true, "Mail", "Send mail" );
	    addAction( "Reply", "reply", true, "Mail", "Reply" );
	    addAction( "ReplyToAll", "replyToAll", true, "Mail", "Reply to all" );
	    addAction( "Forward", "fff_arrow_right", true, "Mail", "Forward" );
	    addAction( "MarkAsRead", "ok", true, "Mail", "Mark read" );
	    addAction( "MarkAsUnread", "ok_partially", true, "Mail", "Mark unread" );
	    addAction( "ToggleRead", "ok", true, "Mail", "Mark read" );
	    addAction( "Resend", "send", true, "Mail", "Resend Mail" );
  	}

    // currentFolder is confirmable, so picking a folder sends a confirm action that performAction
    // answers with showCurrentList.
    Field field = new Field();
    field.name = "currentFolder";
    field.setXtype( Xtype.STRING );
    field.setConfirmable( true );

    toolbar.addAction( createAction( "New", "new", true, "Mail", "New Mail" ) );
    toolbar.addAction( createAction( "Reload", "reloadFolder", true, "Mail", "Reload folders" ) );
    toolbar.addAction( createAction( "Pop3", "retrieve", true, "Mail", "Get mails from POP3-Server" ) );
    toolbar.addAction( createAction( "Find", "find", true, "Mail", "Find Mail" ) );
    toolbar.addSeparator();
    toolbar.addField( field );
    toolbar.addSeparator();
    toolbar.addAction( createAction( "Print", "printer", true, "Tooltip", "Print this document" ) );


    for ( String name : toolbarActions.get( layoutName ) ) {
    	toolbar.addAction( all.get( name ) );
    }


    // The finished toolbar is sent to the client under this view's ref.
    reply.getValues().addValue( ref, toolbar );
  }


  /**
   * Opens a new DRAFTS mail in its own view and returns "DRAFTS" so that folder's list is
   * reloaded; on failure it returns null and nothing is reloaded.
   */
  private String actionNew() {
  	try {
			PersistentMail mail = PersistentMail.createNew( application,
					(byte)1, "DRAFTS" );
			application.show( mail.getDocument() );
			return "DRAFTS";
		}
		catch ( ApplicationException e ) {
			application.log( e );
			return null;
		}
  }


  /**
   * Reloads every folder except the current one and returns the current name, so
   * checkReloadAfterAction reloads that folder and shows its list again.
   */
  private String actionReload() {
  	String current = mails.getFolder().getName();
  	for ( MailFolder folder : mails.getFolders() ) {
  		if ( !current.equals( folder.getName() ) ) {
    		folder.reload( application );
  		}
  	}
  	return current;
  }


  /**
   * Maps the logged-in user to an employee document; with no match nothing is imported. Any
   * exception from the import is logged and yields null, so no list reload happens.
   */
  private String actionPop3() {
		Document employee = directoryService.remapUser( application.getUser() );
		if ( employee != null ) {
			try {
				POP3.importPersonalPop3Mail( employee );
				return actionReload();
			}
			catch ( Exception e ) {
				application.log( e );
				return null;
			}
		}
		else {
			return null;
		}
  }


  private void actionFind() {
  	application.showDialog( new MailSearch( application ) );
  }


  /**
   * Attachments are synced first so that files removed in the form are dropped before saving. The
   * mailer is told of the save, and the mail's folder is returned for the list reload; a
   * BsmException is logged and returns null.
   */
  private String actionSave() {

  	syncAttachments();

  	try {
  		mail.setText( getDocument().stringValue( "MailText" ) );
  		mail.save();
  		mailServer.wasSaved( application, mail );
  		helper.refreshAttachmentList();
  		return mail.getFolder();
  	}
  	catch ( BsmException e ) {
  		application.log( e );
  		return null;
  	}
  }


  /**
   * Sync the 'Attachments' property of the document with
   * the attachments of the mail.
   */
  private void syncAttachments() {
  	// The Attachments entries are file-id strings; each is resolved through the application's file
  	// registry, and ids with no registered file are skipped.
  	Document document = getDocument();

  	Set<String> fileNames = new HashSet<String>();

  	if ( document.has( "Attachments" ) ) {
	  	ValueList list = document.collectionValue( "Attachments" );
			for ( int i = 0; i < list.size(); i++ ) {
				String name = list.get( i ).stringValue();
				long fileId = FileServlet.parseFileId( name );
				File file = application.getRegisteredFile( fileId );
				if ( file != null )
					fileNames.add( file.getName() );
			}
  	}

		// Attachments are matched by file name only. If the document has no Attachments value,
		// fileNames stays empty and every attachment is removed. Removals are gathered first and
		// applied in a second loop, so the collection from getAttachments is not changed while it
		// is being iterated.
		HashSet<File> deletables = new HashSet<File>();
  	Iterator<File> i = mail.getAttachments().iterator();
		while ( i.hasNext() ) {
			File file = i.next();
			if ( !fileNames.contains( file.getName() ) )
				deletables.add( file );
		}

		for ( File file : deletables ) {
			mail.removeAttachment( file );
		}
  }


  /**
   * Deletes through the default archive manager, notifies the mailer, closes this view and removes
   * its dock entry. It returns the folder so the list drops the mail; on a BsmException it logs
   * and returns null.
   */
  private String actionDelete() {
  	try {
			mail.delete( ArchiveManagerContainer.DEFAULT );
			mailServer.wasDeleted( application, mail );
			application.close( this );
			( (Gui5Application) application ).getDock().remove( ActionString.open( getRef() ) );
			return mail.getFolder();
		}
		catch ( BsmException e ) {
			application.log( e );
		}
		return null;
  }


  private void actionMove() {
  	// The move dialog gets this view as well as the mail.
  	application.showDialog( new MailMove( application, mail, this ) );
  }


  @Override
  public MailView getMailView() {
  	return helper;
  }


  /**
   * Implements the mail-side MailerView interface; the boolean result of actionCheck is discarded.
   */
  @Override
  public void checkRecipients() {
  	actionCheck();
  }


  /**
   * Resolves recipients through the directory and access manager, collecting problems in a
   * MemoryLog. The log is shown only on failure, and the result gates actionSend.
   */
  private boolean actionCheck() {
  	MemoryLog checkLog = new MemoryLog( application );
  	if ( !mail.resolveRecipients( application.getClientId(),
  			directoryService, application.getAccessManager(), checkLog ) ) {
  		showLog( checkLog, false, true );
  		return false;
  	}
  	else {
  		return true;
  	}
  }


  /**
   * Public so the "actionEvent:actionSendForce" yes-option of the no-subject dialog can call it;
   * it sends without asking about the subject again.
   */
  public void actionSendForce() {
  	actionSend( true );
  }


  private String actionSend() {
  	return actionSend( false );
  }


  /**
   * Returns "SENT" so the SENT list is reloaded. Every other path (no recipients, waiting on the
   * subject dialog, failed check) returns null. A subject of only blanks, such as "  ", counts as
   * missing.
   */
  private String actionSend( boolean force ) {

  	// Nicht senden, wenn niemand als Empfaenger eingetragen wurde

  	if ( mail.getRecipients().size() <= 0 && mail.getRecipientGroups().size() <= 0 ) {
			showError( application.getCaption( "Mail", "Recipients Missing" ) );
  	}

  	// Nachfragen, wenn kein Betreff eingetragen wurde

  	else {
  		String subject = mail.getSubject();
  		if ( !force && ( subject == null || subject.trim().length() <= 0 ) ) {
				showDialog( new ViewDialog(
						(byte)4,
						application.getCaption( "Mail", "Really send mail without subject" ) + "?",
						"actionEvent:actionSendForce",
						ViewDialog.yesNoOptions(),
						ViewDialog.yesNoCaptions( application ) ) );
  		}

			// Empfaenger zunaechst aufloesen und pruefen, ob alles ok ist...

    	else if ( actionCheck() ) {
				// The current user becomes the sender just before saving.
				mail.setSender( MailUtils.getRecipient( application ) );
  	  	actionSave(); // Wichtig: erst speichern, dann senden
  	  	MemoryLog log = new MemoryLog( application );
  	  	// Progress and errors from sending go to a fresh MemoryLog that is shown afterwards.
  	  	mailServer.send( mail, log );
  	  	showLog( log );
  	  	return "SENT";
		  }
  	}
  	return null;
  }


  /**
   * Builds a reply with the current user's address and opens it in its own view. It always returns
   * null, so no folder reload follows.
   */
  private String actionReply() {
  	try {
			PersistentMail reply = new PersistentMail(
					mail.reply( MailUtils.getRecipient( application ) ), application );
			application.show( reply.getDocument() );
		}
		catch ( ApplicationException e ) {
			application.log( e );
			showError( e, "Cannot reply to mail " );
		}
		catch ( IOException e ) {
			application.log( e );
			showError( e, "Cannot reply to mail " );
		}
  	return null;
  }


  /**
   * Same flow as actionReply, but built with replyAll.
   */
  private String actionReplyToAll() {
  	try {
			PersistentMail reply = new PersistentMail(
					mail.replyAll( MailUtils.getRecipient( application ) ), application );
			application.show( reply.getDocument() );
		}
		catch ( ApplicationException e ) {
			application.log( e );
			showError( e, "Cannot reply to mail " );
		}
		catch ( IOException e ) {
			application.log( e );
			showError( e, "Cannot reply to mail " );
		}
  	return null;
  }


  /**
   * Same flow as actionReply, but built with forward.
   */
  private String actionForward() {
  	try {
			PersistentMail reply = new PersistentMail(
					mail.forward( MailUtils.getRecipient( application ) ), application );
			application.show( reply.getDocument() );
		}
		catch ( ApplicationException e ) {
			application.log( e );
			showError( e, "Cannot reply to mail " );
		}
		catch ( IOException e ) {
			application.log( e );
			showError( e, "Cannot reply to mail " );
		}
  	return null;
  }


  /**
   * Acts only if the read flag really changes and the document is already persistent, so an
   * unsaved draft is never saved by this. A save failure is logged, yet the list is still reloaded
   * and the folder returned.
   */
  private String actionReadState( boolean state ) {
  	if ( mail.getRead() != state ) {
  		if ( mail.getDocument().getChangeState().isPersistent() ) {
		  	mail.setRead( state );
		  	try {
		  		mail.save();
		  		mailServer.wasSaved( application, mail );
		  		helper.refreshAttachmentList();
		  	}
		  	catch ( BsmException e ) {
		  		application.log( e );
		  	}

		  	showCurrentList( true );
		  	return mail.getFolder();
  		}
  	}
  	return null;
  }


  /**
   * Uploads go into a new temp directory. The callback reads the directory through the
   * uploadDialog field, which is why the dialog is held in a field and not a local.
   */
  private void actionAttachments() {
		try {
			File targetDir = FileUtils.createTempDir( "mail-attachment", "upload" );
			String header = application.getCaption( "Tooltip", "Attachments" );
			String message = application.getCaption( "Application", "Please select" );

			uploadDialog =
					new SimpleUploadDialog( application, header,
							message, null, -1, -1, targetDir, new
							ExtendedActionListener() {

				@Override
				public void actionPerformed( ActionEvent e ) throws Exception {

					// Only regular files in the target directory become attachments;
					// subdirectories are skipped.
					File uploadedFiles[] = uploadDialog.getTargetDir().listFiles();
					for (int i = 0; i < uploadedFiles.length; i++) {
						File file = uploadedFiles[i];
						if (file.isFile()) {
							file.deleteOnExit();
							mail.addAttachment(file);
						}
					}

					// After attaching, the dialog is closed, its upload directory removed, and the
					// attachment list refreshed.
					application.close( uploadDialog.getView() );
					FileUtils.rmdir( uploadDialog.getTargetDir() );

					helper.refreshAttachmentList();
				}

			}, "Upload" );
		}
		catch (IOException e) {
			application.log( e );
		}
  }


  /**
   * Called through the BeforeShow property set in beforeCreatingLayout; opening a mail marks it
   * read.
   */
  public void beforeShow( ActionEvent actionEvent, View view ) {
  	actionReadState( true );
  }


  /**
   * Callback with no work to do in this view.
   */
  public void moveToNew( ActionEvent e, View v ) {
  	// Nothing to do
  }


  /**
   * Callback with no work to do in this view.
   */
  public void moveToExisting( ActionEvent e, View v ) {
  	// Nothing to do
  }


  /**
   * Each branch stores the folder it changed in folder, and one call to checkReloadAfterAction at
   * the end handles the refresh. Unknown action names go to super.performAction.
   */
  @Override
  public void performAction( Gui5Application application, String action,
  		Gui5Ref ref, String fieldName, Map<String, Value> params, Reply reply ) {

  	String folder = null;

  	// This if stands apart from the chain below, so a listOpen action also runs through the
  	// dispatch and ends in super.performAction.
  	if ( "listOpen".equals( action ) && "Attachments".equals( fieldName ) ) {
  		// The selected entry's string form serves as both the link caption and the f parameter of
  		// startFile.
  		String caption = "" + params.get( "entry" );
  		reply.getHrefs().add( caption + "|startFile?f=" + caption );
  	}

  	// Picking a folder only shows the list again, without a reload.
  	if ( "confirm".equals( action ) && "currentFolder".equals( fieldName ) ) {
  		showCurrentList( false );
  	}

  	else {
  		if ( "New".equals( action ) ) {
  			folder = actionNew();
  		}

  		else if ( "Reload".equals( action ) ) {
  			folder = actionReload();
  		}

  		else if ( "Pop3".equals( action ) ) {
  			folder = actionPop3();
  		}

  		else if ("Find".equals( action ) ) {
  			actionFind();
  		}

  		else if ( "Save".equals( action ) ) {
  			folder = actionSave();
  		}

  		else if ( "Remove".equals( action ) ) {
  			folder = actionDelete();
  		}

  		else if ( "Move".equals( action ) ) {
  			actionMove();
  		}

  		else if ( "Adressbook".equals( action ) ) {
  			application.show( new AddressbookView( application, directoryService, mail, this ) );
  		}

  		else if ( "Attachments".equals( action ) ) {
  			actionAttachments();
  		}

  		else if ( "Check".equals( action ) ) {
  			actionCheck();
  		}

  		else if ( "Send".equals( action ) ) {
  			folder = actionSend();
  		}

  		else if ( "Reply".equals( action ) ) {
  			folder = actionReply();
  		}

  		else if ( "ReplyToAll".equals( action ) ) {
  			folder = actionReplyToAll();
  		}

  		else if ( "Forward".equals( action ) ) {
  			folder = actionForward();
  		}

  		else if ( action.equals( "ToggleRead" ) ) {
  			// Toggles the read flag by passing the opposite of its current value.
  			folder = actionReadState( !mail.getRead() );
  		}

  		else if ( "MarkAsRead".equals( action ) ) {
  			folder = actionReadState( true );
  		}

  		else if ( "MarkAsUnread".equals( action ) ) {
  			folder = actionReadState( false );
  		}

  		else if ( "Resend".equals( action ) ) {
  			// Resend takes the normal send path, including the subject prompt and the recipient
  			// check.
  			folder = actionSend();
  		}


   		else {
  			super.performAction( application, action, ref, fieldName, params, reply );
  		}
  	}

  	checkReloadAfterAction( application, params, folder );
  }


	private void checkReloadAfterAction(
			Application application, Map<String, Value> params, 
			String folder ) {
		
  	// A null folder means the action changed nothing listed, so no reload is done.
  	if ( folder != null ) {

    	boolean reload = true;

  		// When several mails are selected (a selected value of type 7 and the emergency flag set),
  		// each mail's view handles the same action, and the reload is delayed until the last one.
  		// The selected list is copied into the current transaction, and each view removes its own
  		// entity. With mails A, B and C selected, A leaves [B, C], B leaves [C], and only C
  		// empties the list and reloads. An empty list starts a fresh batch.
  		Value selected = params.get( "selected" );
  		if ( selected != null && 
  				selected.getType() == 7 && 
  				EmergencyFlags.reloadMailListAfterAllActions ) {

  			String key = "reload-selected-mails";
  	  	ValueList values = (ValueList)application.currentTransaction().
  		  		get( key );
  	  	if ( values == null || values.isEmpty() ) {
  	    	values = new ValueList( selected.collectionValue() );
  				application.currentTransaction().put( key, values );
  			}
  			values.remove( new Value( getRef().getEntity() ) );
  			reload = values.isEmpty();
  		}

  		if ( reload ) {
    		mails.reloadFolder( folder );
    		// The list is shown again only when the reloaded folder is the one on display.
    		if ( folder.equals( mails.getFolderName() ) ) {
  	  		showCurrentList( false );
    		}
  		}
  	}
	}


  @Override
  public Value getFieldValue( String fieldName ) {
    return super.getFieldValue( fieldName );
  }


  /**
   * Choosing a folder switches and reloads the shared Mails before showing its list. Changing
   * either recipient field resolves recipients again at once and shows the log on failure.
   */
  @Override
  public void setFieldValue( String fieldName, Value value ) {
    super.setFieldValue( fieldName, value );

    if ( "currentFolder".equals( fieldName ) ) {
      String folder = value.stringValue();
      mails.changeFolder( folder );
      showCurrentList( false );
    }

    else if ( fieldName.equals( "InternalRecipients" ) ||
    		fieldName.equals( "ExternalRecipients" ) ) {
    	actionCheck();
    }
  }


  /**
   * Sets the column layout for the current folder on the shared list document, then shows it in
   * the current transaction.
   */
  public void showCurrentList( boolean reload ) {
    CollectionDocument listOfMails = mails.getMails( reload );
    listOfMails.setProperty(
    		"Entries",
    		FieldProperty.ColumnConfig,
    		getMailListColumns() );
    Gui5Application gui5App = (Gui5Application)application;
    gui5App.showListDocument( gui5App.getCurrentTransaction(),
        listOfMails, null );
  }


  /**
   * Creates the per-application Mails on first use, starting at INBOX, and stores it so every
   * MailerView of this application shares it.
   */
  private Mails getMails( Application application ) {
  	Mails mails = (Mails)application.getData( appDataKey );
  	if ( mails == null ) {
  		mails = new Mails( "INBOX" );
  		application.putData( appDataKey, mails );
  	}
  	return mails;
  }


  @Override
  public boolean hasOptions( String fieldName ) {
  	// The folder field always offers a choice list; other fields go to the superclass.
  	if ( "currentFolder".equals( fieldName ) )
  		return true;
  	else
  		return super.hasOptions( fieldName );
  }


  @Override
  public ValueList getOptions( String fieldName ) {
  	ValueList options = null;

  	// Options follow the folder map's order: the five standard folders first, then the other
  	// folders sorted by name.
  	if ( "currentFolder".equals( fieldName ) ) {
  		options = new ValueList();
	    for ( MailFolder folder: mails.getFolders() ) {
        options.add( folder.getName() );
      }
			return options;
  	}
  	else {
  		return super.getOptions( fieldName );
  	}
  }


  @Override
  public DropDownOptions getDropDownOptions( String name ) {
  	if ( "currentFolder".equals( name ) )
  		return new FolderOptions( this, name );
    	else
    		return super.getDropDownOptions( name );
  }


  @Override
  public LocalizeableObject getDisplayValue( String fieldName ) {
  	if ( "currentFolder".equals( fieldName ) )
  		return new LocalizedString( null,
  				getFolderCaption( getFieldValue( fieldName ).stringValue() ) );
  	else
  		return super.getDisplayValue( fieldName );
  }


  /**
   * Shows the caption with unread and total counts; a folder captioned "Inbox" with 3 unread of 10
   * mails reads "Inbox (3/10)". A name with no folder yields "<name> not found".
   */
  protected String getFolderCaption( String name ) {
    MailFolder folder = mails.getFolder( name );
    if ( folder == null ) {
    	return name + " not found";
    }
    else {
	    String caption = folder.getCaption();
	    return caption + " (" +
	    		folder.getUnreadCount( application ) +
	    		"/" + folder.size( application ) + ")";
    }
  }


  /**
   * Drop-down for the folder field; both the caption and the display value are built from the
   * shared folder map.
   */
  class FolderOptions extends DefaultDropDownOptions {
  	public FolderOptions( View view, String name ) {
  		super( view, name );
  	}

  	@Override
  	public String getCaption( Value value ) {
  		return MailerView.this.getFolderCaption( value.stringValue() );
  	}

		@Override
		public LocalizeableObject getDisplayValue( Document document, String columnName ) {
			MailFolder folder = mails.getFolder( document.stringValue( columnName ) );
			return Loc.untranslated( folder.getCaption() );
		}
  }


  /**
   * Per-application mail list state: an ordered map of MailFolder by name, the current folder's
   * name and object, and a single CollectionDocument that is reused across loads.
   */
  class Mails {

    private Map<String, MailFolder> folders;
    private String folderName = "INBOX";
    private MailFolder folder;
    private CollectionDocument mails;

    /**
     * Folders must be loaded before reloadFolder, which looks the current name up in the map.
     */
    protected Mails( String folderName ) {
     	this.folderName = folderName;
     	loadFolders();
      reloadFolder();
    }


		/**
		 * Returns the name as an Object; callers compare it with J.equal or equals.
		 */
		public Object getFolderName() {
			return folderName;
		}


		private void loadFolders() {
			// The previous map is kept as a cache so that MailFolder objects for folders that
			// still exist are reused rather than recreated.
			Map<String, MailFolder> old = folders;
			folders = new LinkedHashMap<String, MailFolder>();

			// Create new mail folders and keep existing ones.

			getFolder( "INBOX", old );
      getFolder( "DRAFTS", old );
      getFolder( "SCHEDULED", old );
      getFolder( "SENT", old );
      getFolder( "FAILED", old );

      // Get names of all sub folders from database.

  		Query query = new Query();
      // Finds mails of the current user in any non-standard folder, with access control turned
      // off; the standard folders are excluded because they are added above.
      query.setType( "Mail" );
      query.setAccessControl( false );
  		query.add( Query.exp( "CurrentOwner", "=", new Value( application.getUser().getName() ) ) );
      query.add( Query.exp( "Folder", "!=", new Value( "INBOX" ) ) );
      query.add( Query.exp( "Folder", "!=", new Value( "DRAFTS" ) ) );
      query.add( Query.exp( "Folder", "!=", new Value( "SCHEDULED" ) ) );
      query.add( Query.exp( "Folder", "!=", new Value( "SENT" ) ) );
      query.add( Query.exp( "Folder", "!=", new Value( "FAILED" ) ) );
      FolderIterator iterator = new FolderIterator();
      application.getDatastore( "Mail" ).query( query, iterator );

      // FolderIterator gathers the names into a TreeSet, so each user folder is added once, in
      // sorted order.
      for ( String name : iterator.names ) {
      	getFolder( name, old );
      }
		}


		/**
		 * Returns the live values view of the map, in insertion order.
		 */
		protected Collection<MailFolder> getFolders() {
			return folders.values();
		}


    protected MailFolder getFolder() {
    	return folder;
    }


    protected MailFolder getFolder( String name ) {
      return folders.get( name );
    }


    /**
     * Looks in the current map first, then in the cache, and only then creates a new MailFolder.
     * Any folder it returns has been put into the map, so an unknown name passed here becomes a
     * listed folder.
     */
    private MailFolder getFolder( String name, Map<String, MailFolder> cache ) {
      MailFolder folder = folders.get( name );
      if ( folder == null ) {

      	// Try cached folder first...

      	folder = cache != null ? cache.get( name ) : null;

      	// Otherwise create a new folder

      	if ( folder == null ) {
      		folder = new MailFolder( application, name, false );
      	}

      	folders.put( name, folder );
      }
      return folder;
    }


    /**
     * Changes the current folder name, then reloads that folder and its list.
     */
    protected CollectionDocument changeFolder( String name ) {
    	folderName = name;
      return reloadFolder();
    }


    protected CollectionDocument reloadFolder() {
      // The MailFolder object is looked up again only when the current name no longer matches it.
      if ( folder == null || !folderName.equals( folder.getName() ) ) {
        folder = this.getFolder( folderName, null );
      }
      folder.reload( application );
      return loadMails();
    }


    /**
     * For a folder other than the current one it only refreshes that folder's data and returns
     * null, leaving the shown list alone; for the current folder it does a full reload.
     */
    protected CollectionDocument reloadFolder( String name ) {
      if ( !name.equals( folder.getName() ) ) {
      	getFolder( name ).reload( application );
  			return null;
      }
      else {
           return reloadFolder();
      }
    }


    /**
     * Reloads when asked, or when no list has been built yet.
     */
    protected CollectionDocument getMails( boolean reload ) {
      if ( mails == null || reload ) {
        reloadFolder();
      }
      return mails;
    }


    private CollectionDocument loadMails() {
      // On the first load the list document is created and its row actions registered once. Later
      // loads clear it and refill the same object.
      if ( mails == null ) {
        mails = new CollectionDocument( application );

        // The system property bsm.mail.conditionalRowActions defaults to "0". When it is true, the
        // MarkAsRead and MarkAsUnread row actions are not registered.
        boolean conditionalRowActions = Value.toBoolean( 
      		  System.getProperty( 
      				  "bsm.mail.conditionalRowActions", "0" ) );

        if ( !conditionalRowActions ) {
	      	addRowAction( "MarkAsRead", "ok",
	      			Loc.local( "Mail", "Mark read" ).toString( application ) );
	      	addRowAction( "MarkAsUnread", "ok_partially",
	      			Loc.local( "Mail", "Mark unread" ).toString( application ) );
        }
      	addRowAction( "Remove", "cancel",
      			Loc.local( "Mail", "Delete Mail" ).toString( application ) );
      	addRowAction( "Reply", "reply",
      			Loc.local( "Mail", "Reply" ).toString( application ) );
      	addRowAction( "Forward", "fff_arrow_right",
      			Loc.local( "Mail", "Forward" ).toString( application ) );
      }
      else {
        mails.clear();
      }

      // Each mail reference is loaded as a document; a mail that can no longer be found is logged
      // and skipped, so the list can be shorter than the folder.
      for ( MailReference mRef : folder.getMails( application, null ) ) {
        try {
          mails.addDocument( application.load( mRef.createLink() ) );
        }
        catch ( DataNotFoundException e ) {
          application.log( e );
        }
      }

      return mails;
    }


    private void addRowAction( String name, String icon, String caption ) {
    	if ( mails != null && J.notEmpty( name ) ) {

    		// RowActions counts the registered row actions, starting at 0 and rising by one per
    		// call, and each action's Index is that value. With all five registered, MarkAsRead is
    		// 0, MarkAsUnread 1, Remove 2, Reply 3 and Forward 4; with the conditional property
    		// set, Remove is 0.
    		Value rowActions = mails.getProperty( "RowActions" );
    		rowActions = new Value( J.isNull( rowActions ) ?
    				0 : rowActions.intValue() + 1 );
    		mails.setProperty( "RowActions", rowActions );

	    	mails.setProperty( "Entries", "RowAction_" + name + "_Index", rowActions );
	    	// The row action fires "actionEvent:<name>", which ends up in the matching
	    	// performAction branch.
	    	mails.setProperty( "Entries", "RowAction_" + name + "_Action", new Value( "actionEvent:" + name ) );
	    	if ( J.notEmpty( icon ) ) {
	    		mails.setProperty( "Entries", "RowAction_" + name + "_Icon", new Value( icon ) );
	    	}
	    	// One caption serves as both the caption and the tooltip.
	    	if ( caption != null ) {
	    		mails.setProperty( "Entries", "RowAction_" + name + "_Caption", new Value( caption ) );
	    		mails.setProperty( "Entries", "RowAction_" + name + "_Tooltip", new Value( caption ) );
	    	}
    	}
    }


    /**
     * Query callback that records the Folder value of each matched mail, ignoring the notAutorized
     * flag; returning true asks the datastore to go on with the next document.
     */
    class FolderIterator implements QueryIterator {
      public SortedSet<String> names = new TreeSet<String>();
      @Override
      public boolean iterate( Document doc, boolean notAutorized ) {
      	names.add( doc.stringValue( "Folder" ) );
        return true;
      }
    }
  }


    /**
     * Row-level callback that takes a mail link; it only prints the link to standard output.
     */
    public void remove( ActionEvent actionEvent, View view, String mailLink ) {
    	System.out.println( "Remove: " + mailLink );
    }


    /**
     * Row-level callback that takes a mail link; it only prints the link to standard output.
     */
    public void reply( ActionEvent actionEvent, View view, String mailLink ) {
    	System.out.println( "Reply: " + mailLink );
    }


    /**
     * Row-level callback that takes a mail link; it only prints the link to standard output.
     */
    public void forward( ActionEvent actionEvent, View view, String mailLink ) {
    	System.out.println( "Forward: " + mailLink );
    }

}
