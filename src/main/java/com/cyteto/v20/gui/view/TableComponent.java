/*
 * A view component that only stores table layout and presentation settings. These are spacing and
 * padding between components, a region, a fit flag, and collapsible-section values: toggle
 * caption, collapsed state, expand state id, description and layout. Its only logic is turning a
 * region enum into a lower-case string. Every other setter stores its argument unchanged.
 */
package com.cyteto.v20.gui.view;

import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;

public class TableComponent	
  extends AbstractViewComponent
{

  public TableComponent( String name, Geometry geometry ) {
    // Passes the type byte 7 to the base class, alongside the given name and geometry.
    super( (byte) 7, name, geometry );
  }
 
  
  /**
   * Public as well as exposed through accessors, so callers can write it directly without the
   * setter. Both spacing and padding start at 0.
   */
  public int componentSpacing = 0;
  public int componentPadding = 0;
  private String region;
  
  
  public int getComponentSpacing() {
    return componentSpacing;
  }

  public int getComponentPadding() {
    return componentPadding;
  }
  
  
  public void setComponentSpacing( int componentSpacing ) {
    this.componentSpacing = componentSpacing;
  }
  
  
  public void setComponentPadding( int componentPadding ) {
     this.componentPadding = componentPadding;
  }


  public String getRegion() {
    return region;
  }


  public void setRegion( String region ) {
    this.region = region;
  }
  
  
  /**
   * Keeps the region as the enum constant's name in lower case, so both setRegion overloads end up
   * in the same string field. A null argument clears the region.
   */
  public void setRegion( View.Region region ) {
    this.region = region == null ? null  : region.name().toLowerCase();
  }
  
  
  /**
   * Starts as true, unlike the other boolean setting here, which starts as false.
   */
  private boolean fit = true;
  
  
  public boolean getFit() {
    return fit;
  }
  
  
  public void setFit( boolean fit ) {
    this.fit = fit;
  }


  private String toggleCaption = null;


  public String getToggleCaption() {
    return toggleCaption;
  }

  public void setToggleCaption( String toggleCaption ) {
    this.toggleCaption = toggleCaption;
  }

  /**
   * Starts as false. The string settings below stay null until set.
   */
  private boolean showCollapsed = false;
  private String expandStateId;
  private String description;
  private String layout;

  public boolean getShowCollapsed() {
    return showCollapsed;
  }

  public void setShowCollapsed( boolean showCollapsed ) {
    this.showCollapsed = showCollapsed;
  }

  public String getExpandStateId() {
    return expandStateId;
  }

  public void setExpandStateId( String expandStateId ) {
    this.expandStateId = expandStateId;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription( String description ) {
    this.description = description;
  }

  public String getLayout() {
    return layout;
  }

  public void setLayout( String layout ) {
    this.layout = layout;
  }

}
