package com.cyteto.v20.gui.layouts;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.Geometry;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One column of a list field in a layout: the field shown, its place in the list grid, its
 * sorting and the properties handed to the field of the column.
 */
public class ListColumn {
   
   private String name;
   
   private String caption;
   
   private Geometry geometry;
   
   private Sort sorting = Sort.UNSORTED;
   
   private boolean showSum = false;
   
   private boolean enabled = true;
   
   private boolean grouped = false;
   
   private Integer width;
   
   /**
    * Created on the first property set, so a column without properties keeps null.
    */
   private Map<String,Value> fieldProperties;
   
   
   
   /**
    * Create from one entry of a "ColumnConfig" property. An entry is the name of the column's
    * field, e.g. "Customer"; surrounding blanks are dropped.
    */
   public static ListColumn parse_ColumnConfigEntry( String entry ) {
      ListColumn column = new ListColumn();
      column.setName( entry.trim() );
      return column;
   }
   
   
   
   public String getName() {
      return name;
   }
   
   public void setName( String name ) {
      this.name = name;
   }
   
   
   public String getCaption() {
      return caption;
   }
   
   public void setCaption( String caption ) {
      this.caption = caption;
   }
   
   
   public Geometry getGeometry() {
      return geometry;
   }
   
   public void setGeometry( Geometry geometry ) {
      this.geometry = geometry;
   }
   
   
   public Sort getSorting() {
      return sorting;
   }
   
   public void setSorting( Sort sorting ) {
      this.sorting = sorting;
   }
   
   
   public boolean getShowSum() {
      return showSum;
   }
   
   public void setShowSum( boolean showSum ) {
      this.showSum = showSum;
   }
   
   
   public boolean isEnabled() {
      return enabled;
   }
   
   public void setEnabled( boolean enabled ) {
      this.enabled = enabled;
   }
   
   
   public boolean isGrouped() {
      return grouped;
   }
   
   public void setGrouped( boolean grouped ) {
      this.grouped = grouped;
   }
   
   
   public Integer getWidth() {
      return width;
   }
   
   public void setWidth( Integer width ) {
      this.width = width;
   }
   
   
   /**
    * The properties for the column's field in the order they were set, or null if none.
    */
   public Map<String,Value> getFieldProperties() {
      return fieldProperties;
   }
   
   public void setFieldProperty( String propertyName, Value value ) {
      if ( fieldProperties == null ) {
         fieldProperties = new LinkedHashMap<>();
      }
      fieldProperties.put( propertyName, value );
   }
   
   public void setFieldProperty( String propertyName, String value ) {
      setFieldProperty( propertyName, new Value( value ) );
   }
   
   
   
   /**
    * The "ColumnConfig" entry of this column, see parse_ColumnConfigEntry.
    */
   @Override
   public String toString() {
      return name;
   }
   
}
