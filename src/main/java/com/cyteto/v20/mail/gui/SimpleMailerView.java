/*
 * Shows the user's inbox in a read-only grid backed by an in-memory datastore, renders one
 * selected mail as escaped HTML with its attachments and references, and supports stepping,
 * deleting, read-state changes and bulk removal of old mails. The constructor must call
 * setupMemoryDatastore before createUI, because createUI reads allFields for the grid columns, and
 * reloadMails comes last to fill the grid. reloadMails rebuilds the datastore rows and the
 * mailIndexes list together, and currentMailIndex points into that list. showMailImpl loads the
 * selected mail from the mail server, updates the overview fields and marks the mail read.
 * updateGrid then moves the IsCurrent highlight and refreshes the grid; the public handlers taking
 * (ActionEvent, View) sit behind the actionEvent strings set on buttons and fields.
 */
package com.cyteto.v20.mail.gui;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.bsmcommons.StringList;
import com.cyteto.v20.BSM;
import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.area2.Area;
import com.cyteto.v20.area2.Areas;
import com.cyteto.v20.cache.DocumentPoolConfig;
import com.cyteto.v20.common.Comparator;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.MemoryDatastore;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.format.ValueBasedFormatImpl;
import com.cyteto.v20.document.format.ValueBasedFormatsImpl;
import com.cyteto.v20.document.format.ValueFormatContainer;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.gui.access.ToolEntryKey;
import com.cyteto.v20.gui.cgi.list.CurrentlyOpenedEntry;
import com.cyteto.v20.gui.dialog.AnswerListener;
import com.cyteto.v20.gui.dialog.InputListener;
import com.cyteto.v20.gui.gui5.GUI5;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.action.ActionString;
import com.cyteto.v20.gui.gui5.timelineaction.TimelineViewAction;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;
import com.cyteto.v20.gui.util.DialogUtils;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.mail.BsmMailer;
import com.cyteto.v20.mail.MailFolder;
import com.cyteto.v20.mail.MailViewCreator;
import com.cyteto.v20.mail.impl.Inbox;
import com.cyteto.v20.mail.mail2.MailReference;
import com.cyteto.v20.mail.mail2.persistency.PersistentMail;
import com.cyteto.v20.mail.util.MailUtils;
import com.cyteto.v20.scripting.bsh.ContextParameters;
import com.cyteto.v20.userpref.UserPreferences;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.HtmlUtils;
import com.cyteto.v20.util.ObjectUtils;

import java.awt.event.ActionEvent;
import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

public class SimpleMailerView extends View {

	/**
	 * TITLE, REF and ICON are also returned by SimpleMailerViewTimelineAction, so the timeline
	 * entry and the opened view share the same caption, reference and icon.
	 */
	public static final LocalizeableObject TITLE = Loc.plural ("Message");
	public static final Gui5Ref REF = new Gui5Ref( "Messages" );

	private static final String ICON= "mail"; //$NON-NLS-1$
	private static final String USER_PREF_PREFIX = "bsm.mail.simple."; //$NON-NLS-1$

	/**
	 * Looked up once among the application's components and used to fetch persistent mails by id
	 * and to report saves.
	 */
	private final BsmMailer mailServer;
	/**
	 * Receives the SimpleMail rows built in loadMails; it is cleared at the start of every reload,
	 * so its rows always mirror the last loaded inbox.
	 */
	private MemoryDatastore datastore;
	private static final String DATASTORE_NAME = "SimpleMailData"; //$NON-NLS-1$
	private static final String SIMPLE_MAIL = "SimpleMail"; //$NON-NLS-1$

	/**
	 * Comma-separated column list for the Mails grid, built in setupMemoryDatastore from the
	 * template fields minus IsCurrent; it is null until that method has run.
	 */
	private StringList allFields;

	/**
	 * Read from a system property, with 1000 as the default; loadMails stops adding rows once this
	 * many have been inserted.
	 */
	private final int MAX_RESULT_SIZE = Value.toInt(
		System.getProperty("bsm.mail.simple.maxResultSize", "1000")
	); //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * Replaced on each loadMails call; setReadState and deleteOldMessages both depend on it, so
	 * they need a prior load, which the constructor provides.
	 */
	private Inbox inbox;

	
	// Current state
	private List<File> currentAttachments;
	/**
	 * The mail whose content is shown, or null after a delete or before any mail was selected;
	 * deleteMail and classicMailer branch on it.
	 */
	private PersistentMail currentMail;
	/**
	 * Filled by the date filter in deleteOldMessages and read later by the confirmation listener,
	 * so it must outlive the input callback.
	 */
	private List<PersistentMail> deletableOldMails;
	/**
	 * Position in mailIndexes of the shown mail, or -1 when none; for example, with three loaded
	 * mails the valid range is 0 to 2.
	 */
	private int currentMailIndex;

	// Mail ids in the order shown in the result list (index 0 is the newest mail)
	private final List<String> mailIndexes = new ArrayList<>();
	
	
	// Fields which are stored in the user preferences
	private static final String[] persistentFields;

	static {

		// Only ShowAll is listed, so it is the one toolbar setting saved to and restored from user
		// preferences under USER_PREF_PREFIX.
		List<String> fields = new ArrayList<>();

		fields.add( "ShowAll" );
		
		persistentFields = fields.toArray (new String[]{});
		
	}
	
	
	
	/**
	 * Lets the view be created from a scripting context; all setup happens in the Application
	 * constructor.
	 */
	public SimpleMailerView( ContextParameters cp ) throws Exception {
		this( cp.getApplication() );
	}
	
	

	/**
	 * Setup order matters: the datastore and template must exist before the UI is built, and mails
	 * are loaded before the view is shown, so the first mail is already displayed.
	 */
	public SimpleMailerView( Application application ) throws Exception {
		super( application );

		this.mailServer= application.getComponentOfType( BsmMailer.class );
		
		setupMemoryDatastore();
		createUI();
		reloadMails(false);
		
		// The view shows itself; callers such as createView only receive the instance.
		application.show( this );
		
	}



	/**
	 * Builds the toolbar, the HTML overview, the references and attachments lists and the Mails
	 * grid on the view document, then restores saved field values.
	 */
	private void createUI() throws ParseException {

		Document document = getDocument();

		setName( TITLE.toString(application) );
		setActionListener( new ActionListenerHelper(this) );
		setRef( REF );
		setIcon( ICON );
		setShowInTimeline( true );
		
		Geometry g = new Geometry();

		// Toolbar controls are placed in their own table; each gt.next() moves one cell to the
		// right.
		addTable( "ToolbarTable", g );

		{

			Geometry gt = new Geometry();
			addButton( gt, (String)null, "famfamfam/arrow_refresh.png", "Reload", "actionEvent:ReloadMails", "ToolbarTable" );
			gt = gt.next();
			addButton( gt, (String)null, "famfamfam/arrow_up.png", "Newer", "actionEvent:Newer", "ToolbarTable" );
			gt = gt.next();
			addButton( gt, (String)null, "famfamfam/arrow_down.png", "Older", "actionEvent:Older", "ToolbarTable" );
			gt = gt.next();
			addButton( gt, (String)null, "delete_document_i1_16.gif", "Delete", "actionEvent:DeleteMail", "ToolbarTable" );
			gt = gt.next();
			addLabel( gt, new LocalizedString ("System", "Show all"), "ToolbarTable" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			gt = gt.next();
			// ShowAll reloads the mails on change and on confirm, through addFieldPlus, and
			// AutoCommit is set on it right after.
			addFieldPlus( gt, "ShowAll", null, null, (byte) 3, "ToolbarTable", true); //$NON-NLS-1$ //$NON-NLS-2$
			document.setProperty( "ShowAll", FieldProperty.AutoCommit, true );
			// Defaults to showing read and unread mails; restoreFields at the end of createUI may
			// replace this with the user's stored choice.
			document.setValue( "ShowAll", "1" ); //$NON-NLS-1$ //$NON-NLS-2$
			gt = gt.next();
			addButton( gt, Loc.local( "Mail", "Delete old messages" ).append( "..." ), null, null, "actionEvent:DeleteOldMessages", "ToolbarTable" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			gt = gt.next();
			addButton( gt, "...", null, application.getCaption("Tooltip", "Mail program"), "actionEvent:ClassicMailer", "ToolbarTable" );
			gt = gt.next();
			
		}

		g = g.newLine();

		// The overview is a disabled HTML field, so showMailImpl's markup is displayed but cannot
		// be edited.
		document.addValue( "MailOverview", (byte) 0 );
		document.setProperty( "MailOverview", "HtmlEditor", true ); //$NON-NLS-1$ //$NON-NLS-2$
		document.setProperty( "MailOverview", FieldProperty.Enabled, false ); //$NON-NLS-1$
		
		// The overview spans seven grid columns so it is wider than the lists below it.
		FieldComponent overviewField = addField( g.scale( 7, 1 ), "MailOverview" ); //$NON-NLS-1$
		
		// Make it look a little better.
		overviewField.setHtmlEditor( true );
		overviewField.setTextColumns( 80 );
		overviewField.setTextRows( 14 );

		g = g.newLine();

		addLabel( g, new LocalizedString( "Document", "References" ) ); //$NON-NLS-1$ //$NON-NLS-2$
		g = g.next();
		addLabel( g, new LocalizedString( "Document", "Attachments" ) ); //$NON-NLS-1$ //$NON-NLS-2$
		g = g.newLine();
		
		document.addValue( "References", (byte) 7 ); //$NON-NLS-1$
		document.setProperty( "References", FieldProperty.Enabled, false ); //$NON-NLS-1$
		addField( g, "References", (String)null ); //$NON-NLS-1$
		g = g.next();
		document.addValue( "Attachments", (byte) 7 ); //$NON-NLS-1$
		document.setProperty( "Attachments", FieldProperty.Enabled, false ); //$NON-NLS-1$
		document.setProperty( "Attachments", FieldProperty.DefaultType, "STRING" ); //$NON-NLS-1$ //$NON-NLS-2$
		// Opening an attachment entry calls openFile, which matches the entry's string value
		// against the current attachment file names.
		document.setProperty( "Attachments", "OpenAction", "actionEvent:OpenFile" ); //$NON-NLS-1$ //$NON-NLS-2$
		addField( g, "Attachments", (String)null ); //$NON-NLS-1$

		g = g.newLine();
		g = g.newLine();

		// The grid lists SimpleMail documents from the memory datastore; its content is set by
		// updateGrid rather than by the user.
		document.addValue( "Mails", (byte) 7 ); //$NON-NLS-1$
		document.setProperty( "Mails", FieldProperty.Enabled, false ); //$NON-NLS-1$
		document.setProperty( "Mails", "ShowCopy", false ); //$NON-NLS-1$ //$NON-NLS-2$
		document.setProperty( "Mails", "ShowReport", false ); //$NON-NLS-1$ //$NON-NLS-2$
		document.setProperty( "Mails", FieldProperty.DefaultType, "DOCUMENT_LINK" ); //$NON-NLS-1$ //$NON-NLS-2$
		document.setProperty( "Mails", FieldProperty.AllowedDocumentType, "SimpleMailData.SimpleMail" ); //$NON-NLS-1$ //$NON-NLS-2$
		
		// The query and AutoFillCollection let the field compute its rows from the memory
		// datastore; CacheQuery is off so each reload sees the freshly inserted rows.
		document.setProperty( "Mails", FieldProperty.Query, "idql: SimpleMailData.SimpleMail" ); //$NON-NLS-1$ //$NON-NLS-2$
		document.setProperty( "Mails", "AutoFillCollection", true ); //$NON-NLS-1$
		// Uses the column list built in setupMemoryDatastore, which is why that method must run
		// first.
		document.setProperty( "Mails", FieldProperty.ColumnConfig, allFields.toString() ); //$NON-NLS-1$
		document.setProperty( "Mails", FieldProperty.ForceReadOnlyList, true ); //$NON-NLS-1$
		document.setProperty( "Mails", FieldProperty.ImportantList, true ); //$NON-NLS-1$
		document.setProperty( "Mails", "CacheQuery", false ); //$NON-NLS-1$

		// Opening a row calls showMail, which reads the opened row to find the mail id.
		document.setProperty( "Mails", "OpenAction", "actionEvent:ShowMail" ); //$NON-NLS-1$ //$NON-NLS-2$
		
		// Format rows by the IsCurrent field.
		// This allows to show the current mail with highlighted background. 
		document.setProperty( "Mails", FieldProperty.ValueBasedFormatSourceField, "IsCurrent" ); //$NON-NLS-1$
		
		document.setProperty( "_Height", 360 ); //$NON-NLS-1$
		addField( g, "Mails" ); //$NON-NLS-1$

		// Runs after the ShowAll default is set, so a stored preference overrides that default.
		restoreFields();
		
	}
	
	
	

	/**
	 * Adds a field to a toolbar table and optionally attaches a named collection, a query and
	 * reload-on-change handling.
	 */
	private void addFieldPlus(Geometry g, String fieldName, ValueList collection, String query, byte type, String table, boolean onChangeFilter) {
		
		Document document= getDocument();

		document.addValue( fieldName, type );

		// Collections are registered with the application under "SimpleMailer." plus the field
		// name, so ShowAll would use "SimpleMailer.ShowAll".
		if ( collection != null ) {
			String collectionName= "SimpleMailer." + fieldName; //$NON-NLS-1$
			application.getCollectionManager().put( collectionName, collection );
			document.setProperty( fieldName, FieldProperty.Collection, collectionName );
		}

		if ( query != null ) {
			document.setProperty( fieldName, FieldProperty.Query, query );
			document.setProperty( fieldName, "CacheQuery", false ); //$NON-NLS-1$
		}

		// Both confirm and change trigger ReloadMails, so the list is filtered as soon as the
		// value changes.
		if ( onChangeFilter ) {
			document.setProperty( fieldName, FieldProperty.OnConfirm, "actionEvent:ReloadMails" ); //$NON-NLS-1$
			document.setProperty( fieldName, FieldProperty.OnChange, "actionEvent:ReloadMails" ); //$NON-NLS-1$
		}

		addField( g, fieldName, table );

	}



	/**
	 * Registers a session template for the SimpleMail type and an in-memory datastore named
	 * SimpleMailData that holds one row per listed mail.
	 */
	private void setupMemoryDatastore() {

		Document templateDocument = new Document( application );
		templateDocument.setType( SIMPLE_MAIL );
		templateDocument.setProperty( "UseAccessRights", true ); //$NON-NLS-1$
	
		templateDocument.setProperty( "CreateAccessRights", "2552" ); //$NON-NLS-1$ //$NON-NLS-2$
		
		// Row-level events on SimpleMail documents go to the class named here rather than to this
		// view.
		templateDocument.setProperty( "ViewActionListener", "com.cyteto.v20.mail.gui.FrontendListener_SimpleMail" ); //$NON-NLS-1$ //$NON-NLS-2$
		
		// Install some debug actions. These actions are NOT used by this class!
		templateDocument.setProperty( "Action_Debug", "actionEvent:Debug" ); //$NON-NLS-1$ //$NON-NLS-2$
		
		// Install action on mails (multi-select)
		templateDocument.setProperty( "MultiAction_Delete_Action", "actionEvent:Delete" ); //$NON-NLS-1$ //$NON-NLS-2$
		templateDocument.setProperty( "MultiAction_Delete_Icon", "fff_cancel" ); //$NON-NLS-1$ //$NON-NLS-2$
		
		// Install the multi-actions for read/unread mails
		templateDocument.setProperty( "MultiAction_MarkRead_Action", "actionEvent:MarkRead" ); //$NON-NLS-1$ //$NON-NLS-2$
		templateDocument.setProperty( "MultiAction_MarkRead_Icon", "fff_accept" ); //$NON-NLS-1$ //$NON-NLS-2$
		templateDocument.setProperty( "MultiAction_MarkRead_Caption", "Mail<<>>Mark read" ); //$NON-NLS-1$
		
		templateDocument.setProperty( "MultiAction_MarkUnread_Action", "actionEvent:MarkUnread" ); //$NON-NLS-1$ //$NON-NLS-2$
		templateDocument.setProperty( "MultiAction_MarkUnread_Icon", "fff_arrow_undo" ); //$NON-NLS-1$ //$NON-NLS-2$
		templateDocument.setProperty( "MultiAction_MarkUnread_Caption", "Mail<<>>Mark unread" ); //$NON-NLS-1$ //$NON-NLS-2$
		
		// IsCurrent is not a mail property; updateGrid sets it on rows so the value-based format
		// can highlight the current mail.
		templateDocument.addValue( "Read", (byte) 3 ); //$NON-NLS-1$
		templateDocument.addValue( "IsCurrent", (byte) 3 ); //$NON-NLS-1$
		templateDocument.addValue( "Timestamp", (byte) 5 ); //$NON-NLS-1$
		templateDocument.addValue( "Sender", (byte) 0 ); //$NON-NLS-1$
		templateDocument.addValue( "Subject", (byte) 0 ); //$NON-NLS-1$
		templateDocument.addValue( "Message", (byte) 0 ); //$NON-NLS-1$
		
		templateDocument.addValue( "MailId", (byte) 0, true ); //$NON-NLS-1$
		templateDocument.setProperty( "MailId", FieldProperty.Descriptive, false ); //$NON-NLS-1$
		
		templateDocument.setProperty( "Timestamp", FieldProperty.Descriptive, 1 ); //$NON-NLS-1$
		templateDocument.setProperty( "Sender", FieldProperty.Descriptive, 1 ); //$NON-NLS-1$
		templateDocument.setProperty( "Subject", FieldProperty.Descriptive, 1 ); //$NON-NLS-1$

		templateDocument.setProperty( "Message", FieldProperty.TextRows, 5 ); //$NON-NLS-1$
		templateDocument.setProperty( "Message", FieldProperty.TextColumns, 120 ); //$NON-NLS-1$
		templateDocument.setProperty( "Message", "HtmlEditor", true ); //$NON-NLS-1$ //$NON-NLS-2$
		
		// The template is registered for the session under the datastore name, so
		// application.create can build SimpleMail documents in loadMails.
		DocumentBasedTemplate template= new DocumentBasedTemplate( templateDocument, DATASTORE_NAME, true );
		Templates.addSessionTemplate( application, DATASTORE_NAME, template );
		
		// One format rule: rows whose IsCurrent equals "1" get the selected-row background color.
		ValueBasedFormatsImpl formats= new ValueBasedFormatsImpl();
		ValueBasedFormatImpl colored= new ValueBasedFormatImpl();
		
		// BG Color for selected mail. 
		colored.setBackgroundColor( VisualConfig.getInstance(application).getSelectedColor() );
		
		colored.setComparator( Comparator.Type.Equal );
		colored.setValue( "1" ); //$NON-NLS-1$
		formats.add( colored );
		ValueFormatContainer.getInstance().addVisualFormat( application, template, "IsCurrent", formats ); //$NON-NLS-1$
		
		// The datastore must be added to the application so that application.create,
		// application.load and the Mails query can reach it by name.
		datastore= new MemoryDatastore( DATASTORE_NAME, application, new DocumentPoolConfig( false ) );
		application.getDatastores().add( datastore );
		
		// Columns for mail grid
		allFields= new StringList( ", " ); //$NON-NLS-1$
		// Every template field except IsCurrent becomes a grid column, giving Read, Timestamp,
		// Sender, Subject, Message and MailId.
		for (DocumentField field: templateDocument.getFields()) {
			if ( !field.getName().equals("IsCurrent") ) { //$NON-NLS-1$
				allFields.add( field.getName() );
			}
		}
		
	}



	/**
	 * Handles opening a grid row: it resolves the opened link to its memory row, selects the
	 * matching mail id, shows that mail and moves the highlight.
	 */
	public void showMail( ActionEvent event, View view ) throws DatastoreException, ApplicationException, AccessException {

		CurrentlyOpenedEntry currentlyOpenedEntry= CurrentlyOpenedEntry.getInstance( application );
		
		// Is a document!
		DocumentLink link= currentlyOpenedEntry.getCurrentlyOpenedValue().documentLinkValue();
		// Loads the SimpleMail row from the memory datastore; the full mail is fetched later from
		// the mail server.
		Document mailDocument= application.load( link );
		
		if ( mailDocument != null ) {
		
			String mailId= mailDocument.stringValue( "MailId" ); //$NON-NLS-1$
			setCurrentMailIndex( mailId );
			showMailImpl();
			updateGrid( true );
			
		}

	}



	/**
	 * Linear search of mailIndexes; for the list [c, b, a] and id b the index becomes 1, and an id
	 * not in the list gives -1.
	 */
	private void setCurrentMailIndex(String currentMailId) {
		for ( int i = 0; i < mailIndexes.size(); i++ ) {
			if ( mailIndexes.get(i).equals( currentMailId ) ) {
				currentMailIndex= i;
				return;
			}
		}
		currentMailIndex=-1;
	}



	/**
	 * Renders the mail at currentMailIndex into MailOverview, References and Attachments, keeps
	 * currentMail and currentAttachments for later actions, and marks the mail read.
	 */
	private void showMailImpl() throws DatastoreException, AccessException, ApplicationException {

		String mailId= getCurrentMailId();
		if ( mailId == null ) {
			// Nothing to select
			return;
		}
		
		// Get the mail from persistent storage (not from memory DS)
		Document document= getDocument();
		// If the server returns no mail, currentMail becomes null and the fields keep their
		// previous content.
		currentMail= mailServer.getMail( application, mailId );

		if ( currentMail == null ) {
			return;
		}

		// The summary lists only non-empty groups; a mail with two attachments and no references
		// yields one entry such as "Attachments: 2".
		currentAttachments= currentMail.getAttachments();
		StringList related= new StringList(", "); //$NON-NLS-1$
		if (currentAttachments != null && currentAttachments.size() > 0) {
			related.add( application.getCaption("Document", "Attachments") + ": " + currentAttachments.size() ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}

		if (currentMail.getReferences().size() > 0) {
			related.add( application.getCaption("Document", "References") + ": " + currentMail.getReferences().size() ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}

		String subject= currentMail.getSubject();
		// Subject, sender name and display text are escaped with the XSS whitelist before being
		// placed into the HTML overview.
		subject= (subject == null ? "" : HtmlUtils.escapeXssWhitelisted( subject ) ); //$NON-NLS-1$
		String body= "<div class=\"bsm-mail-subject\">" + subject + "</div>"; //$NON-NLS-1$ //$NON-NLS-2$
		body+= "<div class=\"bsm-mail-sender\">" + currentMail.getTimestamp() + " " + application.getCaption("Application", "From") + " "; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		String senderName= currentMail.getSenderName();
		body+= (senderName == null ? "" : HtmlUtils.escapeXssWhitelisted( senderName ) + "</div>"); //$NON-NLS-1$ //$NON-NLS-2$
		if ( !related.isEmpty() ) {
			body+= "<div class=\"bsm-mail-attachments\">(" + related.toString() + ")</div>"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		body+= "<div class=\"bsm-mail-body\">"; //$NON-NLS-1$
		String displayText= currentMail.getDisplayText();
		body+= (displayText == null ? displayText : HtmlUtils.escapeXssWhitelisted( displayText ) );
		body+= "</div>"; //$NON-NLS-1$

		// The three display fields are written together, so the overview, references and
		// attachments describe the same mail.
		document.setValue( "MailOverview", body ); //$NON-NLS-1$
		document.setValue( "References", currentMail.getReferences() ); //$NON-NLS-1$
		
		ValueList attachmentLinks= new ValueList();
		
		// Attachment entries, carrying only the file name, are listed only in a web-based
		// application, so elsewhere the list stays empty and openFile has nothing to open.
		if (application instanceof WebBasedApplication && currentAttachments != null) {
			for (File attachment: currentAttachments) {
				attachmentLinks.add( new Value(attachment.getName()) );
			}
		}
		
		document.setValue( "Attachments", attachmentLinks ); //$NON-NLS-1$

		// Showing a mail marks it read; because loadMails calls this for index 0, the newest mail
		// is marked read on every reload that finds mails.
		setReadState( mailId, true );

	}

	
	/**
	 * Returns null for an index of -1 or beyond the list, which callers treat as no selection.
	 */
	private String getCurrentMailId() {
		
		if ( currentMailIndex >= 0 && currentMailIndex < mailIndexes.size() ) {
			return mailIndexes.get( currentMailIndex );
		}
		
		return null;
		
	}



	/**
	 * Changes the read flag in persistent storage, the inbox and the mail server, then mirrors it
	 * into the memory row; nothing happens when the flag already matches.
	 */
	private void setReadState( String mailId, boolean readState ) throws ApplicationException, DatastoreException, AccessException {

		PersistentMail mail= mailServer.getMail( application, mailId );

		if ( mail.getRead() != readState ) {
			
			mail.setRead( readState );

			// to persistent storage and mail server
			mail.save();
			// The inbox keeps its own reference list, so it is updated with a reference built from
			// the saved mail.
			inbox.update( new MailReference( mail ) );
			mailServer.wasSaved( application, mail );

			// Memory rows are addressed by their MailId value, so the row can be loaded without
			// searching the grid.
			Document simpleMailData= application.load( new DocumentLink( DATASTORE_NAME, SIMPLE_MAIL, new Value(mailId) ) );
			simpleMailData.setValue( "Read", readState ); //$NON-NLS-1$

			// to memory DS (only current view)
			simpleMailData.save( false );
			
		}
	
	}



	/**
	 * Toolbar and ShowAll handler; it reloads with a grid refresh.
	 */
	public void reloadMails( ActionEvent event, View view ) throws DatastoreException {
		reloadMails( true );
	}



	/**
	 * Moves one mail toward the older end; at the last index, or with an empty list, nothing
	 * changes.
	 */
	public void older( ActionEvent event, View view ) throws DatastoreException, AccessException, ApplicationException {

		if ( currentMailIndex < mailIndexes.size()-1 ) {
			++currentMailIndex;
			showMailImpl();
			updateGrid( true );
		}
		
	}



	/**
	 * Moves one mail toward the newer end; at index 0 or -1 nothing changes, so with no selection
	 * this button does nothing.
	 */
	public void newer( ActionEvent event, View view ) throws DatastoreException, AccessException, ApplicationException {

		if ( currentMailIndex > 0 ) {
			--currentMailIndex;
			showMailImpl();
			updateGrid( true );
		}
		
	}



	/**
	 * Deletes the shown mail after a yes/cancel confirmation, or asks the user to select a message
	 * first when none is shown.
	 */
	public void deleteMail( ActionEvent event, View view ) throws DatastoreException {

		if ( currentMail == null ) {
			application.showMessage( Phrase.pleaseSelect( Loc.name("Message") ) ); //$NON-NLS-1$
		} else {

			// The answer arrives in a callback, so currentMail is read when the user answers, not
			// when the button was pressed.
			BSM.answer(application,
				Phrase.reallyDelete( Loc.name("Message") ), //$NON-NLS-1$
				new AnswerListener() {
					@Override
					public void afterAnswer( com.cyteto.v20.BSM.Answer answer) {
						if ( answer == BSM.Answer.YES ) {
							MailUtils.delete( application, currentMail.getMailId() );
							try {
								// The deleted mail is dropped before reloading; the reload then
								// selects the newest remaining mail, if any.
								currentMail= null;
								reloadMails( true );
							} catch ( Exception ex ) {
								// Checked exceptions from the reload cannot pass through
								// afterAnswer, so they are wrapped.
								throw new RuntimeException( ex );
							}
						}
					}
				},
				yesCancel()
			);

		}

	}

	
	/**
	 * Answer set for the confirmation dialogs: YES first, then CANCEL.
	 */
	private BSM.Answer[] yesCancel() {
		BSM.Answer[] answers= new BSM.Answer[2];
		answers[0]= BSM.Answer.YES;
		answers[1]= BSM.Answer.CANCEL;
		return answers;
	}



	/**
	 * Saves ShowAll to user preferences, rebuilds the rows for the current filter, refreshes the
	 * grid and redisplays the view.
	 */
	public void reloadMails( boolean refresh ) throws DatastoreException {

		Document document= getDocument();

		// Storing before reading keeps the saved preference equal to the filter used for this
		// load.
		storeFields( document );
		
		boolean showAll= document.booleanValue( "ShowAll" ); //$NON-NLS-1$
		
		loadMails( application, showAll );
		
		updateGrid( refresh );		

		redisplay( false, true );

	}



	/**
	 * Rebuilds the memory rows and mailIndexes from a new Inbox in newest-first order, skipping
	 * read mails unless showAll is set, and returns the number of rows inserted.
	 */
	private int loadMails(Application application, boolean showAll) throws DatastoreException {

		// Clearing the rows and resetting the index together keeps mailIndexes and the datastore
		// in step.
		datastore.clear();

		currentMailIndex=-1;
		mailIndexes.clear();
		
		int count= 0;
		PersistentMail newestMail= null;
		
		inbox= new Inbox( application, mailServer );
		// The sort order fixes the meaning of mailIndexes: older and newer move by one position in
		// this order.
		Collection<MailReference> mails= inbox.getMails( application, MailFolder.MailSorting.NEWEST_FIRST );
		if ( mails.size() > 0 ) {

			for ( MailReference mailReference: mails ) {

				PersistentMail mail= PersistentMail.load( application, mailReference );

				boolean mailRead= mail.getRead();
				
				// With showAll false only unread mails get rows, so the older and newer buttons
				// step among unread mails only.
				if ( showAll || !mailRead ) {
					
					if ( newestMail == null || mail.getTimestamp().compare( newestMail.getTimestamp() ) > 0 ) {
						newestMail= mail;
					}

					Document simpleMail= application.create( DATASTORE_NAME, SIMPLE_MAIL );
					simpleMail.set( "MailId", mail.getMailId() ); //$NON-NLS-1$
					simpleMail.set( "Read", new Value(mailRead) ); //$NON-NLS-1$
					simpleMail.set( "Timestamp", mail.getTimestamp() ); //$NON-NLS-1$
					simpleMail.set( "Sender", new Value(mail.getSenderName() + "") ); //$NON-NLS-1$ //$NON-NLS-2$
					simpleMail.set( "Subject", new Value(mail.getSubject()) ); //$NON-NLS-1$
					simpleMail.set( "Message", new Value(mail.getDisplayText()) ); //$NON-NLS-1$
					// The row and its id are added together, so row order in mailIndexes matches
					// insertion order.
					datastore.insertImpl( simpleMail );
					mailIndexes.add( mail.getMailId() );

					++count;

					// With the default limit of 1000, the 1000th matching mail is still inserted
					// and the loop then stops; a bubble tells the user about the cut.
					if ( count >= MAX_RESULT_SIZE ) {

						String maxExceededMessage= "Maximum result size exceeded. Showing only " // TODO I18N //$NON-NLS-1$
							+ MAX_RESULT_SIZE + " mails."; //$NON-NLS-1$
						application.bubble( maxExceededMessage );
						simpleMail.set( "Message", new Value(simpleMail.stringValue( "Message" ) + "\n" + maxExceededMessage) ); //$NON-NLS-1$ //$NON-NLS-2$

						break;
						
					}
					
				}

			}

			// Select the newest listed mail when at least one passed the filter.
			if ( mailIndexes.size() > 0 ) {
				currentMailIndex= 0;
			}
			
			// Display errors are only logged, so a mail that cannot be rendered does not abort the
			// reload.
			try {
				
				showMailImpl();
				
			} catch (Exception ex) {
				
				application.log( ex );
				
			}

		}

		return count;
		
	}



	/**
	 * Sets IsCurrent on every grid row, refills the Mails collection without losing the selection,
	 * and optionally pushes the grid to the client.
	 */
	private void updateGrid( boolean refreshView ) {

		Document document= getDocument();

		DocumentField documentField= document.getField( "Mails" ); //$NON-NLS-1$
		// Evaluates the field's query against the memory datastore, so the list reflects the rows
		// inserted by the last load.
		ValueList list= documentField.getAvailableValues( application ); // Filled in here
		String currentMailId= getCurrentMailId();
		
		// Change state for current mail
		for (Value listEntry: list) {
			// Rows whose linked document is unavailable are skipped; each remaining row gets
			// IsCurrent true only if its MailId equals the current id.
			Document rowDocument= listEntry.documentLinkValue().checkDocument();
			if ( rowDocument != null ) {
				String mailId= rowDocument.stringValue( "MailId" ); //$NON-NLS-1$
				rowDocument.setValue( "IsCurrent", new Value( J.equal(mailId, currentMailId) ) ); //$NON-NLS-1$
			}
		}
		
		// The refill changes the document programmatically, so its change state is saved here and
		// restored below to keep the view from looking edited.
		ChangeState savedChangeState= document.getChangeState();

		ValueList value= document.collectionValue( "Mails" ); //$NON-NLS-1$
		
		// Copy
		ValueList selected= value.getSelected();
		
		// The collection is replaced in place with the queried rows, and the earlier selection is
		// applied again afterwards.
		value.clear();
		value.addAll( list );

		// Restore the selection
		value.select( selected, true );
		
		Value documentFieldValue= document.getValue( "Mails" ); //$NON-NLS-1$
		// The Mails value is marked unchanged so the refill is not treated as user input.
		documentFieldValue.setUnchanged();
		
		document.setChangeState( savedChangeState );

		if ( refreshView ) {
			// Empty lists are passed along with false to this grid update.
			GUI5.updateGrid( (Gui5Application)application, this, "Mails", //$NON-NLS-1$
				new ValueList(),
				new ValueList(),
				false
			);
		}
		
	}



	/**
	 * Writes the persistent fields, currently only ShowAll, to the user preferences under the
	 * shared prefix.
	 */
	private static void storeFields( Document document ) {

		DialogUtils.storeFieldsToUserPrefs( UserPreferences.getInstance(document.getApplication()), document, USER_PREF_PREFIX, persistentFields );
		
	}



	/**
	 * Reads stored values back into the view document; createUI calls it after setting defaults.
	 */
	private void restoreFields() {

		DialogUtils.restoreFieldsFromUserPrefs( UserPreferences.getInstance(application), getDocument(), USER_PREF_PREFIX, persistentFields );
		
	}



	/**
	 * Downloads the attachment whose file name matches the opened entry; with no opened value or
	 * no attachments it returns at once.
	 */
	public void openFile( ActionEvent event, View view ) throws DatastoreException, AccessException {

		Value fileName= CurrentlyOpenedEntry.getValue( application );
		
		if ( ObjectUtils.isNull(fileName) || currentAttachments == null ) {
			return;
		}

		// Only the file name is compared, so if two attachments share a name the first one in the
		// list is downloaded.
		for (File file: currentAttachments) {
			if ( file.getName().equals( fileName.stringValue() ) ) {

				BSM.download( application, file );
				
				return;
				
			}
		}

	}



	/**
	 * Opens the full mail view, pre-filled with the shown mail when one is present.
	 */
	public void classicMailer( ActionEvent event, View view ) throws DatastoreException, AccessException {
	
		if (currentMail == null) {
		
			application.show( MailViewCreator.createMailView( application ) );
		
		} else {
		
			application.show( MailViewCreator.createMailView( application, currentMail ) );
			
		}
	
	}



	/**
	 * Timeline entry for this view, sharing REF, ICON and TITLE with the view; views are created
	 * only through createView.
	 */
	public static class SimpleMailerViewTimelineAction implements TimelineViewAction {
		
		@Override
		public Gui5Ref getName() {
			return REF;
		}



		@Override
		public String getIcon( ActionString actionString ) {
			return ICON;
		}



		@Override
		public LocalizeableObject getCaption( Application application, ActionString actionString ) {
			return TITLE;
		}



		@Override
		public Area getArea( Areas areas, ActionString actionString ) {
			// The entry is placed in the admin area whatever areas are passed in.
			return Areas.getAdminArea();
		}



		@Override
		public boolean getAccess( Application application, Gui5Ref actionName, DocumentLink currentlyOpenedDocument ) {
			// Access depends on the ACL tool entry "Mail" through enabledOrNull with true as its
			// second argument.
			return application.getAcl().enabledOrNull( new ToolEntryKey("Mail"), true  ); // TODO Symbolic name! //$NON-NLS-1$
		}



		@Override
		public Gui5EnabledView createView( Gui5Application application, Gui5Ref actionName ) {

			try {
				// Constructor exceptions are wrapped because createView declares no checked
				// exceptions.
				return new SimpleMailerView( new ContextParameters(application) );
			} catch ( Exception ex ) {
				throw new RuntimeException( ex );
			}
			
		}
		
	}



	/**
	 * Asks for a cutoff date, collects inbox mails older than it, and deletes them after a
	 * confirmation that states the count.
	 */
	public void deleteOldMessages( ActionEvent event, View view ) throws DatastoreException, AccessException {

		// The proposed cutoff goes back two months and then to the first day of that month; a day
		// in mid-May would give the first of March.
		DateTime deleteBefore= application.today();
		deleteBefore.add( Calendar.MONTH, -2 );
		deleteBefore.set( Calendar.DAY_OF_MONTH, 1 );
		
		BSM.input( application,
			new LocalizedString( "Mail", "Delete all messages before this date" ), //$NON-NLS-1$ //$NON-NLS-2$
			new InputListener() {

				@Override
				public void afterInput( final Value input ) {
					
					// A new list is built on each input, so an earlier run's candidates are not
					// reused.
					deletableOldMails= new ArrayList<PersistentMail>();
					DateTime deleteBeforeDate= input.dateValue();
					
					// Scans every inbox mail, read or unread, regardless of the ShowAll filter.
					Collection<MailReference> mails= inbox.getMails( application, MailFolder.MailSorting.NEWEST_FIRST );
					
					for ( MailReference mailReference: mails ) {
						
						PersistentMail mail= PersistentMail.load( application, mailReference );
						// Only mails strictly before the cutoff are selected; a mail stamped
						// exactly at the cutoff is kept.
						if ( mail.getTimestamp().compare( deleteBeforeDate ) < 0 ) {
							deletableOldMails.add( mail );
						}
						
					}
					
					// With no match the user sees a not-found message and nothing is deleted.
					if ( deletableOldMails.isEmpty() ) {
						application.showMessage( Phrase.notFound( Loc.plural("Message") ) ); //$NON-NLS-1$					
					} else {
						
						// The prompt includes the number, for example "3 Messages", built from the
						// size of the candidate list.
						BSM.answer(application,
							Phrase.reallyDelete( Loc.name(deletableOldMails.size(), "Message").prepend(deletableOldMails.size()) ), //$NON-NLS-1$
							new AnswerListener() {
								@Override
								public void afterAnswer( com.cyteto.v20.BSM.Answer answer) {
									if ( answer == BSM.Answer.YES ) {
										// Each candidate is deleted by id, then one reload
										// rebuilds the list and selects the newest remaining mail.
										for ( PersistentMail mail: deletableOldMails ) {
											MailUtils.delete( application, mail.getMailId() );
										}
										try {
											reloadMails( true );
										} catch ( Exception ex ) {
											throw new RuntimeException( ex );
										}
									}
								}
							},
							yesCancel()
						);
						
					}
					
				}

			
			},
			new Value(deleteBefore)
		);

	}

}
