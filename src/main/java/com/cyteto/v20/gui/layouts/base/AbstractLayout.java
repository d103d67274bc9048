/*
 * Holds the layout settings that do not depend on how rows are stored: toolbar, offsets, spacing,
 * initial tab, layout type, and per-fieldset flags and conditions kept in HashMaps keyed by name.
 * The row queries at the end are built on getRows, hasTab and getFields, which this class calls
 * but does not define. Map lookups fall back to fixed defaults when nothing was set.
 */
package com.cyteto.v20.gui.layouts.base;

import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.gui.layouts.FieldRow;
import com.cyteto.v20.gui.layouts.Layout;
import com.cyteto.v20.gui.layouts.LayoutType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * Document Layout
 *
 */


public abstract class AbstractLayout implements Layout {
  


  /**
   * Field initializers run before this body, so type is already MultiColumn here. The property
   * bsm.gui.layout.defaultType must exactly name a LayoutType constant. A value naming no constant
   * makes valueOf throw; the error is logged as fatal and construction goes on with type left at
   * MultiColumn.
   */
  public AbstractLayout( int componentSpacing ) {
    setSpacing( componentSpacing );
    String defaultType = System.getProperty( "bsm.gui.layout.defaultType", "MultiColumn" );
    try {
      type = LayoutType.valueOf( defaultType );
    } catch ( Exception ex ) {
      BsmLogger.logger.fatal( "Invalid LayoutType '" + defaultType + "' in system property 'bsm.gui.layout.defaultType'", ex );
    }
  }
  
  
  private boolean showStandardToolbar = true;
  
  public boolean getShowStandardToolbar() {
    return showStandardToolbar;
  }
  
  public void setShowStandardToolbar( boolean showStandardToolbar ) {
    this.showStandardToolbar = showStandardToolbar;
  }
  
  
  
  private int xOffset = 0;
  
  public int getXOffset() {
    return xOffset;
  }
  
  public void setXOffset( int xOffset ) {
    this.xOffset = xOffset;
  }
  
  

  private int yOffset = 0;
  
  public int getYOffset() {
    return yOffset;
  }
  
  public void setYOffset( int yOffset ) {
    this.yOffset = yOffset;
  }
  
  
  

  private int spacing = 0; // Default to 0
  
  
  
  private String initialTab;
  
  
  
  @Override
  public int getSpacing() {
    return spacing;
  }

  
  public void setSpacing( int spacing ) {
    this.spacing = spacing;
  }
  
  
  @Override
  public String getInitialTab() {
    return initialTab;
  }
  
  
  public void setInitialTab( String initialTab ) {
    this.initialTab = initialTab;
  }
  

  
  /**
   * A tab for which getRows returns null gives false rather than an exception.
   */
  @Override
  public boolean isFieldOnTab( String field, String tabName ) {
    List<FieldRow> rows = getRows( tabName );
    if ( rows != null ) {
      for ( FieldRow row : rows ) {
        if ( row.containsField( field ) ) {
          return true;
        }
      }
    }
    return false;
  }
  
  

  private boolean standardLayout = false;
  public boolean isStandardLayout() { return standardLayout; }
  public void setStandardLayout( boolean standardLayout ) { this.standardLayout = standardLayout; }


  
  private boolean newDocumentLayout = false;
  public boolean isNewDocumentLayout() { return newDocumentLayout; }
  public void setNewDocumentLayout( boolean newDocumentLayout ) { this.newDocumentLayout = newDocumentLayout; }

  

  private LayoutType type = LayoutType.MultiColumn; // Default
  @Override
  public LayoutType getType() { return type; }
  @Override
  public void setType( LayoutType type ) { this.type = type; }
  
  

  private boolean hideSingleFieldsets = true;
  @Override
  public boolean getHideSingleFieldsets() { return hideSingleFieldsets; }
  @Override
  public void setHideSingleFieldsets( boolean hideSingleFieldsets ) { this.hideSingleFieldsets = hideSingleFieldsets; }
  
  
  
  /**
   * A fieldset with no entry counts as expanded, so only collapsed fieldsets need an explicit
   * false.
   */
  private Map<String,Boolean> fieldSetExpanded = new HashMap<>();
  public boolean getFieldSetExpanded( String fieldSet) {
    Boolean expanded = fieldSetExpanded.get( fieldSet );
    return expanded == null ? true : expanded;
  }
  public void setFieldSetExpanded( String fieldSet, boolean expanded ) {
    fieldSetExpanded.put( fieldSet, expanded );
  }
  
  
  
  /**
   * Unlike expansion, a fieldset with no entry here is reported as not fixed.
   */
  private Map<String,Boolean> fieldSetFixed = new HashMap<>();
  public boolean getFieldSetFixed( String fieldSet) {
    Boolean fixed = fieldSetFixed.get( fieldSet );
    return fixed == null ? false : fixed;
  }
  public void setFieldSetFixed( String fieldSet, boolean fixed ) {
    fieldSetFixed.put( fieldSet, fixed );
  }
  
  
  
  private Map<String,String> tabConditions = new HashMap<>();

  @Override
  public String getTabCondition(String tab) {
    return tabConditions.get( tab );
  }

  public void setTabCondition(String tab, String condition) {
    tabConditions.put( tab, condition );
  }
  
  
  
  
  /**
   * The key is the fieldset name alone when tab is null, otherwise tab + "_" + fieldset; for
   * example tab "Main" and fieldset "Address" give "Main_Address". A condition stored with a tab
   * is found only when the same tab is passed.
   */
  private Map<String,String> fieldsetConditions = new HashMap<>();
  public String getFieldsetCondition(String tab, String fieldset) {
    String key = fieldset;
    if ( tab != null ) {
      key = tab + "_" + fieldset;
    }
    return fieldsetConditions.get( key );
  }
  public void setFieldsetCondition(String tab, String fieldset, String condition) {
    String key = fieldset;
    if ( tab != null ) {
      key = tab + "_" + fieldset;
    }
    fieldsetConditions.put( key, condition);
  }
  


  
  /**
   * Uses the same key scheme as fieldsetConditions, in a separate map, so state and display
   * conditions for one fieldset do not overwrite each other.
   */
  private Map<String,String> fieldsetStateConditions = new HashMap<>();
  public String getFieldsetStateCondition(String tab, String fieldset) {
    String key = fieldset;
    if ( tab != null ) {
      key = tab + "_" + fieldset;
    }
    return fieldsetStateConditions.get( key );
  }
  public void setFieldsetStateCondition(String tab, String fieldset, String condition) {
    String key = fieldset;
    if ( tab != null ) {
      key = tab + "_" + fieldset;
    }
    fieldsetStateConditions.put( key, condition);
  }
  
  
  
  /**
   * A null from getFields would throw here, so getFields must return an empty list for an absent
   * field.
   */
  @Override
  public boolean hasField( String fieldName ) {
    return getFields( fieldName ).size() != 0;
  }

  
  
  /**
   * Returns -1 for an unknown tab, so callers can tell it apart from an existing tab with 0 rows.
   */
  @Override
  public int rowCount( String tabName ) {
    return hasTab( tabName ) ? getRows( tabName ).size() : -1;
  }

  
  
  
  /**
   * Null for an unknown tab. Otherwise returns a new list, in row order, of the rows whose
   * fieldset equals fieldSet, so rows without a fieldset are never included.
   */
  @Override
  public List<FieldRow> getFieldSetRows( String tabName, String fieldSet ) {
    if ( !hasTab( tabName ) ) return null;
    List<FieldRow> rows = new ArrayList<>();
    for ( FieldRow row : getRows( tabName ) ) {
      String fs = row.getFieldSet();
      if ( fs != null && fs.equals( fieldSet ) ) {
        rows.add( row );
      }
    }
    return rows;
  }
  
  
  

  /**
   * Only consecutive rows are merged. For rows A, A, B, A the result is [A, B, A]. Rows with no
   * fieldset are skipped without resetting current, so A, null, A gives [A].
   */
  @Override
  public List<String> getFieldSets( String tabName ) {
    if ( !hasTab( tabName ) ) return null;
    List<String> sets = new ArrayList<>();
    String current = null;
    for ( FieldRow row : getRows( tabName ) ) {
      String fs = row.getFieldSet();
      if ( 
          fs != null
          &&
          !fs.equals( current ) ) {
        sets.add( fs );
        current = fs;
      }
    }
    return sets;   
    
  }
  
  
}
