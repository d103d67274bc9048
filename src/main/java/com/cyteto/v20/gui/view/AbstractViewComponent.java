package com.cyteto.v20.gui.view;

import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.ViewComponentType;

import java.awt.Color;

/**
 * Base class of the components of a {@link com.cyteto.v20.gui.View}. It holds the type code, the
 * name, the position in the grid of its table and the common display properties.
 */
public abstract class AbstractViewComponent
  implements ViewComponent
{


  public AbstractViewComponent( byte type, String name, Geometry geometry ) {
    this.type = type;
    this.name = name;
    this.geometry = geometry;
  }


  public AbstractViewComponent( ViewComponentType type, String name, Geometry geometry ) {
    this( type.getLegacy(), name, geometry );
  }


  private final byte type;
  private String name;
  /**
   * May be null for components that are not placed in a grid (e.g. list column editors); such a
   * component counts as a 1x1 cell at 0,0.
   */
  private Geometry geometry;
  private String table;
  private String width;
  private String height;
  private boolean visible = true;
  private boolean opaque = false;
  private boolean listMode = false;
  private Color backgroundColor;
  private Color foregroundColor;
  private String toolTip;


  /**
   * Name of a component that was added without one: it is unique within its table on a tab,
   * because no two components of a table share a location. A null table is the main table "0".
   */
  public static String defaultName( Geometry geometry, String table, String tab ) {
    Geometry g = geometry == null ? new Geometry() : geometry;
    return "_" + ( table == null ? "0" : table )
      + ( tab == null ? "" : "_" + tab )
      + "_" + g.getX() + "_" + g.getY();
  }


  /**
   * Name of the type code, e.g. "LABEL" for 1; unknown codes give "TYPE_" and the code.
   */
  public static String typeName( byte type ) {
    ViewComponentType componentType = ViewComponentType.forLegacy( type );
    return componentType == null ? "TYPE_" + type : componentType.name();
  }


  @Override
  public byte getType() {
    return type;
  }


  @Override
  public String getName() {
    return name;
  }


  @Override
  public void setName( String name ) {
    this.name = name;
  }


  @Override
  public String getTable() {
    return table;
  }


  @Override
  public void setTable( String table ) {
    this.table = table;
  }


  @Override
  public Geometry getGeometry() {
    return geometry == null ? new Geometry() : geometry;
  }


  /**
   * @param geometry In the format WxH+X+Y, e.g. 2x1+0+3
   */
  @Override
  public void setGeometry( String geometry ) {
    this.geometry = new Geometry( geometry );
  }


  @Override
  public int getX() {
    return getGeometry().getX();
  }


  @Override
  public int getY() {
    return getGeometry().getY();
  }


  @Override
  public int getColumns() {
    return getGeometry().getW();
  }


  @Override
  public int getRows() {
    return getGeometry().getH();
  }


  @Override
  public String getWidth() {
    return width;
  }


  @Override
  public void setWidth( String width ) {
    this.width = width;
  }


  @Override
  public String getHeight() {
    return height;
  }


  @Override
  public void setHeight( String height ) {
    this.height = height;
  }


  @Override
  public boolean getVisible() {
    return visible;
  }


  @Override
  public void setVisible( boolean visible ) {
    this.visible = visible;
  }


  public boolean getOpaque() {
    return opaque;
  }


  @Override
  public void setOpaque( boolean opaque ) {
    this.opaque = opaque;
  }


  @Override
  public void setListMode( boolean listMode ) {
    this.listMode = listMode;
  }


  @Override
  public Color getBackgroundColor() {
    return backgroundColor;
  }


  @Override
  public void setBackgroundColor( Color backgroundColor ) {
    this.backgroundColor = backgroundColor;
  }


  @Override
  public Color getForegroundColor() {
    return foregroundColor;
  }


  @Override
  public void setForegroundColor( Color foregroundColor ) {
    this.foregroundColor = foregroundColor;
  }


  public String getToolTip() {
    return toolTip;
  }


  @Override
  public void setToolTip( String toolTip ) {
    this.toolTip = toolTip;
  }


  /**
   * E.g. LABEL 'Caption_1' 2x1+0+3 in table Main
   */
  @Override
  public String debug() {
    return typeName( type ) + " '" + name + "' " + getGeometry() + " in table " + ( table == null ? "0" : table );
  }


  @Override
  public String toString() {
    return debug();
  }

}
