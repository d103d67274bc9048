package com.cyteto.v20.util;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Utils to create HTML from a document collection.
 */

public class HtmlDocumentUtils {

  
  /**
   * Creates a HTML table from the list of documents. The columns
   * must be specified by name.
   * @param application
   *          Application used to load the documents.
   * @param documentReferences
   *          Links to the documents in the collection.
   * @param columns
   *          Array of column names. If none is specified, it uses all
   *          columns from the first document in the collection,
   *          that are descriptive.
   * @return HTML table.
   */
  public static String collectionToTable(
    Application application, ValueList documentReferences, String... columns ) {

    // No documents, or none that load, give an empty table.
    if ( application == null ||
      documentReferences == null ||
      documentReferences.isEmpty() ) {
      return "<table></table>";
    }
    
    ArrayList<Document> list = new ArrayList<>();
    
    for ( Value value : documentReferences ) {
      DocumentLink ref = value.documentLinkValue();
      // Values that are not links, and documents that fail to load, are skipped without notice.
      if ( ref != null ) {
        Document doc = application.loadSilent( ref );
        if ( doc != null ) {
          list.add( doc );
        }
      }
    }

    if ( list.isEmpty() ) {
      return "<table></table>";
    }

    Document firstDoc = list.get( 0 );

    if ( columns.length == 0 ) {

      // Default columns come only from the first document. HashSet order is unspecified, so column
      // order can vary between runs.
      HashSet<String> descriptiveColumns = new HashSet<>();
      for ( int i=0; i<firstDoc.size(); ++i ) {
        if ( firstDoc.isDescriptive( i ) ) {
          descriptiveColumns.add( firstDoc.getName( i ) );
        }
      }
      columns = descriptiveColumns.toArray( new String[0] );
    }

    StringBuilder html = new StringBuilder();

    html.append( "<table style=\"border: 1px solid black; border-collapse: collapse;\">" );

    html.append( "<tr>" );

    for ( String col : columns ) {

      html.append( "<th style=\"border: 1px solid black;\">" );

      // Captions come only from the first document. A column that document lacks gets an empty
      // header cell.
      if ( firstDoc.has( col ) ) {

        html.append( escapeHtml( firstDoc.getCaption( col ) ) );

      }

      html.append( "</th>" );

    }

    html.append( "</tr>" );

    for ( Document doc : list ) {

      html.append( "<tr>" );

      for ( String col : columns ) {

        html.append( "<td style=\"border: 1px solid black;\">" );

        // Missing values render as empty cells.
        if ( doc.hasValue( col ) ) {

          html.append( escapeHtml( doc.stringValue( col ) ) );

        }

        html.append( "</td>" );

      }

      html.append( "</tr>" );

    }

    return html.toString();

  }


  /**
   * Quotes are escaped too, so the result also fits inside a quoted attribute value. A null value
   * becomes the text "null".
   */
  private static String escapeHtml( Object value ) {
    String text = String.valueOf( value );
    StringBuilder out = new StringBuilder( text.length() );
    for ( int i = 0; i < text.length(); i++ ) {
      char c = text.charAt( i );
      switch ( c ) {
        case '&': out.append( "&amp;" ); break;
        case '<': out.append( "&lt;" ); break;
        case '>': out.append( "&gt;" ); break;
        case '"': out.append( "&quot;" ); break;
        case '\'': out.append( "&#39;" ); break;
        default: out.append( c );
      }
    }
    return out.toString();
  }

}
