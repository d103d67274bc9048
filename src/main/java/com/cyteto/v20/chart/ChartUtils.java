/*
 * Static helpers that prepare, describe and run chart documents. addIDQL fills a chart's
 * "Inputdata" from a stored IDQL query, filtered by a configured access level. The spreadsheet
 * helpers sort rows, append column sums and emit worksheets or parameter tables to a
 * DocumentWriter; several of them switch the sheet's current worksheet and then restore it.
 * Report-selection, per-user-data and result helpers read and write fields of the same chart
 * document. execute ties these together in a fixed order: it loads user overrides, resolves the
 * period, resolves the chart action, then builds and runs the chart. The static showParameterInfo
 * flag is shared by every caller and is read only when a chart document has no "ShowParameterInfo"
 * value of its own.
 */
package com.cyteto.v20.chart;

import com.cyteto.v20.J;
import com.cyteto.v20.access.Directories;
import com.cyteto.v20.ajax.Severity;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.application.BsmProperties;
import com.cyteto.v20.application.EmergencyFlags;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.SystemConfig;
import com.cyteto.v20.application.impl.DefaultSystemConfig;
import com.cyteto.v20.chart.base.DocumentBasedChartParameters;
import com.cyteto.v20.datastore.DocumentFinder;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryManager;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.cgi.html.Text;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.query.ParseException;
import com.cyteto.v20.report.Reporting;
import com.cyteto.v20.report.selection.ReportSelection;
import com.cyteto.v20.report.selection.ReportSelectionPersister;
import com.cyteto.v20.report.selection.impl.DefaultReportSelection;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.StringList;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TimePeriod;

import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Some utilities for initializing and operating the chart component.
 */
public class ChartUtils
      implements Reporting
{
   /**
    * Adds all documents found by the IDQL query named in the chart document to its input data.
    */
   public static void addIDQL( Document chartAction )
   {
      // Passes false for clearing, so the query results are appended after whatever "Inputdata"
      // already holds.
      addIDQL( chartAction, false );
   }

   /**
    * Looks up the stored query document named by the "IDQL" value and fills its default
    * parameters. It runs the query and appends the access-filtered results to "Inputdata". A null
    * or whitespace-only IDQL value does nothing at all, not even the optional clearing.
    */
   public static void addIDQL( Document chartAction, boolean clearInputdata )
   {
      Application application = chartAction.getApplication();
      String IDQL = chartAction.stringValue( "IDQL" );
      if ( IDQL != null && IDQL.trim().length() > 0 ) {
         if ( clearInputdata ) {
            // Clearing happens before the lookup, so if the lookup or query fails afterwards,
            // "Inputdata" is left empty rather than unchanged.
            chartAction.collectionValue( "Inputdata" ).clear();
         }
         try {
            // The link path is built by appending the IDQL name to a fixed settings path. Any
            // failure other than a parse error, such as a missing document, is only logged by the
            // outer catch and nothing is shown to the user.
            Document document = application.getDocument( new DocumentLink( "^.|Settings|IDQLQuery|1|" + IDQL ) );
            try {
               DocumentFinder query = Query.createFromIDQL( document );

               // The application's defaults are built first and then updated from the chart
               // document's own values, so the chart's settings take precedence when the query's
               // default parameters are replaced.
               Map<String,String> recentValues = application.createQueryDefaultInputs();
               QueryManager.updateDefaultInputs( recentValues, chartAction );
               query.replaceDefaultParameters( recentValues );

               // When the "DocumentType" field carries a "Collection" property, the query's result
               // type must appear in the named collection. Otherwise an error is shown and nothing
               // is added.
               if ( chartAction.getProperty( "DocumentType", "Collection" ) != null ) {
                  String validCollectionTypes = chartAction.getProperty( "DocumentType", "Collection" ).stringValue();
                  ValueList documents =
                        application.getCollectionManager().getCollection( validCollectionTypes );
                  if ( documents.contains( new Value( query.getType() ) ) ) {
                     CollectionDocument result = application.performQuery( query );
                     result = accessFilterQueryResult( application, result );
                     chartAction.collectionValue( "Inputdata" ).add( result.getCollection(), false, (byte) 1 );
                  } else {
                     application.getCurrentView()
                           .showError( application.getCaption( "Error", "Cannot add searchresult: wrong documenttype" ) + " " + application.getCaption( "Document", query.getType() ) );
                  }
               } else {
                  CollectionDocument result = application.performQuery( query );
                  result = accessFilterQueryResult( application, result );
                  chartAction.collectionValue( "Inputdata" ).add( result.getCollection(), false, (byte) 1 );
               }
            } catch ( ParseException e ) {
               // A parse error is reported to the user with a fixed message and is not logged,
               // unlike other failures.
               application.getCurrentView().showError( "Error", "Invalid Query" );
            }
         } catch ( Exception ex ) {
            application.log( ex );
         }
      }
   }


   /**
    * Returns a link to the default chart image: a file link on the server, otherwise a download URL.
    */
   @Deprecated
   public static String getDefaultImageLink( Document chartAction )
   {
      // Spaces are turned into underscores before the name is purified, so "My Chart" becomes
      // "My_Chart" before any further filtering.
      String filename = chartAction.stringValue( "Name" ).replace( ' ', '_' );
      filename = StringUtils.purifyFileName( filename );
      if ( chartAction.getApplication() instanceof Server ) {
         return "file://" + chartAction.getApplication().getUserSubDirectory( "./charts/" ) + "/" + chartAction.getType()
               + "_" + filename + ".jpg";
      }
      return FileUtils.getUrlBase( chartAction.getApplication(), true ) + "?f=$charts/"
            + chartAction.getApplication().getUserDirectoryName() + "/" + chartAction.getType() + "_" + filename
            + ".jpg_-_-_" + new Date().getTime();
   }

 
   /**
    * Returns the default filename (with ".jpg" extension) for a chart image in the user's chart directory.
    */
   public static String getDefaultImageFileName( Document chartAction )
   {
      // Wraps the chart document in DocumentBasedChartParameters so the same naming rule applies
      // to documents and to parameter objects.
      return getDefaultImageFileName( chartAction.getApplication(), new DocumentBasedChartParameters( chartAction ) );
   }


   public static String getDefaultImageFileName( Application application, ChartParameters chartParameters )
   {
      return getDefaultImageFileNameWithoutExtension( application, chartParameters ) + ".jpg";
   }

 
   /**
    * Returns the default filename (without extension) for a chart image in the user's chart directory.
    * Example: filename = "something/Reservations_For_April"
    */
   public static String getDefaultImageFileNameWithoutExtension( Application application, ChartParameters chartParameters )
   {
      // For a chart named "Reservations For April" of document type "Chart", the result is the
      // user chart directory plus "/Chart_Reservations_For_April", provided purifyFileName leaves
      // that name unchanged.
      String chartName = chartParameters.getName().replace( ' ', '_' );
      chartName = StringUtils.purifyFileName( chartName );
      String userdir = application.getUserSubDirectory( "./charts/" );

      return userdir + "/" + chartParameters.getDocumentType() + "_" + chartName;
   }



   /**
    * Determine the preferred image creation setting. It can be either vector graphics or raster graphics.
    * Vector graphics are stored to an SVG vector image.
    * Raster graphics are stored to JPEG bitmap.
    *
    * @return Either ".svg" for vector graphics or ".jpg" for bitmap.
    */
   public static String getImageExtensionPreference()
   {
      // The property defaults to true, so SVG is preferred unless "bsm.chart.vector_gfx.enabled"
      // is explicitly set to false.
      if ( BsmProperties.getBoolean( "bsm.chart.vector_gfx.enabled", true ) ) {
         return ".svg";
      } else {
         return ".jpg";
      }
   }



   /**
    * Adds up the numbers of one column, skipping header row 0, and writes the total below them. If
    * the column is unknown, it returns create_new_line unchanged and writes nothing; otherwise it
    * returns true.
    */
   public static boolean createSum( AbstractChart chart, String column, boolean create_new_line )
   {
      SpreadSheet ws = chart.getSpreadSheet();
      AbstractChart.Column col = chart.getColumn( column );

      if ( col == null ) {
         return create_new_line;
      }

      int col_id = col.index;

      double summe = 0;

      int maxy = ws.getMaxY();
      // With getMaxY() at 5 and create_new_line false, rows 1 to 5 are summed and the total goes
      // to row 6. With create_new_line true, rows 1 to 4 are summed and the total is written to
      // row 5.
      if ( !create_new_line ) {
         maxy++;
      }
      for ( int y = 1; y < maxy; y++ ) {
         Cell cell = ws.get( col_id, y );
         if ( cell != null ) {
            summe += cell.getNumber();
         }
      }
      chart.setFieldValue( column, maxy, summe );
      return true;
   }



   /**
    * Reorders the rows of the current worksheet by building a tree of TreeMaps keyed on lowercased
    * cell text, then rewrites the sheet in key order. The sort compares strings, not numbers, so
    * "10" sorts before "9". Rows with identical keys keep their original relative order.
    */
   public static void sortWorkSheet( SpreadSheet sheet, int sortMaxX, boolean sorttitel_AusKolonneN, boolean sorttitel_AusZeileN )
   {
      TreeMap sorting = new TreeMap();

      int sortstartY = 1;
      if ( sorttitel_AusZeileN ) {
         sortstartY = 0;
      }
      // With sortMaxX 3, a true column flag takes keys from columns 0 and 1, with column 2 as the
      // last level. A false flag takes keys from columns 1 and 2, with column 3 as the last level.
      int sortstartX = 1;
      if ( sorttitel_AusKolonneN ) {
         sortstartX = 0;
      }
      if ( sorttitel_AusKolonneN ) {
         sortMaxX = sortMaxX - 1;
      }

      // When the row flag is false, row 0 is a header that is kept aside and restored. When it is
      // true, row 0 is sorted like any other row.
      for ( int y = sortstartY; y <= sheet.getMaxY(); y++ ) {
         TreeMap currentSortMap = sorting;
         // Each key column descends one TreeMap level, so every row passes through the same depth.
         // Inner values are therefore always TreeMaps and the last level always holds Vectors.
         for ( int x = sortstartX; x < sortMaxX; x++ ) {
            Cell c = sheet.get( x, y );
            String s = "";
            if ( c != null ) {
               s = c.getString();
            }
            if ( s == null ) {
               s = "";
            }
            // Lowercasing makes the ordering case-insensitive and merges rows whose keys differ
            // only in case into one group.
            s = s.toLowerCase();

            TreeMap nextSortMap = (TreeMap) currentSortMap.get( s );
            if ( nextSortMap == null ) {
               nextSortMap = new TreeMap();
               currentSortMap.put( s, nextSortMap );
            }
            currentSortMap = nextSortMap;
         }
         Cell c = sheet.get( sortMaxX, y );
         String s = "";
         if ( c != null ) {
            s = c.getString();
         }
         if ( s == null ) {
            s = "";
         }
         s = s.toLowerCase();

         // The last key column maps to a Vector of whole rows, so several rows with equal keys are
         // collected together instead of overwriting each other.
         Vector datenAlsZeile = (Vector) currentSortMap.get( s );
         if ( datenAlsZeile == null ) {
            datenAlsZeile = new Vector();
            currentSortMap.put( s, datenAlsZeile );
         }
         Vector rowData = new Vector();
         // Null cells are stored too, so each cell keeps its column position when the row is
         // written back.
         for ( int x = 0; x <= sheet.getMaxX(); x++ ) {
            rowData.addElement( sheet.get( x, y ) );
         }
         datenAlsZeile.addElement( rowData );
      }
      // The header is captured before the sheet is cleared, because clearing would lose it.
      Vector header = null;
      if ( !sorttitel_AusZeileN ) {
         header = new Vector();
         for ( int x = 0; x <= sheet.getMaxX(); x++ ) {
            header.addElement( sheet.get( x, 0 ) );
         }
      }
      sheet.clear();
      if ( header != null ) {
         for ( int x = 0; x < header.size(); x++ ) {
            Cell c = (Cell) header.elementAt( x );
            if ( c != null ) {
               sheet.set( x, 0, c );
            }
         }
      }
      // rowGap starts true only when a header occupies row 0, so the first data group is placed
      // below it.
      addRowsToSheetRecursive( sheet, sorting, !sorttitel_AusZeileN );
   }



   /**
    * Walks the key tree depth-first in TreeMap order and writes each leaf group of rows. Each
    * group starts at sheet.getMaxY(), plus one when rowGap is set. After the first key at any
    * level, rowGap becomes true, so only the very first group can start exactly at getMaxY().
    */
   private static void addRowsToSheetRecursive( SpreadSheet sheet, TreeMap template, boolean rowGap )
   {
      Iterator iterator = template.keySet().iterator();

      while ( iterator.hasNext() ) {
         Object value = template.get( iterator.next() );
         if ( value instanceof TreeMap ) {
            addRowsToSheetRecursive( sheet, (TreeMap) value, rowGap );
         } else {
            Vector zeilen = (Vector) value;
            int y = sheet.getMaxY();
            if ( rowGap ) {
               y++;
            }

            for ( int i = 0; i < zeilen.size(); i++ ) {
               Vector zeile = (Vector) zeilen.elementAt( i );
               for ( int x = 0; x < zeile.size(); x++ ) {
                  Cell cell = (Cell) zeile.elementAt( x );
                  // Null cells are skipped, so the cell positions left empty stay unset in the
                  // rebuilt sheet.
                  if ( cell != null ) {
                     sheet.set( x, y, cell );
                  }
               }
               y++;
            }
         }
         rowGap = true;
      }
   }



   public static void addDefaultParameterInfo( AbstractChart chart, DocumentWriter writer )
   {
      addDefaultParameterInfo( chart.getParameters(), writer );
   }


   public static void addDefaultParameterInfo( Document chartAction, DocumentWriter writer )
   {
      // The parameter table is written without borders and followed by a spacer, matching the
      // layout that addWorksheet uses for data tables.
      SpreadSheet SpreadSheet = ChartUtils.createDefaultParameterInfo( chartAction );
      SpreadSheet.setWorksheetProperty( "BORDER", "0" );
      writer.add( SpreadSheet );
      writer.add( new DocumentWriter.Space() );
   }



   /**
    * Temporarily selects the given worksheet to measure it, then restores the previous one. With
    * summin set, more than one row past the header is required (getMaxY above 1), presumably
    * because the last row holds a sum; otherwise any row past row 0 is enough.
    */
   public static void addWorksheetIfNotEmpty( AbstractChart chart, DocumentWriter writer, String name, String worksheetID, boolean summin )
   {
      String oldWID = chart.getSpreadSheet().getCurrentWorksheet();
      chart.getSpreadSheet().selectWorksheet( worksheetID );

      if ( summin ) {
         if ( chart.getSpreadSheet().getMaxY() > 1 ) {
            addWorksheet( chart, writer, name, worksheetID );
         }
      } else {
         if ( chart.getSpreadSheet().getMaxY() > 0 ) {
            addWorksheet( chart, writer, name, worksheetID );
         }
      }
      chart.getSpreadSheet().selectWorksheet( oldWID );
   }



   /**
    * Emits one worksheet with an optional bold caption, a bordered table and a trailing spacer.
    * The worksheet must be selected before formatting, because border and format calls apply to
    * the current worksheet; the previously selected worksheet is restored at the end.
    */
   public static void addWorksheet( AbstractChart chart, DocumentWriter writer, String name, String worksheetID )
   {
      SpreadSheet SpreadSheet = chart.getSpreadSheet();
      String oldWID = SpreadSheet.getCurrentWorksheet();
      SpreadSheet.selectWorksheet( worksheetID );

      if ( name != null && name.length() > 0 ) {
         Text text = new Text( name );
         text.setBold( true );
         text.setSize( 4 );
         writer.add( text );
      }

      SpreadSheet.setWorksheetProperty( "BORDER", "1" );

      // Column 0 and row 0 are formatted with different style codes, so row and column headers can
      // be styled apart.
      chart.format( SpreadSheet.selectColumn( 0 ), (byte) 2 );
      chart.format( SpreadSheet.selectRow( 0 ), (byte) 1 );

      writer.add( SpreadSheet );
      writer.add( new DocumentWriter.Space() );
      SpreadSheet.selectWorksheet( oldWID );
   }


   public static SpreadSheet createDefaultParameterInfo( AbstractChart chart )
   {
      return ChartUtils.createDefaultParameterInfo( chart.getParameters() );
   }


   public static SpreadSheet createDefaultParameterInfo( ChartParameters params )
   {
      return createDefaultParameterInfo( params.getDocument() );
   }


   public static SpreadSheet createDefaultParameterInfo( Document chartAction )
   {
      // Passes false, so the table is filled only when the document or the static default asks for
      // it.
      return ChartUtils.createDefaultParameterInfo( chartAction, false );
   }


   /**
    * Display source data and selected parameters.
    */
   public static SpreadSheet createDefaultParameterInfo( Document chartAction, boolean alwaysDisplayParameterInfo )
   {
      SpreadSheet spreadsheet = new SpreadSheet( chartAction.getApplication() );

      if ( ( chartAction.hasValue( "ShowParameterInfo" ) && chartAction.booleanValue( "ShowParameterInfo" ) )
            || !chartAction.hasValue( "ShowParameterInfo" ) && showParameterInfo
            || alwaysDisplayParameterInfo ) {
         DocumentTemplate template = chartAction.getTemplate();
         Application application = chartAction.getApplication();

         int y = 0;

         ValueList kollektion = chartAction.collectionValue( "Inputdata" );
         StringList inputDataCaptions = new StringList( "; " );

         if ( kollektion != null ) {
            // Forced mode writes a single summary row. For example, three links of types Order,
            // Order and Invoice give "3 " plus the plural document caption plus " (Order,
            // Invoice)", because each type is listed once in order of first appearance.
            if ( alwaysDisplayParameterInfo ) {

               String data;
               if ( kollektion.size() == 1 ) {
                  data = application.getCaption( "Document", "Document" );
               } else {
                  data = application.getCaption( "Document.Plural", "Document" );
               }

               StringList types = new StringList( ", " );

               for ( Value link : kollektion ) {
                  String doctype = link.documentLinkValue().getType();
                  if ( !types.contains( doctype ) ) {
                     types.add( doctype );
                  }
               }


               data += " (" + types.toString() + ")";

               spreadsheet.set( 0, y, new Cell( application.getCaption( "Chart", "CHART_SOURCE" ) ) );
               spreadsheet.set( 1, y, new Cell( kollektion.size() + " " + data ) );
            } else {
               // Otherwise each linked document's caption is listed, joined by "; ". y is advanced
               // by two, and since parameter rows increment y before writing, the first parameter
               // lands on row 3, leaving rows 1 and 2 blank.
               for ( int i = 0; i < kollektion.size(); i++ ) {
                  inputDataCaptions.add( application.getCaption( kollektion.get( i ).documentLinkValue() ) );
               }
               if ( kollektion.size() != 0 ) {
                  spreadsheet.set( 0, y, new Cell( application.getCaption( "Chart", "CHART_SOURCE" ) ) );
                  spreadsheet.set( 1, y, new Cell( inputDataCaptions.toString() ) );
                  y++;
                  y++;
               }
            }
         }
         for ( int i = 0; i < chartAction.size(); i++ ) {
            String key = chartAction.getName( i );

            // These fields are not listed in the loop. Start and End are written separately after
            // it, and the rest are not shown in the table at all.
            if ( key.equals( "Start" )
                  || key.equals( "End" )
                  || key.equals( "Name" )
                  || key.equals( "Inputdata" )
                  || key.equals( "Freetext" )
                  || key.equals( "HoursPerDayDouble" )
                  || key.equals( "Height" )
                  || key.equals( "ChartType" )
                  || key.equals( "DocumentType" )
                  || key.equals( "LineHeight" )
                  || key.equals( "Category" )
                  || key.equals( "Width" )
                  || key.equals( "Generated " )
                  || key.equals( "WithImage" )
                  || key.equals( "ChartPeriod" )
                  || key.equals( "Display" )
                  || key.equals( "IDQL" )
                  || key.equals( "Results" )
                  || key.equals( "ChartAction" )
                  ) {
               continue;
            }

            // Fields that the document's template does not know are skipped.
            int valtype = template.getIndex( key );
            if ( valtype == -1 ) {
               continue;
            }

            Value v = chartAction.getValue( i );

            String value = null;
            // type 7 holds a collection, whose items are captioned one by one below
            if ( v.getType() != 7 ) {
               // A plain value matching an entry of the "Period" collection is captioned as a
               // period. Any other value is captioned through the "Chart" captions of its string
               // form.
               ValueList p = application.getCollectionManager().getCollection( "Period" );
               for ( Value vv : p ) {
                  if ( J.equal( vv.stringValue(), v.stringValue() ) ) {
                     value = application.getCaption( "Value.Period", v.stringValue() );
                     break;
                  }
               }
               if ( value == null ) {
                  value = application.getCaption( "Chart", v.stringValue() );
               }
            } else {


               ValueList c = v.collectionValue();
               StringList str = new StringList( "; " );
               for ( int j = 0; j < c.size(); j++ ) {
                  Value cvalue = c.get( j );
                  // Items of type 8 are captioned as linked documents; other items go through the
                  // "Chart" captions of their string form.
                  if ( cvalue.getType() == 8 ) {
                     str.add( application.getCaption( cvalue.documentLinkValue() ) );
                  } else {
                     str.add( application.getCaption( "Chart", cvalue.stringValue() ) );
                  }
               }
               value = str.toString();
            }

            // A value with an empty caption is skipped before y advances, so it leaves no blank
            // row.
            if ( value == null
                  || value.length() == 0 ) {
               continue;
            }

            y++;
            spreadsheet.set( 0, y, new Cell( application.getCaption( "Chart", key ) ) );
            spreadsheet.set( 1, y, new Cell( value ) );
         }

         // This increment leaves one blank row between the parameter list and the date rows. Start
         // and End are shown as their raw strings, and the "Generated" row with the current time
         // is always the last row.
         y++;
         if ( chartAction.hasValue( "Start" )
               && chartAction.stringValue( "Start" ) != null
               && !chartAction.stringValue( "Start" ).equals( "" ) ) {
            spreadsheet.set( 0, y, new Cell( application.getCaption( "Chart", "CHART_BEGIN" ) ) );
            spreadsheet.set( 1, y, new Cell( chartAction.stringValue( "Start" ) ) );
            y++;
         }
         if ( chartAction.hasValue( "End" )
               && chartAction.stringValue( "End" ) != null
               && !chartAction.stringValue( "End" ).equals( "" ) ) {
            spreadsheet.set( 0, y, new Cell( application.getCaption( "Chart", "CHART_END" ) ) );
            spreadsheet.set( 1, y, new Cell( chartAction.stringValue( "End" ) ) );
            y++;
         }

         spreadsheet.set( 0, y, new Cell( application.getCaption( "Chart", "Generated" ) ) );
         spreadsheet.set( 1, y, new Cell( new DateTime().toString() ) );
      }

      spreadsheet.setWorksheetProperty( "BORDER", "0" );

      return spreadsheet;
   }




   /**
    * Creates the chart named by "ChartAction" and replaces the contents of the collection named
    * after the document type plus "_Sorting" with the chart's sortable field names. For type
    * "SalesChart", that collection is "SalesChart_Sorting". A null action or "dummy" in any case
    * skips everything, and reflection failures from chart creation are wrapped in BsmException.
    */
   public static void updateSortableFields( Document chartAction ) throws BsmException
   {
      try {
         Application application = chartAction.getApplication();
         String chartActionDoctype = chartAction.getType();
         String action = chartAction.stringValue( "ChartAction" );
         if ( action != null && !action.toLowerCase().equals( "dummy" ) ) {
            Chart chart = ChartRegistry.createChart( application, chartActionDoctype, action );
            Set sortableFields = chart.getSortableFields();

            ValueList sortingList =
                  application.getCollectionManager().getCollection( chartActionDoctype + "_Sorting" );

            // The list is cleared before refilling, so a chart that returns no sortable fields
            // leaves it empty rather than keeping stale names.
            sortingList.clear();

            if ( sortableFields != null ) {
               for ( Iterator i = sortableFields.iterator(); i.hasNext(); ) {
                  sortingList.add( new Value( (String) i.next() ) );
               }
            }

         }
      } catch ( IllegalAccessException ex ) {
         throw new BsmException( ex );
      } catch ( InstantiationException ex ) {
         throw new BsmException( ex );
      } catch ( InvocationTargetException ex ) {
         throw new BsmException( ex );
      } catch ( NoSuchMethodException ex ) {
         throw new BsmException( ex );
      }

   }


   /**
    * A process-wide default shared by all callers, consulted only when a chart document has no
    * "ShowParameterInfo" value.
    */
   private static boolean showParameterInfo = true;


   public static boolean getShowParameterInfo()
   {
      return showParameterInfo;
   }


   public static void setShowParameterInfo( boolean show )
   {
      showParameterInfo = show;
   }


   /**
    * Creates default chart parameters.
    * @return Chart parameters based on a new document of the given type.
    *
    */
   public static ChartParameters createDefaultChartParameters(
         Application application, String documentType, String caption,
         CollectionDocument chartables, DateTime start, DateTime end )
   {
      // The parameters wrap a newly created document of the given type. Start and end are set only
      // when supplied, using their getTime() values.
      ChartParameters chartParameters = new DocumentBasedChartParameters(
            application.create( documentType ) );

      chartParameters.setChartAction( caption );
      chartParameters.addInputs( chartables );
      if ( start != null ) {
         chartParameters.setStart( start.getTime() );
      }
      if ( end != null ) {
         chartParameters.setEnd( end.getTime() );
      }

      return chartParameters;
   }


   /**
    * Loads a report selection from GUI (view).
    */
   public static void loadReportSelection( View view )
   {
      // Fills a temporary collection with the chart's report selections, makes it the option list
      // of the "ReportSelection" field, and resets the stored selection if it is no longer among
      // the options. Any exception is both logged and shown.
      Document chartAction = view.getDocument();
      Application app = chartAction.getApplication();

      String chartActionKey = chartAction.stringValue( "ChartAction" );

      try {

         // some charts have a report selection:
         ValueList collection = new ValueList();

         if ( chartActionKey != null ) {
            // Passing true lets the list end with a bracketed label for a new selection when no
            // existing selection is new.
            collection = ChartUtils.getReportSelection(
                  app, new DocumentBasedChartParameters( chartAction ), chartActionKey, true );
         }

         // create collection  that works as a selection box
         String nameOfCollection = view.createTemporaryCollection( "ReportSelection" );
         chartAction.setProperty( "ReportSelection", "Collection", new Value( nameOfCollection ) );

         // add collection values:
         app.getCollectionManager().put( nameOfCollection, collection );

         // The view may not contain a "ReportSelection" component, in which case only the document
         // property points at the new collection.
         if ( view.get( "ReportSelection" ) != null ) {
            ( (FieldComponent) view.get( "ReportSelection" ) ).setCollection( nameOfCollection );
         }

         // check if selection is still OK:
         Value selection = chartAction.getValue( "ReportSelection" );
         // A null selection is left alone. A stale selection becomes the first option, or an empty
         // string when there are no options.
         if ( !selection.isNull() ) {
            if ( !collection.contains( selection ) ) {
               if ( collection.size() > 0 ) {
                  chartAction.setValue( "ReportSelection", collection.get( 0 ) );
               } else {
                  chartAction.setValue( "ReportSelection", "" );
               }
            }
         }
      } catch ( Exception e ) {
         app.log( e );
         app.show( e );
      }

   }


   /**
    * Load report selections that are available for a chart.
    */
   public static ValueList getReportSelection(
         Application application, ChartParameters chartParameters, String chartAction, boolean addNewLabel )
         throws Exception
   {
      // Charts that are not report-based yield an empty list.
      ValueList result = new ValueList();

      Chart chart = ChartRegistry.createChart( application, chartParameters.getDocumentType(), chartAction );
      if ( chart instanceof ReportBasedChart ) {
         ReportBasedChart reportChart = (ReportBasedChart) chart;
         ReportSelectionPersister persister =
               application.getComponentOfType( ReportSelectionPersister.class );
         List<ReportSelection> selections = persister.findSelections(
               new HashSet<>( reportChart.getDocumentTypes( chartParameters ) ), true, application );

         // presets chart with first report selection in collection
         if ( chartParameters.getReportSelection() == null
               && selections.size() > 0 && EmergencyFlags.presetFirstReportSelectionInCharts ) {
            ReportSelection firstSelection = selections.get( 0 );
            chartParameters.setReportSelection( firstSelection.getName() );
            reportChart.setReportSelection( firstSelection );
         }

         boolean foundNew = false;
         for ( Iterator i = selections.iterator(); i.hasNext(); ) {
            ReportSelection selection = (ReportSelection) i.next();
            result.add( new Value( selection.getName() ) );

            if ( selection.isNew() ) {
               foundNew = true;
            }
         }
         // The bracketed default name is appended only when requested and when no listed selection
         // reports isNew().
         if ( addNewLabel && !foundNew ) {
            result.add( new Value( "[" + DefaultReportSelection.getDefaultSelectionName().toString( application ) + "]" ) );
         }
      }

      return result;
   }


   /**
    * Drops documents whose access level is below the level configured for charts. If the
    * configuration cannot be read or has no level set, the input collection itself is returned
    * unfiltered. With a level of 3, documents with access 2 are dropped and those with 3 or 5 are
    * kept.
    */
   public static CollectionDocument accessFilterQueryResult(
         Application app, final CollectionDocument ic )
   {
      Byte documentAccessLevel = null;

      try {
         SystemConfig sc = DefaultSystemConfig.getInstance();
         documentAccessLevel = sc.getChartDocumentAccessLevel();
      } catch ( Exception e ) {
         documentAccessLevel = null;
      }

      if ( documentAccessLevel == null ) {
         return ic;
      }

      CollectionDocument result = new CollectionDocument( app );

      for ( Document document : ic ) {
         if ( document.getAccess() >= documentAccessLevel.byteValue() ) {
            result.addDocument( document, (byte) 1 );
         }
      }

      return result;
   }


   /**
    * Only users other than the chart's "Administrator" get their cached per-session changes
    * applied to the chart document. The current user is remapped through Directories before the
    * comparison.
    */
   public static void loadUserData( Document chartAction, Application app )
   {
      if ( chartAction.hasValue( "Administrator" ) ) {
         Value adminValue = chartAction.getValue( "Administrator" );
         if ( J.notNull( adminValue ) ) {
            Document thisUser = Directories.getInstance( app ).remapUser( app.getUser() );
            if ( !adminValue.equals( new Value( thisUser ) ) ) {
               ChartUserDataCache cache = ChartUserDataCache.getInstance( app );
               cache.loadChanges( chartAction );
            }
         }
      }
   }


   /**
    * Stores a non-administrator's changes in the session cache instead of the chart itself. A
    * warning is raised only when something actually changed and a GUI exists.
    */
   public static void storeUserData( Document chartAction, Application app )
   {
      if ( chartAction.hasValue( "Administrator" ) ) {
         Value adminValue = chartAction.getValue( "Administrator" );
         if ( J.notNull( adminValue ) ) {
            Document thisUser = Directories.getInstance( app ).remapUser( app.getUser() );
            if ( !adminValue.equals( new Value( thisUser ) ) ) {
               ChartUserDataCache cache = ChartUserDataCache.getInstance( app );
               boolean changed = cache.storeChanges( chartAction );

               if ( changed && app.hasGui() ) {
                  LocalizedString msg = Loc.local( "Chart",
                        "You are not the administrator of this chart.<br>" +
                        "Your changes only apply to your current session." );

                  // Setting the system property to "Dialog" shows a warning dialog, falling back
                  // to a message when there is no current view. Any other value, including the
                  // default, shows a bubble.
                  if ( System.getProperty( "bsm.chart.AdministratorWarningMode", "Bubble" ).equals( "Dialog" ) ) {
                     View view = app.getCurrentView();
                     if ( view != null ) {
                        view.showWarning( msg );
                     } else {
                        app.showMessage( msg );
                     }
                  } else {
                     app.bubble( Severity.Warning, msg );
                  }

               }
            }
         }
      }
   }

   /**
    * Returns null when the chart has no "Results" value. It queries ChartResult documents linked
    * to this chart, sorted on Id. Unless "ResultsPerPerson" is exactly "Per person", the first hit
    * is returned. Otherwise the first hit owned by the current (remapped) user is returned, or
    * null when there is none.
    */
   public static Document getLatestResult( Document chartAction )
   {
      if ( !chartAction.hasValue( "Results" ) ) {
         return null;
      }

      Application app = chartAction.getApplication();

      String resultsPerPerson = null;
      if ( chartAction.hasValue( "ResultsPerPerson" ) ) {
         resultsPerPerson = chartAction.stringValue( "ResultsPerPerson" );
      }

      boolean perPerson = resultsPerPerson != null && resultsPerPerson.equals( "Per person" );

      Query query = Query.create( false, "ChartResult" );
      query.add( "Chart", "=", new Value( chartAction ) );
      query.sort( "Id", false );

      if ( perPerson ) {
         // Owner is loaded early because every result's owner is compared in the per-person loop.
         SQLDatastore.earlyLoad( query, "Owner" );
      }

      CollectionDocument queryResult = app.perform( query );
      if ( !perPerson ) {
         if ( !queryResult.isEmpty() ) {
            return queryResult.getDocument( 0 );
         }
      } else {
         Document thisUser = Directories.getInstance( app ).remapUser( app.getUser() );
         if ( thisUser != null ) {
            Value userLink = new Value( thisUser );
            for ( Document document : queryResult ) {
               Value resultOwner = document.getValue( "Owner" );
               if ( resultOwner.equals( userLink ) ) {
                  return document;
               }
            }
         }
      }

      return null;
   }


   public static ChartResult execute( Document chartAction, Application app ) throws Exception
   {
      // A null display mode keeps whatever "Display" value the document already has.
      return execute( chartAction, app, null );
   }


   /**
    * User overrides are loaded first so they take part in the period calculation. A "ChartPeriod"
    * value then recomputes Start and End. The resolved chart action key is written back to the
    * document before the chart is created and run on parameters that wrap this same document.
    */
   public static ChartResult execute( Document chartAction, Application app, String displayMode ) throws Exception
   {
      // set properties
      ChartUtils.loadUserData( chartAction, app );

      String chartPeriod = chartAction.stringValue( "ChartPeriod" );
      if ( chartPeriod != null ) {
         TimePeriod period = DateUtils.createPeriod(
               chartPeriod, chartAction.dateValue( "Start" ), chartAction.dateValue( "End" ) );

         chartAction.setValue( "Start", period.getStart() );
         chartAction.setValue( "End", period.getEnd() );
      }

      if ( displayMode != null ) {
         chartAction.setValue( "Display", displayMode );
      }

      String chartActionKey = ChartRegistry.getChartAction( chartAction );
      chartAction.setValue( "ChartAction", chartActionKey );
      Chart chart = ChartRegistry.createChart( app, chartAction.getType(), chartActionKey );
      return chart.execute( new DocumentBasedChartParameters( chartAction ), true );

   }

}
