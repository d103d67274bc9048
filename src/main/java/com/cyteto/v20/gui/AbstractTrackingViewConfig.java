/*
 * A base TrackingViewConfig that keeps the application and GUI5 reference given at construction
 * and a TrackingView set later. Every other method returns a fixed default: null, false or true,
 * or does nothing. Subclasses override only the hooks they need. Unlike AbstractTrackingView,
 * columns are sortable by default here.
 */
package com.cyteto.v20.gui;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.cgi.list.ColumnConfig;
import com.cyteto.v20.gui.cgi.list.ListConfig;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.protocol.Toolbar;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;
import com.cyteto.v20.locale.LocalizedString;

import java.util.List;

public abstract class AbstractTrackingViewConfig implements TrackingViewConfig {

  private Gui5Ref ref;
  /**
   * Null until setTrackingView is called.
   */
  private TrackingView view;
  public Application application;


  public AbstractTrackingViewConfig(Application application, Gui5Ref ref) {
    this.application = application;
    this.ref = ref;
  }


  @Override
  public TrackingView getTrackingView() {
    return view;
  }


  @Override
  public void setTrackingView(TrackingView view) {
    this.view = view;
  }


  @Override
  public Gui5Ref getGui5Ref() {
    return ref;
  }


  @Override
  public void configureListConfig(ListConfig listConfig) {
   // Nothing to do
  }

  @Override
  public ColumnConfig getColumnConfig() {
    return null; // Template basierte Konfiguration nutzen
  }

  @Override
  public boolean save( View view, Application application, List<Document> rows) {
    return false;
  }

  @Override
  public void reload() {
    // Nothing to do
  }
  @Override
  public Toolbar createToolbar() { return null; }

  @Override
  public List<ButtonConfig> getActionButtons() {return null;}

  @Override
  public void setSelection(ValueList list) {
    // Nothing to do
  }

  @Override
  public boolean afterSelectionChange(ValueList oldSelection, ValueList list, Rows rows) {
    return false; // Nothing to do
  }

  @Override
  public boolean isSortable(String column) { return true; }

  @Override
  public boolean isFixed(String column) { return false; }

  @Override
  public boolean isMovable(String column) { return true; }

  @Override
  public boolean isHideable(String column) { return true; }

  @Override
  public boolean isHidden(String column) { return false; }

  @Override
  public String getParentColumn(String column) { return null; }

  @Override
  public Gui5EnabledView createEditRowView(String fieldName, Document editRowDocument) {
    return null; // Standard verhalten
  }

  @Override
  public String getGridCaption() {
    return null;
  }

  @Override
  public Integer getHeaderHeight() {
    return null;
  }

  @Override
  public void setupTrackingView( TrackingView trackingView ) {
    // Nothing to do
  }


  @Override
  public boolean hasUnsavedData() {return false;}

  /**
   * Rows with unsaved changes trigger the unsaved-data warning by default.
   */
  @Override
  public boolean getWarnUnsavedRows() {return true;}


  @Override
  public LocalizedString getUnsavedDataMessage() {
    return null;
  }
}
