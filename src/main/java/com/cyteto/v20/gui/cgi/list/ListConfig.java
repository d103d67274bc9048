/*
 * Holds the display and behaviour settings for one rendered list: paging sizes, display toggles,
 * action names, named action collections, grouping and row-ordering options, and optional
 * collaborators such as buttons and a new-document creator. An instance starts from its field
 * initializers and is then filled either through setters or by the static factories. One factory
 * reads a field's "List" property string through Parameters. Another reads individual field
 * properties (ScrollAmount, NewAction, OpenAction, FindAction) and the row and list actions that
 * FieldUtils extracts. getListConfig chooses the config for one document field, preferring one
 * already attached to the FieldComponent, then the parsed "List" property, then plain defaults.
 */
package com.cyteto.v20.gui.cgi.list;

import com.cyteto.v20.J;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.TemplateResolver;
import com.cyteto.v20.gui.layouts.Buttons;
import com.cyteto.v20.gui.layouts.base.SimpleButtons;
import com.cyteto.v20.gui.list.NewDocumentCreator;
import com.cyteto.v20.gui.util.FieldUtils;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.util.Parameters;

import java.util.ArrayList;
import java.util.List;

/**
 * Setters store values exactly as given, except setColumnsPerRow and setMultiLine, which normalize
 * their input; the action collections are handed out by reference, so callers that modify a
 * returned list change this config.
 */
public class ListConfig {

	
	// Page size
	
	public static final int DEFAULT_ColumnsPerRow
		= 10;

	/**
	 * These constants, with DEFAULT_ColumnsPerRow above, seed columnsPerRow, rowsPerPage and
	 * newRows. The zero fallback in setColumnsPerRow uses a literal 10 rather than
	 * DEFAULT_ColumnsPerRow, so editing the constant alone does not change that fallback.
	 */
	public static final int DEFAULT_RowsPerPage
		= 10;

	public static final int DEFAULT_NewRows
		= 0;
	
	
	
	// default attributes
	public static final boolean DEFAULT_SHOW_TREE = false;
	/**
	 * DEFAULT_SHOW_TREE and DEFAULT_SHOW_CAPTION are the initial values of showTree and
	 * showCaption below.
	 */
	public static final boolean DEFAULT_SHOW_CAPTION = false;
	public static final boolean DEFAULT_SHOW_ICON = true;
	
	
	private boolean earlyResolve = true;
	
	
	// default = 10 columns per row, 10 rows per page
	
	public boolean getEarlyResolve() {
		return earlyResolve;
	}
	
	
	public void setEarlyResolve( boolean earlyResolve ) {
		this.earlyResolve = earlyResolve;
	}

	
	private boolean disableIfNotPersistent
		= false;
	
	public boolean getDisableIfNotPersistent() {
		return disableIfNotPersistent;
	}
	
	public void setDisableIfNotPersistent( boolean disableIfNotPersistent ) {
		this.disableIfNotPersistent = disableIfNotPersistent;
	}
	
	
	private boolean showCheckBox
		= true;
	
	public boolean getShowCheckBox() {
		return showCheckBox;
	}
	
	public void setShowCheckBox( boolean showCheckBox ) {
		this.showCheckBox = showCheckBox;
	}
	
	
	private boolean startCollapsed
		= false;

	public boolean getStartCollapsed() {
		return startCollapsed;
	}
	
	public void setStartCollapsed( boolean startCollapsed ) {
		this.startCollapsed = startCollapsed;
	}
	
	
	private boolean showIndex
		= true;

	public boolean getShowIndex() {
		return showIndex;
	}
	
	public void setShowIndex(boolean showIndex) {
		this.showIndex = showIndex;
	}
	
	
	/**
	 * Boxed and without an initializer, so it reads null until set, unlike the primitive flags,
	 * which always carry a default.
	 */
	private Double listRatio;
	
	public Double getListRatio() {
		return listRatio;
	}
	
	public void setListRatio( Double listRatio ) {
		this.listRatio = listRatio;
	}


	private boolean hideToolbar = false;
	
	public boolean getHideToolbar() {
		return hideToolbar;
	}
	
	public void setHideToolbar(boolean hideToolbar) {
		this.hideToolbar = hideToolbar;
	}
	
	
	private boolean showType = true;
	
	public boolean getShowType() {
		return showType;
	}
	
	public void setShowType(boolean showType) {
		this.showType = showType;
	}
	
	
	private boolean showTypeInCaption = false;
	
	public boolean getShowTypeInCaption() {
		return showTypeInCaption;
	}
	
	public void setShowTypeInCaption(boolean showTypeInCaption) {
		this.showTypeInCaption = showTypeInCaption;
	}


	private boolean showStateIcon = true;
	
	public boolean getShowStateIcon() {
		return showStateIcon;
	}
	
	public void setShowStateIcon(boolean showStateIcon) {
		this.showStateIcon = showStateIcon;
	}
	
	
	private String template;
	
	public String getTemplate() {
		return template;
	}
	
	public void setTemplate(String template) {
		this.template = template;
	}
	
	
	private String newAction;
	public String getNewAction() {
		return newAction;
	}


	public void setNewAction(String newAction) {
		this.newAction = newAction;
	}

	
	private boolean deleteDocuments
		= false;
	
	public boolean getDeleteDocuments() {
		return deleteDocuments;
	}
	
	public void setDeleteDocuments( boolean DeleteDocuments ) {
		this.deleteDocuments = DeleteDocuments;
	}

	
	private String findAction;
	
	public String getFindAction() {
		return findAction;
	}
	
	public void setFindAction(String findAction) {
		this.findAction = findAction;
	}


	private String selectionCollection;
	
	public String getSelectionCollection() {
		return selectionCollection;
	}
	
	public void setSelectionCollection(String selectionCollection) {
		this.selectionCollection = selectionCollection;
	}


	private String selectionQuery;
	
	public String getSelectionQuery() {
		return selectionQuery;
	}
	
	public void setSelectionQuery(String selectionQuery) {
		this.selectionQuery = selectionQuery;
	}
	
	
	private int boxMinWidth
		= 500;
	
	public int getBoxMinWidth() {
		return boxMinWidth;
	}
	
	public void setBoxMinWidth(int boxMinWidth) {
		this.boxMinWidth = boxMinWidth;
	}
		
	
	private int scrollAmount
		= 15;
	
	public int getScrollAmount() {
		return scrollAmount;
	}
	
	public void setScrollAmount(int ScrollAmount) {
		this.scrollAmount = ScrollAmount;
	}
	
	
	/**
	 * Kept separately from rowsPerPage and maxDisplaySize; no setter here updates any of the
	 * others.
	 */
	private int pageSize
		= 100;
	
	public int getPageSize() {
		return pageSize;
	}
	
	
	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

		
	private int scrollIncrease
		= 15;
	
	public int getScrollIncrease() {
		return scrollIncrease;
	}
	
	public void setScrollIncrease(int ScrollIncrease) {
		this.scrollIncrease = ScrollIncrease;
	}
	
	
	private boolean showQuicksearch
		= true;
	
	public boolean getShowQuicksearch() {
		return showQuicksearch;
	}
	
	public void setShowQuicksearch(boolean showQuicksearch) {
		this.showQuicksearch = showQuicksearch;
	}


	private int maxDisplaySize
		= 1000;
	
	public int getMaxDisplaySize() {
		return maxDisplaySize;
	}
	
	public void setMaxDisplaySize(int maxDisplaySize) {
		this.maxDisplaySize = maxDisplaySize;
	}
	
	
	private boolean showTree
		= DEFAULT_SHOW_TREE;
	
	public boolean getShowTree() {
		return showTree;
	}
	
	public void setShowTree(boolean showTree) {
		this.showTree = showTree;
	}
	
	
	private boolean showFilter
		= false;
		
	public boolean getShowFilter() {
		return showFilter;
	}
	
	public void setShowFilter(boolean showFilter) {
		this.showFilter = showFilter;
	}
	
	
	private boolean showCaption
		= DEFAULT_SHOW_CAPTION;
	
	
	public boolean getShowCaption() {
		return showCaption;
	}
	
	
	public void setShowCaption(boolean ShowCaption) {
		this.showCaption = ShowCaption;
	}
	

	private String openAction;
	private String clickAction;
	
	
	public String getOpenAction() {
		return openAction;
	}


	public void setOpenAction(String openAction) {
		this.openAction = openAction;
	}
	
	
	public String getClickAction() {
		return clickAction;
	}
	

	public void setClickAction(String clickAction) {
		this.clickAction = clickAction;
	}
	

	private boolean slimDisplay
		= false;
	
	public boolean getSlimDisplay() {
		return slimDisplay;
	}
	
	public void setSlimDisplay(boolean slimDisplay) {
		this.slimDisplay = slimDisplay;
	}
	
	
	private boolean renderDirect
		= true;
	
	public boolean getRenderDirect() {
		return this.renderDirect;
	}
	
	public void setRenderDirect(boolean renderDirect) {
		this.renderDirect = renderDirect;
	}


	private boolean showSum
		= true;

	public boolean getShowSum() {
		return showSum;
	}
	
	
	public void setShowSum(boolean showSum) {
		this.showSum = showSum;
	}

	
	/**
	 * Holds a normalized token rather than the raw setting; it is empty until setMultiLine maps a
	 * recognized value.
	 */
	private String multiLine
		= "";
	
	
	public String getMultiLine() {
		return multiLine;
	}
	
	
	/**
	 * Maps the raw setting case-sensitively: "true" becomes "multiLine", "select" becomes
	 * "multiLineOnSelect", and anything else, including "True" or "false", clears it to empty. The
	 * argument must be non-null because equals is called on it.
	 */
	public void setMultiLine(String multiLine) {
		if( multiLine.equals("true") )
			this.multiLine = "multiLine";
		else if( multiLine.equals("select") )
			this.multiLine = "multiLineOnSelect";
		else this.multiLine = "";
	}
	
	
	private boolean showPreviews
		= true;
	
	public boolean getShowPreviews() {
		return showPreviews;
	}
	
	public void setShowPreviews(boolean showPreviews) {
		this.showPreviews = showPreviews;
	}

	
	private boolean allowAddRow
		= false;

	public boolean getAllowAddRow() {
		return allowAddRow;
	}
	
	
	public void setAllowAddRow( boolean allowAddRow ) {
		this.allowAddRow = allowAddRow;
	}
	
	
	/**
	 * Starts as an empty list, so lookups and adds work before any setter is called.
	 */
	private List<RowAction> rowActions
		= new ArrayList<RowAction>();


	public List<RowAction> getRowActions() {
		return rowActions;
	}
	
	
	/**
	 * Replaces the list reference instead of copying it, so the caller's list is the one later
	 * addRowAction calls modify. Passing null makes addRowAction and getRowAction throw.
	 */
	public void setRowActions(List<RowAction> rowActions) {
		this.rowActions = rowActions;
	}
	
	
	public void addRowAction(RowAction rowAction) {
		rowActions.add( rowAction );
	}
	
	
	/**
	 * Scans in insertion order and returns the first action whose name matches through J.equal, so
	 * with duplicate names the earliest added wins. Returns null when nothing matches.
	 */
	public RowAction getRowAction( String name ) {
		for( RowAction rowAction : rowActions )
			if( J.equal( rowAction.getName(), name ) )
				return rowAction;
		
		return null;
	}
	
	
	private List<ListAction> listActions
		= new ArrayList<ListAction>();
	
	public List<ListAction> getListActions() {
		return listActions;
	}
	
	public void setListActions(List<ListAction> listActions) {
		this.listActions = listActions;
	}
	
	
	public void addListAction(ListAction listAction) {
		listActions.add( listAction );
	}
	
	
	/**
	 * Unlike the row, group and grid lookups, this calls equals on each stored action's own name,
	 * so every ListAction in the list needs a non-null name. A null argument simply matches
	 * nothing and yields null.
	 */
	public ListAction getListAction( String name ) {
		for( ListAction action : listActions )
			if( action.getName().equals(name) )
				return action;
		
		return null;
	}
	
	
	private boolean showIcon
		= true;
	
	public boolean getShowIcon() {
		return showIcon;
	}
	
	
	public void setShowIcon(boolean showIcon) {
		this.showIcon = showIcon;
	}
	
	
	private String groupField; 
	
	public String getGroupField() {
		return this.groupField;
	}
	
	
	public void setGroupField( String groupField ) {
		this.groupField = groupField;
	}
	
	
	private String groupClsField; 
	
	public String getGroupClsField() {
		return this.groupClsField;
	}
	
	
	public void setGroupClsField( String groupClsField ) {
		this.groupClsField = groupClsField;
	}
	
	
	private boolean groupingEnabled
		= false;
	
	public boolean getGroupingEnalbed() {
		return groupingEnabled;
	}
	
	
	public void setGroupingEnalbed( boolean groupingEnabled ) {
		this.groupingEnabled = groupingEnabled;
	}
	
	
	private boolean groupCollapse
		= true;
	
	public boolean getGroupCollapse() {
		return groupCollapse;
	}
	
	
	public void setGroupCollapse( boolean groupCollapse ) {
		this.groupCollapse = groupCollapse;
	}
	
	
	private boolean enableColumnHide
		= true;

	
	public boolean getEnableColumnHide() {
		return enableColumnHide;
	}
	
	
	public void setEnableColumnHide( boolean enableColumnHide ) {
		this.enableColumnHide = enableColumnHide;
	}
	
	
	private boolean dragDrop
		= true;
	
	
	public boolean getDragDrop() {
		return dragDrop;
	}
	
	
	public void setDragDrop( boolean dragDrop ) {
		this.dragDrop = dragDrop;
	}
	
	
	private boolean groupSummary
		= false;
	
	
	public boolean getGroupSummary() {
		return groupSummary;
	}
	
	
	public void setGroupSummary( boolean groupSummary ) {
		this.groupSummary = groupSummary;
	}
	
	
	private boolean showPagingControls
		= true;
	
	public boolean getShowPagingControls() {
		return showPagingControls;
	}
	
	
	public void setShowPagingControls(boolean showPagingControls) {
		this.showPagingControls = showPagingControls;
	}
	
	
	/**
	 * Boxed and unset by default, so both dimensions read null until set.
	 */
	private Integer width;
	private Integer height;
	
	
	public Integer getWidth() {
		return width;
	}
	
	
	public void setWidth( Integer width ) {
		this.width = width;
	}
	
	
	public Integer getHeight() {
		return height;
	}
	
	public void setHeight( Integer height ) {
		this.height = height;
	}
	
	
	private boolean rowsClickable
		= true;
	
	public boolean getRowsClickable() {
		return rowsClickable;
	}
	
	public void setRowsClickable( boolean rowsClickable ) {
		this.rowsClickable = rowsClickable;
	}
	

	private List<GroupAction> groupActions
		= new ArrayList<GroupAction>();
	
	
	public List<GroupAction> getGroupActions() {
		return groupActions;
	}
	
	
	public void addGroupAction( GroupAction action ) {
		groupActions.add( action );
	}
	
	
	/**
	 * Same first-match linear search as getRowAction: J.equal compares names, and null is returned
	 * when no group action matches.
	 */
	public GroupAction getGroupAction( String name ) {
		for( GroupAction groupAction : groupActions )
			if( J.equal( groupAction.getName(), name ) )
				return groupAction;
		
		return null;
	}
	
	
	private List<GridAction> gridActions
		= new ArrayList<GridAction>();
	
	public List<GridAction> getGridActions() {
		return gridActions;
	}
	

	public void addGridAction( GridAction action ) {
		gridActions.add( action );
	}
	
	
	/**
	 * First-match linear search over grid actions; null when none has the given name.
	 */
	public GridAction getGridAction( String name ) {
		for( GridAction gridAction : gridActions )
			if( J.equal( gridAction.getName(), name ) )
				return gridAction;
		
		return null;
	}
	
	
	/**
	 * Starts at -1; the setter stores any int without a range check.
	 */
	private int autoStartEditingRow
		= -1;
	
	public int getAutoStartEditingRow() {
		return autoStartEditingRow;
	}
	
	
	public void setAutoStartEditingRow( int autoStartEditingRow ) {
		this.autoStartEditingRow = autoStartEditingRow;
	}
	

	private boolean useAjaxToOpen
		= true;
	
	
	/**
	 * Getter without the usual "get" prefix; it pairs with setUseAjaxToOpen.
	 */
	public boolean useAjaxToOpen() {
		return useAjaxToOpen;
	}
	
	
	public void setUseAjaxToOpen( boolean useAjaxToOpen ) {
		this.useAjaxToOpen = useAjaxToOpen;
	}
	
	
	private int columnsPerRow
		= DEFAULT_ColumnsPerRow;
	
	
	public int getColumnsPerRow() {
		return columnsPerRow;
	}
	
	/**
	 * Zero is replaced after assignment. For example, 0 leaves columnsPerRow at 10 and 4 leaves it
	 * at 4. Negative values are stored unchanged.
	 */
	public void setColumnsPerRow(int columnsPerRow) {
		this.columnsPerRow = columnsPerRow;
		// 0 falls back to 10 columns
		if( this.columnsPerRow==0 ) this.columnsPerRow = 10;
	}
	
	
	private int rowsPerPage
		= DEFAULT_RowsPerPage;	
		
	public int getRowsPerPage() {
		return rowsPerPage;
	}

	
	public void setRowsPerPage(int rowsPerPage) {
		this.rowsPerPage = rowsPerPage;
	}
	
	
	private int newRows
		= DEFAULT_NewRows;
	
	
	public int getNewRows() {
		return newRows;
	}
	
	
	public void setNewRows( int newRows ) {
		this.newRows = newRows;
	}
	
	
	private boolean sumNewRows
		= false;
	
	
	public boolean getSumNewRows() {
		return sumNewRows;
	}
	
	
	public void setSumNewRows( boolean sumNewRows ) {
		this.sumNewRows = sumNewRows;
	}
	
	
	/**
	 * Looks up the field's "List" property and delegates, so the field itself must be non-null.
	 */
	public static ListConfig parseProperty_List( DocumentField field ) {
		return parseProperty_List( field.getProperty( "List" ) );
	}
	
	
	/**
	 * A missing property becomes a null string, which the String overload turns into a default
	 * config.
	 */
	public static ListConfig parseProperty_List( Value property ) {
		return parseProperty_List( property==null ? null : property.stringValue() );
	}
	
	
	/**
	 * Always returns a new instance. Only the keys ColumnsPerRow, RowsPerPage, NewRows and
	 * ShowCheckBox are read, and other keys are ignored. For example, a string carrying
	 * ColumnsPerRow 0 and RowsPerPage 25 yields columnsPerRow 10 through the setter's fallback and
	 * rowsPerPage 25.
	 */
	public static ListConfig parseProperty_List( String property ) {
		
		ListConfig listConfig
			= new ListConfig();
		
		// When J.notEmpty rejects the string, no keys are read and every setting keeps its
		// default.
		if( J.notEmpty( property ) ) {
			Parameters parameters
				= new Parameters( property );
	
			// Values go through the setters, so normalization such as the zero-column fallback
			// applies to parsed input too.
			if( parameters.has( "ColumnsPerRow" ) )
				listConfig.setColumnsPerRow(
						parameters.getIntValue( "ColumnsPerRow" ) );

			if( parameters.has( "RowsPerPage" ) )
				listConfig.setRowsPerPage(
						parameters.getIntValue( "RowsPerPage" ) );
			
			if( parameters.has( "NewRows" ) )
				listConfig.setNewRows(
						parameters.getIntValue( "NewRows" ) );
			
			if( parameters.has( "ShowCheckBox" ) )
				listConfig.setShowCheckBox(
						parameters.getBooleanValue( "ShowCheckBox" ) );
		}
		
		return listConfig;
	}
	
	
	/**
	 * Builds a fresh config from separate field properties. Each property overrides a default only
	 * when present. The template resolver is used only to obtain the list actions.
	 */
	public static ListConfig parseProperties_ColumnConfig(
			DocumentField field, TemplateResolver templateResolver ) {
		
		ListConfig listConfig
			= new ListConfig();
		
		Value property
			= field.getProperty( "ScrollAmount" );
		
		// The ScrollAmount property is written through setRowsPerPage, so it changes rowsPerPage
		// while getScrollAmount keeps its initial 15.
		if( J.notNull( property ) )
			listConfig.setRowsPerPage( property.intValue() );
		
		
		property = field.getProperty( "NewAction" );
		if( J.notNull( property ) )
			listConfig.setNewAction( property.stringValue() );
		
		property = field.getProperty( "OpenAction" );
		if( J.notNull( property ) )
			listConfig.setOpenAction( property.stringValue() );
		
		property = field.getProperty( "FindAction" );
		if( J.notNull( property ) )
			listConfig.setFindAction( property.stringValue() );
		
		// Actions are appended to the new config's empty lists in the order FieldUtils returns
		// them; with duplicate names, the earlier one wins in the name lookups.
		for( RowAction rowAction : FieldUtils.getRowActions( field ) )
			listConfig.addRowAction( rowAction );
		
		
		for( ListAction listAction : FieldUtils.getListActions( field, templateResolver ) )
			listConfig.addListAction( listAction );
			
		return listConfig;
	}
	
	
	private boolean report = true;
	
	public boolean getReport() {
		return this.report;
	}
	
	public void setReport( boolean report ) {
		this.report = report;
	}
	
	
	/**
	 * Protected, so subclasses can read or replace it directly without the lazy default in
	 * getButtons.
	 */
	protected Buttons buttons;
	
	public void setButtons( Buttons buttons ) {
		this.buttons = buttons;
	}
	
	
	private NewDocumentCreator newDocumentCreator;
	
	public void setNewDocumentCreator( NewDocumentCreator newDocumentCreator ) {
		this.newDocumentCreator = newDocumentCreator;
	}
	
	public NewDocumentCreator getNewDocumentCreator() {
		return this.newDocumentCreator;
	}
	
	
	/**
	 * Creates a SimpleButtons on the first read while unset and keeps it, so repeated calls return
	 * the same instance. After setButtons(null), the next read creates a new one.
	 */
	public Buttons getButtons() {
		if( buttons==null ) {
			buttons
				= new SimpleButtons();
		}

		return buttons;
	}
	

	/**
	 * Three-state: null means never set, as distinct from an explicit true or false.
	 */
	private Boolean sortableColumns;
	
	public Boolean getSortableColumns() {
		return sortableColumns;
	}
	
	public void setSortableColumns( Boolean sortableColumns ) {
		this.sortableColumns = sortableColumns;
	}	
	
	
	private boolean orderRows
		= false;
	
	
	public boolean getOrderRows() {
		return orderRows;
	}
	
	
	public void setOrderRows( boolean orderRows ) {
		this.orderRows = orderRows;
	}
	
	
	private String orderRowsColumn;
	
	
	public String getOrderRowsColumn() {
		return orderRowsColumn;
	}
	
	
	public void setOrderRowsColumn( String orderRowsColumn ) {
		this.orderRowsColumn = orderRowsColumn;
	}
	
	
	// only fields of type 7 carry a list configuration
	public static ListConfig getListConfig( Document document, FieldComponent fieldComponent, int index ) {
		// Any other type yields null, so callers must check the result before using it.
		if( document.getType(index)==7 ) {
			Value listProperty
				= document.getProperty(  index, "List" );

			ListConfig listConfig	
				= null;

			// A config already attached to the field component takes precedence, and the
			// document's "List" property is then ignored even though it was read above.
			if( fieldComponent != null && fieldComponent.getListConfig() != null ) {
				listConfig
					= fieldComponent.getListConfig();
			}
			else {
				// Without a component config, the property is parsed when present; otherwise a
				// default instance is returned, so this branch never yields null.
				if( listProperty != null )
					listConfig
						= ListConfig.parseProperty_List( listProperty );

				else
					listConfig
						= new ListConfig();
			}

			return listConfig;
		}
		else return null;
	}
	
	
	private boolean attachedToView
		= false;
	
	
	public boolean getAttachedToView() {
		return this.attachedToView;
	}
	
	
	public void setAttachedToView( boolean attachedToView ) {
		this.attachedToView = attachedToView;
	}
	
	
	/**
	 * Null until set; nothing here supplies a default template.
	 */
	private String groupHeaderTemplate
		= null;


	public void setGroupHeaderTemplate(String groupHeaderTemplate) {
		this.groupHeaderTemplate = groupHeaderTemplate;
	}
	
	
	public String getGroupHeaderTemplate() {
		return this.groupHeaderTemplate;
	}


	/**
	 * Exposed as getShowRowSelect and setShowRowSelect although the field is named rowSelect; it
	 * defaults to true.
	 */
	private boolean rowSelect
		= true;


	public boolean getShowRowSelect() {
		return rowSelect;
	}


	public void setShowRowSelect(boolean rowSelect) {
		this.rowSelect = rowSelect;
	}

}
