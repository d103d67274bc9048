/*
 * Writes debug rows as CSV into a file, with one column per debug field in the given order. The
 * constructor writes the header row, listRow appends one row per call, and finish closes the
 * writer. With no file given, a temporary file is created that is deleted when the JVM exits.
 */
package com.cyteto.v20.workflow.admin;

import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.format.FormatterException;
import com.cyteto.v20.format.token.SimpleCell;
import com.cyteto.v20.format.token.Table;
import com.cyteto.v20.format.writer.view.CsvWriter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;

public class DebugListenerCsv implements DebugListener {

  private String[] debugFields;
  private File file;
  private CsvWriter writer;


  public DebugListenerCsv( String... debugFields) throws IOException, BsmException {

    this( createTempFile(), debugFields );
  }


  private static File createTempFile() throws IOException {

    File file = File.createTempFile( "BsmDebugOutput-", ".csv" );

    file.deleteOnExit();

    return file;
  }


  public DebugListenerCsv( File file, String... debugFields ) throws BsmException, IOException {

    this.debugFields = debugFields;
    this.file = file;

    writer = new CsvWriter( new FileWriter( file ) );

    // The table is sized to the field count so that the header cells and each row's cells form one
    // line.
    writer.writeTable( new Table( debugFields.length ) );
    
    for( String field: debugFields ) {

      writer.writeCell( new SimpleCell( field ) );
    }
  }

  @Override
  public void listRow( Map<String, String> row ) {

    // Fields missing from the row become empty cells, keeping columns aligned. A cell that fails
    // to write is logged and the remaining cells are still written.
    for( String field: debugFields ) {

      String value = row.get( field );

      try {

        writer.writeCell( new SimpleCell( value == null ? "" : value ) );

      } catch( FormatterException ex ) {
        BsmLogger.log( ex );
      }
    }
  }

  @Override
  public void finish() {

    try {
      writer.close();
    } catch( FormatterException ex ) {
      BsmLogger.log( ex );
    }
  }

  public File getFile() {

    return file;
  }

  @Override
  public String[] getDebugFields() {

    return debugFields;
  }
}
