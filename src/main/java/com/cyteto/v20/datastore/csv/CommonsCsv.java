package com.cyteto.v20.datastore.csv;

import java.io.Reader;

import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVStrategy;

/**
 * Creates parsers of the commons-csv library for a CSV config.
 */
public class CommonsCsv {

   /**
    * Cells may be enclosed in double quotes; comments are not recognised and empty lines are
    * skipped.
    */
   public static CSVParser createParser( Reader in, CsvConfig config ) {
      CSVStrategy strategy = new CSVStrategy( config.getDelimiter(), '"', CSVStrategy.COMMENTS_DISABLED );
      return new CSVParser( in, strategy );
   }

}
