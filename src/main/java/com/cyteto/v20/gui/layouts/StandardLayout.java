/*
 * Lays out a document's fields from the document's own properties, working on a copy of the live
 * document that is relinked to a no-session application. Tabs come from a TabOrder built from the
 * "Tabs" property and the All-tab setting, and init groups the fields of each tab into FieldRows:
 * fields sharing a Group property share one row, and every other field gets its own autogroup_
 * row. The rows are cached in tabs and rebuilt when includeFields or excludeFields clears
 * initialized; getRows, getFields and isFieldOnTab(String,String) call init first. addRow,
 * getFieldRow, removeRow and hasTab read tabs directly, so one of those calls must have run first.
 */
package com.cyteto.v20.gui.layouts;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.gui.layouts.base.AbstractLayout;
import com.cyteto.v20.gui.layouts.base.DocumentFieldWrapper;
import com.cyteto.v20.gui.layouts.base.SimpleField;
import com.cyteto.v20.gui.tabs.AllTab;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.collections.StrictHashMap;
import com.cyteto.v20.util.collections.StrictMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Layout derived from the definitions of the Document template itself.
 */
public class StandardLayout
   extends AbstractLayout {
   
   /**
    * Both sets start empty and only grow; they are read by isIncluded.
    */
   private Set<String> includedFields = new HashSet<String>();
   private Set<String> excludedFields = new HashSet<String>();
   
   /**
    * False until init has built tabs; includeFields and excludeFields reset it.
    */
   private boolean initialized;
   
   // copy of the live document, relinked to the no-session application
   private Document document;
   
   /**
    * Created lazily by getTabOrder unless setTabOrder supplied one.
    */
   private TabOrder tabOrder;
   
   // cache
   private StrictMap<String,List<FieldRow>> tabs;
   
   /**
    * When set, getAllTab returns it without looking at the document.
    */
   private AllTab predefinedAllTab;
   
   // cache the id to not recalculate it on each getId call
   private String id;
   
   
   
   /**
    * After delegating, it rebuilds the id from the live document instead of the copy.
    */
   public StandardLayout( Document liveDocument, Application noSessionApplication ) {
      
      this( liveDocument, noSessionApplication, null );

      setStandardLayout( true );
      createStandardId( liveDocument );
   
   }


   
   private void createStandardId( Document document ) {
      // Client id, datastore name and type joined with underscores, e.g.
      // "StandardLayout_c1_ds_Order".
      id = "StandardLayout_"
         + document.getClientId() + "_"
         + document.getDatastoreName() + "_"
         + document.getType();
   }
   
   
   
   public StandardLayout( Document liveDocument, Application noSessionApplication,
         AllTab predefinedAllTab ) {
      
      // Spacing is read from the live document's application, because the call to super must come
      // before the copy is made.
      super( getSpacing( liveDocument ) );
      
      if ( liveDocument instanceof CollectionDocument ) {
         // A collection document's copy has its "Entries" value set to 7.
         this.document = new CollectionDocument( liveDocument );
         this.document.setValue( "Entries", 7 );
      }
      else {
         this.document = new Document( liveDocument, true, false );
      }
      
      // Only the copy is relinked; the live document is left as it was.
      this.document.relink( noSessionApplication );
      
      createStandardId( this.document );
      
      // predefined All tab takes precedence over the document's AllTab property
      this.predefinedAllTab = predefinedAllTab;
      
      // selected tab
      Value initialTab = document.getProperty( "SelectedTab" );
      // document here is the copy's field, so SelectedTab and HideSingleFieldsets are read from
      // the copy; a missing SelectedTab passes null.
      setInitialTab( initialTab == null ? null : initialTab.stringValue() );
      
      Value hideSingleFieldsets = document.getProperty( "HideSingleFieldsets" );
      // Without the property, the superclass setting is kept.
      if ( hideSingleFieldsets != null ) {
         setHideSingleFieldsets( hideSingleFieldsets.booleanValue() );
      }

   }
   
   
   
   private static int getSpacing( Document document ) {
      
      VisualConfig visualConfig = VisualConfig.getInstance( document.getApplication() );
      
      return visualConfig.getDefaultComponentSpacing();
      
   }
   
   
   
   public void includeFields( Set<String> fields ) {
      
      includedFields.addAll( fields );
      initialized = false;
      
   }
   
   
   
   public void excludeFields( Set<String> fields ) {
      
      excludedFields.addAll( fields );
      initialized = false;
      
   }
   
   
   
   /**
    * The tab name is ignored: when J.notNull accepts includedFields, a field must be in it and not
    * in excludedFields; otherwise excludedFields alone decides.
    */
   public boolean isIncluded( String tabName, String fieldName ) {
      
      // tabName is not considered here
      
      if ( J.notNull( includedFields ) ) {
         if ( includedFields.contains( fieldName ) ) {
            // included -> check for excludes
            if ( J.notNull( excludedFields ) ) {
               // included / excluded
               return ! excludedFields.contains( fieldName );
            }
            else {
               // included
               return true;
            }
         }
         else {
            // not included
            return false;
         }
      }
      else {
         // no includedFields, but maybe excludedFields
         if ( J.notNull( excludedFields ) ) {
            return ! excludedFields.contains( fieldName );
         }
         else {
            return true;
         }
      }
      
   }



   private void init() {
      
      if ( ! initialized ) {
         
         StrictMap<String,List<FieldRow>> tabs = new StrictHashMap<>();
         
         // determine number of fields per tab
         int fieldsPerTab = 0;
         // With at most one tab every field fits on a tab; otherwise fields are split across the
         // tab count minus one, with integer division, e.g. 10 fields and 3 tabs give 5 per tab.
         if ( getTabOrder().size() <= 1 ) {
            fieldsPerTab = document.size();
         }
         else if ( getTabOrder().size() > 1 ) {
            fieldsPerTab = document.size() / ( getTabOrder().size() - 1 );
         }
         
         boolean firstTab = true;
         
         for ( String tabName: getTabOrder().getNames() ) {
            
            // A repeated tab name reuses the row list created for its first occurrence.
            List<FieldRow> rowsOnTab = tabs.get( tabName );
            if ( rowsOnTab == null ) {
               rowsOnTab = new ArrayList<FieldRow>();
               tabs.put( tabName, rowsOnTab );
            }
            
            for ( DocumentField field: document.getFields() ) {
               
               if ( isFieldOnTab( field, tabName, fieldsPerTab ) ) {
                  
                  // An ungrouped field gets its own row named autogroup_<field name>, captioned
                  // with the field's caption.
                  String rowName = "autogroup_" + field.getName();
                  LocalizedString caption = field.getCaption();
                  
                  boolean autoGroup = true;
                  
                  // The first field of a group creates the row, captioned by Loc.name of the group
                  // name; later fields of the group join that row.
                  Value property = field.getProperty( "Group" );
                  if ( J.notNull( property ) ) {
                     // optional: fields with the same Group property share one row
                     rowName = property.stringValue();
                     caption = Loc.name( rowName );
                     autoGroup = false;
                  }
                  
                  FieldRow row = get( rowsOnTab, rowName, caption );
                  // Set on every add, so rows reached through a Group property are marked as not
                  // auto-grouped.
                  row.setAutoGroup( autoGroup );
                  row.add( new DocumentFieldWrapper( field ) );
                  
               }

            } // for all document fields
            

            // Fields without a Tab property are added as hidden fields
            // to the first tab, if there is more than one tab.
            if ( firstTab && getTabOrder().size() > 1 ) {
               
               // firstTab is cleared only here, so hidden rows are added only to the first tab in
               // TabOrder order; each field without a Tab property gets a one-field row holding a
               // hidden SimpleField.
               firstTab = false;

               for ( DocumentField field: document.getFields() ) {
                  
                  Value property = field.getProperty( "Tab" );
                  if ( J.isNull( property ) ) {

                     FieldRow row = new FieldRow( field.getName(), field.getCaption() );
                     SimpleField hidden = new SimpleField( new DocumentFieldWrapper( field ) );
                     hidden.setHidden( true );
                     row.add( hidden );
                     rowsOnTab.add( row );
                  
                  }
                  
               }
               
            }
            
         } // for all tabs
         
         // The cache is replaced only after the whole build, so an exception leaves the previous
         // tabs in place.
         this.tabs = tabs;
         initialized = true;

      }
      
   }
   
   
   
   /**
    * Rows are matched by name, and a new row is appended, so rows keep the order in which their
    * names first appear.
    */
   private FieldRow get( List<FieldRow> rowsOnTab, String rowName, LocalizedString caption ) {
  
      // reuse an existing row with this name
      for ( FieldRow row: rowsOnTab ) {
         if ( row.getName().equals( rowName ) ) {
            return row;
         }
      }
      
      // brand new row
      FieldRow row = new FieldRow( rowName, caption );
      rowsOnTab.add( row );
      return row;
      
   }
   

   
   /**
    * Precedence is the predefined All tab, then the AllTab property while no TabOrder exists yet,
    * then the TabOrder's own; the null-tabOrder branch keeps getTabOrder, which calls this method
    * while it builds, from recursing.
    */
   public AllTab getAllTab() {

      if ( predefinedAllTab != null ) {
         return predefinedAllTab;
      }
      if ( tabOrder == null ) {
         return AllTab.parse( document.getProperty( "AllTab" ) );
      }
      else {
         return getTabOrder().getAllTab();
      }
      
   }
   
   
   
   public TabOrder getTabOrder() {
      
      if ( tabOrder == null ) {
         // Built once from the "Tabs" property, and cached until setTabOrder replaces it.
         tabOrder = TabOrder.fromTabsProperty( document.getProperty( "Tabs" ), getAllTab() );
      }
      
      return tabOrder;
      
   }
   
   
   
   /**
    * Does not clear initialized, so rows already cached in tabs keep the old layout.
    */
   public void setTabOrder( TabOrder tabOrder ) {
      this.tabOrder = tabOrder;
   }
   
   
   
   public boolean getHasTabs() {
      
      return ! getTabOrder().isNull();
      
   }
   
   
   
   private boolean isFieldOnTab(
         DocumentField field, String tabName, int fieldsPerTab ) {
      
      // The "All" tab receives every field unless the All tab setting is NONE.
      if ( getAllTab() != AllTab.NONE && tabName.equals( "All" ) ) {
         return true;
      }

      if ( getTabOrder().getGenericTabs() ) {
         
         int fieldIndex = document.getIndex( field.getName() );
         int tabIndex = getTabOrder().getIndex( tabName );
         
         // Generic tabs take a contiguous slice of field indices, e.g. with 5 per tab, tab index 1
         // holds fields 5 to 9.
         return fieldIndex >= tabIndex * fieldsPerTab
            && fieldIndex < ( tabIndex + 1 ) * fieldsPerTab;
         
      }
      else {
         
         // Otherwise the field's own tab list decides.
         return J.contains( field.getTabs(), tabName );
         
      }
      
   }

   
   
   public boolean isFieldOnTab( String field, String tabName ) {
      
      init();
      
      return super.isFieldOnTab( field, tabName );
      
   }
   
   
   
   public List<FieldRow> getRows( String tabName ) {
      
      init();
      
      return tabs.get( tabName );
      
   }
   
   
   
   public void addRow( String tabName, FieldRow row ) {
      
      // Appends at the end of the tab's rows; an unknown tab name is ignored.
      if ( tabs.containsKey( tabName ) ) {
         addRow( tabName, row, getRows( tabName ).size() );
      }
      
   }
   
   
   
   public void addRow( String tabName, FieldRow row, int index ) {
      
      if ( tabs.containsKey( tabName ) ) {
         // The index follows List.add, so it must lie between 0 and the current row count.
         getRows( tabName ).add( index, row );
      }
      
   }

   
   
   /**
    * Fields are gathered in a HashMap keyed by tab, so for a field on several tabs the tab it is
    * returned from is not fixed.
    */
   public Field getField( String tabName, String fieldName ) {
      
      // tabName is not considered; returns the field from any tab
      Map<String,Field> fields = getFields( fieldName );
      if ( fields.size() > 0 ) {
         return fields.values().iterator().next();
      }
      else {
         return null;
      }
         
   }
   
   
   
   public Map<String,Field> getFields( String fieldName ) {
      
      init();
      
      Map<String, Field> result = new HashMap<>();

      // Each tab maps to at most one field; if the name occurs twice on a tab, the later match
      // wins.
      for ( Map.Entry<String, List<FieldRow>> tabEntry: tabs.entrySet() ) {

         String tabName = tabEntry.getKey();
         List<FieldRow> rows = tabEntry.getValue();
         
         for ( FieldRow row: rows ) {
            for ( Field field: row ) {
               if ( field.getName().equals( fieldName ) ) {
                  result.put( tabName, field );
               }
            }
         }
      }

      return result;
      
   }



   public String getId() {
      
      return id;
      
   }



   public FieldRow getFieldRow( String tabName, String fieldName ) {
      
      // Returns the first row on the tab that contains the field, or null.
      if ( tabs.containsKey( tabName ) ) {
         for ( FieldRow row: getRows( tabName ) ) {
            if ( row.containsField( fieldName ) ) {
               return row;
            }
         }
      }
      
      return null;
      
   }



   public boolean removeRow( String tabName, FieldRow row ) {
      
      if ( tabs.containsKey( tabName ) ) {
         // Removes the first row equal to the given one and reports whether one was found.
         return tabs.get( tabName ).remove( row );
      }
      else {
         return false;
      }
      
   }



   public FieldRow removeRow( String tabName, int index ) {
      
      if ( tabs.containsKey( tabName ) ) {
         // The index follows List.remove, so it must lie within the tab's current row count.
         return tabs.get( tabName ).remove( index );
      }
      else {
         return null;
      }
      
   }



   public boolean hasTab( String tabName ) {

      // Tabs are known only once init has run.
      return tabs.containsKey( tabName );
      
   }
   
   
   
}
