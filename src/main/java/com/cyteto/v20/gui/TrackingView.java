/*
 * Facade view whose tracking behaviour comes from a TrackingViewConfig: each override forwards to
 * the config, and getUnsavedDataMessage falls back to the superclass text when the config gives
 * none. The constructor links view and config both ways and lets the config set up the view before
 * install runs.
 */
package com.cyteto.v20.gui;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.cgi.list.ColumnConfig;
import com.cyteto.v20.gui.cgi.list.ListConfig;
import com.cyteto.v20.gui.gui5.protocol.Toolbar;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;
import com.cyteto.v20.locale.LocalizedString;

import java.util.List;
import java.util.Map;

/**
 * This is basically a facade for a {@link TrackingViewConfig}.
 * In most cases, you will want to implement a {@link TrackingViewConfig}
 * that, among other things, configures this component.
 */
public class TrackingView extends AbstractTrackingView {

    /**
     * The config given at construction; no method replaces it.
     */
    private TrackingViewConfig config;
    
    public TrackingView( Application application, TrackingViewConfig config ) {
        // The config supplies the Gui5Ref, so a null config fails here.
        super( application, config.getGui5Ref() );
        this.config = config;
        // The back-reference is set before setupTrackingView, and install comes last, after the
        // config has configured this view.
        config.setTrackingView( this );
        config.setupTrackingView( this );
        install();
    }
    
    public TrackingViewConfig getConfig() {
        return config;
    }
    
    @Override
    public String getCaption() {
        // The caption comes from the config on each call, so a change there shows up here.
        return config.getCaption();
    }
    
    @Override
    public List<ButtonConfig> getActionButtons() {
        return config.getActionButtons();
    }
    
    @Override
    public DocumentTemplate getRowTemplate() {
        return config.getRowTemplate();
    }
    
    @Override
    public Integer getHeaderHeight() {
        return config.getHeaderHeight();
    }
    
    @Override
    public String getGridCaption() {
        return config.getGridCaption();
    }
    
    @Override
    public Iterable<Document> createRows() {
        return config.createRows();
    }
    
    @Override
    public void setSelection( ValueList list ) {
        config.setSelection( list );
    }
    
    @Override
    protected void configureListConfig(ListConfig listConfig) {
        config.configureListConfig(listConfig);
    }
    
    @Override
    public ColumnConfig getColumnConfig() {
        return config.getColumnConfig();
    }
    
    @Override
    public boolean isSortable(String column) {
        // Column queries from here on are answered per column name by the config.
        return config.isSortable(column);
    }
    
    @Override
    public boolean isFixed(String column) {
        return config.isFixed(column);
    }
    
    @Override
    public boolean isMovable(String column) {
        return config.isMovable(column);
    }
    
    @Override
    public boolean isHideable(String column) {
        return config.isHideable(column);        
    }
    
    @Override
    public boolean isHidden(String column) {
        return config.isHidden(column);        
    }
    
    @Override
    public String getParentColumn(String column) {
        return config.getParentColumn(column);
    }
    
    @Override
    public Gui5EnabledView createEditRow( String fieldName, Document editRowDocument ) {
        // Forwards to createEditRowView; the returned view is whatever the config builds.
        return config.createEditRowView(fieldName, editRowDocument);
    }
    
    @Override
    public boolean handleAction(View view, Application application, String action, Rows rows, Map<String, Value> params) {
        return config.handleAction(view, application, action, rows, params);
    }
    
    @Override
    public void reloadView() {
        // Reloading is the config's reload; this view adds nothing.
        config.reload();
    }
    
    @Override
    public boolean save( AbstractTrackingView view, Application application, List<Document> rows ) {
        // Passes on the view argument, which need not be this instance.
        return config.save(view, application, rows);
    }
    
    @Override
    public Toolbar createToolbar() {
        return config.createToolbar();
    }
    
    @Override
    public boolean hasUnsavedData() {
        return config.hasUnsavedData();
    }
    
    @Override
    public boolean getWarnUnsavedRows() {
        return config.getWarnUnsavedRows();
    }
    
    @Override
    protected LocalizedString getUnsavedDataMessage() {
        LocalizedString message = config.getUnsavedDataMessage();
        // A null message from the config means the superclass default is used.
        if ( message == null ) {
            message = super.getUnsavedDataMessage();
        }
        return message;
    }
    
    @Override
    public boolean afterSelectionChange( ValueList oldSelection, ValueList selection, Rows rows ) {
        // The config receives both the previous and the new selection along with the rows.
        return config.afterSelectionChange( oldSelection, selection, rows );
    }

}
