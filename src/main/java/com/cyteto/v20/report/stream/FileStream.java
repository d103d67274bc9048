/*
 * Buffers report rows in temporary files on disk and hands them back sorted, as an alternative to
 * keeping every row in memory. While writing, each visible report cell becomes a typed table cell,
 * and extra data rides along as cell properties: "acc" for the access flag, "for" for the format
 * text and "lin" for the document link. The types and listEntryTypes maps are filled during
 * writing and read back during reading, so the same instance must do both. The first hasNext or
 * next switches to read mode: it closes the writer, joins the part files into one file in sort
 * order, and then streams rows from that file.
 */
package com.cyteto.v20.report.stream;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.commons.datetime.SimpleDate;
import com.cyteto.v20.commons.datetime.SimpleDateTime;
import com.cyteto.v20.commons.datetime.SimpleTime;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.format.ValueBasedFormat;
import com.cyteto.v20.document.format.ValueBasedFormatImpl;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.NoSuchPathException;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportCell;
import com.cyteto.v20.report.ReportColumn;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.SortColumn;
import com.cyteto.v20.report.SortColumns;
import com.cyteto.v20.tablestream.Cell;
import com.cyteto.v20.tablestream.SimpleList;
import com.cyteto.v20.tablestream.SortIndex;
import com.cyteto.v20.tablestream.TS;
import com.cyteto.v20.tablestream.tsfile.TSReader;
import com.cyteto.v20.tablestream.tsfile.TSWriter;
import com.cyteto.v20.tablestream.util.SplitWriter;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileStream implements Stream {
	
	private Translator translator;
	private SplitWriter writer;
	private File dir;
	private File sorted;
	private SortIndex sortIndex;
	private TSReader reader;
	private Row nextRow;
	private Report report;
	private boolean writeMode = true;
	/**
	 * Value type last seen for each visible cell position. Reading uses it to turn stored cells
	 * back into Values; a position that never held a non-null value reads as type 0, which becomes
	 * a string Value.
	 */
	private Map<Integer, Byte> types = new HashMap<>();
	/**
	 * Type of the first entry of the last non-empty list written at each position, so links inside
	 * lists can be rebuilt as links.
	 */
	private Map<Integer, Byte> listEntryTypes = new HashMap<>();	
	
	public FileStream( 
			SortColumns sorting,
			Translator translator,
			int splitCount,
			Report report ) throws IOException {
		
		this.translator = translator;
		this.report = report;

		// All part files go into this directory, which cleanup and finalize remove.
		dir = FileUtils.createTempDir( "report-tmpdata-", "" );
		sortIndex = createSortIndex( sorting );
		writer = new SplitWriter( splitCount, new TSWriter(), dir, "report-${num}.ts", sortIndex );
		
	}

	/**
	 * Also stores the index in the sortIndex field. For example, a descending sort on visible
	 * column 2 adds -3 and an ascending sort on column 0 adds 1. The order of entries follows the
	 * SortColumns order.
	 */
	private SortIndex createSortIndex( SortColumns sorting ) {
		
		
		sortIndex = new SortIndex();
		
		for( SortColumn sortColumn : sorting ) {
			
			// 1-based column index, negative for descending order
			int index = sortColumn.getVisibleIndex() + 1;
			if( !sortColumn.isAscending() ) {
				index = -index;
			}
			
			sortIndex.add( index );
		}
		
		return sortIndex;
	}

	@Override
	public void add(Row row) {
		
		// Converted before writing, so the recorded types reflect every row that has been added.
		com.cyteto.v20.tablestream.Row tableRow = createTableRow( row );
		
		try {
			writer.write( tableRow );
		}
		catch (IOException ex ) {
			// add cannot throw IOException under the Stream interface, so the error is wrapped in
			// an unchecked exception.
			throw new RuntimeException( ex );
		}

	}

	private com.cyteto.v20.tablestream.Row createTableRow( Row row ) {
		
		// Counts only visible columns. With column 0 hidden and columns 1 and 2 visible, report
		// columns 1 and 2 are stored as table cells 0 and 1.
		int index = 0;
		
		com.cyteto.v20.tablestream.Row tableRow = new com.cyteto.v20.tablestream.Row();
		
		ReportDefinition definition = report.getDefinition();
				
		for( int c =  0; c < definition.size(); ++c ) {
			
			if( definition.get( c ).isVisible() ) {
					
				ReportCell reportCell = row.get( c );
				
				Value value = reportCell.getValue();
				if( value != null ) {
					types.put( index, value.getType() );
				}
				
				Cell cell;
				
				// Empty cells and null values are stored as a null string, so they carry no type
				// of their own.
				if( reportCell==ReportCell.EMPTY_CELL || value==null || value.isNull() ) {
					
					cell = new Cell( (String) null );
					
				}
				else {
					
					byte type = value.getType();
					
					if( type==8 ) { // document link
						cell = new Cell( value.toString() );				
						// The localized caption is stored next to the link text because reading
						// cannot recompute it without the document.
						cell.setCaption( translator.getCaption( value.documentLinkValue() ) );
					}
					else if( type==7 ) { // list
						ValueList collection = value.collectionValue();
						cell = new Cell( strings( collection ) );
						if( collection != null && collection.size() > 0 ) {
							// Only the first entry decides the entry type; the entries themselves
							// are stored as plain strings.
							listEntryTypes.put( index, collection.get( 0 ).getType() );
						}
					}
					else if( type==6 ) { // time
						cell = new Cell( new SimpleTime( value.timeValue().getTime() ) );		
					}
					else if( type==5 ) { // date and time
						cell = new Cell( new SimpleDateTime( value.dateTimeValue().getTime() ) );		
					}
					else if( type==4 ) { // date
						cell = new Cell( new SimpleDate( value.dateValue().getTime() ) );		
					}
					else if( type==1 ) { // integer
						cell = new Cell( Integer.valueOf( value.intValue() ) );		
					}
					else if( type==2 ) { // floating point
						cell = new Cell( Double.valueOf( value.floatValue() ) );		
					}
					else if( type==3 ) { // boolean
						cell = new Cell( Boolean.valueOf( value.booleanValue() ) );		
					}
					else {
						cell = new Cell( value.stringValue() );
					}
					
				}
				
				if( reportCell.getAccessDenied() ) {
					cell.setProperty( "acc", "false" );
				}
				if( reportCell.getFormat() != null ) {
					cell.setProperty( "for", reportCell.getFormat().toString() );
				}
				
				DocumentLink documentLink = reportCell.getDocumentLink();
				if( documentLink != null ) {
					cell.setProperty( "lin", documentLink.toString() );
				}
				
				tableRow.add( cell );
				
				++index;
			}
		}
		
		// Kept so that rows with equal sort keys can still be told apart and put back in insertion
		// order.
		tableRow.setOriginalIndex( row.getOriginalIndex() );
		
		return tableRow;
	}
	
	
	private List<String> strings( ValueList list ) {
		
		List<String> strings = new ArrayList<>();
		
		for( Value value : list) {
			strings.add( value.stringValue() );
		}
		
		return strings;
	}

	@Override
	public boolean hasNext() {
		// Safe to call repeatedly: fetchNext reads from the file only when no row is already
		// buffered in nextRow.
		fetchNext();
		return nextRow != null;
	}

	@Override
	public Row next() {
		// Once the file is exhausted this returns null rather than throwing.
		fetchNext();
		Row result = nextRow;
		nextRow = null;
		return result;
	}
	
	private void fetchNext() {
		
		try {
			
			checkOpenForRead();
			
			if( nextRow==null && reader != null ) {
				com.cyteto.v20.tablestream.Row tableRow = reader.next();
				if( tableRow==null ) {
					// The reader is dropped at end of file, so later calls leave nextRow null and
					// do not touch the file again.
					reader.close();
					reader = null;
				}
				else {
					nextRow = createReportRow( tableRow );
				}
				
			}
			
		}
		catch (IOException ex) {
			throw new RuntimeException( ex );
		}
		
	}

	private Row createReportRow( com.cyteto.v20.tablestream.Row next) {
		
		Row row = new Row( next.getOriginalIndex() );
		
		// One Calendar serves all date and time conversions in the row; it uses the default time
		// zone and locale.
		Calendar calendar = Calendar.getInstance();
		int index = 0;
		
		ReportDefinition definition = report.getDefinition();
		
		for( int c = 0; c < definition.size(); ++c ) {
			
			if( definition.get( c ).isVisible() ) {
								
				ReportColumn column = definition.get( c );

				// Table cells are indexed by visible position (index), while the report row is
				// keyed by column c, which undoes the mapping used in createTableRow.
				Cell cell = next.getCell( index );
				
				DocumentTemplate targetTemplate = null;
				int fieldIndex = -1;
				
				DocumentTemplate template = report.getTemplate();
				try {
					targetTemplate = column.getTargetTemplate( template, definition.getInternational(), translator );
					fieldIndex = column.getTargetIndex( template, definition.getInternational(), translator );
				}
				catch (NoSuchPathException e) {
				}
					
				
				ReportCell reportCell = new ReportCell( index, targetTemplate, fieldIndex, column );

					
				Byte type = types.get( index );
				if( type==null ) {
					type = 0;
				}
				
				Value value = new Value( type.byteValue() ); 
				
				if( type.byteValue()==8 ) { // document link
					
					String string = cell.getString();
					if( J.notEmpty( string ) ) {
						try {
							DocumentLink link = new DocumentLink( string );
							value = new Value( link );
							reportCell.setFormattedValue( new Value( cell.getCaption() ) );
						}
						catch( Exception ex ) {
							// An unparseable link is logged and the cell keeps a null Value of
							// type 8.
							log( ex );
						}
					}
					
				}
				else if( type.byteValue()==7 ) { // list
					SimpleList list = cell.getList();
					
					ValueList collection = new ValueList();
					
					if( list != null ) {
						Byte listEntryType = listEntryTypes.get( index );
						
						// Entries are parsed as links only when the recorded entry type is 8;
						// otherwise they come back as strings.
						boolean links = listEntryType != null && listEntryType.byteValue()==8; 

						for( String entry : list ) {
							if( links ) {
								try {
									DocumentLink link = new DocumentLink( entry );
									collection.add( link );
								}
								catch( Exception ex ) {
									log( ex );
								}
							}
							else {
								collection.add( entry );
							}						
						}
					}
					value = new Value( collection );
				}
				else if( type.byteValue()==6 ) { // time
					SimpleTime time = cell.getTime();
					if( time != null ) {
						value = new Value( new DateTime( time.toDate( calendar ) ), (byte) 6 );
					}
				}
				else if( type.byteValue()==5 ) { // date and time
					SimpleDateTime datetime = cell.getDatetime();
					if( datetime != null ) {
						value = new Value( new DateTime( datetime.toDate( calendar ) ), (byte) 5 );
					}
				}
				else if( type.byteValue()==4 ) { // date
					SimpleDate date = cell.getDate();
					if( date != null ) {
						value = new Value( new DateTime( date.toDate( calendar ) ), (byte) 4 );
					}
				}
				else if( type.byteValue()==1 ) { // integer
					Integer cellValue = cell.getInt();
					if( cellValue != null ) {
						value = new Value( cellValue.intValue() );
					}
				}
				else if( type.byteValue()==2 ) { // floating point
					Double cellValue = cell.getDouble();
					if( cellValue != null ) {
						value = new Value( cellValue.doubleValue() );
					}
				}
				else if( type.byteValue()==3 ) { // boolean
					Boolean cellValue = cell.getBoolean();
					if( cellValue != null ) {
						value = new Value( cellValue.booleanValue() );
					}
				}
				else {
					// Covers type 0 and every other type not handled above, so unknown types come
					// back as strings.
					value = new Value( cell.getString() );
				}
				reportCell.setValue( value );

				if( booleanValue( cell.getProperty( "acc" ) ) ) {
					reportCell.setAccessDenied( false );
				}

				// An absent or unparseable format leaves the cell's format unchanged.
				ValueBasedFormat format = getFormat( cell.getProperty( "for" ) );
				if( format != null ) {
					reportCell.setFormat( format );
				}
					
				String linkString = cell.getProperty( "lin" );
				if( linkString != null && !linkString.isEmpty() ) {
					try {	
						reportCell.setDocument( new DocumentLink( linkString ) );
					}
					catch( MalformedDocumentLinkException ex ) {
						log( ex );
					}
				}
					
				row.set( c, reportCell);

				++index;	
			} 
		}
		
		return row;
		
	}
	
	private ValueBasedFormat getFormat( String format ) {
		if( J.notEmpty( format ) ) {
			try {
				return ValueBasedFormatImpl.parse( format );
			}
			catch( ParseException ex ) {
				log( ex );
				return null;
			}
		}
		return null;
	}

	private void log( Exception ex ) {
		if( translator != null && translator instanceof Application ) {
			((Application) translator).log( ex );
		} else {
			BsmLogger.log( ex );
		}
	}

	private boolean booleanValue( String property ) {
		if( property==null ) {
			return false;
		}
		
		return Value.toBoolean( property );
	}

	/**
	 * Runs on the first read only. Every add must come before the first hasNext or next, because
	 * this closes the writer and sets it to null.
	 */
	private void checkOpenForRead() throws FileNotFoundException, IOException {
		if( writeMode ) {
			
			try {
				// A failure while closing is ignored, and reading goes on with whatever part files
				// exist.
				writer.close();
			} catch (IOException e) {
				//ignore
			}
			writer = null;
			writeMode = false;

			sorted = File.createTempFile( "sorted-", ".ts" );
			
			// The joined file lives until the JVM exits; cleanup removes only the parts directory.
			sorted.deleteOnExit();
			
			new TS().join( dir, sorted, sortIndex, 5 );
			
			reader = new TSReader( sorted );
			
		}
	}
	
	@Override
	public void cleanup() {
		FileUtils.rmdir( dir );
	}
	
	@Override
	protected void finalize() throws Throwable {
		FileUtils.rmdir( dir );		
	}
	
	
	@Override
	public String toString() {
		return "parts: " + dir + ", sorted: " + sorted;
	}

}
