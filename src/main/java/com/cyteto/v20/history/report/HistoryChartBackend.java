/*
 * Collects history chart rows for a date range and a set of documents. load reads the Entry
 * documents of the History datastore from the start date on, in time order, and hands each one to
 * iterate. iterate stores rows per document and gives the previous row of the same field this
 * entry's old value as its new value. Rows left without a new value afterwards take the field's
 * current value from the loaded document.
 */
package com.cyteto.v20.history.report;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.datastore.QueryIterator;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.history.HistoryEntry;
import com.cyteto.v20.locale.encoding.EncodingManager;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Collects history chart rows. With at most twenty documents the documents
 * are filtered in the query, otherwise while iterating the results.
 */
public class HistoryChartBackend implements QueryIterator, Iterable< HistoryChartRow > {

  private final LocalDate start;

  private final LocalDate end; // inclusive

  private final Set< DocumentLink > documents;

  /**
   * True when the document set was too large for a query filter, so iterate must test each entry
   * against documents itself.
   */
  private final boolean filterLater;

  private final Application application;

  private final EncodingManager encodingManager;

  private Map< DocumentLink, List< HistoryChartRow > > rowsByDocument = new HashMap<>();

  private List< HistoryChartRow > rows = new ArrayList<>();


  public static HistoryChartBackend load(
      LocalDate start, LocalDate end, Set< DocumentLink > documents, Application application ) {

    Query query = new Query();

    query.setDatastore( "History" );
    query.setClientId( application.getClientId() );
    query.setType( "Entry" );
    query.setAccessControl( false );
    // Only a lower bound, midnight of start, is set; entries after end are still read so they can
    // supply the new values of earlier rows.
    query.add( Query.exp( "Timestamp", ">=", new Value( start.atStartOfDay() ) ) );

    boolean filterLater = true;

    // Up to twenty documents become an OR of Document equalities in the query. An empty set adds
    // no document condition, so entries of every document are read and, with filterLater false,
    // all are kept.
    if ( documents.size() <= 20 ) {
      filterLater = false;
      if ( documents.size() > 0 ) {
        List< QueryExpression > documentExpressions = new ArrayList<>();
        for ( DocumentLink documentLink : documents ) {
          documentExpressions.add( Query.exp( "Document", "=", new Value( documentLink ) ) );
        }
        query.add( Query.or( documentExpressions ) );
      }
    }

    query.sort( "Timestamp", true );

    SQLDatastore.loadAll( query );

    HistoryChartBackend backend = new HistoryChartBackend( start, end, documents, filterLater, application );

    application.perform( query, backend );
    // backend is now filled

    // get newValue for fields without a later change
    for ( List< HistoryChartRow > rowsForDocument : backend.rowsByDocument.values() ) {
      for ( HistoryChartRow row : rowsForDocument ) {
        // Fields with no later entry get their new value from the current document; it stays null
        // when the document lacks the field or cannot be loaded.
        if ( row.getNewValue() == null ) {
          DocumentLink documentLink = row.getDocument();
          try {
            Document currentDocument = application.load( documentLink );
            if ( currentDocument.has( row.getField() ) ) {
              Value newValue = currentDocument.getValue( row.getField() );
              row.setNewValue( newValue );
            }
          } catch ( DataNotFoundException ex ) {
            application.log( ex );
          }
        }  
      }
    }

    return backend;
  }


  private HistoryChartBackend(
      LocalDate start, LocalDate end,
      Set< DocumentLink > documents, boolean filterLater, Application application ) {
    this.start = start;
    this.end = end;
    this.documents = documents;
    this.filterLater = filterLater;
    this.application = application;
    this.encodingManager = EncodingManager.getInstance();
  }


  @Override
  public boolean iterate( Document historyDocument, boolean addToResult ) {
    // With filterLater the document set is checked here; otherwise the query has already
    // restricted the documents.
    if ( !filterLater || documents.contains( historyDocument.documentLinkValue( "Document" ) ) ) {
      DocumentLink document = historyDocument.documentLinkValue( "Document" );
      HistoryEntry historyEntry = new HistoryEntry( historyDocument, encodingManager );
      HistoryChartRow dataRow = new HistoryChartRow( document, historyEntry );

      DocumentLink currentDocument = dataRow.getDocument();
      List< HistoryChartRow > rowsForDocument =
        rowsByDocument.computeIfAbsent( currentDocument, k -> new ArrayList<>() );

      // Example: entries for field Name with old values A and then B give the first row the new
      // value B.
      HistoryChartRow previousRowForField =
          findPreviousRowForField( rowsForDocument, dataRow.getField() );
      if ( previousRowForField != null ) {
        previousRowForField.setNewValue( dataRow.getOldValue() );
      }

      // Entries dated after end are not kept as rows, but they have already filled in the new
      // value of the last kept row for their field above.
      if ( !dataRow.getDate().isAfter( end ) ) {
        rowsForDocument.add( dataRow );
        rows.add( dataRow );
      }
    }
    return true;
  }

  private HistoryChartRow findPreviousRowForField( List< HistoryChartRow > rowsForDocument, String field ) {
    // Scans backwards so the latest stored row for the field is found; returns null for the first
    // row of a field.
    for ( int i = rowsForDocument.size() - 1; i >= 0; i-- ) {
      HistoryChartRow row = rowsForDocument.get( i );
      if ( row.getField().equals( field ) ) {
        return row;
      }
    }
    return null;
  }


  @Override
  public Iterator< HistoryChartRow > iterator() {
    return rows.iterator();
  }


  public int size() {
    return rows.size();
  }

}
