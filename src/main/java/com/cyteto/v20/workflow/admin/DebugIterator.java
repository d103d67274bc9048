package com.cyteto.v20.workflow.admin;

import com.cyteto.v20.document.Document;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands the documents found by the workflow consistency checks to a DebugListener.
 */
public class DebugIterator {

  /**
   * Lists one row: "Counter" holds the running number, every other debug field is read from the
   * document; a field the document lacks stays empty.
   */
  public static void iterateImpl( int counter, Document document, DebugListener debugListener, String[] debugFields ) {
    Map<String, String> row = new HashMap<>();
    for ( String field : debugFields ) {
      if ( "Counter".equals( field ) ) {
        row.put( field, "" + counter );
      }
      else if ( document.hasValue( field ) ) {
        row.put( field, document.stringValue( field ) );
      }
    }
    debugListener.listRow( row );
  }

}
