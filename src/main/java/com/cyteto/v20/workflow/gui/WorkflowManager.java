/*
 * Builds an administrator screen that lists workflow instances and lets a user filter them by
 * type, initiator, voter, vote state, date range and running state. On construction it registers a
 * session template and an in-memory datastore named WorkflowManagerData, then lays out the filter
 * fields, the buttons and a read-only grid whose query reads that datastore. Each search saves the
 * filter values to user preferences and clears the datastore. It then builds one WorkflowInfo
 * document per matching workflow from a WorkflowStatus and refills the grid from the datastore. A
 * nested TimelineViewAction exposes the screen in the admin area and creates it on demand.
 */
package com.cyteto.v20.workflow.gui;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.bsmcommons.StringList;
import com.cyteto.v20.J;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.area2.Area;
import com.cyteto.v20.area2.Areas;
import com.cyteto.v20.cache.DocumentPoolConfig;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.MemoryDatastore;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewKey;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.action.ActionString;
import com.cyteto.v20.gui.gui5.timelineaction.TimelineViewAction;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;
import com.cyteto.v20.gui.util.DialogUtils;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.gui.view.SubViewComponent;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.scripting.bsh.ContextParameters;
import com.cyteto.v20.userpref.UserPreferences;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.range.Range;
import com.cyteto.v20.util.range.SimpleRange;
import com.cyteto.v20.workflow.BallotStatus;
import com.cyteto.v20.workflow.UserManager;
import com.cyteto.v20.workflow.Workflow;
import com.cyteto.v20.workflow.WorkflowConfig;
import com.cyteto.v20.workflow.WorkflowContainer;
import com.cyteto.v20.workflow.WorkflowFactory;
import com.cyteto.v20.workflow.WorkflowStatus;
import com.cyteto.v20.workflow.ballot.BallotManager;
import com.opensymphony.workflow.WorkflowException;

import java.awt.event.ActionEvent;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * User interface for the workflow manager. Shows all running workflows and has
 * an administrator function to approve/cancel specific workflows.<br>
 * <br>
 * This 'view' works differently from all others: when calling
 * findWorkflows(), it populates to a datastore of type {@link com.cyteto.v20.datastore.MemoryDatastore}.
 * This datastore used as a data provider for the matrix.
 * 
 */
public class WorkflowManager extends View {

	public final static Gui5Ref REF = new Gui5Ref( "WorkflowManager" );

	private static final String ICON = "workflow";
	private static final String USER_PREF_PREFIX = "bsm.WorkflowManager.";
	private final static String DATASTORE_NAME = "WorkflowManagerData";
	private static final String WORKFLOW_INFO = "WorkflowInfo";

	/**
	 * Filter field names saved to and restored from user preferences under USER_PREF_PREFIX; each
	 * must match a field name added in createUI, because restoreFields runs only after those
	 * fields exist.
	 */
	private static final String [] persistentFields = new String[] {
		"FilterWorkflowType", 
		"FilterInitiator",
		"FilterVoter", 
		"FilterVoted", 
		"From", 
		"To",
		"FilterRunning"
	};

	private final WorkflowContainer workflowContainer;
	private final BallotManager ballotManager;
	private final UserManager userManager;
	private SubViewComponent subViewComponent;
	/**
	 * Holds the WorkflowInfo rows of the latest search; loadWorkflows clears it at the start of
	 * every search, so rows never accumulate across searches.
	 */
	private MemoryDatastore datastore;
	private final DirectoryService directoryService;
	/**
	 * Comma-separated names of every WorkflowInfo template field, filled in setupMemoryDatastore
	 * and used as the grid's ColumnConfig; it is null until that method has run.
	 */
	private StringList allFields;


	/**
	 * Read once per instance from a system property, defaulting to 1000; loadWorkflows stops
	 * inserting rows once this many have been stored.
	 */
	private final int MAX_RESULT_SIZE = Value.toInt(System.getProperty("bsm.workflow.manager.maxResultSize", "1000"));


	public WorkflowManager( ContextParameters contextParameters ) throws ParseException {

		super( contextParameters.getApplication() );

		workflowContainer = WorkflowContainer.getInstance();
		ballotManager = BallotManager.getInstance( application );
		userManager = application.getComponentOfType( UserManager.class );
		directoryService = application.getComponentOfType( DirectoryService.class );

		application.getActionListenerManager().reload();

		// Must run before createUI: the Workflows grid refers to the
		// WorkflowManagerData.WorkflowInfo type and reads allFields, which is only set here, so
		// swapping the two calls would fail on allFields.toString().
		setupMemoryDatastore();

		createUI();

		application.show( this );

	}

	/**
	 * Defines the WorkflowInfo document type as a session template backed by a fresh
	 * MemoryDatastore and registers both with the application, so the grid's idql query and
	 * application.create can resolve them by DATASTORE_NAME.
	 */
	private void setupMemoryDatastore() {

		Document templateDocument = new Document( application );
		
		
		templateDocument.setType( WORKFLOW_INFO );
		templateDocument.setProperty( "UseAccessRights", true );
		templateDocument.setProperty( "CreateAccessRights", "2552" );
		templateDocument.setProperty( "ViewActionListener", "com.cyteto.v20.workflow.gui.FrontendListener_WorkflowInfo" );
		templateDocument.setProperty( "Action_Debug", "actionEvent:Debug" );
		
		// Each MultiAction_<Name> group sets the action, icon and, for most, a caption of one
		// action offered on selected rows; actions use the same actionEvent form as the buttons in
		// createUI.
		templateDocument.setProperty( "MultiAction_Delete_Action", "actionEvent:Delete" );
		templateDocument.setProperty( "MultiAction_Delete_Icon", "fff_cancel" );
		
		templateDocument.setProperty( "MultiAction_Approve_Action", "actionEvent:Approve" );
		templateDocument.setProperty( "MultiAction_Approve_Icon", "fff_accept" );
		templateDocument.setProperty( "MultiAction_Approve_Caption", "Workflow<<>>Approve" );
		
		templateDocument.setProperty( "MultiAction_Reject_Action", "actionEvent:Reject" );
		templateDocument.setProperty( "MultiAction_Reject_Icon", "fff_stop" );
		templateDocument.setProperty( "MultiAction_Reject_Caption", "Workflow<<>>Reject" );
		
		templateDocument.setProperty( "MultiAction_ApproveQuietly_Action", "actionEvent:ApproveQuietly" );
		templateDocument.setProperty( "MultiAction_ApproveQuietly_Icon", "fff_application_add" );
		templateDocument.setProperty( "MultiAction_ApproveQuietly_Caption", "Workflow<<>>Approve quietly" );
		
		templateDocument.setProperty( "MultiAction_RejectQuietly_Action", "actionEvent:RejectQuietly" );
		templateDocument.setProperty( "MultiAction_RejectQuietly_Icon", "fff_application_delete" );
		templateDocument.setProperty( "MultiAction_RejectQuietly_Caption", "Workflow<<>>Reject quietly" );

		
		// Every field that loadWorkflows sets on a WorkflowInfo row must be declared here, since
		// rows are created from this template.
		templateDocument.addValue( "Index", (byte)1 ); 
		
		templateDocument.addValue( "WorkflowId", (byte)0, true );
		
		templateDocument.addValue( "Name", (byte)0 );
		
		templateDocument.addValue( "Timestamp", (byte)5 );
		
		templateDocument.addValue( "RelatedDocument", 
				(byte)8 );
		
		templateDocument.addValue( "Initiator", 
				(byte)8 );
		
		templateDocument.addValue( "Running", (byte)3 );
		
		templateDocument.addValue( "VotedYes", (byte)7 );
		templateDocument.addValue( "VotedNo", (byte)7 );
		templateDocument.addValue( "NotVoted", (byte)7 );

		templateDocument.addValue( "Properties", 
				(byte)7 );

		templateDocument.addValue( "Message", (byte)0 );

		templateDocument.setProperty( "Index", FieldProperty.Descriptive, 1 );
		templateDocument.setProperty( "WorkflowId", FieldProperty.Descriptive, 1 );
		templateDocument.setProperty( "Name", FieldProperty.Descriptive, 1 );
		templateDocument.setProperty( "Timestamp", FieldProperty.Descriptive, 1 );
		templateDocument.setProperty( "RelatedDocument", FieldProperty.Descriptive, 1 );
		templateDocument.setProperty( "RelatedDocument", FieldProperty.Caption, "Related Document" );
		templateDocument.setProperty( "Initiator", FieldProperty.Descriptive, 1 );
		
		templateDocument.setProperty( "Message", FieldProperty.TextRows, 5 );
		templateDocument.setProperty( "Message", FieldProperty.TextColumns, 120 );
		

		// Entries added to Properties without an explicit type default to STRING.
		templateDocument.setProperty( "Properties", "DefaultType", "STRING" );
		templateDocument.setProperty( "Properties", "ShowNew", 0 );
		
		

		DocumentBasedTemplate template = 
				new DocumentBasedTemplate( templateDocument, 
						DATASTORE_NAME, true );
		Templates.addSessionTemplate( application, DATASTORE_NAME, template );

		
		datastore = new MemoryDatastore( DATASTORE_NAME, application, new DocumentPoolConfig( false ) );
		application.getDatastores().add( datastore );
		
		
		allFields = new StringList( ", " );
		// The loop visits every declared field, so a field added above also becomes a grid column
		// without further changes.
		for ( DocumentField field : templateDocument.getFields() ) {
			allFields.add( field.getName() );
		}
		
	}

	private void createUI() throws ParseException {

		setName( "WorkflowManager" );
		setActionListener( new ActionListenerHelper( this ) );
		setRef( REF );
		setIcon( ICON );
		setShowInTimeline( true );

		Geometry g = new Geometry();

		addTable( "FilterTable", g );
		Geometry fg = new Geometry();

		{
			// Each filter field is given a caption, a field name, a choice list (or null) and a
			// type code, and re-runs the search on every change or confirm.
			fg = addField( fg, "Filter Workflow type", "FilterWorkflowType", getWorkflowTypes(), 
					null, (byte)0, "FilterTable", true );
			fg = fg.next();
		}
		
		{
			fg = addField( fg, "Initiator", "FilterInitiator", getEmployees(), 
					null, (byte)8, "FilterTable", true );
			fg = fg.next();
		}
		
		{
			fg = addField( fg, "Voter", "FilterVoter", getEmployees(), 
					null, (byte)8, "FilterTable", true );
			fg = fg.next();
		}
		{
			fg = addField( fg, "Voted", "FilterVoted", getVoted(), null, (byte)0, 
					"FilterTable", true );
			// The stored value stays the plain choice string, such as "Voted no", which
			// loadWorkflows compares literally; the captions category only affects how the choices
			// are shown.
			document.setProperty("FilterVoted", FieldProperty.CaptionsCategory, "Value.Voted");

			fg = fg.next();
		}

		//database query "from" date
		fg = addField( fg, "From", "From", null, null, (byte)4, "FilterTable", true );
		fg = fg.next();

		//database query "to" date
		fg = addField( fg, "To", "To", null, null, (byte)4, "FilterTable", true );
		fg = fg.next();
		
		{
			fg = addField( fg, "Running", "FilterRunning", getRunning(), null, (byte)0, 
					"FilterTable", true );
			document.setProperty("FilterRunning", FieldProperty.CaptionsCategory, "Value.WorkflowRunning");
			fg = fg.next();
		}
		

		g = g.newLine();

		addTable( "ButtonTable1", g );
		Geometry buttonGeometry = new Geometry();

		//button search
		addButton( buttonGeometry, Phrase.searchFor( Loc.plural( "Workflow" ) ).toString( application ), null, null, 
				"actionEvent:FindWorkflows", "ButtonTable1" );
		buttonGeometry = buttonGeometry.next();

		addButton( buttonGeometry, Loc.action( "Reminder" ).toString( application ), null, null, 
				"actionEvent:Reminder", "ButtonTable1" );
		buttonGeometry = buttonGeometry.next();

		g = g.newLine();

		addTable( "WorkflowTable", g );

		g = g.newLine();

		//status message
		FieldComponent statusField = addField( g.scale( 7, 1 ), "Status" );
		statusField.setTextColumns( 100 );
		statusField.setTextRows( 2 );

		g = g.newLine().newLine();

		// The grid field holds document links to WorkflowInfo rows; its query targets the
		// in-memory datastore, and refreshGrid copies the query's results into it after every
		// search.
		document.addValue( "Workflows", (byte)7 );
		document.setProperty( "Workflows", FieldProperty.Enabled, false );
		document.setProperty( "Workflows", FieldProperty.DefaultType, 
				"DOCUMENT_LINK" );
		document.setProperty( "Workflows", FieldProperty.AllowedDocumentType, 
				"WorkflowManagerData.WorkflowInfo" );
		document.setProperty( "Workflows", FieldProperty.Query, "idql: WorkflowManagerData.WorkflowInfo" );
		document.setProperty( "Workflows", "AutoFillCollection", true );
		
		document.setProperty( "Workflows", FieldProperty.Enabled, false );
		document.setProperty( "Workflows", FieldProperty.ColumnConfig, allFields.toString() );
		
		document.setProperty( "Workflows", FieldProperty.ForceReadOnlyList, true );
		document.setProperty( "Workflows", FieldProperty.ImportantList, true );
		document.setProperty( "Workflows", "CacheQuery", false );

		


		document.setProperty( "_Height", 180);

		addField( g, "Workflows" );

		// Restores the previous filter values from user preferences, which is why persistentFields
		// must name fields already added above.
		restoreFields();

	}


	/**
	 * Lists every Employee document as the choices for the initiator and voter filters, which
	 * compare links against these entries.
	 */
	private ValueList getEmployees() {
		
		Query query = Query.create( false, "Employee" );
		return application.perform( query ).getCollection();


	}


	/**
	 * Collects the name of each available workflow config as the type filter choices; it also asks
	 * the container for each type's factory, and the returned factory is not kept.
	 */
	private ValueList getWorkflowTypes(){

		ValueList collection = new ValueList();
		List<WorkflowConfig> configs = workflowContainer.getAvailableWorkflowConfigs();

		for( WorkflowConfig workflowConfig : configs ) {
			collection.add( workflowConfig.getName() );
			workflowContainer.getWorkflowFactory( workflowConfig.getName() );

		}

		return collection;

	}

	/**
	 * The four strings must match the literal comparisons in loadWorkflows; any other value would
	 * leave the voter filter without effect.
	 */
	private ValueList getVoted() {

		ValueList collection = new ValueList();

		collection.add( "Voted yes" );
		collection.add( "Voted no" );
		collection.add( "Not voted" );
		collection.add( "Any" );

		return collection;

	}
	
	
	/**
	 * "Yes" keeps only running workflows and "No" only stopped ones; "Any" matches neither test in
	 * loadWorkflows, so nothing is filtered out.
	 */
	private ValueList getRunning() {

		ValueList collection = new ValueList();

		collection.add( "Yes" );
		collection.add( "No" );
		collection.add( "Any" );

		return collection;

	}


	/**
	 * Adds one filter field to the document and places its label with the field one step below it.
	 * It returns the geometry for the next label, built from next() and undoing the vertical
	 * offset. A non-null choice list is registered under "WorkflowManager." plus the field name,
	 * for example "WorkflowManager.FilterVoter", and tied to the field; a non-null query is set
	 * with CacheQuery off.
	 */
	private Geometry addField( Geometry g, String caption, String fieldName, 
			ValueList collection, String query, byte type, 
			String table, boolean onChangeFilter ) {

		document.addValue( fieldName, type );

		if( collection != null ) {
			String collectionName = "WorkflowManager." + fieldName;
			application.getCollectionManager().put( collectionName,
					collection );
			document.setProperty( fieldName,FieldProperty.Collection, collectionName );
		}

		if( query != null ) {
			document.setProperty( fieldName,FieldProperty.Query, query );
			document.setProperty( fieldName, "CacheQuery", false );
		}

		if( onChangeFilter ) {
			document.setProperty( fieldName,FieldProperty.OnConfirm, 
					"actionEvent:FindWorkflows" );
			document.setProperty( fieldName,FieldProperty.OnChange, 
					"actionEvent:FindWorkflows" );
		}

		addLabel( g, caption, table );
		g = g.move( 0, 1 );
		addField( g, fieldName, table );
		g = g.next().move( 0, -1 );

		return g;

	}


	/**
	 * Static so it can work on any view document; it saves the persistentFields values under
	 * USER_PREF_PREFIX.
	 */
	private static void storeFields( Document document ) {

		UserPreferences userPreferences = UserPreferences
				.getInstance( document.getApplication() );

		DialogUtils.storeFieldsToUserPrefs( userPreferences, document, USER_PREF_PREFIX,
				persistentFields );

	}


	private void restoreFields() {
		DialogUtils.restoreFieldsFromUserPrefs( 
				UserPreferences.getInstance( application ), 
				document, USER_PREF_PREFIX, persistentFields );
	}

	/**
	 * Opens the document at a fixed link; a link that does not parse ends in
	 * MalformedDocumentLinkException.
	 */
	public void reminder( ActionEvent actionEvent, View view ) 
			throws WorkflowException, DatastoreException,
			MalformedDocumentLinkException, ApplicationException {

		application.show( application.load( 
				new DocumentLink( "^.|Config|Daemon|1|OpenWorkflowReminder" ) ) );


	}

	/**
	 * Handler for "actionEvent:FindWorkflows" with the (ActionEvent, View) signature; both
	 * arguments are ignored.
	 */
	public void findWorkflows( ActionEvent event, View view ) 
			throws WorkflowException, DatastoreException {
		findWorkflows();
	}

	
	public void findWorkflows() 
			throws WorkflowException, DatastoreException {

		// Filters are saved before the search, so they are remembered even if loading throws.
		storeFields( document );

		DateTime from = document.dateTimeValue( "From" );
		DateTime to = document.dateTimeValue( "To" );
		String workflowType = document.stringValue( "FilterWorkflowType" );
		DocumentLink initiator = document.documentLinkValue( "FilterInitiator" );
		DocumentLink voter = document.documentLinkValue( "FilterVoter" );
		String voted = document.stringValue( "FilterVoted" );
		String running = document.stringValue( "FilterRunning" );

		int count = loadWorkflows( application, workflowType, from, to, initiator,
				voter, voted, running );
		
		// Only after loadWorkflows has filled the datastore can the grid's query return the new
		// rows.
		refreshGrid( document, "Workflows" );

		document.setValue( "Status", Loc.local( "Workflow", "Found $0 running workflows",
				count ).toString( application ) );

		redisplay( true, true );

	}
	
	/**
	 * Re-runs the field's query through getAvailableValues and stores the result as its value. The
	 * value is marked unchanged and the earlier change state is restored, so refilling the grid
	 * does not count as an edit of the view document.
	 */
	private static void refreshGrid( Document document, String fieldName ) {
		
		DocumentField documentField = document.getField( fieldName );

		ValueList list = documentField.getAvailableValues( document.getApplication() );
		ChangeState state = document.getChangeState();
		document.setValue( fieldName, list );
		document.getValue( fieldName ).setUnchanged();
		document.setChangeState( state );
		
	}

	/**
	 * Fills the datastore with one WorkflowInfo row per workflow passing all filters and returns
	 * how many rows were inserted, at most MAX_RESULT_SIZE. With a type filter only that factory's
	 * instances are scanned; an unknown type gives an empty list and a count of 0. A null from or
	 * to leaves that end of the range open only as far as SimpleRange allows, and both ends are
	 * inclusive.
	 */
	@SuppressWarnings( "unchecked" )

	private int loadWorkflows(Application application, 
			String workflowTypeFilter, 
			DateTime from, 
			DateTime to, 
			DocumentLink initiatorFilter, 
			DocumentLink voterFilter, 
			String votedFilter,
			String runningFilter) 
					throws WorkflowException, DatastoreException {

		datastore.clear();
		
		// The upper date is adjusted with setMidnight before the inclusive range is built.
		if( ! J.isNull( to ) ) {
			to.setMidnight( true );
		}
		
		Range dateRange = new SimpleRange( from, true, to, true );

		List<Workflow> workflows = new ArrayList();

		if( J.notNull( workflowTypeFilter ) ) {
			WorkflowFactory factory = workflowContainer.getWorkflowFactory( workflowTypeFilter );
			if( factory != null ) {
				workflows.addAll( factory.getWorkflowInstances() );
			}
		}
		else {
			workflows.addAll( workflowContainer.getWorkflowInstances() );
		}

		int count = 0;

		if( workflows.size() > 0 ) {		

			
			
			for( Workflow workflow : workflows) {

				// The workflow id is turned into a long and used as the workflow's time, which is
				// then both the date filter key and the Timestamp column.
				DateTime time = new DateTime( Value.toLong( workflow.getId() ) );

				if( ! dateRange.isInside( time ) ) {
					continue;
				}

				StringList message = new StringList( ", " );

				Document workflowInfo = application.create(DATASTORE_NAME, WORKFLOW_INFO);

				workflowInfo.set( "WorkflowId", workflow.getId() );

				workflowInfo.set( "Timestamp", time );

				workflowInfo.set( "Name", new Value( workflow.getWorkflowName() ) );

				// If building the status fails, the row is still stored with only id, time, name
				// and the error text, and the initiator, voter and running filters are skipped for
				// it.
				try {

					WorkflowStatus workflowStatus = WorkflowStatus.create( 
							workflow, 
							ballotManager, 
							workflowContainer, 
							userManager,
							directoryService,
							application, 
							application.today() );

					workflowInfo.set( "RelatedDocument", 
							new Value( workflowStatus.getRelatedDocumentLink() ) );

					DocumentLink initiatorLink = workflowStatus.getInitiatorLink();
					


					// A missing initiator is only noted in the message; the row is kept unless an
					// initiator filter is set.
					if(initiatorLink==null){
						message.add( "No initiator found" );
					}


					// With a filter set, a workflow whose initiator link differs, including a null
					// one, is skipped before any further status data is read.
					if( initiatorFilter==null || initiatorFilter.equals( initiatorLink ) )
					{

						workflowInfo.set("Initiator", new Value(initiatorLink));

					} else {
						continue;
					}



					//PROPERTIES
					workflowInfo.set("Properties", workflowStatus.getProperties());



					//BALLOT STATUSES
					for( BallotStatus ballotStatus : workflowStatus.getBallotStatuses() ) {
						message.add( ballotStatus.toString() );
					}

					//VOTER

					if( votedFilter != null && voterFilter != null ) {

						Set voters = null;

						if( votedFilter.equals( "Voted yes" )  ) {
							voters = workflowStatus.getVotedYes();
						}

						else if( votedFilter.equals( "Voted no" ) ) {
							voters = workflowStatus.getVotedNo();
						}

						else if( votedFilter.equals( "Not voted" ) ) {
							voters = workflowStatus.getNotVoted();
						}

						else if( votedFilter.equals( "Any" ) ) {
							voters = workflowStatus.getAllVoters();
						}

						if( voters != null && ! voters.contains( new Value( voterFilter ) ) ) {
							continue;
						}
					}

					// The three vote columns always receive the full sets, whatever the voter
					// filter chose.
					workflowInfo.collectionValue( "VotedYes" ).addAll(toValueList(workflowStatus.getVotedYes()) );
					workflowInfo.collectionValue( "VotedNo" ).addAll(  toValueList(workflowStatus.getVotedNo()) );
					workflowInfo.collectionValue( "NotVoted" ).addAll(  toValueList(workflowStatus.getNotVoted())  );

					//RUNNING
					boolean running = workflowStatus.isRunning();
					workflowInfo.set("Running", new Value(running));


					// Running is set on the row before this test, but a skipped row is never
					// inserted; a null filter or "Any" keeps every workflow.
					if(J.equal("Yes",runningFilter) && !running
							|| J.equal("No",runningFilter) && running ) {
						continue;
					}

				} catch( com.cyteto.v20.workflow.WorkflowException ex ) {
					message.add( "Error getting ballots: " + ex.getMessage() );
				}

				workflowInfo.set("Message", new Value(message.toString()));
				
				// Index is the 1-based position among inserted rows, so it has no gaps even when
				// workflows are skipped.
				workflowInfo.set( "Index", new Value( count + 1 ) );

				datastore.insertImpl( workflowInfo );

				count++;

				// The limit is checked after inserting, so exactly MAX_RESULT_SIZE rows are
				// stored. The notice goes into a bubble and is appended to the last row's Message.
				if( count >= MAX_RESULT_SIZE ) {
					String maxExceededMessage = "Maximum result size exceeded. Showing only "+MAX_RESULT_SIZE+" workflows.";
					application.bubble(maxExceededMessage);
					workflowInfo.set("Message", new Value(workflowInfo.stringValue( "Message" )+"\n" + 
							maxExceededMessage));
					break;
				}

			}

		}

		return count;

	}

	/**
	 * Copies each entry into a ValueList with a cast to Value; an entry of another type throws
	 * ClassCastException, and an empty input gives an empty list.
	 */
	@SuppressWarnings( "unchecked" )

	private ValueList toValueList(Collection entries){

		ValueList values = new ValueList();

		for( Object entry : entries ) {
			values.add((Value)entry);
		}

		return values;
	}

	/**
	 * The outer view returns no icon and no area, a fixed caption, and grants access
	 * unconditionally; the admin-only check lives in the nested timeline action.
	 */
	public String getIcon( ActionString actionString ) {
		return null;
	}

	public LocalizeableObject getCaption( Application application, 
			ActionString actionString ) {
		return new LocalizedString( "Workflow", "Admin" );
	}

	public Area getArea( Areas areas, ActionString actionString ) {
		return null;
	}

	public boolean getAccess( Application application, Gui5Ref ref,
			DocumentLink link ) {

		return true;

	}

	/**
	 * Registers the screen in the timeline under REF, with the same icon, in the admin area, and
	 * builds a new WorkflowManager each time createView is called.
	 */
	public static class WorkflowManagerTimelineAction implements TimelineViewAction{


		@Override
		public Gui5Ref getName() {
			return REF;
		}

		@Override
		public String getIcon( ActionString actionString ) {
			return WorkflowManager.ICON;
		}

		@Override
		public LocalizeableObject getCaption( Application application,ActionString actionString ) {
			return Loc.local("Workflow", "WorkflowManager");
		}

		@Override
		public Area getArea( Areas areas, ActionString actionString ) {
			return Areas.getAdminArea();
		}

		@Override
		public boolean getAccess( Application application, Gui5Ref ref, DocumentLink link ) {
			// Both the user's administrative access and the ACL entry for the WorkflowManager view
			// key must pass; either failing returns false.
			if ( application.getUser().getAdministrativeAccess() ) {
				if ( application.getAcl().enabledOrNull( new ViewKey("WorkflowManager" ), true ) ) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		}

		@Override
		public Gui5EnabledView createView( Gui5Application application, Gui5Ref ref ) {
			// The constructor declares ParseException, which the interface method cannot throw, so
			// any exception is rethrown wrapped in a RuntimeException.
			try {
				return new WorkflowManager( new ContextParameters( application ) );
			} catch ( Exception ex ){
				throw new RuntimeException( ex );
			}
		}

	}

}
