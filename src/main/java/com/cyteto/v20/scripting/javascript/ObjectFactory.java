/*
 * Factory methods that let script code build the program's domain objects without calling their
 * constructors directly: documents, values, links, queries, sortings, datastores, reports, dialogs
 * and localized strings. Most methods forward their arguments unchanged to a single constructor or
 * static call. Some methods are static and some are instance methods, so callers need an instance
 * for the latter. Two groups of byte constants give named codes that can be passed as the byte
 * parameters of newValue and newQueryExpression.
 */
package com.cyteto.v20.scripting.javascript;

import com.cyteto.v20.application.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.load.LoadManager;
import com.cyteto.v20.cache.DocumentPoolConfig;
import com.cyteto.v20.datastore.CSVDatastore;
import com.cyteto.v20.datastore.DatastoresView;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.datastore.ScriptQueryResultIterator;
import com.cyteto.v20.datastore.impl.SnapshotDatastoreConfiguration;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Expression;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.SimpleInputDialog;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.query.QueryParser;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.ReportMaker;
import com.cyteto.v20.report.definition.StandardReport;
import com.cyteto.v20.util.Classes;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.Log;
import com.cyteto.v20.util.TimePeriods;

import java.io.Reader;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

public class ObjectFactory implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Type codes. FLOAT and DOUBLE share the code 2, so code comparing a byte against these
	 * constants cannot tell them apart.
	 */
	public static final byte
	STRING = 0,
	INTEGER = 1,
	FLOAT = 2,
	DOUBLE = 2,
	BOOLEAN = 3,
	DATE = 4,
	DATETIME = 5,
	TIME = 6,
	COLLECTION = 7,
	DOCUMENT_LINK = 8;

	/**
	 * Operator codes for the queryType byte of newQueryExpression. For example,
	 * newQueryExpression("name", STARTS_WITH, v) passes 6.
	 */
	public static final byte
	EQUAL = 0,
	NOT_EQUAL = 1,
	LESS = 2,
	LESS_OR_EQUAL = 3,
	GREATER = 4,
	GREATER_OR_EQUAL = 5,
	STARTS_WITH = 6,
	ENDS_WITH = 7,
	CONTAINS = 8,
	CONTAINS_ONE = 9;

	/**
	 * Built once when the class loads and shared by every instance; classes(String) instead builds
	 * a new Classes on each call.
	 */
	public static Classes v20 = new Classes ( "com.cyteto.v20" );

	protected static QueryParser queryParser;

	public static Document newDocument ( Application myApp ) {
		return new Document ( myApp );
	}

	public static Value newValue ( byte myType ) {
		return new Value ( myType );
	}

	public static Value newValue ( String myString ) {
		return new Value ( myString );
	}

	public static Value newValue ( DateTime myDate ) {
		return new Value ( myDate );
	}

	/**
	 * Calls the same constructor as newValue(String). The distinct name gives callers an entry
	 * point that does not depend on which overload is chosen for a String argument.
	 */
	public static Value newValueFromString ( String myString ) {
		return new Value ( myString );
	}

	public static Value newValue ( DocumentLink myDocumentLink ) {
		return new Value ( myDocumentLink );
	}

	public static Value newValue ( ValueList myCollection ) {
		return new Value ( myCollection );
	}

	public static Value newValue ( double doub ) {

		return new Value ( doub );
	}

	public static Value newValue ( String myString, byte myType ) {
		return new Value ( myString, myType );
	}

	public static DocumentLink newDocumentLink ( Document myDocument
		) {
		return new DocumentLink ( myDocument );
	}

	public static DocumentLink newDocumentLink ( String myDocumentLinkString
		) throws Exception {
		return new DocumentLink ( myDocumentLinkString );
	}

	/**
	 * myServerName is accepted but not passed on; the link is built from the datastore, type and
	 * key only. The Value[] overload below does pass the server name.
	 */
	public static DocumentLink newDocumentLink ( String myServerName, String myDatastoreName, String myTypeName, Value myKey ) throws Exception {
		return new DocumentLink ( myDatastoreName, myTypeName, myKey );
	}

	public static DocumentLink newDocumentLink ( String myServerName, String myDatastoreName, String myTypeName, Value[] myKeys ) throws Exception {
		return new DocumentLink ( myServerName, myDatastoreName, myTypeName, myKeys );

	}

	public static ValueList newCollection ( Application myApp ) {
		return new ValueList ( myApp );
	}

	public static Query newQuery ( Document parsedQuery ) {
		return new Query ( parsedQuery );
	}

	public static Query newQuery() {
		return new Query();
	}

	public static QueryExpression newQueryExpression ( String fieldName, byte queryType, Value value ) {
		return new QueryExpression ( fieldName, queryType, value );
	}

	public static QueryExpression newQueryExpression ( boolean conditionIsAnd,
		QueryExpression[] conditions ) {
		return new QueryExpression ( conditionIsAnd, conditions );
	}

	/**
	 * myApp is ignored by both Sorting overloads; it only keeps the signatures alike.
	 */
	public static Sorting newSorting ( Application myApp ) {
		return new Sorting ();
	}

	public static Sorting newSorting ( Application myApp, boolean case_sensitive, boolean descriptive ) {
		return new Sorting ( case_sensitive, descriptive );
	}

	public static DatastoresView newDatastoresView ( Application myApp ) {
		return new DatastoresView ( myApp );
	}

	public DateTime now() {
		return new DateTime();
	}

	public DateTime newDateTime ( String s ) throws Exception {
		return new DateTime ( s );
	}

	public DateTime newDateTime ( DateTime dateTime ) {
		return new DateTime ( dateTime );
	}


	/**
	 * Access control is switched off on the caller's link before the lookup and is not restored,
	 * so the link stays in that state after this returns. Any exception from getDocument, not just
	 * a missing document, makes the result false.
	 */
	public boolean documentExists ( Application application, DocumentLink documentLink ) {
		documentLink.setAccessControl ( false );
		try {
			application.getDocument ( documentLink );
			return true;
		} catch ( Exception e ) {
			return false;
		}
	}

	public static QueryExpression[] createQueryExpressionArray ( int length ) {
		return new QueryExpression[length];
	}

	public static TimePeriods getTimePeriods ( String pattern ) {
		return TimePeriods.parse ( pattern );
	}

	public static String[] createStringArray ( int length ) {
		return new String[length];
	}

	public CollectionDocument newCollectionDocument ( Application application ) {
		return new CollectionDocument ( application, "" );
	}

	public Vector newVector() {
		return new Vector();
	}

	public QueryParser queryParser ( Reader reader ) {
		return new QueryParser ( reader );
	}

	public ScriptActionListener newScriptActionListener ( Application application, String code ) {
		return new ScriptActionListener ( application, code );
	}

	public Action newAction ( String key, String caption, String code, boolean visible,
		boolean enabled, String enabledPermission, String disabledPermission,
		String visiblePermission, String invisiblePermission,
		String enabledImage, String disabledImage ) {
		// The caption becomes the key of a LocalizedString with a null category. The trailing byte
		// argument is the same for every Action built here.
		return new Action (
			key,
			new LocalizedString ( null, caption ),
			code,
			visible,
			enabled,
			enabledPermission,
			disabledPermission,
			visiblePermission,
			invisiblePermission,
			enabledImage,
			disabledImage,
			(byte) 5
		);
	}

	public CSVDatastore newCSVDatastore ( String name, Application application, String path,
		String stringDelimeter, String itemSeperator, boolean headerLine,
		boolean encoded, boolean stringForced, boolean encodedHeaderLine, ValueList replacementList ) {
		// Delegates to the full overload with createMostLikelyClasses set to true.
		return newCSVDatastore (
			name,
			application,
			path,
			stringDelimeter,
			itemSeperator,
			headerLine,
			encoded, stringForced, encodedHeaderLine, replacementList,
			true
		);
	}

	public CSVDatastore newCSVDatastore ( String name, Application application, String filename,
		String stringDelimiter, String itemSeparator, boolean headerLine, boolean encoded,
		boolean stringForced, boolean encodedHeaderLine, ValueList replacements, boolean createMostLikelyClasses ) {

		// Each argument is copied into its own configuration setter, one per parameter. The
		// configuration name is the datastore name.
		SnapshotDatastoreConfiguration config = new SnapshotDatastoreConfiguration ( name );
		config.setPath ( filename );
		config.setStringDelimiter ( stringDelimiter );
		config.setItemSeparator ( itemSeparator );
		config.setHeaderLine ( headerLine );
		config.setEncoded ( encoded );
		config.setStringForced ( stringForced );
		config.setEncodedHeaderLine ( encodedHeaderLine );
		config.setReplacements ( replacements );
		config.setCreateMostLikely ( createMostLikelyClasses );
		// Uses the process-wide pool configuration rather than one chosen by the caller.
		DocumentPoolConfig poolConfig = DocumentPoolConfig.getInstance();

		return new CSVDatastore ( application, config, poolConfig );
	}

	public ScriptQueryResultIterator newScriptQueryResultIterator ( Application application, boolean accessControl, String script ) {
		return new ScriptQueryResultIterator ( application, accessControl, script );
	}

	public ScriptQueryResultIterator newScriptQueryResultIterator ( Application application, Query query, String script ) {
		return new ScriptQueryResultIterator ( application, query, script );
	}

	public Server getServer() {
		return Server.getServer();
	}

	public ReportMaker newReportMaker ( CollectionDocument data ) {
		return new ReportMaker ( data );
	}

	public ReportMaker newReportMaker ( Document data ) {
		// A single document is wrapped in a CollectionDocument so both overloads end up in the
		// same ReportMaker constructor.
		return newReportMaker ( new CollectionDocument ( data ) );
	}

	public Expression parseExpression ( String program ) throws ParseException {
		return Expression.parse ( program );
	}

	public SimpleInputDialog newSimpleInputDialog ( String caption, Document initialData,
		ExtendedActionListener onOk ) {
		return new SimpleInputDialog ( caption, initialData, onOk );
	}

	public SimpleInputDialog newSimpleInputDialog ( String caption, Document initialData,
		Log log, ExtendedActionListener onOk ) {
		// The fifth constructor argument is always null from this factory, here and in
		// newSimpleInputDialog2.
		return new SimpleInputDialog ( caption, initialData, log, onOk, null );
	}

	public SimpleInputDialog newSimpleInputDialog2 ( String caption, Document initialData,
		Log log, ExtendedActionListener onOk, String windowTitle, boolean showButtonsAbove ) {
		return new SimpleInputDialog ( caption, initialData, log, onOk, null, windowTitle, showButtonsAbove );
	}

	/**
	 * Static, so scripts can list files without an instance; matching is done entirely by
	 * FileUtils.dir.
	 */
	public static String[] dir ( String filePattern, boolean caseSensitive ) {
		return FileUtils.dir ( filePattern, caseSensitive );
	}

	public Classes classes() {
		// Same as classes(String) with null imports.
		return classes ( null );
	}

	public Classes classes ( String imports ) {
		return new Classes ( imports );
	}

	/**
	 * Returns a thread that is not started; the caller must call start(). Once running, its loop
	 * has no exit condition.
	 */
	public Thread newLoad() {
		return new Thread() {
			public void run() {
				// Keys are the strings "0" to "999", so the table never holds more than 1000
				// entries; each put overwrites an older one.
				Hashtable h = new Hashtable();
				long i = 0;
				while ( true ) {
					h.put ( "" + ( i % 1000L ), this );
					// Tested before the increment, so a dot is printed at i = 0, 100000, 200000
					// and so on.
					if ( ( i % 100000 ) == 0 )
						System.out.print ( "." );
					i++;
					// Tested after the increment, so the thread pauses 10 ms after every 10000
					// passes, for example when i reaches 10000.
					if ( ( i % 10000 ) == 0 ) {
						try {
							// An interrupt during sleep is swallowed, so interrupting the thread
							// does not stop the loop.
							sleep ( 10 );
						} catch ( Exception e ) {
						}
					}
					// Called on every pass through LoadManager.instance, not on the static
					// loadManager field of this class.
					LoadManager.instance.trackMemory();
				}
			}
		};
	}

	/**
	 * Created once when the class loads and shared by all instances.
	 */
	public static LoadManager loadManager = new LoadManager();

	public LocalizedString newLocalizedString ( String category, String key ) {
		return new LocalizedString ( category, key );
	}

	public LocalizedString newLocalizedString ( String category, String key, String parameter1 ) {
		return new LocalizedString ( category, key, parameter1 );
	}

	public LocalizedString newLocalizedString ( String category, String key, String parameter1, String parameter2 ) {
		return new LocalizedString ( category, key, parameter1, parameter2 );
	}

	public LocalizedString newLocalizedString ( String category, String key, String parameter1, String parameter2, String parameter3 ) {
		return new LocalizedString ( category, key, parameter1, parameter2, parameter3 );
	}

	/**
	 * Use this overload when there are more than three parameters.
	 */
	public LocalizedString newLocalizedString ( String category, String key, String[] parameters ) {
		return new LocalizedString ( category, key, parameters );
	}

	public ReportDefinition newReportDefinition ( Application app, String reportSetupName,
		DocumentTemplate reportTemplate ) {
		// The returned definition is a StandardReport built from the named setup and the template.
		return new StandardReport ( app, reportSetupName, reportTemplate );
	}

	/**
	 * The Application argument is passed in the translator position of the ReportDefinition
	 * constructor.
	 */
	public ReportDefinition newReportDefinition ( String reportSetupName, Application translator ) {
		return new ReportDefinition ( reportSetupName, translator );
	}
}
