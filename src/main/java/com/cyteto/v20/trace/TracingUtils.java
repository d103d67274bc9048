/*
 * Moves trace data from live tracing into an embedded H2 database and helps the user analyze it
 * there. traceOn starts Tracing, opens a session and a "TRACEON" transaction, and stores both on
 * the application. traceOff ends them in reverse order, stops Tracing, and asks whether to import
 * the resulting file or only download it. traceAnalyze instead uploads a trace file and imports
 * the first file received. importTraceFileToH2 rebuilds five linked tables: Session, Transaction,
 * Computation, Datastore and Sql. Each trace line is inserted into the first table whose parser
 * accepts it. After a successful import the user may start the H2 server, and a help page then
 * shows the connection data, a schema download and a drill-down link.
 */
package com.cyteto.v20.trace;

import com.cyteto.v20.BSM;
import com.cyteto.v20.ajax.drill.DrillData;
import com.cyteto.v20.ajax.drill.DrillManager;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.gui.dialog.AnswerListener;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.H2Utils;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.file.UploadListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;

/**
 * 
 * Dient zum Hoch- und Runterladen der Trace-Daten vom User-Rechner auf den Server und vice-versa
 * 
 *
 */
public class TracingUtils {

	
	/**
	 * Serves as both the database name and the login. Together with DB_BASE_DIR it forms the JDBC
	 * URL shown to the user.
	 */
	private static final String DB_NAME = "trace";
	
	private static final String DB_LOGIN = DB_NAME;
	
	/**
	 * Passed to H2Utils.connect and repeated in both user messages that show the connection data.
	 */
	private static final String DB_PASSWORD = "";
	
	/**
	 * Base directory of the trace database, resolved through Fullname, and reused when starting
	 * the H2 server.
	 */
	private static final File DB_BASE_DIR = new File( Fullname.fullname( "logs/traces/h2" ) );
	
	/**
	 * Turns a trace start value into text for the Start TIMESTAMP column. The same value is also
	 * written unformatted to StartTimestamp.
	 */
	private static DateFormat timestampFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss.SSS" );

	
	
    /**
     * Importiert die Tracedatei in die übergebene Datenbank
     * 
     * @param tracefile
     * @param connection
     * @throws IOException
     */
    public static void importTraceFileToH2( File tracefile, Connection connection )
   
            throws IOException, SQLException {

        // H2 2 accepts the UNSIGNED columns of the tables only in the MySQL mode.
        connection.createStatement().execute( "SET MODE MySQL" );

        // Alte Tables löschen, wenn sie noch existieren

        connection.createStatement().execute( "DROP TABLE Session IF EXISTS" );
        // Each import first discards the tables left by a previous import, so these tables only
        // ever contain the most recent trace file.
        connection.createStatement().execute( "DROP TABLE Transaction IF EXISTS" );
        connection.createStatement().execute( "DROP TABLE Computation IF EXISTS" );
        connection.createStatement().execute( "DROP TABLE Datastore IF EXISTS" );
        connection.createStatement().execute( "DROP TABLE Sql IF EXISTS" );

        // Tables neu anlegen

        connection.createStatement().execute( createSessionTable() );
        // Must follow the drops, because creating a table that still exists would fail and abort
        // the import.
        connection.createStatement().execute( createTransactionTable() );
        connection.createStatement().execute( createComputationTable() );
        connection.createStatement().execute( createDatastoreTable() );
        connection.createStatement().execute( createSqlTable() );

        // Die Tracedatei importieren

        SessionTrace     sessionParser     = new SessionTrace();
        // One parser of each kind is reused for every line. A null result from parse means the
        // line is not of that kind.
        TransactionTrace transactionParser = new TransactionTrace();
        ComputationTrace computationParser = new ComputationTrace();
        DatastoreTrace   datastoreParser   = new DatastoreTrace();
        SqlTrace         sqlParser         = new SqlTrace();

        // FileReader reads with the platform default character set.
        BufferedReader in = new BufferedReader( new FileReader( tracefile ) );

        // Every line is tried against Session, Transaction, Computation, Datastore and Sql, in
        // that order, and the first parser that accepts it wins. A line no parser accepts is
        // skipped without error.
        for ( String line = in.readLine(); line != null; line = in.readLine() ) {

        	// Versuchen wir mal den Satz als Session zu parsen
        	
            SessionTrace session = ( SessionTrace ) sessionParser.parse( line );
            
            if ( session != null ) {

                // Numeric fields are written as bare literals, and text fields are passed through
                // clean and wrapped in single quotes. The column list names each column
                // explicitly, so its order may differ from the CREATE TABLE order.
                String statement = "INSERT INTO Session ( " +
                		
                            "Id, " +
                            "StartTimestamp, " +
                            "Start, " +
                            "Duration, " +
                            "TransactionTime, " +
                            "TransactionCount, " +
                            "ComputationTime, " +
                            "ComputationCount, " +
                            "DatastoreTime, " +
                            "DatastoreCount, " +
                            "SqlTime, " +
                            "SqlCount, " +
                            "ClientId, " +
                            "UserId" +

                        " ) VALUES ( " +
                            session.id + ", " +
                            session.start + ", '" +
                            timestampFormat.format( session.start ) + "', " +
                            session.duration + ", " +
                            session.transactionTime + ", " +
                            session.transactionCount + ", " +
                            session.computationTime + ", " +
                            session.computationCount + ", " +
                            session.datastoreTime + ", " +
                            session.datastoreCount + ", " +
                            session.sqlTime + ", " +
                            session.sqlCount + ", " +
                            "'" + clean( session.clientId ) + "', " +
                            session.userId +
                        ")";

                // Id is the primary key, so a repeated session id throws an SQLException that ends
                // the whole import.
                connection.createStatement().execute( statement );
                
        	}
            else {
            	
            	// Session nicht passend - Versuchen wir mal den Satz als Transaction zu parsen
            	
                TransactionTrace transaction = ( TransactionTrace ) transactionParser.parse( line );

                if ( transaction != null ) {

                    // SessionId links each transaction to its Session row by that row's Id.
                    String statement = "INSERT INTO Transaction ( " +
            		
                        "Id, " +
                        "SessionId, " +
                        "StartTimestamp, " +
                        "Start, " +
                        "Duration, " +
                        "ComputationTime, " +
                        "ComputationCount, " +
                        "DatastoreTime, " +
                        "DatastoreCount, " +
                        "SqlTime, " +
                        "SqlCount, " +
                        "Action, " +
                        "DetailInfo" +

                        " ) VALUES ( " +
                            transaction.id + ", " +
                            transaction.sessionId + ", " +
                            transaction.start + ", '" +
                            timestampFormat.format( transaction.start ) + "', " +
                            transaction.duration + ", " +
                            transaction.computationTime + ", " +
                            transaction.computationCount + ", " +
                            transaction.datastoreTime + ", " +
                            transaction.datastoreCount + ", " +
                            transaction.sqlTime + ", " +
                            transaction.sqlCount + ", " +
                            "'" + clean( transaction.action ) + "', " +
                            "'" + clean( transaction.detailInfo ) +
                        "' )";

                    // If this insert fails, the rows already inserted stay in place and no later
                    // lines are read.
                    connection.createStatement().execute( statement );
                    
            	}
                else {

                	// Transaction nicht passend - Versuchen wir mal den Satz als Computation zu parsen
                	
                    ComputationTrace computation = ( ComputationTrace ) computationParser.parse( line );

                    if ( computation != null ) {

                        // TransactionId links a computation to its parent transaction, and the
                        // stack trace goes into the wide StackTrace column.
                        String statement = "INSERT INTO Computation ( " +
                		
                            "Id, " +
                            "TransactionId, " +
                            "StartTimestamp, " +
                            "Start, " +
                            "Duration, " +
                            "DatastoreTime, " +
                            "DatastoreCount, " +
                            "SqlTime, " +
                            "SqlCount, " +
                            "Action, " +
                            "DetailInfo, " +
                            "StackTrace" +

                            " ) VALUES ( " +
                                computation.id + ", " +
                                computation.transactionId + ", " +
                                computation.start + ", '" +
                                timestampFormat.format( computation.start ) + "', " +
                                computation.duration + ", " +
                                computation.datastoreTime + ", " +
                                computation.datastoreCount + ", " +
                                computation.sqlTime + ", " +
                                computation.sqlCount + ", " +
                                "'" + clean( computation.action ) + "', " +
                                "'" + clean( computation.detailInfo ) + "', " +
                                "'" + clean( computation.stackTrace ) +
                            "' )";

                        // Like the other inserts, this runs as an individual statement, with no
                        // enclosing transaction in this method.
                        connection.createStatement().execute( statement );

                	}
                    else {

                    	// Computation nicht passend: Vielleicht ist das ein Datastore?
                    	
                        DatastoreTrace datastore = ( DatastoreTrace ) datastoreParser.parse( line );

                        if ( datastore != null ) {

                            // ComputationId links each datastore access to its parent Computation
                            // row by that row's Id.
                            String statement = "INSERT INTO Datastore ( " +
                        		
                                "Id, " +
                                "ComputationId, " +
                                "StartTimestamp, " +
                                "Start, " +
                                "Duration, " +
                                "SqlTime, " +
                                "SqlCount, " +
                                "Action, " +
                                "DetailInfo, " +
                                "StackTrace" +

                                " ) VALUES ( " +
                                    datastore.id + ", " +
                                    datastore.computationId + ", " +
                                    datastore.start + ", '" +
                                    timestampFormat.format( datastore.start ) + "', " +
                                    datastore.duration + ", " +
                                    datastore.sqlTime + ", " +
                                    datastore.sqlCount + ", " +
                                    "'" + clean( datastore.action ) + "', " +
                                    "'" + clean( datastore.detailInfo ) + "', " +
                                    "'" + clean( datastore.stackTrace ) +
                                "' )";

                            // A datastore row carries the same three text fields as a computation,
                            // so each of them is passed through clean before quoting.
                            connection.createStatement().execute( statement );
                            
                    	}
                        else {
                        	
                        	// Vielleicht ist das ein SQL ???
                        	
                        	SqlTrace sql = ( SqlTrace ) sqlParser.parse( line );
                        	
                        	// This is the last parser tried, so a line that does not parse here is
                        	// dropped.
                        	if ( sql != null ) {

                        	    // DatastoreId links each SQL record to its Datastore row. The
                        	    // table has no count or stack columns.
                        	    String statement = "INSERT INTO Sql ( " +
                        		
                        	        "Id, " +
                        	        "DatastoreId, " +
                        	        "StartTimestamp, " +
                        	        "Start, " +
                        	        "Duration, " +
                        	        "Action, " +
                        	        "DetailInfo" +
 
                        	        " ) VALUES ( " +
                        	            sql.id + ", " +
                        	            sql.datastoreId + ", " +
                        	            sql.start + ", '" +
                        	            timestampFormat.format( sql.start ) + "', " +
                        	            sql.duration + ", " +
                        	            "'" + clean( sql.action ) + "', " +
                        	            "'" + clean( sql.detailInfo ) +
                        	        "' )";
                        	    
                        	    connection.createStatement().execute( statement );
                        		
                        	}
                    	}
                	}
            	}
        	}
    	}
        
        // The reader is closed only after every line has been processed.
        in.close();
	}
	
	
	/**
	 * Prepares text for embedding between single quotes. Null becomes "", so the literal is ''.
	 * Each '\n' becomes a space and each single quote becomes a double quote, for example
	 * "it's\nok" becomes "it"s ok". Carriage returns are left unchanged.
	 */
	private static String clean( String detailInfo ) {

	    if ( detailInfo == null ) return "";
	    
		return detailInfo.replace( '\n', ' ' ).replace( '\'', '"' );
	}
	
	
	/**
	 * Root table of the hierarchy. StartTimestamp holds the raw start value and Start holds the
	 * same value as a TIMESTAMP, so queries can use either form.
	 */
	private static String createSessionTable() {
		
		return "CREATE TABLE Session ( " +
                "Id BIGINT UNSIGNED PRIMARY KEY, " +
                "ClientId CHAR(10), " +
                "UserId INTEGER, " +
                "Duration BIGINT, " +
                "TransactionTime BIGINT, " +
                "TransactionCount INT, " +
                "ComputationTime BIGINT, " +
                "ComputationCount INT, " +
                "DatastoreTime BIGINT, " +
                "DatastoreCount INT, " +
                "SqlTime BIGINT, " +
                "SqlCount INT, " +
                "StartTimestamp BIGINT, " +
                "Start TIMESTAMP" +
            ")";
	}
	

	/**
	 * Each row is a child of one Session through SessionId.
	 */
	private static String createTransactionTable() {
		
		return "CREATE TABLE Transaction ( " +
                "Id BIGINT UNSIGNED PRIMARY KEY, " +
                "SessionId BIGINT UNSIGNED, " +
                "Action VARCHAR(4000), " +
                "DetailInfo VARCHAR(4000), " +
                "Duration BIGINT, " +
                "ComputationTime BIGINT, " +
                "ComputationCount INT, " +
                "DatastoreTime BIGINT, " +
                "DatastoreCount INT, " +
                "SqlTime BIGINT, " +
                "SqlCount INT, " +
                "StartTimestamp BIGINT, " +
                "Start TIMESTAMP" +
            ")";
	}


    /**
     * Each row is a child of one Transaction through TransactionId. StackTrace allows ten times
     * the width of the other text columns.
     */
    private static String createComputationTable() {
		
		return "CREATE TABLE Computation ( " +
                "Id BIGINT UNSIGNED PRIMARY KEY, " +
                "TransactionId BIGINT UNSIGNED, " +
                "Action VARCHAR(4000), " +
                "DetailInfo VARCHAR(4000), " +
                "Duration BIGINT, " +
                "DatastoreTime BIGINT, " +
                "DatastoreCount INT, " +
                "SqlTime BIGINT, " +
                "SqlCount INT, " +
                "StackTrace VARCHAR(40000), " +
                "StartTimestamp BIGINT, " +
                "Start TIMESTAMP" +
            ")";
	}


    /**
     * Each row is a child of one Computation through ComputationId.
     */
    private static String createDatastoreTable() {
		
		return "CREATE TABLE Datastore ( " +
                "Id BIGINT UNSIGNED PRIMARY KEY, " +
                "ComputationId BIGINT UNSIGNED, " +
                "Action VARCHAR(4000), " +
                "DetailInfo VARCHAR(4000), " +
                "Duration BIGINT, " +
                "SqlTime BIGINT, " +
                "SqlCount INT, " +
                "StackTrace VARCHAR(40000), " +
                "StartTimestamp BIGINT, " +
                "Start TIMESTAMP" +
            ")";
	}


    /**
     * The lowest level of the hierarchy, linked to Datastore through DatastoreId. DetailInfo here
     * is as wide as the StackTrace columns elsewhere.
     */
    private static String createSqlTable() {
		
		return "CREATE TABLE Sql ( " +
                "Id BIGINT UNSIGNED PRIMARY KEY, " +
                "DatastoreId BIGINT UNSIGNED, " +
                "Action VARCHAR(4000), " +
                "DetailInfo VARCHAR(40000), " +
                "Duration BIGINT, " +
                "StartTimestamp BIGINT, " +
                "Start TIMESTAMP" +
            ")";
	}
	
	
	/**
	 * Einschalten der Traces
	 * 
	 * @param application
	 */
    public static void traceOn( Application application ) {
	    // Starts tracing without stack traces.
	    traceOn( application, false );
	}
	

    /**
     * Einschalten der Traces incl. StackTrace
     *
     * @param application
     */
    public static void traceOnStack( Application application ) {

        // Same as traceOn, but asks Tracing to record stack traces as well.
        traceOn( application, true );
    }


	/**
	 * Einschalten der Traces
	 * 
	 * @param application
	 */
	public static void traceOn( Application application, boolean trackStack ) {
		
		// Only one tracing run may be active, so a second start only shows a message.
		if ( Tracing.active ) {
			
			// Tracing läuft bereits
			
			application.showMessage( "Tracing already running" );
			
		} else {

			// Tracing.start returns the trace file; its path is reported to the user once the
			// session and transaction are open.
			File     file        = Tracing.start( trackStack );
			long     currentTime = System.currentTimeMillis();
			String   clientId    = application.getClientId();
			int      userId      = application.getUserId();
			
			// The session and its first transaction share one timestamp, so both start at the same
			// instant in the trace.
			SessionTrace sessionTrace =            Tracing.startSession( clientId, userId, currentTime );
			
			// The transaction is named "TRACEON" and nested in the new session, with null as its
			// third argument.
			TransactionTrace transactionTrace =    Tracing.startTransaction( sessionTrace, "TRACEON", null, currentTime );

			// Stored on the application so that traceOff can end this same session later.
			application.sessionTrace = sessionTrace;

			// traceOff ends whichever trace is attached to the current transaction at that time.
			application.currentTransaction().transactionTrace = transactionTrace;
			
			application.showMessage( "Tracing was started. Current trace file " + file.getAbsolutePath() );
		}
	}
	
	
    /**
     * Called once an upload started by traceAnalyze has finished. Only the first file is imported,
     * and an empty upload is ignored.
     */
    static class TraceUploadListener implements UploadListener
    {
        public void uploadFinished( Application application, Collection<File> files )
        {
            if ( files.size() > 0 ) {

                importAndAnalze( application, files.iterator().next() );
            }
        }
        
    }


    /**
	 * Auswerten der Tracedaten. Führt einen Upload durch.
	 * 
	 * @param application
	 */
	public static void traceAnalyze( Application application ) {

	    try {
	        
	        // The upload runs asynchronously through TraceUploadListener. Only an IOException
	        // raised while starting it is handled here.
	        BSM.upload( application, "bsmtrace", new TraceUploadListener() );
	    }
	    catch ( IOException ex ) {
	        
	        application.show( ex );
	    }
	}


	/**
	 * AnswerListener
	 * 
	 *
	 */
	static class TracingAnswerListener1 implements AnswerListener {

        private Application application;

        private File file;

        public TracingAnswerListener1( Application application, File file )
        {
            this.application = application;
            
            this.file        = file;
        }

        public void afterAnswer(BSM.Answer answer)
        {
            // YES imports the file on the server and NO only offers it for download. CANCEL, the
            // third answer offered, does nothing.
            if ( answer == BSM.Answer.YES ) {

                importAndAnalze( application, file );                
            }
            else if ( answer == BSM.Answer.NO ) {

                // Nur Download anbieten

                BSM.download( application, file );
            }
        }
	}
	
	
    /**
     * Stoppen Tracen auf dem Client-Rechner, Download und Report auf dem Serverrechner
     * @param application
     */
	public static void traceOff( Application application ) {
		
		// Stopping without a running trace only shows a message.
		if ( ! Tracing.active ) {
			
			// Tracing wurde noch nicht gestartet
			
			application.showMessage( "Tracing not started" );
			
		} else {

            // Tracing beenden
			
			long currentTime = System.currentTimeMillis();
			
			// The transaction is ended before the session, and tracing is stopped last. One
			// timestamp is used for both ends.
			TransactionTrace transactionTrace = application.currentTransaction().transactionTrace;
			
			Tracing.endTransaction( transactionTrace, currentTime );

			Tracing.endSession( application.sessionTrace, currentTime );
			
			// Returns the trace file that has just been written. The listener then imports it or
			// offers it for download.
			File file = Tracing.stop();

	        // Nachfrage, ob die Daten nach dem Download direkt in einen H2-Analyzer geladen werden sollen
	        
	        final LocalizeableObject question = Loc.system( "Prepare trace file for SQL analyzer tool?" );
			
			// Offers three answers. The listener acts only on YES and NO.
			BSM.answer( application, question, new TracingAnswerListener1( application, file ), BSM.Answer.YES, BSM.Answer.NO, BSM.Answer.CANCEL );
		}
	}

	
    /**
     * Handles the question asked by importAndAnalze. On YES it starts the H2 server on the given
     * directory and shows the help page. Any other answer does nothing.
     */
    static class TracingAnswerListener2 implements AnswerListener {

        private File baseDir;

        private Application application;

        public TracingAnswerListener2( Application application, File baseDir )
        {
            this.application = application;

            this.baseDir     = baseDir;
        }
	    
        public void afterAnswer(BSM.Answer answer)
        {
            if ( answer == BSM.Answer.YES ) {
            
                try {

                    // H2-Server starten
      
                    H2Utils.startServer( baseDir );
    
                    // Hilfeseite anzeigen ...

                    showSqlHelpPage( null );
                }
                catch ( Exception ex ) {
                    
                    // An exception whose message contains "Address already in use" is taken to
                    // mean the server is already running. The help page is still shown, with a
                    // note. Any other failure, including one with a null message, is shown as an
                    // error.
                    if ( ex.getMessage() != null && ex.getMessage().indexOf( "Address already in use" ) != -1 ) {

                        // Server war bereits gestartet?
                        
                        try {

                            showSqlHelpPage( Loc.system( "Looks, like h2 server is already running" ).toString( application ) );
                        }
                        catch ( Exception ex1 )
                        {
                            application.show( ex1 );
                        }
                    }
                    else {
                        
                        application.show( ex );
                    }
                }
            }
        }


        /**
         * Builds an HTML message with these parts in order: the optional extra note, a link to the
         * H2 web interface, the JDBC connection data, the schema download, a drill-down link or a
         * GUI5 notice, and the content of the analyze.sql resource.
         */
        private void showSqlHelpPage( String extraMessage )
        
            throws FileNotFoundException, IOException
        {
            // Beschreibung und Hilfetext für den Benutzer ...

            StringBuffer helpPage = FileUtils.readFile( TracingUtils.class.getResourceAsStream( "analyze.sql" ) );
            
            // Requires a WebBasedApplication. Otherwise the cast throws, and the catch in
            // afterAnswer shows the exception.
            String downloadLink = BSM.downloadLink( ( WebBasedApplication )application, new File( "bsmjar:/com/cyteto/v20/trace/dbschema.odg" ), "dbschema.odg" );
            
            // Wie komme ich jetzt an die Tracedaten?
    
            LocalizeableObject info = Loc.system( "JDBC URL: $0<br>User: $1<br>Password: $2",
                    
                    "jdbc:h2:" + DB_BASE_DIR.getAbsoluteFile() + "/" + DB_NAME,
                    
                    DB_LOGIN,
 
                    DB_PASSWORD
            );

            // Registrieren des DrillDowns
    
            DrillData drillData = new H2TraceDrill();
    
            // A new H2TraceDrill is registered each time the page is shown. The returned id
            // selects it in the drill link below.
            Long drillId = DrillManager.registerDrillData( drillData );

            // RequestURL des WebInterface ermitteln
            
            String applicationUrl     = application.getApplicationURL();
            // The URL is cut before "/start" using StringUtils.beforeLast. Then "/ajax" is
            // appended, and the result is rewritten by the web application.
            String applicationBaseUrl = StringUtils.beforeLast( applicationUrl, "/start" );
            
            String ajaxUrl = ( ( WebBasedApplication )application ).rewrite( applicationBaseUrl + "/ajax" );

            // The current time is appended as nocache, so every generated link is distinct.
            String drillLink = ajaxUrl + "?cmd=drill&sub=page&drillId=" + drillId + "&nocache=" + System.currentTimeMillis();
    
            String message = extraMessage;
            
            // An extra note is separated from the rest by two line breaks, and a null note becomes
            // an empty start.
            if ( message != null )
                message += "<br><br>";
            else
                message = "";
 
            String drillMessage = "<a href=\"" + drillLink + "\" target=\"h2drill\">DrillDown</a><br><br>";
            
            // GUI5 sessions get a notice instead of the drill-down link.
            if ( application.gui5() )
                drillMessage = "An analyze tool is available in GUI4.<br><br>";
    
            message += 
                "H2 SQL Server <a href=\"" + H2Utils.getWebInterfaceAddress() + "\" target=\"h2\" >WebInterface</a><br><br>" + 
                        
                info.toString( application ) + "<br><br>" + 
    
                "DB-Schema: " + downloadLink + "<br><br>" + 
    
                drillMessage + "<hr><br>" + helpPage.toString();
            
            application.showMessage( message );
        }
        
    }
	

    /**
     * Imports a trace file into the standard database, then asks whether to start the H2 server.
     * Any exception, from connecting, reading or an SQL statement, is shown to the user and stops
     * this step.
     */
    private static void importAndAnalze( Application application, File file )
    
    {
        try {

            // Daten zu H2 SQL Server

            Connection connection = getStandardH2Connection();

            importTraceFileToH2( file, connection );
            
            // Nachfrage, ob der Server hochgefahren werden soll
            
            LocalizeableObject question = Loc.system( "Trace was succesfully imported to H2 SQL.<br><br>JDBC URL: $0<br>User: $1<br>Password: $2<br><br>Start H2 Server now?",
                    
                    "jdbc:h2:" + DB_BASE_DIR.getAbsoluteFile() + "/" + DB_NAME,
                    
                    DB_LOGIN,
 
                    DB_PASSWORD
            );

            // Only YES and NO are offered here, and only YES starts the server.
            BSM.answer( application, question, new TracingAnswerListener2( application, DB_BASE_DIR ), BSM.Answer.YES, BSM.Answer.NO );
    
        }
        catch ( Exception ex ) {
            
            application.show( ex );
        }
    }


    /**
     * Opens the trace database with the same directory, name, login and password that the user
     * messages display.
     */
    public static Connection getStandardH2Connection()
    
        throws SQLException
    {
        return H2Utils.connect( DB_BASE_DIR, DB_NAME, DB_LOGIN, DB_PASSWORD );
    }
}
