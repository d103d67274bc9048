/*
 * Holds metadata for one list column: field name, localizable caption, sort order, value and
 * value-based formats, column type, URL prefix, sum and editor settings, and many display flags
 * with declared defaults. Equality uses field, caption text, sort order and type. The hash code is
 * computed once in the constructor from the same four values. cloneColumn rebuilds a column from
 * the constructor arguments and then copies a subset of the flags.
 */
package com.cyteto.v20.gui.cgi.list;

import com.cyteto.bsm.api.gui.FieldDescription;
import com.cyteto.v20.J;
import com.cyteto.v20.ajax.extjs.ListLoader;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.ValueFormat;
import com.cyteto.v20.document.format.ValueBasedFormats;
import com.cyteto.v20.gui.Align;
import com.cyteto.v20.gui.cgi.list.impl.ListEntry;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.util.SortOrder;
import com.cyteto.v20.util.StringUtils;

/**
 * An instance of this class represents column meta data for a list.
 */
public class ListColumn implements Cloneable {

	/**
	 * Fixed at construction from field, caption, sort order and type; later setters do not
	 * recompute it.
	 */
	private int hashCode;

	private String urlPrefix;

	private boolean showSum;

	private boolean grouped;

	private EditorType editorType;

	private ListLoader listLoader;
	
	private boolean forceLoadOnExpand;

	private boolean expandOnFocus = true;

	/**
	 * Technical name of column, e.g., when ListContentProvider is used.
	 */
	protected String field;

	/**
	 * Null unless set from outside; getOriginalField then falls back to field.
	 */
	private String originalField;

	private LocalizeableObject caption;

	/**
	 * Leaves every member at its declared default; field, caption and type stay null.
	 */
	protected ListColumn() {
	}
	
	public ListColumn(
		String field, LocalizeableObject caption, SortOrder sortOrder,
		ValueFormat valueFormat, ValueBasedFormats valueBasedFormats, ColumnType type,
			String urlPrefix, boolean showSum, EditorType editorType, ListLoader listLoader ) {

		setField(field);
		setCaption(caption);

		if (caption == null|| J.isNull(caption.toString())) {
			caption = Loc.name("Description");
		}
		setSortOrder(sortOrder);
		this.valueFormat = valueFormat;
		this.valueBasedFormats = valueBasedFormats;
		this.type = type;
		this.urlPrefix = urlPrefix;
		this.showSum = showSum;
		this.editorType = editorType;
		this.listLoader = listLoader;
		// The hashed text is field, caption, sort order and type joined by colons; a null field or
		// sort order contributes the text null.
		this.hashCode = new String("" + field + ":" + caption + ":" + sortOrder + ":" + type).hashCode();
	}

	/**
	 * Returns the (technical) field name
	 *
	 * @return
	 */
	public String getField() {
		// The caption text stands in when there is no field; for example, field null and caption
		// Status returns Status. A column with neither returns null.
		if ( field == null && caption != null) {
			return caption.toString();
		} else {
			return field;
		}
	}

	/**
	 * Sets (technical) field name
	 *
	 * @param field
	 */
	public void setField(String field) {
		this.field = field;
	}

	/**
	 * Returns the original field name, if clone or the same as getField() otherwise.
	 *
	 * @return
	 */
	public String getOriginalField() {
		// Uses the raw field, not getField, so the caption fallback does not apply here.
		return originalField != null ? originalField : field;
	}

	public void setOriginalField( String originalField ) {
		this.originalField = originalField;
	}

	/**
	 * Returns the human readable caption for this column
	 *
	 * @param translator
	 * @return
	 */
	public String getCaption(Application translator) {
		// Requires a caption; the translator is passed straight to the caption's toString.
		return caption.toString(translator);
	}

	public LocalizeableObject getCaption() {
		return caption;
	}

	public void setCaption(LocalizeableObject caption) {
		this.caption = caption;
	}
	/**
	 * New columns start unsorted unless the constructor or setSortOrder supplies another order.
	 */
	private SortOrder sortOrder = SortOrder.UNSORTED;
	private ValueBasedFormats valueBasedFormats;
	private ValueFormat valueFormat;
	private ColumnType type;
	private int width;



	/**
	 * The sort order
	 *
	 * @return
	 */
	public SortOrder getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(SortOrder sortOrder) {
		this.sortOrder = sortOrder;
	}

	public boolean equals(Object obj) {

		// Compares this column's raw field with the other column's getField, so an other column
		// without a field compares by its caption text. Captions are compared as text through
		// getCaption(null), and the sort order and type must be the same objects.
		ListColumn columnMeta = (ListColumn) obj;

		return StringUtils.equal(field, columnMeta.getField(), true, true, false)
			&&
			StringUtils.equal(caption.toString(), columnMeta.getCaption(null), true, true, false)
			&&
			sortOrder == columnMeta.getSortOrder()
			&&
			type == columnMeta.getType();
	}

	public int hashCode() {
		return hashCode;
	}

	public String toString() {
		return field + ":" + caption + ":" + sortOrder + ":" + type + " [" + hashCode() + "]";
	}

	/**
	 * The entry and field arguments are not used here; the column-wide formats are returned for
	 * every row.
	 */
	public ValueBasedFormats getValueBasedFormats( ListEntry entry, String field ) {
		return valueBasedFormats;
	}

	public void setValueBasedFormats( ValueBasedFormats valueBasedFormats ) {
		this.valueBasedFormats = valueBasedFormats;
	}

	/**
	 * Like getValueBasedFormats, returns one format for every row whatever the arguments.
	 */
	public ValueFormat getValueFormat( ListEntry entry, String field ) {
		return valueFormat;
	}

	public void setValueFormat( ValueFormat valueFormat ) {
		this.valueFormat = valueFormat;
	}

	public ColumnType getType() {
		return type;
	}

	public void setType( ColumnType type ) {
		this.type = type;
	}

	/**
	 * clones column
	 *
	 * @return
	 */
	public ListColumn cloneColumn() {
		// The clone is built through the full constructor, which recomputes its hash, and then
		// receives width, column action, column menu, sortable, visible, parent, grouped and field
		// description. Filterable, enabled, align, hideable and the remaining flags start at their
		// defaults, and originalField is not set.
		ListColumn clone = new ListColumn( field, caption, sortOrder, valueFormat, valueBasedFormats, type,
			urlPrefix, showSum, editorType, listLoader );

		clone.setWidth( width );
		clone.setColumnAction( columnAction );
		clone.setEnableColumnMenu( enableColumnMenu );
		clone.setSortable( sortable );
		clone.setVisible( visible );
		clone.setParent( parent );
		clone.setGrouped( grouped );
		clone.setFieldDescription( fieldDescription );
		return clone;
	}

	public boolean hasUrl() {
		// Any non-null prefix counts, including an empty string.
		return urlPrefix != null;
	}

	public String getUrlPrefix() {
		return urlPrefix;
	}

	public boolean hasSum() {
		return showSum;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	/**
	 * @return 0 -> not specified
	 */
	public int getWidth() {
		return width;
	}

	public boolean isGrouped() {
		return grouped;
	}

	public void setGrouped( boolean grouped ) {
		this.grouped = grouped;
	}

	public EditorType getEditorType() {
		return editorType;
	}

	public ListLoader getListLoader() {
		return listLoader;
	}
	private boolean visible = true;

	public boolean getVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	
	private boolean filterable = true;

	public boolean getFilterable() {
		return filterable;
	}

	public void setFilterable(boolean filterable) {
		this.filterable = filterable;
	}	
	
	
	private boolean sortable = true;

	public boolean getSortable() {
		return sortable;
	}

	public void setSortable(boolean sortable) {
		this.sortable = sortable;
	}

	private boolean enableColumnMenu = true;

	public boolean getEnableColumnMenu() {
		return enableColumnMenu;
	}

	public void setEnableColumnMenu(boolean enableColumnMenu) {
		this.enableColumnMenu = enableColumnMenu;
	}

	private boolean enabled = true;

	private String columnAction;

	//TODO: beobachten, ob man enabled mal braucht, derzeit invisible problem

	/**
	 * Default is true
	 *
	 * @return
	 */
	public boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getColumnAction() {
		return columnAction;
	}

	public void setColumnAction(String columnAction) {
		this.columnAction = columnAction;
	}

	private int dropDownWidth = 0;

	/**
	 * 0: not set
	 *
	 * @return
	 */
	public int getDropDownWidth() {
		return this.dropDownWidth;
	}

	public void setDropDownWidth(int dropDownWidth) {
		this.dropDownWidth = dropDownWidth;
	}


	public boolean getForceLoadOnExpand() {
		return forceLoadOnExpand;
	}

	public void setForceLoadOnExpand( boolean forceLoadOnExpand ) {
		this.forceLoadOnExpand = forceLoadOnExpand;
	}

	/**
	 * Should each row by expanded when focused
	 * @return
	 */
	public boolean getExpandOnFocus() {
		return expandOnFocus;
	}

	public void setExpandOnFocus( boolean expandOnFocus ) {
		this.expandOnFocus = expandOnFocus;
	}
	private boolean industrial = false;

	//TODO: cloneColumn

	public boolean getIndustrial() {
		return industrial;
	}

	public void setIndustrial(boolean industrial) {
		this.industrial = industrial;
	}

	private boolean serverSide = false;

	//TODO: cloneColumn

	public boolean getServerSide() {
		return serverSide;
	}

	public void setServerSide(boolean serverSide) {
		this.serverSide = serverSide;
	}
	//TODO: cloneColumn aggregatetype 

	private Align align;

	public Align getAlign() {
		return align;
	}

	public void setAlign(Align align) {
		this.align = align;
	}
	//TODO: getImplicitUri	
	private String parent;

	public String getParent() {
		return parent;
	}

	public void setParent(String parent) {
		this.parent = parent;
	}
	//TODO: clonecolumn
	private Boolean hideable;

	/**
	 * Boxed, so it stays null until set, unlike the primitive flags around it with fixed defaults.
	 */
	public Boolean getHideable() {
		return hideable;
	}

	public void setHideable(Boolean hideable) {
		this.hideable = hideable;
	}

	private FieldDescription fieldDescription;

	public FieldDescription getFieldDescription() {
		return fieldDescription;
	}

	public void setFieldDescription(FieldDescription fieldDescription) {
		this.fieldDescription = fieldDescription;
	}
	private String multiSummaryField = null;

	public String getMultiSummaryField() {
		return multiSummaryField;
	}

	public void setMultiSummaryField(String multiSummaryField) {
		this.multiSummaryField = multiSummaryField;
	}
	//TODO: clone
	private boolean textHistory = false;

	//TODO: permit null
	public boolean getTextHistory() {
		return textHistory;
	}

	public void setTextHistory(boolean textHistory) {
		this.textHistory = textHistory;
	}

	//TODO: clone
	private boolean fixed = false;

	//TODO: permit null
	public boolean getFixed() {
		return fixed;
	}

	public void setFixed(boolean fixed) {
		this.fixed = fixed;
	}

	//TODO:implement reorderable in TileTag
	//TODO: clone
	private boolean movable = true;

	//TODO: check all flags after permit null!
	public boolean getMovable() {
		return movable;
	}

	public void setMovable(boolean movable) {
		this.movable = movable;
	}



//TODO:implement editor types: TEXTEDITOR, DATE, DATERANGE, SELECT, CHECK... see InputType
	//TODO: clone
	private int maxLength;

	public int getMaxLength() {
		return maxLength;
	}

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}
//POSTPONED: support this by using factory method pattern, ignoring when caching
	private String charactersLeftMessage = "characters left";

	/**
	 * With an application, the stored message is replaced by its localized form and that form is
	 * returned; with null, the currently stored text is returned unchanged.
	 */
	public String getCharactersLeftMessage(Application application) {
		if (application != null) {
			charactersLeftMessage = Loc.system(charactersLeftMessage).toString(application);
		}

		return charactersLeftMessage;
	}
	
	private boolean isHtmlEditor = false ;
	
	//TODO: cloneColumn htmleditor
	
	public void setHtmlEditor(boolean isHtmlEditor) {
		this.isHtmlEditor = isHtmlEditor;
	}
	
	public boolean isHtmlEditor() {
		return this.isHtmlEditor;
	}
}
