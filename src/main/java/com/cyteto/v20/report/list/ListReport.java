/*
 * Turns a report run into a BRD file and then into a read-only GUI5 list over that file. The base
 * Report drives the print callbacks: openWriter wraps the current output stream in a BrdWriter,
 * printLineStart begins a row, printColumn, printText and printIndex fill the current row, and
 * closeWriter closes the writer; page, header, footer and document callbacks do nothing. The
 * skipRow flag, raised between a header line's start and end, turns every cell-writing callback
 * into a no-op. createView afterwards reads the file back, keys columns by getColumnNames, takes
 * value types from the first row and assembles the view.
 */
package com.cyteto.v20.report.list;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.bsm.api.document.ValueType;
import com.cyteto.bsm.api.gui.FieldDescription;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.DocumentList;
import com.cyteto.v20.document.format.ValueBasedFormat;
import com.cyteto.v20.format.Writer;
import com.cyteto.v20.format.writer.WriterFileFormat;
import com.cyteto.v20.format.writer.view.TextWriter;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.ListStyle;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.cgi.list.ColumnConfig;
import com.cyteto.v20.gui.cgi.list.ColumnType;
import com.cyteto.v20.gui.cgi.list.EditorType;
import com.cyteto.v20.gui.cgi.list.ListColumn;
import com.cyteto.v20.gui.cgi.list.config.SimpleColumnConfig;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.json.BrdGridData;
import com.cyteto.v20.gui.gui5.json.RowData;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.FormatingReport;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportCell;
import com.cyteto.v20.report.ReportColumn;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.ReportUtils;
import com.cyteto.v20.report.brd.BrdCell;
import com.cyteto.v20.report.brd.BrdRow;
import com.cyteto.v20.report.brd.BrdValue;
import com.cyteto.v20.report.brd.BrdWriter;
import com.cyteto.v20.report.data.DataRow;
import com.cyteto.v20.report.data.impl.ExtraRowCell;
import com.cyteto.v20.report.selection.ReportResult;
import com.cyteto.v20.report.stream.Row;
import com.cyteto.v20.util.Fileset;
import com.cyteto.v20.util.LifetimeUtils;
import com.cyteto.v20.util.SortOrder;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Report that writes its rows to a BRD file and shows them as a list in GUI5.
 *
 */
public class ListReport extends Report
{


  private static final long serialVersionUID = 1L;
  private BrdWriter brdWriter;
  private NumberFormat userNumberFormat;
  private LocalizeableObject dataCreationTimeComment;
  /**
   * Number of visible columns from the definition; printColumn compares the current row's size
   * against it.
   */
  private int columns;
  /**
   * True between printLineStart and printLineEnd of a header line; while set, printText,
   * printIndex and printColumn write nothing.
   */
  private boolean skipRow;



  /**
   * Constructor.
   * @param application Application.
   * @param documents Documents matching the current selection in the VM.
   * @param definition Report definition.
   * @throws ParseException The selection could not be parsed.
   */
  public ListReport( Application application,
                 DocumentList documents,
                 ReportDefinition definition )
    throws ParseException
  {
    super( application, documents, definition, OutputFormat.LIST );
    // Formats numbers in the user's locale when printColumn renders cells.
    this.userNumberFormat = NumberFormat.getNumberInstance( application.getLocale() );
    this.columns = definition.getVisibleColumns();
  }
  
  
  
  /**
   * Constructor.
   * Starts with an empty document list.
   * @param application Application.
   * @param definition Report definition.
   * @param dataCreationTimeComment Comment shown above the list, or null.
   * @throws ParseException The selection could not be parsed.
   */  
  public ListReport( Application application,
                 ReportDefinition definition,
                 LocalizeableObject dataCreationTimeComment )
    throws ParseException
  {
    super( application, new DocumentList(), definition, OutputFormat.LIST );
    this.dataCreationTimeComment = dataCreationTimeComment;
    // Clears the inherited documentsLoaded flag, as this constructor starts from an empty
    // DocumentList.
    documentsLoaded = false;
  }
  
  
  
  /**
   * Helper method.
   * @param text Text.
   * @throws IOException 
   */
  @Override
  protected void printText( String text ) 
    throws IOException
  {
    if( skipRow ) return;
    // Writes into the cell that printColumn last created rather than adding one; the text goes in
    // as a BrdValue with no HTML form.
    brdWriter.currentRow().currentCell().setValue( new BrdValue( new Value( text ), null ) );
  }



  @Override
  protected void printReportHeader() 
    throws IOException
  {
    // Not supported.
  }



  @Override
  protected void printReportFooter() 
    throws IOException
  {
    // Not supported.
  }



  @Override
  protected void printPageHeader( int pageNumber ) 
    throws IOException
  {
    // Not supported.
  }



  @Override
  protected void printPageFooter( int pageNumber ) 
    throws IOException
  {
    // Not supported.
  }



  @Override
  protected void printTableHeader( int pageNumber ) 
    throws IOException
  {
    // Not supported.
  }



  @Override
  protected void printTableFooter( int pageNumber ) 
    throws IOException
  {
    // Not supported.
  }



  @Override
  protected void printPageBreak() 
    throws IOException
  {
    // Not supported.
  }



  @Override
  protected void printPageCounter( int pageNumber ) 
    throws IOException
  {
    // Not supported.
  }



  @Override
  protected void printColumnHeader( int columnNumber ) 
    throws IOException
  {
    // Not supported.
  }



  @Override
  protected void printExtraHeader( ExtraRowCell cell ) 
    throws IOException
  {
    // Not supported.
  }



  @Override
  protected void printLineStart( boolean header, DataRow dataRow ) 
    throws IOException
  {
    // Header lines produce no BRD row; they only raise skipRow until printLineEnd clears it.
    if ( header ) 
    {
      // Header rows are not written to the BRD file.
      skipRow = true;
    }
    else
    {
      brdWriter.newLine();
      DocumentLink link = dataRow.getRowRef();
      // Rows without a document reference get no link; otherwise the link's string form is stored
      // on the row.
      if ( link != null ) 
      {
        brdWriter.currentRow().setLink( link.toString() );
      }
    }
  }



  @Override
  protected void printLineEnd( boolean header ) 
    throws IOException
  {
    if ( header ) 
    {
      skipRow = false;
    }
  }



  @Override
  protected void printIndex( byte indent ) throws IOException
  {
    if( skipRow ) return;
    // The indent byte is concatenated into its decimal text, so an indent of 3 becomes the index
    // "3".
    brdWriter.currentRow().setIndex( indent + "" );
  }



  @Override
  protected void printIndex( String index ) throws IOException
  {
    if( skipRow ) return;
    brdWriter.currentRow().setIndex( index );
  }



  @Override
  protected int printColumn( ReportCell cell, 
                             boolean isSum, 
                             Value dynamicColumnHeader, 
                             List<Value> dockingValues, 
                             byte indent, 
                             boolean isColumnTotal, 
                             boolean isRowTotal ) 
    throws IOException
  {
    if ( skipRow ) return 0;
    
    BrdRow row = brdWriter.currentRow();
    // Each call appends one cell. Once that makes the row as long as columns, newLine starts a
    // fresh row and row then refers to it, so the content below goes into that new row's current
    // cell.
    row.newCell();
    if ( row.size() == columns ) 
    {
      brdWriter.newLine();
      row = brdWriter.currentRow();
    }
    
    try
    {
      StringWriter stringWriter = new StringWriter();
      Writer htmlWriter = new TextWriter( stringWriter );
      
      // Renders the cell as HTML text into stringWriter using the URL base and the user's number
      // format; the cell's raw value and this text are then stored together in one BrdValue.
      FormatingReport.printColumn( application, htmlWriter, definition, WriterFileFormat.HTML, reportExecutionContext.getUrlBase(), cell, isSum, dynamicColumnHeader, dockingValues, false, userNumberFormat );
      
      BrdCell brdCell = row.currentCell();
      if( isSum && definition.sumsBackgroundColor() != null )
      {
        brdCell.setBackgroundColor( definition.sumsBackgroundColor() );
      }
      brdCell.setValue( new BrdValue( cell.getValue(), stringWriter.toString() ) );
      
      // These colors are applied after the sums background, so on sum cells a cell format's
      // background replaces the sums color.
      ValueBasedFormat format = cell.getFormat();
      if ( format != null ) 
      {
        brdCell.setBackgroundColor( format.getBackgroundColor() );
        brdCell.setForegroundColor( format.getForegroundColor() );
      }
      
      // Returns 1 for the written cell; a skipped header row returns 0 above.
      return 1;
    }
    catch( BsmException ex )
    {
      // The method may only throw IOException, so a BsmException from formatting is rethrown
      // unchecked.
      throw new RuntimeException( ex );
    }
  }



  @Override
  protected String getFileSuffix()
  {
    return ".brd";
  }



  @Override
  protected String getFileHeader()
  {
    return null;
  }



  @Override
  protected String getFileFooter()
  {
    return null;
  }



  @Override
  protected boolean multiPage()
  {
    return false;
  }



  @Override
  protected void openWriter() 
    throws IOException
  {
    OutputStream out = this.out.getCurrentOutputStream();
    // The writer writes to the current output stream and is given the document count.
    this.brdWriter = new BrdWriter( out, documents.size() );
  }



  @Override
  protected void closeWriter() 
    throws IOException
  {
    brdWriter.close();
  }



  @Override
  protected void openDocument() 
    throws IOException
  {
    // Not supported.
  }



  @Override
  protected void closeDocument() 
    throws IOException
  {
    // Not supported.
  }



  @Override
  protected boolean rowWasCreated( Row row, Document rowSource )
  {
    // Every row is reported as created.
    return true;
  }
  
  
  
  /**
   * Creates a map of column names.
   * The map key is the column number. The map 
   * value is the corresponding colum name.
   * @param definition Report definition.
   * @return Colum names.
   */
  public static Map<Integer, String> getColumnNames( ReportDefinition definition )
  {
    // A TreeMap keeps keys in ascending column order, which createView relies on when it numbers
    // the names in that order.
    Map<Integer, String> result = new TreeMap<Integer, String>();

    for ( int i = 0; i < definition.size(); i++ ) 
    {
      ReportColumn column = definition.get( i );
      // Hidden columns are left out, so keys can have gaps: visible columns 0, 2 and 5 give
      // exactly those three keys.
      if ( !column.isVisible() ) continue;
      
      String name = column.getFieldName();
      if ( name.endsWith( " *" ) ) 
      {
        name = ReportUtils.removeFigureSuffix( name );
      }
      
      // Brackets become underscores and the definition index is appended, which keeps names
      // distinct when fields repeat; for example "Items[Price]" at index 3 becomes
      // "Items_Price_3".
      name = name.replace( '[', '_' ).replace( ']', '_' );
      name += i;
      result.put( i, name );
    }
    
    return result;
  }



  /**
   * Helper method.
   * Gets column configuration.
   * @param objectbaseTypes Value types by column name.
   * @return Column configuration.
   */
  protected ColumnConfig createColumnConfig( Map<String, ValueType> objectbaseTypes )
  {
    // Builds one ListColumn per visible column: sortable, not filterable, with a column menu, no
    // sum and the plain VALUE type.
    SimpleColumnConfig columnConfig = new SimpleColumnConfig( application );
    Map<Integer, String> columnNames = getColumnNames( definition );
    
    // Iterates the same visible columns in the same order as getColumnNames, so each column name
    // matches the keys used in objectbaseTypes.
    for ( int i : columnNames.keySet() ) 
    {
      ReportColumn column = definition.get( i );
      String columnName = columnNames.get( i );
      
      String header = getColumnHeader( i, true );
      
      ColumnType type = ColumnType.VALUE;
      boolean showSum = false;
      // The editor and the field description both use the type derived in createView; a column
      // missing from the map passes null to EditorType.forType.
      EditorType editor = EditorType.forType( objectbaseTypes.get( columnName ) );
      
      ListColumn listColumn = new ListColumn( columnName, Loc.untranslated( header ), SortOrder.UNSORTED, null, null, type, null, showSum, editor, null );
      listColumn.setSortable( true );
      listColumn.setFilterable( false );
      listColumn.setEnableColumnMenu( true );
      
      String originalFieldName = column.getFieldName();
      // Only fields carrying the " *" suffix record their original field name, after the suffix is
      // removed.
      if ( originalFieldName.endsWith( " *" ) ) 
      {
        originalFieldName = ReportUtils.removeFigureSuffix( originalFieldName );
        listColumn.setOriginalField( originalFieldName );
      }
      
      FieldDescription info = new FieldDescription();
      info.setName( columnName );
      info.setValueType( objectbaseTypes.get( columnName ) );
      info.setNumberFormat( column.getNumberFormat() );
      info.setHoursPerDay( application.getUserHoursPerDay() );
      listColumn.setFieldDescription( info );
      
      columnConfig.add( listColumn );
    }
    
    return columnConfig;
  }
  
  
  
  /**
   * Helper method.
   * Creates a view of the specified report file.
   * @param files Files.
   * @return Report result.
   */
  public ReportResult createView( Fileset files )
  {
    // Outside GUI5 the list cannot be shown, so a message view is returned together with the files
    // and chameleonZipFile.
    if( ! (application instanceof Gui5Application ) )
    {
      View view = application.createMessageView( Phrase.notAvailable( "Format: LIST" ).append( "-> GUI5" ) );
      return new ReportResult( view, files, chameleonZipFile );
    }
    
    try
    {
      String gridName = "Entries";
      
      View view = new View( application );
      String reportTitle = definition.getTitle( application );
      view.setCaption( Loc.name( "Report" ).append( reportTitle ) );
      view.setIcon( "report" );
      addActionListener( view );
      
      Document document = view.getDocument();
      document.addValue( gridName, (byte) 7 );
      document.setProperty( gridName, FieldProperty.Caption, reportTitle );
      
      // Row documents can be opened from the list only when the definition enables it; otherwise
      // the open action is set to NO_OPERATION.
      if ( !getDefinition().isEnableRowDocumentOpen() ) 
      {
        document.setProperty( gridName, FieldProperty.OpenAction, "NO_OPERATION" );
      }
      
      document.setProperty( gridName, FieldProperty.ForceReadOnlyList, new Value( true ) );
      document.setProperty( gridName, FieldProperty.AllowedDocumentType, definition.getDocumentType() );
      // The state id combines document type and report name, for example
      // "gui_ListReport_Order_Monthly" for type Order and name Monthly.
      document.setProperty( gridName, "StateId", "gui_ListReport_" + definition.getDocumentType() + "_" + definition.getName() );
      // A height of 1 stays unless the format selector or the data creation comment below raises
      // pageHeight.
      document.setProperty( "_Height", 1 );

      document.setProperty( gridName, "ImportantList", true );
      document.setProperty( gridName, FieldProperty.FullWidth, true );
      document.setProperty( gridName, "ShowSum", true );
      document.setProperty( gridName, "ShowNew", false );
      document.setProperty( gridName, "ShowCut", false );
      document.setProperty( gridName, "ShowCopy", false );
      document.setProperty( gridName, "ShowRemove", false );
      document.setProperty( gridName, "ShowInvert", false );
      document.setProperty( gridName, "ShowFind", false );
      document.setProperty( gridName, "ShowPaste", false );
      document.setProperty( gridName, "ShowReport", false );
      document.setProperty( gridName, "ShowQuickSearch", false );
      document.setProperty( gridName, "ListShowIndex", definition.showIndex() );
      
      // Only the first file of the set is read.
      File inputFile = files.get( 0 );
      
      Map<String, Integer> columnIndexes = new HashMap<>();
      Map<String, ValueType> objectbaseTypes = new HashMap<>();
      
      int i = 0;
      Map<Integer, String> columnNames = getColumnNames( definition );
      // Positions follow the ascending keys, so visible definition columns 0, 2 and 5 get
      // positions 0, 1 and 2 in the BRD rows.
      for ( String columnName : columnNames.values() ) 
      {
        columnIndexes.put( columnName, i++ );
      }
      
      BrdGridData grid = new BrdGridData( inputFile, columnIndexes );
      if ( !grid.iterator().hasNext() ) 
      {
        // An empty file ends here with a "No data found" message view; this result is built from
        // the view alone.
        return new ReportResult( application.createMessageView( Loc.system( "No data found" ) ) );
      }
      else 
      {
        // Derive the column value types from the first row.
        RowData row = grid.iterator().next();
        row.getRowValue();
        
        for ( String columnName : columnIndexes.keySet() ) 
        {
          // Types come from the first row only; a column whose value is null there is treated as
          // STRING.
          Value value = row.getValue( columnName );
          if ( value != null ) 
          {
            objectbaseTypes.put( columnName, ValueType.forLegacy( value.getType() ) );
          }
          else 
          {
            objectbaseTypes.put( columnName, ValueType.STRING );
          }
        }
      }
      
      ValueList rows = document.collectionValue( gridName );
      
      // Only row values that are non-null and have type code 8 are collected into the grid's value
      // list.
      for ( RowData entry : grid ) 
      {
        Value objectId = entry.getRowValue();
        if ( objectId != null && objectId.getType() == 8 ) 
        {
          rows.add( objectId );
        }
      }
      
      // Create column configuration.
      ColumnConfig columnConfig = createColumnConfig( objectbaseTypes );
      
      Geometry geometry = new Geometry();
      int pageHeight = 0;
      // A format selector adds 44 to the height and a data creation comment 22, each followed by a
      // new line; with both, _Height becomes 66.
      if ( addFormatSelector( view ) ) 
      {
        pageHeight = 44;
        geometry = geometry.newLine();
      }
      if ( dataCreationTimeComment != null ) 
      {
        pageHeight += 22;
        view.addLabel( geometry, dataCreationTimeComment );
        geometry = geometry.newLine();
      }
      if ( pageHeight > 0 ) 
      {
        document.setProperty( "_Height", pageHeight );
      }
      
      // Create view with list column type.
      FieldComponent columnField = view.addField( geometry, gridName );
      // The list field, placed below any selector and comment, gets the column configuration built
      // from the first-row types.
      columnField.setColumnConfig( columnConfig );
      
      // Set grid contents.
      view.setGridData( gridName, grid );
      
      LifetimeUtils.setLifetime( files, view );
      
      ListStyle listStyle = ListStyle.List;
      columnField.setListStyle( listStyle );
      
      return new ReportResult( view, files, chameleonZipFile );
    }
    catch ( Exception ex ) 
    {
      // Any exception while building the view becomes an error result carrying its message instead
      // of propagating.
      return new ReportResult( application, ex, ex.getMessage() );
    }
  }
  
  




}
