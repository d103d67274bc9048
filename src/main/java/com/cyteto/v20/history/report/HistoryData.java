/*
 * Loads all history entries of one document into time-ordered rows, records which fields and users
 * occur and the earliest and latest times, and turns the rows into a HistoryReport.
 * loadHistoryData resolves each entry's caption, localized value and type through the document's
 * template. createReportData then pairs each row's old value with the old value of the next row of
 * the same field, or with the field's current value in the given document.
 */
package com.cyteto.v20.history.report;

import com.cyteto.bsmcommons.StringList;
import com.cyteto.v20.BSM;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.history.HistoryEntry;
import com.cyteto.v20.locale.encoding.EncodingManager;
import com.cyteto.v20.util.CompoundComparable;
import com.cyteto.v20.util.SimpleCompoundComparable;
import com.cyteto.v20.util.SimpleCompoundKey;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class HistoryData {
  
  
  /**
   * Ordered and deduplicated by compareTo, which compares only time and order. A row whose time
   * and order equal those of an existing row is therefore not added, even when user or field
   * differ; equals and hashCode use all four.
   */
  private final SortedSet< DataRow > rows = new TreeSet<>();
  private final Set< String > fields = new TreeSet<>();
  private final Set< Integer > users = new TreeSet<>();
  
  /**
   * Both stay null until an entry with a non-null time is added.
   */
  private LocalDateTime earliestTime;
  private LocalDateTime latestTime;
  
  
  public void addHistoryEntry(
      LocalDateTime time, int order, int user, String field, String fieldCaption,
      byte fieldType, Value oldValue, String localizedOldValue ) {
    DataRow row = new DataRow( time, order, user, field, fieldCaption, fieldType, oldValue, localizedOldValue );
    fields.add( field );
    users.add( user );
    rows.add( row );
    if ( time != null ) {
      if ( earliestTime == null || time.isBefore( earliestTime ) ) {
        earliestTime = time;
      }
      if ( latestTime == null || time.isAfter( latestTime ) ) {
        latestTime = time;
      }
    }
  }


  public static HistoryData loadHistoryData( Document document ) {
    Application application = document.getApplication();
    DocumentTemplate template =
        application.getTemplate( document.getDatastoreName(), document.getType() );
    Query query = new Query();
    query.setDatastore( "History" );
    query.setClientId( application.getClientId() );
    query.setType( "Entry" );
    query.setAccessControl( false );
    // Reads every history entry of this one document, across all its fields and users.
    query.add( Query.exp( "Document", "=", new Value( document.createDocumentLink() ) ) );
    EncodingManager encodingManager = EncodingManager.getInstance();
    HistoryData historyData = new HistoryData();
    CollectionDocument entryDocuments = application.perform( query );
    for ( int i = 0; i < entryDocuments.getDocumentCount(); i++ ) {
      Document entryDocument = entryDocuments.getDocument( i );
      HistoryEntry entry = new HistoryEntry( entryDocument, encodingManager );
      LocalDateTime time = entry.getTimestamp().getLocalDateTime();
      // Adds the entry's milliseconds as nanoseconds, for example 250 ms becomes 250,000,000 ns;
      // the long literal makes the product a long.
      time = time.plusNanos( entry.getMillis() * 1000000L );
      String fieldName = entry.getField();
      // Without a template or a field definition, the raw field name, the value's string form and
      // the value's own type are used.
      DocumentField field = template == null ? null : template.getField( fieldName );
      String fieldCaption = fieldName;
      Value value = entry.getValue();
      String localizedValue = String.valueOf( value );
      byte fieldType = value.getType();
      if ( field != null ) {
        fieldCaption = field.getCaption().toString( application );
        localizedValue = field.formatAndLocalize( application, value );
        fieldType = field.getType();
      }
      historyData.addHistoryEntry(
          time, entry.getOrder(), entry.getUser(), fieldName, fieldCaption, fieldType,
          value, localizedValue );
    }
    return historyData;
  }
  
  
  public Set< String > getFields() {
    return fields;
  }


  public Set< Integer > getUsers() {
    return users;
  }

  
  public HistoryReport createReportData( Document currentDocument ) {
    HistoryReport report = new HistoryReport();
    // Copied to a list so later rows can be reached by index; i follows the sort order of the set.
    List< DataRow > list = new ArrayList<>( rows );
    DocumentTemplate documentTemplate = currentDocument.getTemplate();
    for ( int i = 0; i < list.size(); i++ ) {
      DataRow row = list.get( i );
      LocalDateTime time = row.time;
      int order = row.order;
      int user = row.user;
      String fieldName = row.field;
      Value oldValue = row.oldValue;
      Value newValue = null;
      // The next row of the same field holds the value that replaced this one. Example: rows
      // Name:A, Age:3, Name:B give the first row the new value B, while the Name:B row falls
      // through to the current document.
      for ( int j = i + 1; j < list.size(); j++ ) {
        DataRow newerRow = list.get( j );
        if ( newerRow.field.equals( fieldName ) ) {
          newValue = newerRow.oldValue;
          break;
        }
      }
      if ( currentDocument.has( fieldName ) ) {
        if ( newValue == null ) {
          newValue = currentDocument.get( fieldName );
        }
        // The template's field is preferred; without a template the document's own field is used.
        DocumentField documentField = documentTemplate == null ?
            currentDocument.getField( fieldName )
            :
            documentTemplate.getField( fieldName );
        report.addRow( time, order, user, fieldName, row.fieldType, oldValue, newValue, documentField );
      } else {
        // the document does not have the field
        // handle special cases
        if ( newValue == null && fieldName.equals( "bsmSysAccess" ) ) {
          newValue = new Value( currentDocument.getAccessRights().format() );
        }
        // Other missing fields are reported with a possibly null new value and no field
        // definition.
        report.addRow( time, order, user, fieldName, row.fieldType, oldValue, newValue, null );
      }
    }
    return report;
  }


  public StringList debug() {
    StringList result = new StringList( "\n" );
    for ( DataRow row : rows ) {
      result.add(
          row.time.format( BSM.DATETIME_SECONDS ) + " " + row.user + " " + row.order + ":" + row.field + " " + row.oldValue );
    }
    return result;
  }


  public LocalDateTime getEarliestTime() {
    return earliestTime;
  }
  
  
  public LocalDateTime getLatestTime() {
    return latestTime;
  }
  
  
  /**
   * One history entry as loaded; its old value is the field's value before that change.
   */
  static class DataRow implements Comparable< DataRow > {

    final LocalDateTime time;
    final int order;
    final int user;
    final String field;
    final String fieldCaption;
    final byte fieldType;
    final Value oldValue;
    final String localizedOldValue;
    final CompoundComparable comparable;
    final SimpleCompoundKey key;


    public DataRow( LocalDateTime time, int order, int user, String field, String fieldCaption, byte fieldType, Value oldValue, String localizedOldValue ) {
      // these are used for key and comparable
      this.time = time;
      this.order = order;
      this.user = user;
      
      // the rest is for value
      this.field = field;
      this.fieldCaption = fieldCaption;
      this.fieldType = fieldType;
      this.oldValue = oldValue;
      this.localizedOldValue = localizedOldValue;
      
      comparable = new SimpleCompoundComparable( time, order );
      key = new SimpleCompoundKey( time, order, user, field );
    }
    
    
    @Override
    public int compareTo( DataRow o ) {
      return comparable.compareTo( o.comparable );
    }
    
    
    @Override
    public int hashCode() {
      return key.hashCode();
    }
    
    
    @Override
    public boolean equals( Object o ) {
      if ( o instanceof DataRow ) {
        return key.equals( ( (DataRow) o ).key );
      } else {
        return false;
      }
    }
  }
  

}
