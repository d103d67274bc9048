/*
 * Builds and holds the ordered columns of a list view from one of four sources: a comma-separated
 * "ColumnConfig" string, a parameter-style "List" string with Field_<i>_ keys, a document
 * template's TableColumn or descriptive fields, or a cgi ColumnConfig. Each factory fills a fresh
 * or given instance through add, which also clears the cached set of sum fields so getSumFields
 * recomputes it on its next call. Column placement comes from generateAutoGeometries, which walks
 * the columns in list order and wraps to a new line once the x position reaches columnsPerRow. The
 * String overloads do the parsing, and the DocumentField and Value overloads only extract the
 * property string.
 */
package com.cyteto.v20.gui.layouts;

import com.cyteto.v20.BSM;
import com.cyteto.v20.J;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.cgi.list.ColumnConfig;
import com.cyteto.v20.gui.cgi.list.EditorType;
import com.cyteto.v20.util.Parameters;
import com.cyteto.v20.util.SimpleCompoundComparable;
import com.cyteto.v20.util.StringList;
import com.cyteto.v20.util.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * A collection of ListColumn objects.
 */
public class ListColumns
   implements Iterable<ListColumn> {
   
   /**
    * List order is the column order: get(int) indexes into it, and generateAutoGeometries assigns
    * positions in this order.
    */
   private List<ListColumn> columns = new ArrayList<>();
   
   /**
    * Names of columns whose showSum is set; null means not yet computed, and add resets it to
    * null.
    */
   private Set<String> sumFields;
   
   
   
   public ListColumns() {
      
   }
   
   
   
   /**
    * Create from a DocumentField's "ColumnConfig" property
    */
   public static ListColumns parseProperty_ColumnConfig
      ( DocumentField field, int columnsPerRow ) {
      
      // The Value overload turns a null property into a null string, which yields an empty
      // ListColumns.
      return parseProperty_ColumnConfig
         ( field.getProperty( "ColumnConfig" ), columnsPerRow );
      
   }

   
   
   /**
    * Create from "ColumnConfig" property value
    */
   public static ListColumns parseProperty_ColumnConfig
      ( Value property, int columnsPerRow ) {
      
      return parseProperty_ColumnConfig
         ( property == null ? null : property.stringValue(), columnsPerRow );
      
   }
   
   
   
   /**
    * Create from a DocumentField's "ColumnConfig" property, if present.
    * columnsPerRow is the grid width for automatic geometry generation.
    */
   public static ListColumns parseProperty_ColumnConfig
      ( String property, int columnsPerRow ) {
      
      ListColumns listColumns = new ListColumns();
      
      // Input that fails J.notEmpty returns an empty collection and skips the geometry step
      // entirely.
      if ( J.notEmpty( property ) ) {
      
         StringTokenizer tokens = new StringTokenizer( property, "," );
         while ( tokens.hasMoreTokens() ) {
            String token = tokens.nextToken().trim();
            // Consecutive commas yield no empty token, but a token of only spaces becomes an empty
            // string after trim and is still parsed as an entry.
            ListColumn column = ListColumn.parse_ColumnConfigEntry( token );
            listColumns.add( column );
         }
         
         // Geometry is always regenerated after parsing, so the entries' own placement, if any, is
         // replaced.
         listColumns.generateAutoGeometries( columnsPerRow );
         
      }
      
      return listColumns;
      
   }
   
   
   
   /**
    * Create from a DocumentField "List" property
    */
   public static ListColumns parseProperty_List
      ( DocumentField field, int columnsPerRow ) {
      
      return parseProperty_List
         ( field.getProperty( "List" ), columnsPerRow );
      
   }

   
   
   /**
    * Create from a "List" property value
    */
   public static ListColumns parseProperty_List
      ( Value property, int columnsPerRow ) {
      
      return parseProperty_List
         ( property == null ? null : property.stringValue(), columnsPerRow );
      
   }

   

   /**
    * Create from "List" property, if present.
    * columnsPerRow is the grid width for automatic geometry generation.
    */
   public static ListColumns parseProperty_List
      ( String property, int columnsPerRow ) {
      
      ListColumns listColumns = new ListColumns();
      
      if ( J.notEmpty( property ) ) {
         
         // Keys read per column i are Field_i_Name, Field_i_Geometry, Field_i_Sort,
         // Field_i_ShowSum and every Field_i_Property_* key.
         Parameters parameters = new Parameters( property );
         
         
         // Either the explicit FieldCount or the highest Field_i_Name index plus one, so indices
         // need not be contiguous.
         int fieldCount = countFieldsInListProperty( parameters );
         

         for ( int i=0; i<fieldCount; i++ ) {
            
            String nameName = "Field_" + i + "_Name";
            // A gap in the indices is reported through BSM.fatal and skipped, so the result can
            // hold fewer than fieldCount columns.
            if ( ! parameters.has( nameName ) ) {
               BSM.fatal( "Warning: ListView column definition missing for '" + nameName + "'. Will continue with next column." );
               continue;
            }
            
            ListColumn column = new ListColumn();
            String name = parameters.getValue( nameName );
            column.setName( name );
            
            // Without an explicit geometry, column i sits in row 0 at x = i, e.g. i = 2 gives
            // "1x1+2+0".
            String geometryDefinition = parameters.getValue( "Field_" + i + "_Geometry" );
            if ( geometryDefinition == null ) {
               // Default geometry: column i in the first row
               geometryDefinition = "1x1+" + i + "+0";
            }
            
            Geometry geometry = new Geometry( geometryDefinition );
            column.setGeometry( geometry );
            
            if ( parameters.has( "Field_" + i + "_Sort" ) ) {
               // The int is narrowed to a byte before Sort.fromByte, so values outside -128..127
               // wrap around.
               byte sort = (byte) parameters.getIntValue( "Field_" + i + "_Sort" );
               Sort sorting = Sort.fromByte( sort );
               column.setSorting( sorting );
            }
            
            if ( parameters.has( "Field_" + i + "_ShowSum" ) ) {
               boolean fieldShowSum = parameters.getBooleanValue( "Field_" + i + "_ShowSum" );
               // Only a true value is applied; false leaves the column's own default unchanged.
               if ( fieldShowSum ) {
                  column.setShowSum( fieldShowSum );
               }
            }

            String prefix = "Field_" + i + "_Property_";
            // The prefix is stripped from each matching name, e.g. Field_0_Property_Width=80
            // becomes field property "Width" with value "80"; the trailing underscore keeps
            // Field_1_ from matching Field_10_ keys.
            for ( String propName: parameters.getNamesStartingWith( prefix ) ) {
               String value = parameters.getValue( propName );
               propName = StringUtils.after( propName, prefix );
               column.setFieldProperty( propName, new Value( value ) );
            }
            
            listColumns.add( column );

         }
         
         if ( ! listColumns.geometriesOk() ) {
            listColumns.generateAutoGeometries( columnsPerRow );
         }

      }
      
      return listColumns;
      
   }



   /**
    * Returns 0 when neither FieldCount nor any Field_i_Name parameter is present.
    */
   private static int countFieldsInListProperty(Parameters parameters) {
      int fieldCount = 0;
      if ( parameters.has( "FieldCount" ) ) {
         fieldCount = parameters.getIntValue( "FieldCount" );
      }
      else {
         // No FieldCount: see how many field definitions we can find
         // and set the number to the highest index plus one.
         for ( String name: parameters.getNamesRegex( "Field_[0-9]*_Name" ) ) {
            // The index is the text between the first two underscores, e.g. "Field_3_Name" has
            // underscores at 5 and 7, giving "3".
            int underscoreIndex = name.indexOf( '_' );
            int secondUnderscoreIndex = name.indexOf( '_', underscoreIndex + 1 );
            int currentIndex = Value.toInt( name.substring( underscoreIndex + 1, secondUnderscoreIndex ) );
            // Keeps the maximum index seen: names Field_0_Name and Field_3_Name give a count of 4,
            // and indices 1 and 2 are then reported as missing while parsing.
            if ( currentIndex > fieldCount - 1 ) {
               fieldCount = currentIndex + 1;
            }
         }
      }
      return fieldCount;
   }

   
   
   public void add( ListColumn column ) {
      columns.add( column );
      // Any new column can change which columns show sums, so the cache is dropped.
      sumFields = null;
   }

   
   public int size() {
      return columns.size();
   }
   
   
   
   public ListColumn get( int index ) {
      return columns.get( index );
   }

   
   
   /**
    * Linear search returning the first column with this name, or null; every column's name must be
    * non-null because equals is called on it.
    */
   public ListColumn get( String name ) {
      for ( ListColumn column: this ) {
         if ( column.getName().equals( name ) ) {
            return column;
         }
      }
      return null;
   }
   
   
   
   public Iterator<ListColumn> iterator() {
      return columns.iterator();
   }
   
   
   
   public String toString() {
      
      StringList list = new StringList( ", " );
      
      for ( ListColumn column: this ) {
         list.add( column.toString() );
      }
      
      return list.toString();
      
   }
   
   
   
   /**
    * One more than the column count, e.g. 3 columns give 4.
    */
   public int getMaxX() {
      return size() + 1;
   }



   public List<String> getFields() {
      // Names in column order, with duplicates kept.
      List fields = new ArrayList<>();
      for ( ListColumn column: columns ) {
         fields.add( column.getName() );
      }
      return fields;
   }



   /**
    * Computed on first use after the last add and then returned from the cache.
    */
   public Set<String> getSumFields() {
      
      if ( sumFields == null ) {
         
         sumFields = new HashSet<>();
         
         // Recalculate sum fields
         for ( ListColumn column: columns ) {
            if ( column.getShowSum() ) {
               sumFields.add( column.getName() );
            }
         }
         
      }
      
      return sumFields;
      
   }
   
   
   
   /**
    * Appends to the given listColumns rather than replacing it: if any template field has a
    * TableColumn property, only those fields become columns, ordered by that value, otherwise the
    * descriptive fields in template order; geometry is then regenerated for all columns.
    */
   public static void createDefault( DocumentTemplate template, ListColumns listColumns,
         com.cyteto.v20.gui.cgi.list.ListConfig listConfig ) {
      

      boolean anyTableColumns = false;
      int tableColumnsCount = 0;
      int descriptiveColumnsCount = 0;
      for ( int i=0; i<template.size(); i++ ) {
         DocumentField field = template.getField( i );
         if ( field.getProperty( "TableColumn" ) != null ) {
            anyTableColumns = true;
            tableColumnsCount ++;
         }
         if ( field.getProperty( "Descriptive" ) != null ) {
            descriptiveColumnsCount ++;
         }
      }
      if ( ! anyTableColumns ) {
         tableColumnsCount = descriptiveColumnsCount;
      }
      
      
      
      SortedMap<Comparable<?>,ListColumn> sortedFields
      = new TreeMap<Comparable<?>,ListColumn>();
                     
      int descriptiveBasedCounter = 0;
      for (int i=0; i<template.size(); i++) {
         DocumentField field = template.getField(i);
         // In TableColumn mode a field needs that property; otherwise it must be descriptive.
         if ( ( ( ! anyTableColumns ) || field.getProperty("TableColumn") != null ) &&
               ( anyTableColumns || field.isDescriptive() ) ) {
            Map<String,Value> props = field.getPropertiesMap();
   
            String columnPosition;
            if ( anyTableColumns ) {
               // The TableColumn property's string value is used as the sort position.
               columnPosition = props.get( "TableColumn" ).stringValue();
            } else {
               columnPosition = descriptiveBasedCounter + "";
               descriptiveBasedCounter++;
            }
   
            ListColumn listColumn = new ListColumn();
            listColumn.setName( template.getName( i ) );
            // The second key part is the running entry count, so two fields with the same position
            // do not overwrite each other in the map.
            sortedFields.put(
                  new SimpleCompoundComparable( columnPosition,
                        Integer.valueOf( sortedFields.size() ) ), listColumn );

         }
      }
      
      for ( ListColumn column: sortedFields.values() ) {
         listColumns.add( column );
      }
      
      // Regenerates placement for every column in listColumns, including any it held before the
      // call.
      listColumns.generateAutoGeometries( listConfig.getColumnsPerRow() );

   }



   /**
    * Each column gets the current geometry, which is then advanced with next; once its x reaches
    * columnsPerRow it is moved to a new line before the following column uses it.
    */
   public void generateAutoGeometries( int columnsPerRow ) {
      
      Geometry geometry = new Geometry();
      
      for ( ListColumn column: columns ) {
         column.setGeometry( geometry );
         geometry = geometry.next();
         if ( geometry.getX() >= columnsPerRow ) {
            geometry = geometry.newLine();
         }
      }
      
   }



   /**
    * Check if ListColumn geometries are present.
    */
   public boolean geometriesOk() {
      
      // Returns false at the first column without geometry; an empty collection counts as ok.
      boolean ok = true;
      for ( ListColumn column: this ) {
         if ( column.getGeometry() == null ) {
            ok = false;
            break;
         }
      }
      
      return ok;
      
   }



   /**
    * One column per cgi column, in order: name from its field, x from its position, its sort order
    * if sortable or UNSORTED otherwise, and its sum flag.
    */
   public static ListColumns createFrom( ColumnConfig columnConfig,
         com.cyteto.v20.gui.cgi.list.ListConfig listConfig ) {
      
      
      ListColumns listColumns = new ListColumns();
      
      int i = -1;
      for ( com.cyteto.v20.gui.cgi.list.ListColumn listColumn: columnConfig.getColumns() ) {
         
         i++;
         
         ListColumn column = new ListColumn();
         
         String name = listColumn.getField();
         column.setName( name );
         
         // Default geometry: column i in the first row
         String geometryDefinition = "1x1+" + i + "+0";
         Geometry geometry = new Geometry( geometryDefinition );
         column.setGeometry( geometry );
         
         if ( listColumn.getSortable() ) {
            column.setSorting( Sort.fromSortOrder( listColumn.getSortOrder() ) );
         }
         else {
            column.setSorting( Sort.UNSORTED );
         }
         
         column.setShowSum( listColumn.hasSum() );

         
         EditorType editorType = listColumn.getEditorType();
         // A missing editor type or EditorType.None disables the column.
         if ( editorType == null  || editorType == EditorType.None ) {
            column.setEnabled( false );
         }
         
         listColumns.add( column );

      }
      
      if ( ! listColumns.geometriesOk() ) {
         listColumns.generateAutoGeometries( listConfig.getColumnsPerRow() );
      }
      
      return listColumns;
   }
   

   
}
