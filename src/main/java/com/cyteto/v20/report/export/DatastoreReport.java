/*
 * Writes each report row as a new document in the report's export datastore, recording the run in
 * an export header document and summarizing the result in a read-only view. openDocument creates
 * and saves the header, each row then fills and saves one row document, and closeDocument writes
 * the final counts back into the header. Rows are exported either all at once in rowWasCreated or
 * cell by cell through the printLineStart, printColumn and printLineEnd callbacks, depending on
 * the stream flag. The current row document, the success and failure counters and the last error
 * are shared by these methods, so rows must be handled one at a time.
 */
package com.cyteto.v20.report.export;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmRuntimeException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.datastore.sql.SqlMaker;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.DocumentList;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.CollectionDisplay;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportCell;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.data.DataRow;
import com.cyteto.v20.report.data.impl.ExtraRowCell;
import com.cyteto.v20.report.selection.ReportResult;
import com.cyteto.v20.report.stream.Row;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Exports report rows as documents into a datastore as part of the reporting process
 */
public class DatastoreReport extends Report {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Template of the row documents, looked up by the name derived from the report title in the
	 * constructor.
	 */
	private DocumentTemplate exportTemplate;
	private Document current;
	/**
	 * Scratch map passed to ReportExport.getFieldName when naming the field for each cell; it is
	 * cleared at the start of every row so entries never carry over to the next row.
	 */
	private Map<String,Value> periodicIds = new HashMap<String,Value>();
	private Document export;
	/**
	 * Count of successfully saved rows; it doubles as the ExportIndex of the next row and as the
	 * Exported count in the header.
	 */
	private int index = 0;
	private int failed = 0;
	/**
	 * Only the most recent save failure is kept here and in exception; earlier ones are
	 * overwritten.
	 */
	private DocumentValidity validity;
	private Exception exception;
	/**
	 * Chooses between whole-row export in rowWasCreated (true) and export driven by the print
	 * callbacks (false); no shown code assigns it, so it keeps its initial value true.
	 */
	private boolean stream = true;
	/**
	 * Stays null unless the export datastore is an SQLDatastore.
	 */
	private String table;
	
	
	public DatastoreReport( Application app, DocumentList list, ReportDefinition def ) throws ParseException {
		
		super( app, list, def, OutputFormat.DATASTORE );
		
		// Any failure while preparing the export datastore is rethrown unchecked, so construction
		// fails before any template lookup.
		try {
			ReportExport.createExportDatastore( def, app );
		} catch( Exception e ) {
			throw new BsmRuntimeException(e);
		}
		
		String name = ReportExport.getTemplateName( def.getTitle() );
		exportTemplate = app.getTemplate( def.getExportDatastore(), name );
		
		Datastore ds = app.getDatastore( def.getExportDatastore() );
		if( ds instanceof SQLDatastore ) {
			SqlMaker sql = ((SQLDatastore)ds).getSqlMaker();
			table = sql.tableName( exportTemplate, ds.getMultiClientSystem(), ds.getMultiClientDatastore() );
		}
		
	}
	
	
	/**
	 * Must run before any row is exported, because startRowExport reads this header's Id.
	 */
	private void startExport() throws IOException {
		
		export = application.create( "ReportExport", "Export" );
		export.setValue( "User", new DocumentLink( "Rights", "User", new Value( application.getUserId() ) ) );
		export.setValue( "Report", new DocumentLink( "Reports", "Report", new Value( definition.getName() ) ) );
		export.setValue( "Name", definition.getTitle() );
		export.setValue( "Table", table );
		if( definition.getInterval() != null ) {
			export.setValue( "Interval", definition.getInterval().getName() );
			export.setValue( "PeriodBegin", definition.getPeriodStart() );
			export.setValue( "PeriodEnd", definition.getPeriodEnd() );
		}
		if( definition.getBiExportId() != null ) {
			export.setValue( "BiExport", new DocumentLink( "ReportExport", "BiExport", new Value( definition.getBiExportId() ) ) );
		}
		
		// Every exception here, including the IOException thrown for a failed save, ends up
		// wrapped in an IOException with the generic message.
		try {
			if( !export.save( false ) ) {
				throw new IOException( "could not create export document: " + export.getValidity() );
			}
			// Existing data is deleted only after the header was saved, so a header that fails to
			// save leaves old rows untouched.
			if( definition.getDeleteDataBeforeExport() ) {
				try {
					ReportExport.deleteAll( application, exportTemplate, definition.getExportClientAccess() );
				} catch( Exception ex ) {
					throw new IOException( "could not delete existing data", ex );
				}
			}
		} catch( Exception ex ) {
			throw new IOException( "could not create export document", ex );
		}
		
	}
	
	
	/**
	 * Uses the counters as they stand at close, so a run with 10 rows where 2 fail records
	 * Exported 8 and Failed 2.
	 */
	private void finishExport() throws IOException {
		
		export.setValue( "End", application.now() );
		export.setValue( "Exported", index );
		export.setValue( "Failed", failed );
		
		try {
			export.save( true, false );
		} catch( Exception ex ) {
			throw new IOException( "could not finish export document", ex );
		}
		
	}
	
	
	/**
	 * ExportIndex comes from the success counter, so failed rows do not advance it: if row two of
	 * three fails, the rows get indices 0, 1 and 1.
	 */
	private void startRowExport( String clientId ) {
		
		periodicIds.clear();
		current = exportTemplate.createNew( application, application.getDatastore( exportTemplate.getDatastore() ) );
		current.setClientId( clientId );
		current.setValue( "ExportClient", clientId );
		current.setValue( "ExportHeader", export.getValue( "Id" ) );
		// ExportBI is set only when the template defines that field.
		if( current.hasValue( "ExportBI" ) ) {
			current.setValue( "ExportBI", definition.getBiExportId() );
		}
		current.setValue( "ExportIndex", index );
		
	}
	
	
	/**
	 * Either a false save or a thrown exception counts the row as failed; neither stops the
	 * export.
	 */
	private void finishRowExport() {
		
		try {
			if( current.save( true, false ) ) {
				index++;
			} else {
				failed++;
				validity = current.getValidity();
			}
		} catch( Exception ex ) {
			failed++;
			exception = ex;
		}
		
	}
	
	
	private void exportCell( ReportCell cell ) {
		
		// Cells whose computed field name is null or missing from the row template are silently
		// dropped.
		String name = ReportExport.getFieldName( cell.getReportColumn(), periodicIds );
		
		if( name != null && current.hasValue( name ) ) {
			
			Value value = cell.getValue();
			
			// Type 0 values are only replaced by a localized caption when the report asks for
			// localized captions and the cell's template field has a captions category.
			if( value.getType() == 0 ) {

				if( definition.getExportLocalizedCaptions() ) {
					String category = getCaptionsCategory( cell );
					if( category != null ) {
						value = new Value( application.getCaption( category, value.stringValue() ) );
					}
				}
				
			} else if( value.getType() == 7 ) {
				
				ValueList list = value.collectionValue();
				StringBuilder result = new StringBuilder();
				CollectionDisplay display = definition.getCollectionDisplay();
				// Separators apply only with a display mode and at least two entries; a single
				// entry, or no display mode, is appended without any prefix or separator.
				boolean isCollectionDisplay = display != null && list.size() > 1;
				String capName = "cap" + name;
				StringBuilder capResult = null;
				// A parallel caption string is built only when the template has a field named
				// "cap" plus the field name.
				if( current.hasValue( capName ) ) {
					capResult = new StringBuilder();
				}
				
				for( int i = 0; i < list.size(); i++ ) {
					
					if( isCollectionDisplay ) {
						
						// Numbered mode prefixes each entry instead of separating them, giving "1:
						// a 2: b" for entries a and b.
						if( display == CollectionDisplay.Numbered ) {
							String space = (i > 0 ? " " : "");
							String prefix = (space + (i+1) + ": ");
							result.append( prefix );
							if( capResult != null ) {
								capResult.append( prefix );
							}
						} else if( i > 0 ) {
							
							if( display == CollectionDisplay.CommaSeparated ) {
								result.append( "," );
								if( capResult != null ) {
									capResult.append( "," );
								}
							} else if( display == CollectionDisplay.SemicolonSeparated ) {
								result.append( ";" );
								if( capResult != null ) {
									capResult.append( ";" );
								}
							} else if( display == CollectionDisplay.SpaceSeparated ) {
								result.append( " " );
								if( capResult != null ) {
									capResult.append( " " );
								}
							} else if( display == CollectionDisplay.TabSeparated ) {
								result.append( "\t" );
								if( capResult != null ) {
									capResult.append( "\t" );
								}
							} else if( display == CollectionDisplay.NewLineSeparated ) {
								result.append( "\n" );
								if( capResult != null ) {
									capResult.append( "\n" );
								}
							} else {
								result.append( "," );
								if( capResult != null ) {
									capResult.append( "," );
								}
							}
							
						}
						
					}
					
					Value entry = list.get( i );
					// Type 8 entries are document links: the main field gets their encoded keys,
					// the caption field their caption.
					if( entry.getType() == 8 ) {
						result.append( entry.documentLinkValue().encodeKeys() );
						if( capResult != null ) {
							capResult.append( application.getCaption( entry.documentLinkValue(), false ) );
						}
					} else {
						result.append( entry.stringValue() );
						if( capResult != null ) {
							String caption = entry.stringValue();
							String category = getCaptionsCategory( cell );
							if( category != null ) {
								caption = application.getCaption( category, caption );
							}
							capResult.append( caption );
						}
					}
					
				}
				
				value = new Value( result.toString() );
				if( capResult != null ) {
					current.setValue( capName, capResult.toString() );
				}

			}
			
			current.setValue( name, value );
			
		}
		
	}
	
	
	/**
	 * Resolves the captions category of the template field behind a cell, or null when the cell
	 * has no template, its index is -1 or the field does not exist.
	 */
	private String getCaptionsCategory( ReportCell cell ) {

		if( cell.getTemplate() != null && cell.getIndex() != -1 ) {
			DocumentField field = cell.getTemplate().getField( cell.getIndex() );
			if( field != null ) {
				return field.getCaptionsCategory();
			}
		}
		
		return null;
		
	}

	
	@Override
	protected boolean rowWasCreated(Row row, Document doc) {
		
		// In stream mode the whole row is exported here; cells without a report column are
		// skipped.
		if( stream ) {
			
			startRowExport( doc.getClientId() );
			
			for( ReportCell cell : row ) {
				
				if( cell.getReportColumn() != null ) {
					exportCell( cell );
				}
				
			}
			
			finishRowExport();
			
			// The base Report receives false in stream mode and true otherwise.
			return false;

		} else {
			return true;
		}
		
	}
	
	
	/**
	 * File streaming is reported as supported only when rows are not exported here.
	 */
	@Override
	protected boolean supportFileStream() {
		return !stream;
	}


	@Override
	protected void printText( String text ) throws IOException {
	}

	
	@Override
	protected void printReportHeader() throws IOException {
	}

	
	@Override
	protected void printReportFooter() throws IOException {
	}


	@Override
	protected void printPageHeader(int page) throws IOException {
	}


	@Override
	protected void printPageFooter(int page) throws IOException {
	}

	
	@Override
	protected void printTableHeader(int page) throws IOException {
	}
	
	
	@Override
	protected void printTableFooter( int page ) throws IOException {
	}


	@Override
	protected void printPageBreak() throws IOException {
	}


	@Override
	protected void printPageCounter(int page) throws IOException {
	}


	@Override
	protected void printColumnHeader(int column) throws IOException {
	}


	@Override
	protected void printExtraHeader(ExtraRowCell cell) throws IOException {
	}

	
	/**
	 * In non-stream mode a row document is opened for every data line, while header lines are
	 * ignored; printLineEnd saves it, so the two must stay paired.
	 */
	@Override
	protected void printLineStart( boolean isHeader, DataRow row ) throws IOException {
		
		if( !isHeader && !stream ) {
			startRowExport( row.getClientId() );
		}
		
	}

	
	@Override
	protected void printLineEnd( boolean isHeader ) throws IOException {
		
		if( !isHeader && !stream ) {
			finishRowExport();
		}
		
	}

	
	@Override
	protected void printIndex( byte type ) throws IOException {
	}

	
	@Override
	protected void printIndex( String value ) throws IOException {
	}

	
	/**
	 * Cells are exported only in non-stream mode; the formatting arguments are ignored and 1 is
	 * returned for every cell.
	 */
	@Override
	protected int printColumn(
		ReportCell cell,
		boolean formatAsSum,
		Value rowIndexValue,
		List<Value> discriminatorValues,
        byte cellType,
        boolean isSubTotal,
        boolean isTotal ) 
			throws IOException {

		if( !stream ) {
			exportCell( cell );
		}
	
		return 1;
	
	}


	@Override
	protected void openWriter() throws IOException {
	}


	@Override
	protected void closeWriter() throws IOException {
	}


	/**
	 * Opening the document creates the export header, so a header save failure aborts the report
	 * before any row.
	 */
	@Override
	protected void openDocument() throws IOException {
		
		startExport();
		
	}


	/**
	 * Closing writes the final counts into the header saved at opening.
	 */
	@Override
	protected void closeDocument() throws IOException {
		
		finishExport();
		
	}


	@Override
	protected boolean multiPage() {
		return false;
	}


	@Override
	protected String getFileSuffix() {
		return null;
	}


	@Override
	protected String getFileHeader() {
		return null;
	}


	@Override
	protected String getFileFooter() {
		return null;
	}

	
	/**
	 * Builds a form whose fields are all disabled, showing the header document, counts, template
	 * type and table; Failed, Validity and Exception are added only when at least one row failed.
	 */
	public ReportResult createView() {
		
		String type = exportTemplate.getType();
		
		Document doc = new Document( application );
		
		doc.addValue( "Export", new Value( export ) );
		doc.setProperty( "Export", FieldProperty.AllowedDocumentType, "ExportReport.Export" );
		doc.setProperty( "Export", FieldProperty.Enabled, false );

		doc.addValue( "Amount", new Value( index ) );
		doc.setProperty( "Amount", FieldProperty.Enabled, false );

		if( failed > 0 ) {
			
			doc.addValue( "Failed", new Value( failed ) );
			doc.setProperty( "Failed", FieldProperty.Enabled, false );
			
			if( validity != null ) {
				doc.addValue( "Validity", new Value( validity.toString() ) );
				doc.setProperty( "Validity", FieldProperty.Enabled, false );
			}
			
			if( exception != null ) {
				doc.addValue( "Exception", new Value( exception.toString() ) );
				doc.setProperty( "Exception", FieldProperty.Enabled, false );
			}
			
		}
		
		doc.addValue( "Template", new Value( type ) );
		doc.setProperty( "Template", FieldProperty.Enabled, false );
		
		if( table != null ) {
			doc.addValue( "Table", new Value( table ) );
			doc.setProperty( "Table", FieldProperty.Enabled, false );
		}
		
		View view = new View( doc );
		view.setCaption( Loc.name( "Result" ) );
		
		Geometry g = new Geometry();
		view.addLabel( g, "Export" );
		g = g.next();
		view.addField( g, "Export" );
		
		g = g.newLine();
		// The label rows show the counters as plain text rather than through the document's Amount
		// and Failed fields.
		view.addLabel( g, "Exported" );
		g = g.next();
		view.addLabel( g, "" + index );

		g = g.newLine();
		view.addLabel( g, "Failed" );
		g = g.next();
		view.addLabel( g, "" + failed );
		
		g = g.newLine();
		view.addLabel( g, Loc.name( "Type" ) );
		g = g.next();
		view.addLabel( g, type );
		
		g = g.newLine();
		view.addLabel( g, Loc.name( "Table" ) );
		g = g.next();
		view.addLabel( g, table );
		
		return new ReportResult( view );
		
	}
	
	
}
