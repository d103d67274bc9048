package com.cyteto.v20.gui;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.cgi.list.ColumnConfig;
import com.cyteto.v20.gui.cgi.list.ListConfig;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.protocol.Toolbar;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;
import com.cyteto.v20.locale.LocalizedString;

import java.util.List;
import java.util.Map;

/**
 * A config that can be used to configure a tracking view
 */
public interface TrackingViewConfig {

	/**
	 * Reference to the Gui5 view this config is bound to; the other members read as settings and
	 * callbacks for that one tracking view.
	 */
	public Gui5Ref getGui5Ref();
	
	/**
	 * Get the caption of the view
	 * @return the caption of the view
	 */
	public String getCaption();
	
	/**
	 * @return The caption on the top of the list 
	 */
	public String getGridCaption();
	
	/**
	 * Get the action buttons for the grid list
	 * @return the action buttons, null = no action buttons
	 */
	public List<ButtonConfig> getActionButtons();
	
	/**
	 * Configure the list config 
	 */
	public void configureListConfig(ListConfig listConfig);
	
	/**
	 * Get the tracking view
	 * @return the tracking view, null = not set
	 */
	public TrackingView getTrackingView();
	
	/**
	 * Set the tracking view
	 * @param trackingView The tracking view
	 */
	public void setTrackingView(TrackingView trackingView);
	
	/**
	 * Set the selection
	 * @param selection The selection
	 */
	public void setSelection(ValueList selection);
	
	/**
	 * Called after the selection has changed
	 * @param oldSelection The old selection
	 * @param newSelection The new selection
	 * @param selectedRows The selected rows
	 * @return Return false to prevent the standard processing of the selection change
	 */
	public boolean afterSelectionChange(ValueList oldSelection, ValueList newSelection, Rows selectedRows);
	
	/**
	 * Column layout, row source and row template together describe the grid content. createRows
	 * may return any Iterable, so rows can also be produced lazily.
	 */
	public ColumnConfig getColumnConfig();
	public Iterable<Document> createRows();
	public DocumentTemplate getRowTemplate();
	
	/**
	 * Handle an action
	 * @param view The view
	 * @param application The application
	 * @param action The action
	 * @param selectedRows The rows that have been selected by the user (may be null!)
	 * @param changedDataByKey The changed data by (row) key
	 * @return True if the config has handled the action, false to call default behavior
	 */
	public boolean handleAction( View view, Application application, String action, Rows selectedRows, Map<String, Value> changedDataByKey );
	/**
	 * Unlike handleAction, save gets the changed rows as whole documents, not as values keyed by
	 * row.
	 */
	public boolean save( View view, Application application, List<Document> changedRows );
	public void reload();
	
	/**
	 * Create the toolbar
	 * @return the toolbar
	 */
	public Toolbar createToolbar();
	
	/**
	 * Per-column queries keyed by column name. The boolean ones must answer for every name, even
	 * one the implementation does not know; getParentColumn may return null.
	 */
	public boolean isSortable(String columnName);
	public boolean isFixed(String columnName);
	public boolean isMovable(String columnName);
	public boolean isHideable(String columnName);
	public boolean isHidden(String columnName);
	public String getParentColumn(String columnName);
	
	
	/**
	 * Builds the view that edits a single row; the caller supplies the title and the row document.
	 */
	public Gui5EnabledView createEditRowView( String title, Document rowData );
	
	/**
	 * Get the header height
	 * @return The header height
	 */
	public Integer getHeaderHeight();
	
	/**
	 * Called to setup a tracking view
	 * @param trackingView The tracking view
	 */
	public void setupTrackingView(TrackingView trackingView);
	
	/**
	 * Whether there are changed rows that need to be saved 
	 * @return true if there are unsaved rows, false if all data is saved
	 */
	public boolean hasUnsavedData();
	
	/**
	 * Whether to warn in case there are unsaved data 
	 * @return true to warn, false to not warn
	 */
	public boolean getWarnUnsavedRows();
	
	/**
	 * Get the message to display when there are unsaved rows 
	 * @return The message
	 */
	public LocalizedString getUnsavedDataMessage();
	

}
