/*
 * Gathers dated entries from a set of plugins into four sorted buckets (overdue, today, tomorrow,
 * soon) and renders each into a named table region of a layout loaded from ConsolidateView.rav. In
 * gui5 mode each bucket becomes a read-only list field; otherwise each entry becomes a line of
 * icon, time, caption and status tags. Construction loads the config, installs the layout, reads
 * user preferences, seeds the form document and then calls reloadData followed by update. Every
 * later action repeats that pair, usually after updateModel has copied the form values back into
 * the fields and preferences. allEntries links the ids carried by the Remove_, Close_ and Reopen_
 * commands back to their entries. When a plugin supports auto-close, the view registers itself as
 * a callback on the current view, so inserts, updates or deletes there rebuild the whole overview.
 */
package com.cyteto.v20.intro.consolidate;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.v20.application.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.application.components.ConfigDatastore;
import com.cyteto.v20.application.components.InstantiatingComponent;
import com.cyteto.v20.application.config.ClientsDatastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.CollectionField;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.Rows;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewCallback;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.cgi.html.Pane;
import com.cyteto.v20.gui.cgi.html.PaneImpl;
import com.cyteto.v20.gui.cgi.html.Text;
import com.cyteto.v20.gui.cgi.impl.SimpleActionTag;
import com.cyteto.v20.gui.cgi.impl.SimpleLinkTag;
import com.cyteto.v20.gui.cgi.list.ColumnConfig;
import com.cyteto.v20.gui.cgi.list.ColumnType;
import com.cyteto.v20.gui.cgi.list.CurrentlyOpenedEntry;
import com.cyteto.v20.gui.cgi.list.EditorType;
import com.cyteto.v20.gui.cgi.list.ListColumn;
import com.cyteto.v20.gui.cgi.list.ListConfig;
import com.cyteto.v20.gui.cgi.list.RowAction;
import com.cyteto.v20.gui.cgi.list.config.SimpleColumnConfig;
import com.cyteto.v20.gui.constants.ViewCallbackType;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.locale.Weekday;
import com.cyteto.v20.userpref.UserPreferences;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.SimpleCompoundComparable;
import com.cyteto.v20.util.SortOrder;
import com.cyteto.v20.util.StringUtils;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * A view and a view callback at once: it shows the overview and also reacts to insert, update and
 * delete events of the views it registered on.
 */
public class ConsolidateView
	extends
		View
	implements
		ApplicationComponent,
		InstantiatingComponent,
		ViewCallback {

	/**
	 * Holds the entries for the current day, keyed by time, then priority, then insertion index,
	 * as built in sortEntries.
	 */
	private SortedMap<Comparable<?>, ConsolidateEntry> today;

	private SortedMap<Comparable<?>, ConsolidateEntry> tomorrow;

	/**
	 * Holds the entries after tomorrow, within the previewDays window.
	 */
	private SortedMap<Comparable<?>, ConsolidateEntry> soon;

	/**
	 * Holds the entries before today. The map stays empty when showOverdue is false.
	 */
	private SortedMap<Comparable<?>, ConsolidateEntry> overdue;

	private ActionListenerHelper actionHelper
		= new ActionListenerHelper( this );

	private ConsolidatePluginContainer plugins;

	private boolean showOverdue = true;

	private boolean showClosed = false;

	/**
	 * Maps "pluginName_entryId" to its entry. update clears it and only the non-gui5 rendering
	 * refills it, so close, reopen and remove can only find entries drawn by updateEntries.
	 */
	private Map<String, ConsolidateEntry>
		allEntries = new HashMap<>();

	private static final String PREFERENCE_PREFIX
		= "intro.consolidate.";

	private UserPreferences userPreferences;

	/**
	 * Holds each plugin's earliest overdue date, which may be null, as recorded by
	 * findEarliestOverdue. sortEntries reads it when loading the overdue bucket.
	 */
	private Map<String, Date> earliestByPlugin = new HashMap<>();

	/**
	 * Counts how many days past tomorrow the soon bucket covers. It is never negative, because
	 * both the constructor and updateModel clamp it to zero.
	 */
	private int previewDays = 7;



	private Document config;



	/**
	 * The order matters: config must be loaded before installRav and reloadData read it, and the
	 * preferences must be read before reloadData uses showOverdue, showClosed and previewDays.
	 */
	public ConsolidateView(
			Application application,
			ConsolidatePluginContainer plugins,
			UserPreferences userPreferences ) {

		super( application );

		this.plugins = plugins;

		this.userPreferences = userPreferences;


		ClientsDatastore clientsDatastore
			= application.getComponentOfType( ClientsDatastore.class );

		config = clientsDatastore.getConfigDocument(
				"ConsolidateViewConfig",
				"Default" );


		installRav();


		// get user preferences
		Value pref;
		pref = userPreferences.get( PREFERENCE_PREFIX + "ShowOverdue" );
		if ( pref != null )
			showOverdue = pref.booleanValue();
		pref = userPreferences.get( PREFERENCE_PREFIX + "ShowClosed" );
		if ( pref != null )
			showClosed = pref.booleanValue();
		pref = userPreferences.get( PREFERENCE_PREFIX + "PreviewDays" );
		if ( pref != null ) {
			previewDays = pref.intValue();
			// A stored negative preference is clamped to zero, the same as in updateModel.
			if ( previewDays < 0 )
				previewDays = 0;
		}

		Document document = getDocument();
		// These form fields mirror the preference fields, so updateModel can later read the user's
		// changes back from the document.
		document.addValue( "ShowOverdue",
				new Value( showOverdue ), false );
		document.addValue( "ShowClosed",
				new Value( showClosed ), false );
		document.addValue( "PreviewDays",
				new Value( previewDays ) );

		// The default date for a new entry is tomorrow. It is today only when the Appointments
		// module config exists and has a non-null TodayForNewEntry set to true.
		DateTime tomorrow = application.now();
		ConfigDatastore configDatastore
			= application.getComponentOfType( ConfigDatastore.class );
		Document ac = configDatastore.getConfigDocument(
				"Module",
				"Appointments" );
		if ( ac == null || !ac.hasValue( "TodayForNewEntry" ) ||
				ac.getValue( "TodayForNewEntry" ).isNull() ||
				!ac.booleanValue( "TodayForNewEntry" ) )
			tomorrow.add( Calendar.DAY_OF_MONTH, 1 );
		document.addValue( "NewDate",
				new Value( tomorrow.dateOnly() ),
				false );
		document.setProperty(
				"NewDate",
				"ViewDetails",
				new Value( -2 ) );


		document.addValue( "NewEntryType",
				new Value( (byte) 0 ), false );
		// The shared named collection is cleared and refilled with the names of the plugins that
		// support new entries. NewEntryType takes its choices from this collection and its
		// captions from the ConsolidatePlugins category.
		ValueList collection
			= application.getCollectionManager().get(
					"ConsolidatePlugins_SupportsNewEntry" );
		collection.clear();
		for ( ConsolidatePlugin plugin : plugins.getPlugins() )
			if ( plugin.getSupportsNewEntry() )
				collection.add( new Value( plugin.getName() ) );
		document.setProperty(
				"NewEntryType",
				"Collection",
				new Value( "ConsolidatePlugins_SupportsNewEntry" ) );
		document.setProperty(
				"NewEntryType",
				"CaptionsCategory",
				new Value( "ConsolidatePlugins" ) );


		document.addValue( "NewText",
				new Value( (byte) 0 ), false );
		document.setProperty(
				"NewText",
				"TextColumns",
				new Value( 30 ) );


		// The listener is set before the first rendering because the status tags made in
		// updateEntries pass actionHelper as their listener.
		setActionListener( actionHelper );

		reloadData();

		update();
	}





	/**
	 * Clears all components and rebuilds the layout from ConsolidateView.rav. The
	 * AllowCreateNewEntry definition is enabled only when a config exists and either lacks that
	 * flag or sets it to true.
	 */
	private void installRav() {

		clear();


		Set<String> ravDefinitions = new HashSet<>();

		if ( config != null &&
				( !config.hasValue( "AllowCreateNewEntry" ) ||
						config.booleanValue( "AllowCreateNewEntry" ) ) )
			ravDefinitions.add( "AllowCreateNewEntry" );


		try {
			RapidView rapidView = new RapidView(
					application,
					this,
					"ConsolidateView.rav",
					ravDefinitions );
			rapidView.install( this );
		}
		catch ( IOException ex ) {
			// The IOException is logged and then rethrown unchecked, so a missing layout file
			// makes construction or reloadCalendar fail.
			application.log( ex );
			throw new RuntimeException(
					"Cannot load view definition file 'ConsolidateView.rav'" );
		}

	}



	/**
	 * Sets the two date labels, then rebuilds the four table regions from the current bucket maps
	 * and redisplays the view. reloadData must have filled the maps first.
	 */
	private void update() {

		// set date labels
		DateTime now = application.now();
		now.setMidnight( false );
		String weekday = Weekday.forDate( now )
				.getShortCaption().toString( application );
		((LabelComponent) getFromTab( null, "lblDateToday" ))
				.setCaption( weekday + ", " + now.getDateString() );
		now.setMidnight( true );
		((LabelComponent) getFromTab( null, "lblDateTomorrow" ))
				.setCaption( weekday + ", " + now.getDateString() );


		// fill lists with entries
		allEntries.clear();
		// Overdue and soon span several days, so their rows show the date. Today and tomorrow show
		// only the time.
		if ( application.gui5() ) {
			updateEntrie5( "EntriesOverdue", overdue, true );
			updateEntrie5( "EntriesToday", today, false );
			updateEntrie5( "EntriesTomorrow", tomorrow, false );
			updateEntrie5( "EntriesSoon", soon, true );
		}
		else {
			updateEntries( "EntriesOverdue", overdue, true );
			updateEntries( "EntriesToday", today, false );
			updateEntries( "EntriesTomorrow", tomorrow, false );
			updateEntries( "EntriesSoon", soon, true );
		}
		redisplay();

	}



	/**
	 * Builds or refreshes a list field named after the table. For "EntriesToday" the field is
	 * "EntriesTodayList" and its rows use the document type "TodayEntry".
	 */
	private void updateEntrie5(
			String table,
			SortedMap<Comparable<?>,
			ConsolidateEntry> entries,
			boolean showDate ) {

		Document v = getDocument();

		String fieldName = table + "List";
		String listType = table.substring( "Entries".length() ) + "Entry";

		List<ViewComponent> previous = getAll( (byte) -1, table );
		// The field and its list configuration are rebuilt only when the table has no components
		// yet or the document lacks the field. Otherwise only the rows are replaced below.
		if ( previous == null ||
				previous.size() < 1 ||
				!v.hasValue( fieldName ) ) {

			if ( previous != null )
				for ( ViewComponent viewComponent : previous )
					removeComponent( viewComponent, getCurrentTab() );

			// The list field is created once per document, as read-only, disabled and without
			// tools, so the user can only open rows.
			if ( !v.hasValue( fieldName ) ) {
				v.addValue( fieldName, (byte) 7 );
				v.setProperty(
						fieldName,
						FieldProperty.AllowedDocumentType,
						listType );
				v.setProperty(
						fieldName,
						FieldProperty.ForceReadOnlyList,
						true );
				CollectionField collection = new CollectionField(
						v,
						fieldName );
				collection.setEnabled( false );
				collection.hideAllTools();
			}
			FieldComponent field
					= addField(
							new Geometry( 1, 1, 0, -1 ),
							fieldName,
							table );
			field.setColumnConfig(
					generateColumnConfig( entryTemplate( listType ) ) );
			ListConfig listConfig = new ListConfig();
			listConfig.setShowCheckBox( true );
			listConfig.setShowPagingControls( false );
			listConfig.setShowQuicksearch( false );
			listConfig.setShowIndex( false );
			listConfig.setShowIcon( false );
			// Both the row action and a row open send OpenConsolidateEntry, which is handled by
			// the static openConsolidateEntry.
			RowAction rowAction = new RowAction(
					"OpenConsolidateEntry",
					"open",
					new LocalizedString(
							"Tooltip",
							"Go to this document" ),
					"actionEvent:OpenConsolidateEntry" );
			listConfig.addRowAction( rowAction );
			listConfig.setOpenAction( "actionEvent:OpenConsolidateEntry" );

			field.setListConfig( listConfig );
		}


		Rows rows = new Rows( getRef(), fieldName, application.gui5() );

		for ( ConsolidateEntry entry : entries.values() ) {

			// determine list item values
			String time = "";
			// For a timed entry the time text is the start time, followed by " - " and the end
			// time when an end exists and is later than the start. For an untimed entry the text
			// stays empty.
			if ( entry.getHasTime() ) {
				time = new DateTime( entry.getTime() )
						.getManualDateTimeString( false, true, false );
				if ( entry.getEndTime() != null &&
						entry.getEndTime().after( entry.getTime() ) )
					time += " - " +
							new DateTime( entry.getEndTime() )
							.getManualDateTimeString( false, true, false );
			}
			// In the multi-day buckets the text is prefixed with the short weekday and the date.
			if ( showDate )
				time = Weekday.forDate( entry.getTime() )
						.getShortCaption().toString( application ) +
						", " +
						new DateTime( entry.getTime() ).getDateString() +
						" " + time;

			// create document based on configured template
			Document item
					= entryTemplate( listType )
					.createNew( application, application.getDatastore( "Temp" ) );

			// fill document
			Action a = entry.getAction();
			item.setValue( "Date", time );
			item.setValue( "Type", entry.getPlugin().getType() );
			// Id holds the action command, and Type holds the plugin's type. openConsolidateEntry
			// needs both to locate the target document.
			item.setValue( "Id", a.getCommand() );
			item.setValue( "Name", a.getCaption().toString( application ) );

			// add row to list
			rows.addRow( item );

		} // for all entries ...


		// now set the value of the list field
		v.setValue( fieldName, rows.getList() );

	}



	/**
	 * Reads the currently opened list row and shows the document in the "Default" datastore given
	 * by its Type and Id. A row with an empty or null Type is ignored.
	 */
	public static void openConsolidateEntry(
			ActionEvent event,
			View view )
			throws Exception {
		Application application = view.getApplication();
		Value selected = CurrentlyOpenedEntry.getValue( application );
		Document row = selected.documentLinkValue().checkDocument();
		String docType = row.stringValue( "Type" );
		if ( docType == null || docType.isEmpty() )
			return;
		application.show(
				new DocumentLink(
						"Default",
						docType,
						row.getValue( "Id" ) ) );
	}



	/**
	 * Adds one disabled column for each visible template field. The Name column is 300 wide and
	 * every other column is 200 wide. For the template built in entryTemplate, only Date and Name
	 * are visible, so two columns result.
	 */
	private ColumnConfig generateColumnConfig(
			DocumentTemplate template ) {
		SimpleColumnConfig scc = new SimpleColumnConfig( application );
		for ( DocumentField field : template ) {
			if ( field.isVisible() ) {
				String name = field.getName();
				LocalizedString caption = field.getCaption();
				ListColumn column = new ListColumn(
						name,
						caption,
						SortOrder.UNSORTED,
						null,
						null,
						ColumnType.VALUE,
						null,
						false,
						EditorType.forField( field ),
						null );
				column.setEnabled( false );
				column.setWidth( name.equals( "Name" ) ? 300 : 200 );
				scc.add( column );
			}
		}
		return scc;
	}



	/**
	 * Returns the "Temp" template for the type. If there is none, it builds a document with the
	 * fields Key, Date, Name, Id and Type and registers it as a session template under "Temp".
	 */
	private DocumentTemplate entryTemplate(
			String type ) {
		DocumentTemplate template = application.getTemplate(
				"Temp",
				type );
		if ( template == null ) {
			Document document = new Document( application );
			document.setType( type );

			// Key is numbered automatically with "$UID" after creation and is hidden. Id and Type
			// are hidden as well, and Date and Name are shown but disabled.
			document.addValue( "Key", (byte) 0, true );
			document.setProperty(
					"Key",
					FieldProperty.AutoNumber,
					"$UID" );
			document.setProperty(
					"Key",
					FieldProperty.AutoNumberAfterCreate,
					true );
			document.setProperty(
					"Key",
					FieldProperty.Visible,
					false );

			document.addValue( "Date", (byte) 0 );
			document.setProperty(
					"Date",
					FieldProperty.Enabled,
					false );

			document.addValue( "Name", (byte) 0 );
			document.setProperty(
					"Name",
					FieldProperty.Enabled,
					false );

			document.addValue( "Id", (byte) 0 );
			document.setProperty(
					"Id",
					FieldProperty.Visible,
					false );

			document.addValue( "Type", (byte) 0 );
			document.setProperty(
					"Type",
					FieldProperty.Visible,
					false );

			template = new DocumentBasedTemplate(
					document,
					"Temp",
					false );
			Templates.addSessionTemplate(
					application,
					"Temp",
					template );
		}
		return template;
	}



	/**
	 * Removes every component of the table and then lays out one line per entry. It also registers
	 * each entry in allEntries under its unique id.
	 */
	private void updateEntries(
			String table,
			SortedMap<Comparable<?>, ConsolidateEntry> entries,
			boolean showDate ) {

		List<ViewComponent> removeables = getAll( (byte) -1, table );
		if ( removeables != null )
			for ( ViewComponent viewComponent : removeables )
				removeComponent( viewComponent, getCurrentTab() );

		Geometry
		  g = new Geometry( 1, 1, 0, -1 );
		DateTime lastDate = null;
		for ( ConsolidateEntry entry : entries.values() ) {

			// new line if needed
			if ( showDate &&
					lastDate != null &&
					lastDate.get( Calendar.DAY_OF_YEAR ) !=
						new DateTime( entry.getTime() )
							.get( Calendar.DAY_OF_YEAR ) )
				g = g.newLine();


			// determine fields
			Action action = entry.getAction();
			String time = "";
			if ( entry.getHasTime() ) {
				time = new DateTime( entry.getTime() )
						.getManualDateTimeString( false, true, false );
				if ( entry.getEndTime() != null &&
						entry.getEndTime().after( entry.getTime() ) )
					time += " - " +
							new DateTime( entry.getEndTime() )
							.getManualDateTimeString( false, true, false );
			}
			if ( showDate )
				time = Weekday.forDate( entry.getTime() )
						.getShortCaption().toString( application ) +
						", " +
						new DateTime( entry.getTime() ).getDateString() +
						" " + time;
			ConsolidatePlugin plugin = entry.getPlugin();
			String caption = action.getCaption().toString( application );


			// create time link tag
			LinkTagWithCallback timeTag = new LinkTagWithCallback(
					(ServletApplication) application,
					time,
					action.getCommand(),
					plugin,
				plugin.getSupportsAutoClose() );
			// Both links are disabled when the entry may not be visited. A closed entry's caption
			// is drawn struck through.
			timeTag.setEnabled( entry.getMayVisit() );

			// create caption link tag
			LinkTagWithCallback captionTag = new LinkTagWithCallback(
					(ServletApplication) application,
					caption,
					action.getCommand(),
					plugin,
					plugin.getSupportsAutoClose() );
			captionTag.setEnabled( entry.getMayVisit() );
			if ( entry.getClosed() )
				captionTag.setStrikethrough( true );


			// place time on screen
			Geometry gl = new Geometry( g = g.newLine().move( -1, 0 ) );
			boolean showEntryIcon = true;
			if ( config != null &&
					config.hasValue( "ShowEntryIcon" ) )
				showEntryIcon = config.booleanValue( "ShowEntryIcon" );
			if ( showEntryIcon ) {
				// The icon gets a null command when the entry may not be visited.
				SimpleActionTag actionTag = new SimpleActionTag(
						(ServletApplication) application,
						action.getImage(),
						entry.getMayVisit() ? action.getCommand() : null,
						entry.getPlugin() );
				Pane pane = new PaneImpl();
				pane.add( actionTag );
				addContainer( gl = gl.next(), pane, table );
				addSpace( gl = gl.next(), table ).setWidth( "10" );
			}
			Pane pane = new PaneImpl();
			pane.add( timeTag );
			addContainer( gl = gl.next(), pane, table );
			addSpace( gl = gl.next(), table ).setWidth( "15" );
			pane = new PaneImpl();
			pane.add( captionTag );
			addContainer( gl = gl.next(), pane, table );
			addSpace( gl = gl.next(), table ).setWidth( "25" );


			// visualize change status if allowed
			pane = new PaneImpl();
			addContainer( gl = gl.next(), pane, table );
			// The id joins the plugin name and the entry id, so plugin "Notes" with id 42 gives
			// "Notes_42" and the remove command "Remove_Notes_42". The same id is later looked up
			// in allEntries.
			String uniqueEntryId = entry.getPlugin().getName() +
					"_" + entry.getId();
			allEntries.put( uniqueEntryId, entry );
			if ( entry.getMayRemove() ) {
				String tooltip = application.getCaption(
						"Tooltip",
						"delete" );
				SimpleActionTag removeTag = new SimpleActionTag(
						(ServletApplication) application,
						"delete_i1_16.gif",
						"Remove_" + uniqueEntryId,
						actionHelper,
						tooltip );
				pane.add( Text.SPACE );
				pane.add( removeTag );
			}
			// The close tag is offered only for an open entry and the reopen tag only for a closed
			// one, so no entry shows both.
			if ( entry.getMayClose() && !entry.getClosed() ) {
				String tooltip = application.getCaption(
						"Tooltip",
						"close" );
				SimpleActionTag closeTag = new SimpleActionTag(
						(ServletApplication) application,
						"invert_b1_lightgray_16.gif",
						"Close_" + uniqueEntryId,
						actionHelper,
						tooltip );
				pane.add( Text.SPACE );
				pane.add( closeTag );
			}
			if ( entry.getMayReopen() && entry.getClosed() ) {
				String tooltip = application.getCaption(
						"Tooltip",
						"reopen" );
				SimpleActionTag reopenTag = new SimpleActionTag(
						(ServletApplication) application,
						"checked_i1_16.gif",
						"Reopen_" + uniqueEntryId,
						actionHelper,
						tooltip );
				pane.add( Text.SPACE );
				pane.add( reopenTag );
			}

			lastDate = new DateTime( entry.getTime() );
		}

	}



	/**
	 * Refills all four buckets. start and end are changed in place, so the order of the steps sets
	 * each window.
	 */
	private void reloadData() {
		DateTime
		  start = null,
		  end = application.now();
		end.setMidnight( false );

		overdue = new TreeMap<>();
		if ( showOverdue ) {
			// The overdue window runs from the earliest overdue date reported by any plugin up to
			// the start of today. Closed entries are never loaded for it.
			start = findEarliestOverdue( end );
			if ( start != null )
				sortEntries( start, end, overdue, false, true );
		}

		start = application.now();
		end = application.now();

		// Today runs from setMidnight(false) to setMidnight(true) on the current date, and
		// tomorrow shifts both bounds one day forward.
		today = new TreeMap<>();
		start.setMidnight( false );
		end.setMidnight( true );
		sortEntries( start, end, today, showClosed, false );

		tomorrow = new TreeMap<>();
		start.add( Calendar.DAY_OF_MONTH, 1 );
		end.add( Calendar.DAY_OF_MONTH, 1 );
		sortEntries( start, end, tomorrow, showClosed, false );

		soon = new TreeMap<>();
		// Soon starts at the day after tomorrow and ends previewDays days past the end of
		// tomorrow. With the default of 7 it covers the next seven days after tomorrow.
		start.add( Calendar.DAY_OF_MONTH, 1 );
		end.add( Calendar.DAY_OF_MONTH, previewDays );
		sortEntries( start, end, soon, showClosed, false );

	}



	/**
	 * Returns the earliest reported date that lies before end, or a copy of end if there is none.
	 * For example, with end at today's start and plugins reporting three days ago and null, it
	 * returns three days ago, and both plugins' values (including the null) go into
	 * earliestByPlugin.
	 */
	private DateTime findEarliestOverdue(
			DateTime end ) {
		DateTime result = new DateTime( end );

		earliestByPlugin.clear();
		for ( ConsolidatePlugin plugin : plugins.getPlugins() ) {
			Date earliest = plugin.findEarliestOverdue();
			if ( earliest != null &&
					earliest.before( result.getTime() ) )
				result = new DateTime( earliest );
			earliestByPlugin.put( plugin.getName(), earliest );
		}

		return result;
	}



	/**
	 * Loads the entries of every plugin not listed in the config's ExcludedPlugins for [start,
	 * end] into result. A plugin is skipped when its start is not before end.
	 */
	private void sortEntries(
			DateTime preStart,
			DateTime end,
			SortedMap<Comparable<?>, ConsolidateEntry> result,
			boolean closed,
			boolean storeEarliest ) {

		DateTime now = application.now();
		now.setMidnight( false );
		ValueList excludedPlugins
			= config.collectionValue( "ExcludedPlugins" );

		for ( ConsolidatePlugin plugin : plugins.getPlugins() ) {

			if ( excludedPlugins.contains( new Value( plugin.getName() ) ) )
				continue;

			DateTime start = new DateTime( preStart );

			// For overdue loading, each plugin's start is raised to its own earliest date. A
			// plugin that reported none starts at the start of today, which equals end, so it is
			// not queried.
			if ( storeEarliest ) {
				Date earliest = earliestByPlugin.get( plugin.getName() );
				if ( earliest == null )
					earliest = now.getTime();
				if ( earliest.after( start.getTime() ) )
					start = new DateTime( earliest );
			}

			if ( start.getTime().before( end.getTime() ) ) {
				List<ConsolidateEntry> entries = plugin.loadEntries(
						start.getTime(),
						end.getTime(),
						closed );
				for ( ConsolidateEntry entry : entries )
					result.put(
							new SimpleCompoundComparable(
									entry.getTime(),
									entry.getPriority(),
									result.size() ),
							entry );
			}
		}
	}



	/**
	 * Action handler that rebuilds everything through reloadCalendar.
	 */
	public void reload(
			ActionEvent actionEvent,
			View view ) {
		reloadCalendar();
	}



	/**
	 * Copies the form values into the fields and saves a preference only when its value has
	 * changed.
	 */
	private void updateModel() {

		// update and save model and user preferences
		boolean newShowOverdue = document.booleanValue( "ShowOverdue" );
		if ( newShowOverdue != showOverdue ) {
			showOverdue = newShowOverdue;
			userPreferences.set(
					PREFERENCE_PREFIX + "ShowOverdue",
					new Value( showOverdue ) );
		}
		boolean newShowClosed = document.booleanValue( "ShowClosed" );
		if ( newShowClosed != showClosed ) {
			showClosed = newShowClosed;
			userPreferences.set(
					PREFERENCE_PREFIX + "ShowClosed",
					new Value( showClosed ) );
		}
		int newPreviewDays = document.intValue( "PreviewDays" );
		if ( newPreviewDays != previewDays ) {
			previewDays = newPreviewDays;
			// A negative day count is clamped to zero before it is stored.
			if ( previewDays < 0 )
				previewDays = 0;
			userPreferences.set(
					PREFERENCE_PREFIX + "PreviewDays",
					new Value( previewDays ) );
		}

	}



	/**
	 * updateModel runs first so the reload uses the form's current settings. The id must come from
	 * the last updateEntries pass, because allEntries holds only what that pass drew.
	 */
	public void close(
			ActionEvent actionEvent,
			Object source,
			String uniquEntryId )
			throws ApplicationException,
			DatastoreException {

		updateModel();

		// find entry and close it
		ConsolidateEntry entry = allEntries.get( uniquEntryId );
		entry.close();

		// and reload
		reloadData();
		update();
	}



	public void reopen(
			ActionEvent actionEvent,
			Object source,
			String uniquEntryId )
			throws ApplicationException,
			DatastoreException {

		updateModel();

		// find entry and reopen it
		ConsolidateEntry entry = allEntries.get( uniquEntryId );
		entry.reopen();

		// and reload
		reloadData();
		update();
	}



	/**
	 * Deletes nothing itself: it shows a yes/no dialog whose answer comes back as the
	 * ReallyDelete_ command carrying the entry id.
	 */
	public void remove(
			ActionEvent actionEvent,
			Object source,
			String uniquEntryId )
			throws ApplicationException,
			DatastoreException {

		// find entry and ask for confirmation
		ConsolidateEntry entry = allEntries.get( uniquEntryId );

		showDialog( new ViewDialog(
				(byte) 4,
				application.getCaption(
						"System",
						"Entry" ) +
				": " +
				entry.getAction().getCaption() +
				"\n\n" +
				application.getCaption(
						"Question",
						"REALLY_DELETE" ),
				"actionEvent:ReallyDelete_" + uniquEntryId,
				ViewDialog.yesNoOptions(),
				ViewDialog.yesNoCaptions( application ) ) );

	}



	public void reallyDelete(
			ActionEvent actionEvent,
			Object source,
			String uniquEntryId )
			throws ApplicationException,
			DatastoreException {
		updateModel();
		// Only an answer whose id ends with "Yes" deletes, for example "Notes_42Yes" becomes
		// "Notes_42". Any other answer only reloads.
		if ( uniquEntryId.endsWith( "Yes" ) ) {
			uniquEntryId = StringUtils.before( uniquEntryId, "Yes" );
			ConsolidateEntry entry = allEntries.get( uniquEntryId );
			entry.remove();
		}
		reloadData();
		update();
	}



	/**
	 * Creates a new entry through the selected plugin with the form's date and text. If no type is
	 * selected, it shows a prompt to pick one.
	 */
	public void save(
			ActionEvent actionEvent,
			Object source )
			throws ApplicationException,
			DatastoreException {
		String pluginName = document.stringValue( "NewEntryType" );
		DateTime date = document.dateTimeValue( "NewDate" );
		String text = document.stringValue( "NewText" );
		if ( pluginName != null ) {
			ConsolidatePlugin plugin = plugins.get( pluginName );
			plugin.createNew( date, text );
			// Callbacks are registered on the view that is current after createNew, so saving
			// there reloads this overview.
			if ( plugin.getSupportsAutoClose() )
				registerCallbacks();
		}
		else {
			LocalizedString message =
					Phrase.pleaseSelect( Loc.name( "DocumentType" ) );
			application.getCurrentView().showMessage( message );
		}
	}



	/**
	 * Outside gui5 the inherited close() is called before the layout is reinstalled. The form
	 * values are then read, the data is reloaded and the view is redrawn, in that order.
	 */
	public void reloadCalendar() {
		if ( !application.gui5() )
			close();
		installRav();
		updateModel();
		reloadData();
		update();
	}



	/**
	 * Any insert, update or delete rebuilds the overview. On insert or update, the source view is
	 * also closed when the config sets CloseNewValidEntryOnSave and the source document's validity
	 * is null or zero.
	 */
	@Override
	public void callBack(
			ViewCallbackType type,
			View source ) {

		if ( type == ViewCallbackType.AFTER_INSERT ||
				type == ViewCallbackType.AFTER_UPDATE ||
				type == ViewCallbackType.AFTER_DELETE ) {
			reloadCalendar();
		}

		if ( type != ViewCallbackType.AFTER_DELETE &&
				config.booleanValue( "CloseNewValidEntryOnSave" ) ) {
			DocumentValidity validity = source.getDocument().getValidity();
			if ( validity == null || validity.getValidity() == 0 )
				application.close( source );
		}
	}



	/**
	 * Registers this view for the delete, insert and update callbacks of the currently shown view.
	 */
	public void registerCallbacks() {
		View view = application.getCurrentView();
		view.addCallback( ViewCallbackType.AFTER_DELETE, this );
		view.addCallback( ViewCallbackType.AFTER_INSERT, this );
		view.addCallback( ViewCallbackType.AFTER_UPDATE, this );
	}





	/**
	 * A link tag that, after its normal action, registers the enclosing view for callbacks when
	 * the entry's plugin supports auto-close.
	 */
	private class LinkTagWithCallback
		extends
			SimpleLinkTag {

		private boolean supportAutoClose;



		public LinkTagWithCallback(
				ServletApplication application,
				String caption,
				String actionCommand,
				ExtendedActionListener actionListener,
				boolean supportAutoClose ) {
			super( application, caption, actionCommand, actionListener );
			this.supportAutoClose = supportAutoClose;
		}



		@Override
		protected void go() {

			// super.go() runs first, so the callbacks attach to the view that is current after the
			// link's action.
			super.go();
			if ( supportAutoClose )
				ConsolidateView.this.registerCallbacks();

		}


	}



}
