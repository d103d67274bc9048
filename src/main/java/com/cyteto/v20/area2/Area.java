/*
 * Holds a named area's display data (localized caption and tooltip, icon, color and button type)
 * and two sets of "datastore.type" keys, one for document types and one for chart document types.
 * Equality and hashing use only the name, so the name must be non-null before an Area is hashed or
 * compared.
 */
package com.cyteto.v20.area2;

import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;

import java.awt.Color;
import java.util.HashSet;
import java.util.Set;

public class Area {

  private Set<String> documentTypes = new HashSet<>();

  /**
   * Caption and tooltip are both localized from the same caption text, under the "Dock" and
   * "Dock.Tooltip" contexts.
   */
  public Area( String name, String icon, String caption, Color color ) {
    this.name = name;
    this.icon = icon;
    this.caption = Loc.local( "Dock", caption );
    this.tooltip = Loc.local( "Dock.Tooltip", caption );
    this.color = color;
  }

  public Set<String> getDocumentTypes() {
    return documentTypes;
  }

  /**
   * Stores the given set itself, so later addDocumentType calls write into the set the caller
   * passed.
   */
  public void setDocumentTypes( Set<String> documentTypes ) {
    this.documentTypes = documentTypes;
  }

  private Set<String> chartDocumentTypes = new HashSet<>();

  private String name;
  private LocalizeableObject caption;
  private LocalizeableObject tooltip;
  private String icon;
  private Color color;
  private String buttonType;


  public String getName() {
    return name;
  }

  public void setName( String name ) {
    this.name = name;
  }

  public LocalizeableObject getCaption() {
    return caption;
  }

  public void setCaption( LocalizeableObject caption ) {
    this.caption = caption;
  }

  public LocalizeableObject getTooltip() {
    return tooltip;
  }

  public void setTooltip( LocalizeableObject tooltip ) {
    this.tooltip = tooltip;
  }

  public String getIcon() {
    return icon;
  }

  public void setIcon( String icon ) {
    this.icon = icon;
  }

  public Color getColor() {
    return color;
  }

  public void setColor( Color color ) {
    this.color = color;
  }

  public String getButtonType() {
    return buttonType;
  }

  public void setButtonType( String buttonType ) {
    this.buttonType = buttonType;
  }

  /**
   * Joins datastore and type with a dot, so Settings and IDQLQuery become "Settings.IDQLQuery",
   * the key form that Areas indexes by.
   */
  public void addDocumentType( String datastore, String documentType ) {
    documentTypes.add( datastore + "." + documentType );
  }

  public void addChartDocumentType( String datastore, String documentType ) {
    chartDocumentTypes.add( datastore + "." + documentType );
  }

  /**
   * Returns the live set, typed as Iterable.
   */
  public Iterable<String> getChartDocumentTypes() {
    return chartDocumentTypes ;
  }

  public String toString() {
    return name ;
  }

  public int hashCode() {
    return name.hashCode();
  }

  public boolean equals( Object o ) {
    if ( o instanceof Area ) {
      return ( ( Area ) o ).name.equals( name );
    } else {
      return false;
    }
  }

}
