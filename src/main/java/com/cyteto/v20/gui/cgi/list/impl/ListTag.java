/*
 * Shows one collection field of a document, or a list component's model, as a list or editable
 * grid rendered through a Velocity template, and passes user actions on to a ListModel and a
 * ListController. The constructors build the controller around the model and fill a property map
 * that is reused on every render, and show() adds per-render values before rendering directly into
 * the parent context. The static create factories build the model and column configuration. Sort
 * requests are remembered so an identical repeat does not sort again, and save() writes dirty rows
 * of an EditorGrid back and reports invalid ones on the owning document.
 */
package com.cyteto.v20.gui.cgi.list.impl;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.bsm.webgui.runtime.GuiRuntimeException;
import com.cyteto.v20.BSM;
import com.cyteto.v20.access.Access;
import com.cyteto.v20.ajax.ActionReply;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.application.EmergencyFlags;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.archive.ArchiveManagerContainer;
import com.cyteto.v20.common.Constants;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.TemplateBasedValueFormat;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueFormat;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.format.ValueFormatContainer;
import com.cyteto.v20.document.properties.FieldProperties;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;
import com.cyteto.v20.gui.ListStyle;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.gui.cgi.Controller;
import com.cyteto.v20.gui.cgi.RedisplayableTag;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.cgi.base.AbstractTag;
import com.cyteto.v20.gui.cgi.html.Pane;
import com.cyteto.v20.gui.cgi.list.ColumnConfig;
import com.cyteto.v20.gui.cgi.list.ListChangeCallback;
import com.cyteto.v20.gui.cgi.list.ListColumn;
import com.cyteto.v20.gui.cgi.list.ListConfig;
import com.cyteto.v20.gui.cgi.list.config.TemplateBasedColumnConfig;
import com.cyteto.v20.gui.dropmenu.DropMenuTag;
import com.cyteto.v20.gui.list.ListComponent;
import com.cyteto.v20.gui.list.NewDocumentCreator;
import com.cyteto.v20.gui.multiselect.MultiSelectPane;
import com.cyteto.v20.gui.velocity.entity.DirectRenderingIsolatedGuiEntity;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.log.LogMessage;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.report.ReportManager;
import com.cyteto.v20.util.CollectionUtils;
import com.cyteto.v20.util.HtmlUtils;
import com.cyteto.v20.util.SimpleCompoundKey;
import com.cyteto.v20.util.SortOrder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.velocity.VelocityContext;

/**
 * Also implements Access for itself, and the constructor places this instance into the template
 * properties under "access".
 */
public class ListTag extends AbstractTag implements Access, RedisplayableTag {
	
	/*---------------------------------------------------------------------+
	 | static members                                                      |
	 +---------------------------------------------------------------------*/
	
	public static final String DEFAULT_DOCUMENT_ICON = "page_16.gif";
	public static final String DEFAULT_ACCESS_ICON = "status_ok_7.gif";
	
	
	/*---------------------------------------------------------------------+
	 | static members                                                      |
	 +---------------------------------------------------------------------*/
	
	private static HtmlUtils htmlUtils = new HtmlUtils();
	
	
	/*---------------------------------------------------------------------+
	 | members                                                             |
	 +---------------------------------------------------------------------*/
	
	private int collectionFieldIndex;
	/**
	 * Built in the constructor around the same model, with this tag passed in so the controller
	 * can refer back to it.
	 */
	private ListController controller;
	private ListModel model;
	
	/**
	 * Filled once in the constructor and updated by show(); because the same map is reused, every
	 * value put here stays visible to later renders until it is overwritten.
	 */
	private Map<String, Object> velocityProps =
			new HashMap<String, Object>();
	private Constants.SessionContext sessionContext;
	private String aboveCaption;
	/**
	 * Last sort request that was applied; null until the first sort, and shared by sort() and
	 * sortByDescription() so each can skip a repeat of the previous request.
	 */
	private SortInfo lastSort;
	private ListStyle listStyle;

	
	/*---------------------------------------------------------------------+
	 | ctors                                                               |
	 +---------------------------------------------------------------------*/
	
	public ListTag(
			WebBasedApplication application,
			ListModel model,
			ListConfig config,
			FieldProperties fieldProperties,
			View view,
			int collectionFieldIndex,
			ReportManager reportManager, 
			ArchiveManagerContainer archives,
			Constants.SessionContext sessionContext,
			String aboveCaption,
			ListStyle listStyle ) {
		
		// Same as the full constructor with isMultiSelectPane set to false.
		this(
			application,
			model,
			config,
			fieldProperties,
			view,
			collectionFieldIndex,
			reportManager, 
			archives,
			sessionContext,
			aboveCaption,
			false,
			listStyle );
	}
	
	
	public ListTag(
			WebBasedApplication application,
			ListModel model,
			ListConfig config,
			FieldProperties fieldProperties,
			View view, 
			int collectionFieldIndex,
			ReportManager reportManager,
			ArchiveManagerContainer archives,
			Constants.SessionContext sessionContext,
			String aboveCaption,
			boolean isMultiSelectPane,
			ListStyle listStyle ) {
		
		// The base class is set up first because application and view are read from it below.
		super( application, view );
		
		this.model = model;
		this.collectionFieldIndex = collectionFieldIndex;
		this.sessionContext = sessionContext;
		this.aboveCaption = aboveCaption;
		this.listStyle = listStyle;
		
		// Model and controller share the same ListModel, so changes made through either are seen
		// by both.
		this.controller =
				new ListController(
						application, 
						model, 
						config,
						fieldProperties,
						this, 
						reportManager,
						isMultiSelectPane );

		// Only servlet applications register this tag under the controller's id; for any other
		// application the tag is not registered.
		if ( application instanceof ServletApplication ) {
			((ServletApplication) application).getGridMaster()
					.register(application,controller.getId(),this);
		}
		
		// These entries are set once; "sortOrder" starts as UNSORTED and sort() does not update
		// it.
		velocityProps.put( "visualConfig", application.getComponentOfType(
				VisualConfig.class) );
		velocityProps.put( "translator", application );
		velocityProps.put( "htmlUtils", htmlUtils );
		velocityProps.put( "model", model );
		velocityProps.put( "config", config );
		velocityProps.put( "controller", controller );
		velocityProps.put( "dropTarget", controller );
		velocityProps.put( "sortOrder", SortOrder.UNSORTED );
		velocityProps.put( "access", this );
		velocityProps.put( "jsEnabled", application.isJavascriptEnabled() );
		velocityProps.put( "browser", application.getBrowserInfo() );
	}
	
		
	/*---------------------------------------------------------------------+
	 | methods                                                             |
	 +---------------------------------------------------------------------*/
	
	/**
	 * 	Analyze, which field in the document (index within document's collection of fields) is
	 * 	currently shown in the list.
	 * 
 	 * 	@return	Document's collection field index.
	 */
	public int getCollectionFieldIndex() {
		return collectionFieldIndex;
	}
	
	
	public Controller getController() {
		return controller;
	}
	
	public void redisplay() {
		// Without a view, a null document is passed on to the model's sync.
		redisplay( view==null ? null : view.getDocument() );
	}
	
	
	public void redisplay( Document document ) {
		
		// The cache is cleared before sync so that sync rebuilds the rows from the given document.
		model.clearCache();
		model.sync( document );
	}
	
	
	public void setCollectionFieldIndex(int collectionfieldIndex) {
		collectionFieldIndex = collectionfieldIndex;
	}
		
	public void show(
			GuiRuntime guiRuntime,
			VelocityContext parentContext,
			String extraStyle,
			boolean useGui4Recursive) throws GuiRuntimeException {
		
		super.show(guiRuntime, parentContext, extraStyle, useGui4Recursive);
		
		// A config with no template name falls back to the template "list".
		ListConfig config = model.getConfig();
		String templateType = config.getTemplate();
		if ( templateType==null )
			templateType = "list";

		try {
			
			velocityProps.put( "BSM", BSM.BSM );
			velocityProps.put( "Phrase", Phrase.Phrase );
			velocityProps.put( "aboveCaption", aboveCaption );
			velocityProps.put( "application", application );
			velocityProps.put( "model", model );
			velocityProps.put( "config", config );
			velocityProps.put( "runtime", guiRuntime );
			velocityProps.put( "menuId", DropMenuTag.createId(application,sessionContext) );
			velocityProps.put( "menu", model.getMenu() );
			// A row can only be edited in a recursive GUI4 render of an EditorGrid; for example an
			// EditorGrid on an unsaved document whose config disables non-persistent lists ends up
			// with editable false.
			boolean editable = useGui4Recursive && listStyle==ListStyle.EditorGrid;
			if ( model.getDocument().getChangeState().notPersistent() &&
					config.getDisableIfNotPersistent() ) {
				editable = false;
			}
			velocityProps.put( "editable", editable );
			// Adding rows also needs editing to be allowed, so allowAddRow is never true when
			// editable is false.
			velocityProps.put( "allowAddRow", editable &&
					config.getAllowAddRow() );
			
			// The renderer needs a ServletApplication; for any other application the failed cast
			// is handled by the catch below.
			ServletApplication servletApplication = (ServletApplication) application;
			DirectRenderingIsolatedGuiEntity gui =
					new DirectRenderingIsolatedGuiEntity( servletApplication, templateType, (byte) 1 );
			// All accumulated properties, both the constructor's and this call's, are copied into
			// the rendering entity before it renders.
			gui.putAll( velocityProps );
			gui.renderDirect( guiRuntime, parentContext, useGui4Recursive );
			
		} catch (Exception e) {
			// Rendering errors are logged and shown to the user rather than rethrown; only a
			// GuiRuntimeException from super.show leaves this method.
			application.log( e );
			application.show( e );
		}
	}
	
	public Pane getPane() {
		return this;
	}

	
	public void setChangeCallback(ListChangeCallback callback) {
		controller.setChangeCallback(callback);
	}
	
	
	/*---------------------------------------------------------------------+
	 | static/factories                                                    |
	 +---------------------------------------------------------------------*/
	
	public static ListTag create(
			WebBasedApplication application,
			Document document,
			String propertyName,
			Constants.SessionContext sessionContext,
			ListConfig listConfig,
			ColumnConfig columnConfig,
			MultiSelectPane multiSelect,
			ListStyle listStyle,
			NewDocumentCreator newDocumentCreator ) {
		
		// Components are looked up from the application before the model is built; vc must not be
		// null because its menu setting is read below.
		ValueFormatContainer valueFormatContainer = application.getComponentOfType(ValueFormatContainer.class);
		VisualConfig vc = application.getComponentOfType( VisualConfig.class );
		ReportManager reportManager = application.getComponentOfType(ReportManager.class);
		ArchiveManagerContainer archives = application.getComponentOfType(ArchiveManagerContainer.class);
		
		// create properties and column configuration.
		
		DocumentTemplate template = document.getTemplate();
		// A document without a template gets one derived from the document itself, so the column
		// and value formats below always have a template.
		if ( template==null ) {
			template = new DocumentBasedTemplate( document, null, false );
		}
		if (columnConfig==null) {
			// If building the column configuration fails, the error is logged and columnConfig
			// stays null when it is handed to the model.
			try {
				columnConfig = new TemplateBasedColumnConfig(application, valueFormatContainer, template, propertyName, document );
			} catch (Exception e) {
				application.log( e, "Error parsing column config " +
						template.getField(propertyName).getProperty("ColumnConfig") );
			}
		}
		
		DocumentField field = document.getField( propertyName );
		FieldProperties fieldProperties = field.getProperties();

		ValueFormat valueFormat = new TemplateBasedValueFormat(template, field.getName() );
		
		// Key under which the list's display state is kept, made from document type and field
		// name, e.g. type Order and field items give "persist_list-Order_items"; with gui5 no key
		// is used.
		String stateId = "persist_list-"+document.getType()+"_"+field.getName();
		if ( application.gui5() ) {
			stateId = null;
		}

		ListModel listModel = new StandardListModel( application,
				listConfig, fieldProperties, columnConfig,
				document, document.getIndex(propertyName), vc.getCollectionMenusDropDown(),
				valueFormat, stateId, multiSelect, newDocumentCreator, listStyle );
		
		// The tag gets no view, collection field index 0, no caption above, and the multi-select
		// flag set to true.
		ListTag listTag = new ListTag(
				application, listModel, listConfig, fieldProperties, null, 0, 
				reportManager, archives,
				sessionContext, null, true, listStyle );
		
		return listTag;
	}
	
	public void showError( String captionCategory, String caption ) {
		showError( new LocalizedString(captionCategory,caption) );
	}
	
	public void showError( LocalizeableObject text ) {
		
		// Falls back to the application's current view when the tag has none.
		View view = getView();
		if ( view==null )
			view = application.getCurrentView(); 
		view.showError( text );
	}
	
	
	/**
	 * 	Get the list's document.
	 * 
	 * 	@return	List document. Not null.
	 */
	public Document getDocument() {
		return model.getDocument();
	}
	
	
	/**
	 * 	Get list config for this list tag.
	 * 
	 * 	@return	List config. Not null.
	 */
	public ListConfig getConfig() {
		return model.getConfig();
	}
	
	
	/**
	 * 	Get column count value's table.
	 * 
	 * 	@return Column count.
	 */
	public int getColumnCount() {
		return model.getColumnConfig().getColumns().size();
	}
	
	
	/**
	 * 	Return column name for given index.
	 * 
	 * 	@return	Column name. Not null.
	 */
	public String getColumnName(int column) {
		
		// Looks up the column by position in the column collection and returns the field it shows.
		return CollectionUtils.getByIndex(
				model.getColumnConfig().getColumns(), column)
				.getField();
	}
	
	
	/**
	 * 	Return list's model.
	 * 
	 * 	@return	List model. Not null.
	 */
	public ListModel getModel() {
		return model;
	}
	
	
	/**
	 * 	Get row with given index.
	 * 
	 * 	@param row	Row to get.
	 * 	@return		Row at index.
	 */
	public ListEntry getRow( int row ) {
		return model.get( row );
	}
	
	
	/**
	 * 	Get total number of entries in grid.
	 * 
	 * 	@return	Number of entries.
	 */
	public int getTotalCount() {
		return model.size();
	}
	
	
	public void applyQuicksearch(
			String quicksearch, 
			boolean addFilter) {
		
		model.quickSearch( quicksearch, addFilter );
	}
	
	
	public void sort(
			String columnName, 
			SortOrder sortOrder,
			boolean keepOtherSortings ) {
		
		SortInfo sort =
				new SortInfo(columnName,sortOrder,keepOtherSortings);
		
		// A request equal to the previous one is ignored, e.g. clicking the same column again with
		// the same order and keep flag does not sort again.
		if ( lastSort==null || !sort.equals(lastSort) ) {
			
			lastSort = sort;
			
			ColumnConfig config =
					model.getColumnConfig();
			
			// The named column gets the new order; every other column is reset to UNSORTED unless
			// keepOtherSortings is set, in which case its order is left as it was.
			for ( ListColumn column : config.getColumns() ) {
				if ( column.getField().equals(columnName) ) {
					column.setSortOrder( sortOrder );
				} else {
					if ( !keepOtherSortings ) {
						column.setSortOrder( SortOrder.UNSORTED );
					}
				}
			}
			
			// The model sorts using the column orders set above.
			model.sort( config );
		}
	}

	
	public void sortByDescription(
			SortOrder sortOrder ) {
		
		// "*" stands for the description sort, so it is kept apart from real column sorts in
		// lastSort.
		SortInfo sort =
				new SortInfo("*",sortOrder,false);
		
		if ( lastSort==null || !sort.equals(lastSort) ) {
			
			lastSort = sort;

			ColumnConfig config =
					model.getColumnConfig();
	
			// Only the description order is set here; the column orders are left unchanged.
			config.setDescriptionSort( sortOrder );
			model.sort( config );
		}
	}
	
	/**
	 * Bundles column name, order and keep flag into one compound key, which sort() and
	 * sortByDescription() compare with lastSort through equals.
	 */
	class SortInfo extends SimpleCompoundKey {
	
		public SortInfo(
				String columnName,
				SortOrder sortOrder,
				boolean keepOtherSortings) {
		
			super( columnName, sortOrder, Boolean.valueOf(keepOtherSortings) );
		}
	}
	
	
	public String getLastQuicksearch() {
		return model.getLastQuicksearch();
	}

	public void clearQuicksearch() {
		model.clearQuicksearch();
	}
	
	
	/**
	 * 	Create a list tag oriented at given component.
	 * 
	 * 	@param application	Application.
	 * 	@param comp			Component.
	 * 	@param view			View to add the list tag to.
	 * 	@param style		Style to use.
	 */
	public static ListTag create(
			WebBasedApplication application,
			ListComponent comp,
			View view,
			ListStyle style ) {
		
		// The tag has no field properties, collection field index -1, session context SESSION and
		// no caption above.
		ListTag listTag = new ListTag(
				application,
				comp.getListModel(),
				comp.getListConfig(),
				null, // field properties,
				view,
				-1, // collectionFieldIndex
				ReportManager.getInstance( application ),
				ArchiveManagerContainer.getInstance( application ),
				Constants.SessionContext.SESSION, // session context
				null, // aboveCaption
				style );
		
		return listTag;
	}

	/**
	 * 	Drop rows from another list tag to this one.
	 * 
	 * 	@param sourceLoader	Source loader.
	 * 	@param dropIds		Drop ids.
	 */
	public void drop(ListTag sourceLoader, List<String> dropIds) {
		
		ValueList values = new ValueList();
		
		// Drop ids are 1-based row numbers of the source tag, so id "3" takes the source row at
		// index 2.
		for ( String id : dropIds ) {

			int number = Value.toInt( id ) - 1;
			ListEntry row = sourceLoader.getRow( number );
			values.add( row.getValue() );
		}
		
		// All dropped values are included in one call after every source row has been read.
		controller.include( values );
		
	}
	
	
	/**
	 * 	Add a link to the application's current document.
	 */
	public void dropCurrent() {
		
		// Wraps a link to the application's current document as one value and includes it like a
		// dropped row.
		controller.include(
				new Value( new DocumentLink(application.getCurrentDocument()) ) );
	}
	
	/**
	 * 	Get column with given index.
	 * 
	 * 	@param columnIndex	Column index.
	 * 	@return				Column.
	 */
	public ListColumn getColumn( int columnIndex ) {
		// Positional lookup on the column list; an index outside it fails in get.
		return model.getColumnConfig().getColumns().get( columnIndex );
	}
	
	
	/**
	 * 	Invoke when user saves the grid.
	 * 	All rows flagged modified will be saved to the corresponding document.
	 * 	Invalid rows which are not persistent will be removed from the collection.
	 */
	public void save() {
		
		// Only EditorGrid lists are saved; for any other style this method does nothing.
		try {
			
			// look at the kind of list we have
			
			if ( listStyle==ListStyle.EditorGrid ) {
			
				// get collection field name
				
				String collectionFieldName = model.getField().getName();
				
				// get current list size
				
				int size = model.size();
				// Holds the original indexes of invalid new rows; they are removed only after the
				// loop so the collection does not change while the rows are being walked.
				List<Integer> removeList = new ArrayList<Integer>();
				
				// loop through all rows
				
				for ( ListEntry entry : model ) {
					
					// check if modified
					
					if ( entry.isDirty() ) {
						
						// save and check for validity
						
						prepareForSave( entry );
						// A dirty row is prepared first, then saved, and only then is its validity
						// checked.
						entry.save();
						DocumentValidity validity = entry.getValidity();
						// A non-zero validity marks an invalid row; each of its messages is logged
						// into memory and then copied onto the owning document's validity for the
						// collection field, with the log level mapped to a validity value.
						if ( validity!=null && validity.getValidity()!=0 ) {
							// log invalid messages to document's validity
							MemoryLog memoryLog = new MemoryLog( application );
							validity.log( memoryLog, entry.getDocument() );
							DocumentValidity documentValidity =
									getDocument().getValidity( true );
							for ( LogMessage message : memoryLog ) {
								byte mappedValidity = LogLevel.toValidity( message.getLevel() );
								documentValidity.invalidateField(
										collectionFieldName,
										mappedValidity,
										message.getMessage().toString(application) );
							}
							
							// if it was a newly created document, remove it from collection
							
							if ( entry.getDocument().getChangeState().notPersistent() ) {
								
								// Only rows whose document was never stored are dropped, and only
								// if their original index is below the size read before the loop,
								// e.g. with size 5 an index of 5 or more is not removed.
								int originalIndex = entry.getOriginalIndex();
								if (originalIndex<size)
									removeList.add(originalIndex);
							}
						}
					}
				}
				
				// remove invalid new rows
				
				if ( removeList.size() > 0 ) {
					// All collected indexes are removed from the document's collection value in
					// one call.
					CollectionUtils.remove(
							model.getDocument().collectionValue(collectionFieldName),
							removeList );
				}
				
				// Run after the removals so the row links are fixed against the collection as it
				// is now.
				model.fixDocumentLinks();
			}
			
		} catch (ApplicationException e) {
			// Application and datastore errors stop the save and are shown in the tag's view.
			getView().show( e );
		} catch (DatastoreException e) {
			getView().show( e );
		}
	}
	
	
	/**
	 * Gets the row document ready to be written: new rows receive their automatic numbers and
	 * keys, and rows due for an update can have their fields that are not shown as columns
	 * reloaded first.
	 */
	private void prepareForSave( ListEntry entry ) {
	
		Document doc = entry.getDocument();
		
		if ( doc!=null ) {
			// Automatic numbers and number keys are assigned only to documents that still have to
			// be inserted.
			if (doc.getChangeState()==ChangeState.NeedInsert) {

				// before insertion, dispatch new document numbers etc.
				
				doc.autoNumbersAfterCreate(false);
				doc.autoNumberKeys();
			}
			
			// before an update, reload the row document and take over the values
			// of all fields which are not shown as columns
			if ( EmergencyFlags.reloadEditorGridRowDocumentBeforeSave &&
					doc!=null && doc.getChangeState()==ChangeState.NeedUpdate ) {
				
				// A link to the same row document is created, with the document it holds cleared,
				// and is used to load a fresh copy.
				DocumentLink link = doc.createDocumentLink();
				link.setDocument( null );
				try {
					
					ColumnConfig config = model.getColumnConfig();
					
					Document freshCopy = application.load( link );
					ChangeState oldState = doc.getChangeState();
					
					// copy values from one document into the other
					// they should match, because they represent the same link, but
					// we should not overwrite the modifications done by the user
					for ( int i=0; i<freshCopy.size(); i++ ) {
						String field = freshCopy.getName(i);
						// Only fields without a column take the stored value, e.g. a hidden field
						// gets the stored content while a value the user edited in a shown column
						// is kept.
						if ( config.getColumn(field)==null ) {
							doc.setValue(field,freshCopy.getValue(i));
						}
					}
					
					// The setValue calls above could change the change state, so the state read
					// before copying is put back.
					doc.setChangeState( oldState );
					
				} catch (BsmException e) {
					
					// If the reload fails the error is logged and the row is saved without the
					// reloaded values.
					application.log( e );
				}
			}
		}
	}

	
	/**
	 * Passed straight to the controller, which handles the row and icon.
	 */
	public ActionReply performRowAction(int rowIndex, String icon) {
		return controller.performRowAction(rowIndex, icon);
	}

	
	/**
	 * Passed to the controller along with the selected rows as given.
	 */
	public ActionReply performAction(String selectedRows, String actionName) {
		return controller.performAction(selectedRows, actionName);
	}
	
	
	public ListStyle getListStyle() {
		return listStyle;
	}
	
	
	public String debug() {
		return model.debug();
	}
	
	
	public ListColumn getColumn(String field) {
		return model.getColumnConfig().getColumn(field);
	}
	
	
	public void beforeSave() {
		// Only EditorGrid lists run the model's pre-save step.
		if ( listStyle==ListStyle.EditorGrid )
			model.beforeSave();
	}
	

	public void resetUnrealChanges() {
		
		// Only runs for an EditorGrid whose model is a StandardListModel; in any other case
		// nothing is reset.
		if ( listStyle==ListStyle.EditorGrid &&
				model instanceof StandardListModel ) {
			model.resetUnrealChanges();
		}
	}


	public void setListConfig(ListConfig config) {
		
		// Replaces the config on the model; the template properties pick up the new config at the
		// next show().
		model.setConfig( config );
	}
	
	public String describe() {
		return model.describe();
	}
}
