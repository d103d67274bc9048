/*
 * Reads a whole CSV file into a list of data items, one for each parsed line, and names every item
 * after the file. Parsing is handed to CommonsCsv with the given CsvConfig. When the config asks
 * for it, the first line supplies trimmed column names, and any column without a title falls back
 * to a positional name.
 */
package com.cyteto.v20.datastore.csv;

import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.base.SimpleItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.csv.CSVParser;

/**
 * Utilities for dealing with CSV files.
 */
public class CsvUtils {

   
   public static List<DataItem> readFile( File file, CsvConfig config, Charset charset )
   throws IOException {
      
      List<DataItem> result = new ArrayList<DataItem>();
      
      // get charset
      if ( charset == null ) {
         // A null charset means the platform default charset.
         charset = Charset.defaultCharset();
      }
      
      // parser
      InputStreamReader in = new InputStreamReader( new FileInputStream( file ), charset );
      CSVParser parser = CommonsCsv.createParser( in, config );
      List<String> titles = new ArrayList<String>();
      boolean eof = false;
      
      // get titles
      if ( config.getTitlesInFirstLine() ) {
         String[] parsed = parser.getLine();
         // If titles are expected but the file is empty, reading stops at once and an empty list
         // is returned.
         if ( parsed == null ) {
            eof = true;
         }
         else {
            for ( String title : parsed ) {
               titles.add( title.trim() );
            }
         }
      }
      
      // get values
      while ( ! eof ) {
         
         String[] parsed = parser.getLine();
         if ( parsed == null ) {
            eof = true;
            continue;
         }
         // Both SimpleItem arguments are the file name, so all items from one file carry the same
         // name.
         DataItem item = new SimpleItem( file.getName(), file.getName() );

         for ( int c=0; c<parsed.length; c++) {
            
            // Columns beyond the titles get positional names. For example, with titles [a, b] and
            // a row of three values, the third value is stored under column-2.
            String name = null;
            if ( c < titles.size() ) {
               name = titles.get( c );
            }
            if ( name == null ) {
               name = "column-" + c;
            }
            item.set( name, new Value( parsed[ c ] ) );
            
         }
         
         result.add( item );
         
      }
      
      in.close();
      
      return result;
      
   }
   
   
}
