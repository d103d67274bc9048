package com.cyteto.v20.report.simple;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.BsmRuntimeException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.base.DocumentList;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.SessionTemplates;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;
import com.cyteto.v20.document.util.UnsupportedValueTypeException;
import com.cyteto.v20.document.util.ValueUtils;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.locale.AppFreeTranslator;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.SimpleTranslator;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.DefaultReport;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.ReportExecutionContext;
import com.cyteto.v20.report.ReportMaker;
import com.cyteto.v20.report.definition.StandardReport;
import com.cyteto.v20.report.selection.ReportResult;
import com.cyteto.v20.util.Fileset;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

/**
 * this is a report. you can supply it with a list of business objects or of
 * values, and select a report template. finally, the report is created
 */
public class SimpleReport {
	/**
	 * Holds one field per column. Its type is the unique report name, and its field order is the
	 * order that addValues(Object...) fills.
	 */
	private Document templateDocument;

	/**
	 * Built lazily from templateDocument by start(). Once set, addColumn refuses new columns,
	 * because every row is created from this template.
	 */
	private DocumentTemplate template;

	/**
	 * The row being filled. It is null between rows, and the property and colour setters do
	 * nothing while it is null.
	 */
	private Document rowDocument;

	/**
	 * Finished rows, in the order finishRow added them.
	 */
	private DocumentList rows = new DocumentList();

	/**
	 * Built on first use by getReportDefinition unless setReportDefinition supplied one first.
	 */
	private ReportDefinition reportDefinition;

	private AppFreeTranslator translator;
	
	/**
	 * Taken from the last created report; null until a report has been created.
	 */
	private File chameleonZipFile;

	/**
	 * create a simple report
	 * 
	 * @param uniqueName        unique report name, to identify the columns
	 * @param appFreeTranslator used to create user readable cells
	 */
	public SimpleReport( String uniqueName, AppFreeTranslator appFreeTranslator ) {
		// Created without an application; link() attaches the application to the rows only when a
		// report is created with one.
		templateDocument = new Document( (Application) null );
		templateDocument.setType( uniqueName );
		this.translator = appFreeTranslator;
	}

	/**
	 * create a simple report
	 * 
	 * @param uniqueName unique report name, to identify the columns
	 * @param app        application where the section is shown
	 */
	public SimpleReport( String uniqueName, Application app ) {
		this( uniqueName, new SimpleTranslator( app ) );
	}

	/**
	 * check whether the column with a given name exists
	 * 
	 * @param name column name (locale free)
	 * @return yes if it exists
	 */
	public boolean hasColumn( String name ) {
		return templateDocument.hasValue( name );
	}

	/**
	 * add a new column. should be done BEFORE any row is added!
	 * 
	 * @param name column name locale free
	 * @param type column type
	 * 
	 * @return the field which describes the column
	 */
	public DocumentField addColumn( String name, byte type ) {
		// Rows are created from the template, so the column set must be fixed before the first row
		// or report call.
		if (template != null) {
			throw new BsmRuntimeException( Loc.system( "Cannot add columns when report has already started." ) );
		}

		templateDocument.addValue( name, type );

		return templateDocument.getField( name );
	}

	/**
	 * add a new column. should be done BEFORE any row is added!
	 * 
	 * @param name    column name locale free
	 * @param type    column type
	 * @param caption caption for the column
	 * 
	 * @return the field which describes the column
	 */
	public DocumentField addColumn( String name, byte type, String caption ) {
		addColumn( name, type );
		// The caption is stored as the "Caption" property of the column field.
		templateDocument.setProperty( name, "Caption", caption );
		return templateDocument.getField( name );
	}

	/**
	 * add a new cell to the current row.
	 * 
	 * @param name  column name
	 * @param value cell value.
	 */
	public void addValue( String name, Object value ) {
		// Order matters: the template must exist before startRow can create a row from it. The
		// first value opens a new row, and later values fill the same row until finishRow.
		start();
		startRow();
		try {

			// A null becomes an empty value of the column's declared type, so the cell keeps the
			// column type.
			if (value == null) {
				rowDocument.set( name, new Value( templateDocument.getType( name ) ) );
			}
			else if (value instanceof LocalizeableObject) {
				// Localizable objects are turned into text with the report translator when they
				// are added, not when the report is built.
				rowDocument.set( name, ((LocalizeableObject) value).toString( translator ) );
			}
			else {
				rowDocument.set( name, ValueUtils.fromObject( value ) );
			}
		}
		catch (UnsupportedValueTypeException ex) {
			// value is never null here, since the null branch does not convert.
			throw new BsmRuntimeException( ex, Loc.system( "Cannot create Value from object of type " + value.getClass()
					.getSimpleName() ) );
		}
	}

	/**
	 * set a cell property of the current row
	 *
	 * @param field    field name
	 * @param property the name of the property
	 * @param value    the value of the property
	 */

	public void setProperty( String field, String property, Value value ) {
		// Properties only reach an open row: after an addValue and before finishRow. addValues and
		// addRow finish the row themselves, so a property set after them is dropped.
		if (rowDocument != null) {
			rowDocument.setProperty( field, property, value );
		}

	}

	/**
	 * set the background color of the current row
	 *
	 * @param hexColor fex web color: "#FF0000"
	 * @param names    optional list of field names. if empty: apply to all
	 */
	public void setBackgroundColor( String hexColor, String... names ) {
		if (rowDocument != null) {
			// A null or empty names list means every field of the current row.
			if (names == null || names.length == 0) {
				for (String field : rowDocument.getFieldNames()) {
					rowDocument.setProperty( field, "BackgroundColor", new Value( hexColor ) );
				}
			}
			else {
				for (String field : names) {
					rowDocument.setProperty( field, "BackgroundColor", new Value( hexColor ) );
				}
			}

		}
	}

	/**
	 * set the forground color of the current row
	 *
	 * @param hexColor fex web color: "#FF0000"
	 * @param names    optional list of field names. if empty: apply to all
	 */
	public void setForegroundColor( String hexColor, String... names ) {
		if (rowDocument != null) {
			if (names == null || names.length == 0) {
				for (String field : rowDocument.getFieldNames()) {
					rowDocument.setProperty( field, "ForegroundColor", new Value( hexColor ) );
				}
			}
			else {
				for (String field : names) {
					rowDocument.setProperty( field, "ForegroundColor", new Value( hexColor ) );
				}
			}

		}
	}

	/**
	 * set bold for a field. if no field name is supplied, all fields on the current
	 * row are set to bold
	 *
	 * @param names list of column names. if empty: apply to all fields
	 */

	public void setBold( String... names ) {
		if (rowDocument != null) {
			if (names == null || names.length == 0) {
				for (String field : rowDocument.getFieldNames()) {
					rowDocument.setProperty( field, "Bold", new Value( true ) );
				}
			}
			else {
				for (String field : names) {
					rowDocument.setProperty( field, "Bold", new Value( true ) );
				}
			}

		}
	}

	/**
	 * add values to current row
	 * 
	 * @param values map column names (locale free) to values
	 */
	public void addValues( Map<String, Object> values ) {
		// Each call yields exactly one row. An empty map opens no row, so no row is added.
		for (final Map.Entry<String, Object> entry : values.entrySet()) {
			addValue( entry.getKey(), entry.getValue() );
		}
		finishRow();
	}

	/**
	 * add values to current row. values must be supplied in the order as they are
	 * added to the report
	 * 
	 * @param values the numerous objects to add
	 */
	public void addValues( Object... values ) {
		// Position i fills the i-th column added. An empty array adds no row.
		for (int i = 0; i < values.length; i++) {
			addValue( templateDocument.getName( i ), values[ i ] );
		}
		finishRow();
	}

	private void startRow() {
		if (rowDocument == null) {
			// The datastore matches the "Temp" datastore of the template built in start().
			rowDocument = template.createQuietly( null, null, null );
			rowDocument.setDatastore( "Temp" );
		}
	}

	private void start() {
		if (template == null) {
			template = new DocumentBasedTemplate( templateDocument, "Temp", false );
		}
	}

	/**
	 * finish current row. value cells are created in the current. this method is
	 * called automatically when the table is finished and before each by value
	 * addRow.
	 */
	public void finishRow() {
		// Does nothing when no row is open, so repeated calls never add a row twice.
		if (rowDocument != null) {
			rows.add( rowDocument );
			rowDocument = null;
		}
	}

	/**
	 * finish the report. this method is called automatically before the report is
	 * created
	 */
	private void finish() {
		// The template is created even for a report without rows, and an open last row is closed
		// so it is not lost.
		start();
		finishRow();
	}

	/**
	 * add an empty row, which contains nothing but exists
	 */
	public void addEmptyRow() {
		// Adds a row whose cells were never set.
		start();
		startRow();
		finishRow();
	}

	/**
	 * create report
	 * 
	 * @param app          application
	 * @param outputFormat report's output format
	 * @throws ApplicationException
	 * @throws ParseException
	 * @throws IOException
	 */
	public ReportResult createReport( final Application app, final OutputFormat outputFormat ) throws ApplicationException, ParseException, IOException {
		// finish must come before link, because link only attaches rows already moved into rows.
		finish();
		link( app );
		ReportResult reportResult = ReportMaker.createReportResultWithoutApplication( app, getReportDefinition(), rows,
				outputFormat, null );

		chameleonZipFile = reportResult.getChameleonZipFile();

		return reportResult;
	}
	
	/**
	 * create report (but without any application data structures such as templates and hidden parameters)
	 * @param outputFormat
	 * @param downloadDirectories
	 * @param reportExecutionContext
	 * @throws ApplicationException
	 * @throws ParseException
	 * @throws IOException
	 */
	public Fileset createReport( final OutputFormat outputFormat, String[] downloadDirectories, ReportExecutionContext reportExecutionContext ) throws ApplicationException, ParseException, IOException {
		// No link here: the template is not registered with any session and the rows keep no
		// application.
		finish();
		Fileset fileset = 
			ReportMaker.createReportResultWithoutApplication( getReportDefinition(), rows,
					outputFormat, downloadDirectories, reportExecutionContext );
		Report report = fileset.getReport();
		// The fileset may carry no report; the zip file is then reset to null.
		chameleonZipFile = report == null ? null : report.getChameleonZipFile();
		return fileset;
	}

	/**
	 * create report
	 * 
	 * @param app          application
	 * @param outputFormat report's output format
	 * @return the report
	 * @throws ParseException
	 */
	public Report getReport( final Application app, final OutputFormat outputFormat ) throws ParseException {
		// finish is not called here, so a row still open is not part of the report.
		link( app );
		return Report.createReport( app, getReportDefinition(), rows, outputFormat, null );
	}

	/**
	 * create report
	 * 
	 * @param app          application
	 * @param outputFormat report's output format
	 * @return first output file
	 * @throws ParseException
	 * @throws IOException
	 * @throws ApplicationException
	 */
	public File getFile( final Application app, final OutputFormat outputFormat ) throws ApplicationException, ParseException, IOException {
		ReportResult reportResult = createReport( app, outputFormat );
		chameleonZipFile = reportResult.getChameleonZipFile();
		Fileset files = reportResult.getFiles();
		// Returns null when the report produced no files.
		if (files != null && files.size() > 0) {
			return files.get( 0 );
		}
		else {
			return null;
		}

	}

	/**
	 * create report
	 * 
	 * @param app          application
	 * @param outputFormat report's output format
	 * @return a view which displays the report
	 * @throws ParseException
	 * @throws IOException
	 * @throws ApplicationException
	 */
	public View getView( final Application app, final OutputFormat outputFormat ) throws ApplicationException, ParseException, IOException {
		ReportResult reportResult = createReport( app, outputFormat );
		chameleonZipFile = reportResult.getChameleonZipFile();
		return reportResult.getView();
	}

	/**
	 * get the report definition (the template describes the columns that are in the
	 * report
	 * 
	 * @return the definition
	 */
	public ReportDefinition getReportDefinition() {
		// A definition set through setReportDefinition takes precedence. The default one is built
		// once and then reused.
		if (reportDefinition == null) {
			start();
			reportDefinition = new StandardReport( templateDocument.getType(), template, DefaultReport.FULL,
					translator, "0", 0.0 );
		}
		return reportDefinition;
	}

	/**
	 * set a customized report definition. use this method if a customized report
	 * definition is needed
	 * 
	 * @param reportDefinition the definition
	 */
	public void setReportDefinition( ReportDefinition reportDefinition ) {
		this.reportDefinition = reportDefinition;
	}

	/**
	 * show report in separate view (also do first export to view)
	 * 
	 * @param app          application
	 * @param outputFormat report's output format
	 */
	public void showReport( final Application app, OutputFormat outputFormat ) {
		try {
			// Errors are shown in the application instead of being thrown.
			ReportResult result = createReport( app, outputFormat );
			app.show( result.getView() );

		}
		catch (IOException | ApplicationException | ParseException e) {
			app.show( e );
		}

	}

	private void showAs( OutputFormat outputFormat, View view ) throws ApplicationException, ParseException, IOException {
		SimpleReport simpleReport = (SimpleReport) view.getData();
		ReportResult xls = simpleReport.createReport( view.getApplication(), outputFormat );
		View xlsView = xls.getView();
		xlsView.setRef( new Gui5Ref( "" + view.getRef() + "_" + outputFormat.toString().toUpperCase() ) );
		view.getApplication().show( xlsView );
	}

	public void addRows( Iterable<Document> rows ) {
		for (Document row : rows) {
			addRow( row );
		}
	}

	/**
	 * this will ignore the type of the document (but use the values of the
	 * supplied document insange)
	 * 
	 * @param row
	 */
	public void addRow( Document row ) {
		// Values are read by column name, so the document's own type and any extra fields are
		// ignored.
		for (String name : templateDocument.getFieldNames()) {
			addValue( name, row.getValue( name ) );
		}
		finishRow();
	}

	/**
	 * add all columns from the supplied template.
	 *
	 * @param template template from which the columns (or rather fields) are taken
	 */
	public void addColumns( DocumentTemplate template ) {
		Iterator<DocumentField> iter = template.iterator();
		while (iter.hasNext()) {
			DocumentField field = iter.next();
			// Only visible fields become columns. addColumn throws once the report has started.
			if (field.isVisible()) {
				String name = field.getName();
				addColumn( name, field.getType() );

				if (field.getPropertiesMap() != null) {
					// The template field's properties are copied onto the new column.
					if (templateDocument.hasValue( name )) {
						for (Map.Entry<String, Value> entry : field.getPropertiesMap().entrySet()) {
							templateDocument.setProperty( name, entry.getKey(), entry.getValue() );
						}
					}
				}
			}
		}
	}

	/**
	 * Counts finished rows only; an open row is not counted.
	 */
	public boolean isEmpty() {
		return rows.isEmpty();
	}

	private void link( Application app ) {
		// Rows can only exist once the template exists, so nothing is linked before that. The
		// template is registered under its own datastore.
		if (template != null) {
			SessionTemplates.getInstance( app ).addTemplate( template.getDatastore(), template );
			for (Document row : rows) {
				row.setApplication( app );
			}
		}
	}

	/**
	 * get the file referenced for example by image() expressions
	 */
	public File getChameleonZipFile() {
		// Null until createReport, getFile or getView has run.
		return chameleonZipFile;
	}

}
