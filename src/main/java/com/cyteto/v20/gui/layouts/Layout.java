package com.cyteto.v20.gui.layouts;

import com.cyteto.v20.gui.tabs.AllTab;

import java.util.List;
import java.util.Map;

/**
 * A layout describes how to order the fields of a document template.
 */
public interface Layout {

	boolean getShowStandardToolbar();

	int getXOffset();

	int getYOffset();

	int getSpacing();

	/**
	 * Compare isFieldOnTab, which checks strictly whether the field is on the tab.
	 */
	boolean isIncluded( String tabName, String fieldName );

	/**
	 * @return when this layout is a standard-layout, or it contains all fields,
	 * 	no field not included in this layout, returns the 'standard-tab'. In all other cases
	 * 	this method returns null. The 'standard-tab' is a tab containing all fields of the reference
	 * 	document.
	 */
	AllTab getAllTab();

	TabOrder getTabOrder();

	void setTabOrder( TabOrder tabOrder );

	/**
	 * @return <code>true</code>, when the layout is for a edit-form with tabs.
	 */
	boolean getHasTabs();

	boolean hasTab( String tabName );

	/**
	 * Determine if a field is (strictly) on the Tab.
	 *
	 * @param tabName
	 *            the name of the Tab
	 * @param fieldName
	 *            the name of the Field to check
	 * @return if the Field is present on the Tab
	 */
	boolean isFieldOnTab( String tabName, String fieldName );

	/**
	 * @return the name of the initial tab or <code>null</code> if no tabs available
	 */
	String getInitialTab();

	/**
	 * rowCount gives the size of this list for the same tab name.
	 */
	List<FieldRow> getRows( String tabName );

	/**
	 * Return the number of FieldRows in the layout-tab.
	 */
	int rowCount( String tabName );

	/**
	 * @param tabName
	 *            the name of the tab
	 * @param fieldSetName
	 *            the fieldSet to query
	 * @return a fieldSet's FieldRows
	 */
	List<FieldRow> getFieldSetRows( String tabName, String fieldSetName );

	/**
	 * All fieldSets present in the current tab
	 *
	 * @param tabName
	 *            the name of the tab in question
	 * @return the fieldSets present on the current tab
	 */
	List<String> getFieldSets( String tabName );

	/**
	 * Add another field row in the layout
	 *
	 * @param tabName
	 *            the name of the tab to add the new FieldRow to
	 * @param row
	 *            the row to add
	 */
	void addRow( String tabName, FieldRow row );

	/**
	 * Adds a field row in the layout at a fixed position
	 *
	 * @param tabName
	 * @param row
	 * @param position
	 */
	void addRow( String tabName, FieldRow row, int position );

	/**
	 * Removes a row from the layout
	 *
	 * @param row
	 *            the row to remove
	 * @return if a row has been removed
	 */
	boolean removeRow( String tabName, FieldRow row );

	/**
	 * Removes a row at the given index
	 *
	 * @param index
	 *            the row to remove
	 * @return the row removed
	 */
	FieldRow removeRow( String tabName, int index );

	/**
	 * @return The fieldrow associated with the given field name.
	 */
	FieldRow getFieldRow( String tabName, String fieldName );

	/**
	 * @return the field associated with a given attribute name or null
	 */
	Field getField( String tabName, String fieldName );

	/**
	 * @return a map of the fields on the tab by name
	 */
	Map<String,Field> getFields( String tabName );

	/**
	 * Takes no tab name, unlike getField and getFields, which look up per tab.
	 */
	boolean hasField( String attName );

	/**
	 * @return <code>true</code>, when this layout contains exactly the standard layout
	 *  fields as given in the underlying GenericDocumentTemplate.
	 */
	public boolean isStandardLayout();
	
	/**
	 * Sets, if this document view is a standard layout.
	 */
	public void setStandardLayout( boolean standardLayout );

	boolean isNewDocumentLayout();

	void setNewDocumentLayout( boolean value );

	LayoutType getType();

	void setType( LayoutType value );

	boolean getHideSingleFieldsets();

	void setHideSingleFieldsets( boolean value );

	/**
	 * Fieldset expansion and fixing are keyed by fieldset name alone. The condition getters below
	 * also take the tab name.
	 */
	boolean getFieldSetExpanded( String fieldSetName );

	boolean getFieldSetFixed( String fieldSetName );

	String getId();

	/**
	 * Conditions are returned as strings; this interface does not evaluate them.
	 */
	String getTabCondition( String tabName );

	String getFieldsetCondition( String tabName, String fieldSetName );

	String getFieldsetStateCondition( String tabName, String fieldSetName );

}
