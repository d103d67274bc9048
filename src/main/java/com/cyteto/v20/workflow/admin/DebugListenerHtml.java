/*
 * Accumulates debug rows as an HTML table, with a header row of field names, one row per listRow
 * call, and the closing table tag added by finish. Until finish is called, getHtml returns an
 * unclosed table.
 */
package com.cyteto.v20.workflow.admin;

import com.cyteto.v20.util.html.Html;

import java.util.Map;

public class DebugListenerHtml implements DebugListener {

  private String[] debugFields;
  Html html = new Html();


  public DebugListenerHtml( String... debugFields) {
    
    this.debugFields = debugFields;
    
    html.s( "table" );
    html.s( "tr" );

    for( String field: debugFields ) {

      html.tag( "th" ).add( field ).end();
    }    

    html.e( "tr" );
  }

  @Override
  public void listRow( Map<String, String> row ) {

    html.s( "tr" );

    for( String field: debugFields ) {

      String value = row.get( field );

      // Missing fields become empty cells, so each row has one cell per header column.
      html.tag( "td" ).add( value == null ? "" : value ).end();
    }

    html.e( "tr" );
  }

  @Override
  public void finish() {

    html.e( "table" );
  }

  public Html getHtml() {
    return html;
  }

  @Override
  public String[] getDebugFields() {

    return debugFields;
  }
}
