package com.cyteto.v20.datastore.csv;

/**
 * How a CSV file is laid out.
 */
public class CsvConfig {

   private final char delimiter;
   private final boolean titlesInFirstLine;

   /**
    * @param delimiter Separates the cells of a line, e.g. ',' or ';'.
    * @param titlesInFirstLine true if the first line holds the column titles.
    */
   public CsvConfig( char delimiter, boolean titlesInFirstLine ) {
      this.delimiter = delimiter;
      this.titlesInFirstLine = titlesInFirstLine;
   }

   public char getDelimiter() {
      return delimiter;
   }

   public boolean getTitlesInFirstLine() {
      return titlesInFirstLine;
   }

}
