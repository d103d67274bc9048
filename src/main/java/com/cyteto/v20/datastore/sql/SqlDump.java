/*
 * Exports the application's SQL datastores as a text file of SQL statements (optional DROP and
 * CREATE TABLE statements, then one INSERT per stored document), optionally wrapped in a zip. The
 * constructor does the whole run: it reads options from the script context into static fields,
 * picks clients, datastores and templates, and then walks each datastore and template in name
 * order. Document rows are streamed through a Dumper, a QueryIterator that turns each document
 * into a literal INSERT statement via SqlMaker, a Recordset and a StatementCensor. Every statement
 * goes through dump, which shares the line counters and start time with the Dumper. At the end the
 * file is closed, temporary collection templates are removed, and the file is mailed to the
 * current user and offered for download.
 */
package com.cyteto.v20.datastore.sql;

import com.google.common.io.Files;
import com.cyteto.v20.BSM;
import com.cyteto.v20.J;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.components.ConfigDatastore;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryIterator;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.datastore.SqlDialect;
import com.cyteto.v20.datastore.sql.dialects.Dialect;
import com.cyteto.v20.datastore.sql.dialects.DialectContainer;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.link.DocumentLinkFormatPool;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.TemplateFactory;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.NullTranslator;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.locale.encoding.EncodingManager;
import com.cyteto.v20.log.base.Log4JLog;
import com.cyteto.v20.mail.BsmMailer;
import com.cyteto.v20.mail.mail2.MailPart;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.mail.mail2.base.SimpleMail;
import com.cyteto.v20.mail.mail2.base.SimpleMailEnvelope;
import com.cyteto.v20.mail.mail2.recipient.InternalMailRecipient;
import com.cyteto.v20.multiclient.Client;
import com.cyteto.v20.multiclient.ClientManager;
import com.cyteto.v20.multiclient.impl.AllClients;
import com.cyteto.v20.report.Aggregator;
import com.cyteto.v20.report.DefaultReport;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.ReportColumn;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.ReportManager;
import com.cyteto.v20.report.base.ShowSums;
import com.cyteto.v20.report.definition.StandardReport;
import com.cyteto.v20.report.selection.ReportResult;
import com.cyteto.v20.scripting.bsh.ContextParameters;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.ThreadUtils;
import com.cyteto.v20.util.thread.ThreadInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Options are static and are overwritten by the constructor only when the context supplies a
 * value, so a value set in one run stays in effect for later runs in the same class loader unless
 * it is supplied again.
 */
public class SqlDump {
   
   /**
    * Preset selector: 1, 2 and 3 replace the datastore and collection options in the constructor,
    * while any value above 0 also clears EXCLUSIVE_TEMPLATES and TEST_DOCUMENT; 0 keeps the
    * individual options.
    */
   private static int         MODE                   = 0;
   
   private static SqlDialect  SQL_DIALECT            = SqlDialect.MYSQL5;
   private static String      TARGET_ENCODING        = "UTF-8";
   /**
    * Null keeps each source datastore's own unicode setting for the target; a non-null value
    * overrides it for the target SqlMaker and the cloned datastore.
    */
   private static Boolean     UNICODE                = null;
   /**
    * Printed on its own line after every statement, so a loader can split the dump on it even when
    * statement text spans several lines.
    */
   private static String      STATEMENT_SEPARATOR    = "######STATEMENT_END######";
   private static String      STATEMENT_TERMINATOR   = ";";
   private static boolean     DROP                   = false;                                                                                       // generate drops at all?
   private static boolean     CREATE                 = true;                                                                                        // generate creates at all?
   private static boolean     INSERT                 = true;                                                                                        // generate inserts at all?
   /**
    * Null lets File.createTempFile use the JVM's default temporary directory.
    */
   private static String      TARGET_DIR             = null;
   /**
    * Applies only to the target SqlMaker; the source SqlMaker keeps the datastore's own lowercase
    * setting.
    */
   private static boolean     TABLE_NAMES_LOWERCASE  = true;
   private static boolean     ZIP                    = false;
   /**
    * The query fetch size is set only when this is positive, so the default leaves the datastore's
    * fetch size unchanged.
    */
   private static int         FETCH_SIZE             = Integer.MIN_VALUE;
   
   /**
    * Datastores looked up by name and added when the application's datastore list does not already
    * contain them; names that cannot be found are logged and skipped.
    */
   private static String[]    EXTRA_DATASTORES       = new String[] { "History", "Workflow", "Flyer", "UserPref", "PropertySet", "InfoMarket", "Mail" };
   /**
    * Removed after the extra datastores are added, so a name in both lists is excluded.
    */
   private static String[]    EXCLUDE_DATASTORES     = new String[] { "Figures"                                                                        };
   
   /**
    * Empty means every available client; otherwise only the listed ids that are also available, in
    * the listed order.
    */
   private static String[]    CLIENTS                = new String[] {};
   private static String[]    EXCLUDE_CLIENTS        = new String[] {};
   
   /**
    * When non-empty, only templates whose "Datastore.Template" name is listed are dumped, and the
    * collection template is not added.
    */
   private static String[]    EXCLUSIVE_TEMPLATES    = new String[] {};                                                                             // entries of the form "Datastore.Template"
   
   private static boolean     INCLUDE_COLLECTIONS    = true;                                                                                        // if false, collections will not be included at all
   private static boolean     COLLECTIONS_ONLY       = false;                                                                                       // export collection tables only, no document tables at all
   
   /**
    * Gives the dumper access to the protected preparedString, so a statement with bound values can
    * be turned into plain SQL text instead of being executed.
    */
   class MyRecordset extends Recordset {
      
      public MyRecordset ( Application application, SQL sql, EncodingManager specialEncodingManager ) {
         // Passes null as the second Recordset argument; this subclass is only used to prepare
         // statements and bind values.
         super ( application, null, sql, specialEncodingManager );
      }
      
      public PreparedString getPreparedString () {
         return preparedString;
      }
      
   }
   
   /**
    * Receives each document of one template's query and writes one INSERT statement per document
    * for the wanted clients. It is an inner class, so its statements go through the enclosing dump
    * method and count towards the shared line total.
    */
   public class Dumper implements QueryIterator {
      
      /**
       * Counts documents of wanted clients, including those whose statement failed, so the logged
       * document count can exceed the number of statements written.
       */
      private long            counter;
      private PrintWriter     dumpWriter;
      private SqlMaker        sqlMaker;
      private DocumentTemplate template;
      private boolean         multiClientSystem;
      private boolean         multiClientDatastore;
      private MyRecordset     recordset;
      private SQLDatastore    cloneDatastore;
      private StatementCensor statementCensor;
      private Application     application;
      private String          collectionTableName;
      /**
       * Client ids as strings; documents of other clients are skipped without being counted.
       */
      private List            clients;
      /**
       * True when this dumper writes rows of the shared collection table, whose INSERT statements
       * are rewritten before binding.
       */
      private boolean         isCollections;
      
      public Dumper ( PrintWriter dumpWriter, SqlMaker sqlMaker, DocumentTemplate template, boolean multiClientSystem, boolean multiClientDatastore,
                      MyRecordset recordset, SQLDatastore cloneDatastore, StatementCensor statementCensor, String collectionTableName, List clients,
                      boolean isCollections ) {
         this.dumpWriter = dumpWriter;
         this.sqlMaker = sqlMaker;
         this.template = template;
         this.multiClientSystem = multiClientSystem;
         this.multiClientDatastore = multiClientDatastore;
         this.recordset = recordset;
         this.cloneDatastore = cloneDatastore;
         this.statementCensor = statementCensor;
         this.collectionTableName = collectionTableName;
         this.clients = clients;
         this.isCollections = isCollections;
         // Taken from the clone datastore and used as the log target in dump.
         application = cloneDatastore.getApplication();
      }
      
      /** Iterator */
      @Override
      public boolean iterate ( Document document, boolean useAccessControl ) {
         // Lets a stop request on the running thread abort the export between documents.
         ThreadUtils.checkForStopRequest ();
         String clientId = document.getClientId ();

         // Returning true skips the document but keeps the query iteration going.
         if ( ! clients.contains ( clientId ) ) {
            return true;
         }
         
         // Filled by sqlMaker.insert: values holds the SQLDatastore.ColumnValue entries for the
         // statement's parameters, in placeholder order.
         List values = new ArrayList ();
         List columns = new ArrayList ();
         try {
            String statement = sqlMaker.insert ( multiClientSystem, multiClientDatastore, document, template, values, columns );
            
            // Collection rows have no sysUnique column, so that column name and its first
            // placeholder are cut from the statement text and the first bound value is dropped to
            // keep values aligned with the remaining placeholders.
            if ( isCollections ) {
               statement = J.replace ( statement, "sysUnique, ", "" );
               statement = J.replace ( statement, "VALUES (   ?,  ", "VALUES (   " );
               // Must mirror the placeholder removed above; otherwise every later value would be
               // bound one position off.
               values.remove ( 0 );
               // When the client column appears twice, the duplicate name is collapsed and the
               // literal client id in the VALUES list is replaced by a placeholder. For client
               // "5", "VALUES (   '5',  ?," becomes "VALUES (   ?,", so the count of placeholders
               // matches the count of remaining values.
               if ( statement.indexOf ( "(  sysClientId, sysClientId," ) != -1 ) {
                  statement = J.replace ( statement, "(  sysClientId, sysClientId,", "(  sysClientId," );
                  statement = J.replace ( statement, "VALUES (   '" + clientId + "',  ?,", "VALUES (   ?," );
               }
            }
            
            // The recordset is shared by all documents of a datastore, so each call replaces the
            // previously prepared statement.
            recordset.prepareSQL ( statement );
            setValues ( recordset, values );
            
            PreparedString preparedString = recordset.getPreparedString ();
            // Produces the statement text with the bound values written in as literals, which is
            // what goes into the dump file.
            String statementString = preparedString.prepare ();
            
            // Passes the finished text through the dialect's censor before it is written.
            statementString = statementCensor.censor ( statementString );

            // The collection flag is passed as false here, so these rows are added only to the
            // total line count.
            dump ( application, dumpWriter, statementString, false );
         }
         catch ( Exception ex ) {
            print ( document.getApplication (), ex.getLocalizedMessage () );
         }
         
         // Always returns true, so the whole query result is walked.
         counter++;
         return true;
      }
      
      /**
       * Binds values with 1-based JDBC indexes, using each value's own document link format and
       * the clone datastore's SQL, which carries the target dialect settings.
       */
      private void setValues ( Recordset rs, List values ) throws SQLException {
         for ( int i = 0; i < values.size (); i++ ) {
            SQLDatastore.ColumnValue cv = (SQLDatastore.ColumnValue) values.get ( i );
            rs.setSQLValue ( i + 1, cv, cv.getDocumentLinkFormat (), cloneDatastore.getSQL () );
         }
      }
      
      public long getCounter () {
         return counter;
      }
      
   }
   
   /**
    * Shared by dump and every Dumper: line counts all statements written by dump, collectionLine
    * only those flagged as collection rows, and startTime is set just before the datastore loop
    * for the rate and total-time logs.
    */
   private int                 line           = 0;
   private int                 collectionLine = 0;
   private long                startTime      = 0L;
   
   /**
    * Column name used for the client id in the collection template, and matched by name in
    * Dumper's collection rewrite.
    */
   private static final String CLIENT_COLUMN = "sysClientId";
   
   /**
    * When set, restricts the run to the one datastore, template and key values named by this link.
    */
   private static DocumentLink TEST_DOCUMENT  = null;
   
   /**
    * Runs the entire export: it applies the context options, opens the output file, dumps every
    * selected datastore and template, and then finishes, mails and downloads the file. IOException
    * from creating or opening the output file propagates to the caller.
    */
   public SqlDump ( ContextParameters cp ) throws ApplicationException, IOException {

      // Each option is read only when present in the context, and each is cast to a fixed type, so
      // a value of another type fails with a ClassCastException before any file is created.
      if ( cp.get ( "MODE" ) != null ) {
         MODE = ( (Integer) cp.get ( "MODE" ) ).intValue ();
      }
      
      if ( cp.get ( "SQL_DIALECT" ) != null ) {
         SQL_DIALECT = (SqlDialect) cp.get ( "SQL_DIALECT" );
      }
      
      if ( cp.get ( "TARGET_ENCODING" ) != null ) {
         TARGET_ENCODING = (String) cp.get ( "TARGET_ENCODING" );
      }

      if ( cp.get ( "UNICODE" ) != null ) {
         UNICODE = (Boolean) cp.get ( "UNICODE" );
      }
      
      if ( cp.get ( "TABLE_NAMES_LOWERCASE" ) != null ) {
         TABLE_NAMES_LOWERCASE = ( (Boolean) cp.get ( "TABLE_NAMES_LOWERCASE" ) ).booleanValue ();
      }
      
      if ( cp.get ( "EXTRA_DATASTORES" ) != null ) {
         EXTRA_DATASTORES = (String[]) cp.get ( "EXTRA_DATASTORES" );
      }

      if ( cp.get ( "EXCLUDE_DATASTORES" ) != null ) {
         EXCLUDE_DATASTORES = (String[]) cp.get ( "EXCLUDE_DATASTORES" );
      }
      
      if ( cp.get ( "CLIENTS" ) != null ) {
         CLIENTS = (String[]) cp.get ( "CLIENTS" );
      }

      if ( cp.get ( "EXCLUDE_CLIENTS" ) != null ) {
         EXCLUDE_CLIENTS = (String[]) cp.get ( "EXCLUDE_CLIENTS" );
      }

      if ( cp.get ( "TARGET_DIR" ) != null ) {
         TARGET_DIR = (String) cp.get ( "TARGET_DIR" );
      }
      
      if ( cp.get ( "STATEMENT_SEPARATOR" ) != null ) {
         STATEMENT_SEPARATOR = ( (String) cp.get ( "STATEMENT_SEPARATOR" ) );
      }
      
      if ( cp.get ( "STATEMENT_TERMINATOR" ) != null ) {
         STATEMENT_TERMINATOR = ( (String) cp.get ( "STATEMENT_TERMINATOR" ) );
      }
      
      if ( cp.get ( "DROP" ) != null ) {
         DROP = ( (Boolean) cp.get ( "DROP" ) ).booleanValue ();
      }
      
      if ( cp.get ( "CREATE" ) != null ) {
         CREATE = ( (Boolean) cp.get ( "CREATE" ) ).booleanValue ();
      }
      
      if ( cp.get ( "INSERT" ) != null ) {
         INSERT = ( (Boolean) cp.get ( "INSERT" ) ).booleanValue ();
      }
      
      if ( cp.get ( "ZIP" ) != null ) {
         ZIP = ( (Boolean) cp.get ( "ZIP" ) ).booleanValue ();
      }
      
      if ( cp.get ( "FETCH_SIZE" ) != null ) {
         FETCH_SIZE = ( (Integer) cp.get ( "FETCH_SIZE" ) ).intValue ();
      }
      
      if ( cp.get ( "EXCLUSIVE_TEMPLATES" ) != null ) {
         EXCLUSIVE_TEMPLATES = (String[]) cp.get ( "EXCLUSIVE_TEMPLATES" );
      }

      if ( cp.get ( "INCLUDE_COLLECTIONS" ) != null ) {
         INCLUDE_COLLECTIONS = ( (Boolean) cp.get ( "INCLUDE_COLLECTIONS" ) ).booleanValue ();
      }

      if ( cp.get ( "COLLECTIONS_ONLY" ) != null ) {
         COLLECTIONS_ONLY = ( (Boolean) cp.get ( "COLLECTIONS_ONLY" ) ).booleanValue ();
      }

      // An empty string clears the test document.
      String str_TEST_DOCUMENT = (String) cp.get ( "TEST_DOCUMENT" );
      if ( str_TEST_DOCUMENT != null ) {
         if ( str_TEST_DOCUMENT.isEmpty () ) {
            TEST_DOCUMENT = null;
         } else {
            // A link that cannot be parsed is ignored, which leaves TEST_DOCUMENT at whatever
            // value it already had.
            try {
               TEST_DOCUMENT = new DocumentLink ( str_TEST_DOCUMENT );
            }
            catch ( MalformedDocumentLinkException ex ) {
            }
         }
      }
      
      // The presets replace the datastore lists and collection flags outright, whatever the
      // context supplied for them.
      if ( MODE > 0 ) {
         if ( MODE == 1 ) {
            // collections only
            EXTRA_DATASTORES = new String[] { "History", "Workflow", "Flyer", "UserPref", "PropertySet", "InfoMarket", "Mail" };
            EXCLUDE_DATASTORES = new String[] { "Figures" };
            INCLUDE_COLLECTIONS = true;
            COLLECTIONS_ONLY = true;
         } else if ( MODE == 2 ) {
            // history tables only
            EXTRA_DATASTORES = new String[] { "History" }; // if not already existing in base settings
            EXCLUDE_DATASTORES = new String[] { "Figures", "Default", "Rights", "Ballots", "EventLog", "Flyer", "Mail", "UserPref", "InfoMarket", "Workflow",
                                                "PropertySet", "Mail" };
            INCLUDE_COLLECTIONS = false;
            COLLECTIONS_ONLY = false;
         } else if ( MODE == 3 ) {
            // all except history tables
            EXTRA_DATASTORES = new String[] { "History", "Workflow", "Flyer", "UserPref", "PropertySet", "InfoMarket", "Mail" };
            EXCLUDE_DATASTORES = new String[] { "Figures", "History" };
            INCLUDE_COLLECTIONS = false;
            COLLECTIONS_ONLY = false;
         }
         // Applies to every MODE above 0, including values with no preset.
         EXCLUSIVE_TEMPLATES = new String[] {};
         TEST_DOCUMENT = null;
      }
      
      Application application = cp.getApplication ();
      
      // Starts at minus the increment so the first datastore is logged with no indentation and
      // each template two spaces deeper.
      int indent = -2;
      final int increment = 2;
      
      File targetDir = ( TARGET_DIR != null ) ? new File ( TARGET_DIR ) : null;
      File dumpFile = null;
      // Describes the run in the file name; for example, CREATE and INSERT on, DROP off and MODE 2
      // give "projectile-CREATE-INSERT-HISTORY-" followed by File.createTempFile's unique part.
      String prefix = "projectile-";
      if ( DROP ) prefix = prefix + "DROP-";
      if ( CREATE ) prefix = prefix + "CREATE-";
      if ( INSERT ) prefix = prefix + "INSERT-";
      
      if ( MODE == 1 ) prefix = prefix + "COLLECTIONS-";
      else if ( MODE == 2 ) prefix = prefix + "HISTORY-";
      else if ( MODE == 3 ) prefix = prefix + "OTHER-";
      
      PrintWriter dumpWriter = null;
      
      // In zip mode the dump is one entry, named after the zip file with ".dump" in place of
      // ".zip"; the charset given to ZipOutputStream applies to entry names. The writer
      // auto-flushes on println, and closing it at the end closes the zip stream.
      if ( ZIP ) {
         dumpFile = File.createTempFile ( prefix, ".zip", targetDir );
         ZipOutputStream zos = new ZipOutputStream ( new FileOutputStream ( dumpFile ), Charset.forName ( TARGET_ENCODING ) );
         ZipEntry ze = new ZipEntry ( Files.getNameWithoutExtension ( dumpFile.getName () ) + ".dump" );
         zos.putNextEntry ( ze );
         dumpWriter = new PrintWriter ( new OutputStreamWriter ( zos, Charset.forName ( TARGET_ENCODING ) ), true );
      } else {
         // This PrintWriter constructor throws UnsupportedEncodingException (an IOException) for
         // an unknown encoding name.
         dumpFile = File.createTempFile ( prefix, ".dump", targetDir );
         dumpWriter = new java.io.PrintWriter ( dumpFile, TARGET_ENCODING );
      }
      
      print ( application, "creating SqlDump: '" + dumpFile.getPath () + "'" );
      
      // Registers a global "Dummy" template whose fields (Datastore, Count, LoadingTime and
      // others) match the columns createDefaultReport expects; the returned template is not used
      // here.
      createRowTemplate ( application );
      new CollectionDocument ( application );
      
      // Taken from the default datastore and applied to every datastore's SqlMaker and Dumper.
      boolean multiClientSystem = application.getDefaultDatastore ().getMultiClientSystem ();
      
      SQL sql = SQL.getSQL ( SQL_DIALECT );
      Dialect dialect = DialectContainer.get ( SQL_DIALECT );
      
      // Maps each collection template type added so far to the name of the datastore it was added
      // for; it stops a second datastore from adding the same collection table, and it drives
      // clearTemplateContainer at the end.
      final Map allCollectionTemplates = new HashMap ();
      
      // Computed once; every template's query is filtered against this list, with client "0" added
      // for some templates.
      List clients = getClients ( application );
      
      Collection datastores = getDatastores ( application );
      
      // The progress total starts as the datastore count and grows by each datastore's template
      // count as the datastore is reached.
      int total = datastores.size ();
      
      ThreadInfo.start ( total );
      
      startTime = System.currentTimeMillis ();

      int datastoreIndex = 0;
      int datastoreIndexMax = datastores.size ();
      
      NullTranslator nullTranslator = new NullTranslator ();
      
      // Datastores arrive sorted by name, so the statement order in the file follows datastore
      // name and then template type.
      for ( Iterator i = datastores.iterator (); i.hasNext (); ) {
         Datastore sourceDatastore = (Datastore) i.next ();
         
         // document test
         if ( TEST_DOCUMENT != null && ! TEST_DOCUMENT.getDatastore ().equals ( sourceDatastore.getName () ) ) continue;
         
         ThreadInfo.count ( "Datastore " + sourceDatastore.getName () );
         application.log ( "Datastore: " + sourceDatastore );
         // Datastores of other kinds are counted for progress but produce no output.
         if ( sourceDatastore instanceof SQLDatastore ) {
            DocumentLinkFormatPool pool = new DocumentLinkFormatPool ( sourceDatastore, application );
            // One censor per SQL dialect name is cached in the application's data and reused by
            // later datastores and later runs.
            String key = "SQLStatementCensor_" + sql.getDialect ().getName ();
            StatementCensor statementCensor = (StatementCensor) application.getData ( key );
            if ( statementCensor == null ) {
               ConfigDatastore configDatastore = application.getComponentOfType ( ConfigDatastore.class );
               statementCensor = new StatementCensor ( application, sql, configDatastore );
               application.putData ( key, statementCensor );
            }
            // Read from the source datastore and used as-is by the source SqlMaker; the target
            // SqlMaker uses it only when UNICODE is null.
            boolean unicode = sourceDatastore.getUnicode ();
            
            SqlMaker sourceSqlMaker = new SqlMaker ( multiClientSystem, sourceDatastore.getName (), sql, dialect, ( (SQLDatastore) sourceDatastore ).getTableNamesLowerCase (), sourceDatastore.getDefaultClient (),
                                                     statementCensor, sourceDatastore.getConfig (), application, pool, application, unicode ); // default translator

            // The target SqlMaker differs from the source one only in table-name case and unicode,
            // which come from the dump options; it generates all DROP, CREATE and INSERT text.
            SqlMaker targetSqlMaker = new SqlMaker ( multiClientSystem, sourceDatastore.getName (), sql, dialect, TABLE_NAMES_LOWERCASE, sourceDatastore.getDefaultClient (), statementCensor,
                                                     sourceDatastore.getConfig (), application, pool, application, ( UNICODE != null ) ? ( UNICODE.booleanValue () ) : unicode ); // default translator
            
            EncodingManager encodingManager = EncodingManager.getInstance ();
            
            SQLDatastore cloneDatastore = (SQLDatastore) sourceDatastore.newInstance (); // as we maybe convert to an other SQL-dialect we need a clone of the source datastore to be able to ignore the
            // original settings
            cloneDatastore.setDialect ( dialect );
            if ( UNICODE != null ) cloneDatastore.setUnicode ( UNICODE ); // and now modify the clone datastore due to our needs
            
            // One recordset per datastore, shared by all Dumpers created for it.
            MyRecordset recordset = new MyRecordset ( application, sql, encodingManager );
            recordset.setStatementCensor ( statementCensor );
            
            // Computed with the target naming rules and passed to each Dumper.
            String collectionTableName = targetSqlMaker.collectionTableName ( multiClientSystem );
            
            datastoreIndex++;
            // Log prefix such as "  3/12 " for the third of twelve datastores at indent 2.
            indent += increment; String indentation = StringUtils.repeat ( " ", indent ); indentation += datastoreIndex + "/" + datastoreIndexMax + " ";
            print ( application, indentation + "xDatastore: " + sourceDatastore.getName () );
            
            // Built with the source naming rules so its type matches the collection table of the
            // source datastore, which the query needs.
            DocumentTemplate sourceCollectionTemplate = collectionTemplate ( application, sourceSqlMaker, multiClientSystem, sourceDatastore.getName () );
            
            Collection templates = getTemplates ( sourceDatastore );
            
            // Built with the target naming rules and used in place of the source collection
            // template for DROP, CREATE and INSERT.
            DocumentTemplate targetCollectionTemplate = collectionTemplate ( application, targetSqlMaker, multiClientSystem, sourceDatastore.getName () );
            
            // The collection template is appended only when no template filter is active,
            // collections are included, and the template list does not already contain it.
            if ( EXCLUSIVE_TEMPLATES.length == 0 && INCLUDE_COLLECTIONS && templates.contains ( sourceCollectionTemplate ) == false ) {
               // Keyed by type, so when several datastores yield the same collection table type
               // only the first one dumps it.
               if ( allCollectionTemplates.containsKey ( sourceCollectionTemplate.getType () ) == false ) {
                  templates.add ( sourceCollectionTemplate );
                  Templates.addSessionTemplate ( application, sourceDatastore.getName (), sourceCollectionTemplate );
                  allCollectionTemplates.put ( sourceCollectionTemplate.getType (), sourceDatastore.getName () );
               }
            }
            
            int templateIndex = 0;
            int templateIndexMax = templates.size ();
            
            // The progress total gains this datastore's template count once its templates are
            // known.
            total += templateIndexMax;
            ThreadInfo.resetTotal ( total );

            for ( Iterator j = templates.iterator (); j.hasNext (); ) {
               DocumentBasedTemplate sourceTemplate = (DocumentBasedTemplate) j.next ();
               
               // Continues before indent is increased, so a skipped template leaves the
               // indentation unchanged.
               if ( TEST_DOCUMENT != null && ! TEST_DOCUMENT.getType ().equals ( sourceTemplate.getType () ) ) continue;
               
               ThreadInfo.count ( "Datastore " + sourceDatastore.getName () + ": " + sourceTemplate.getType () );

               boolean isCollections = false;
               
               // Matched by type: the collection rows are queried under the source type but
               // written with the target template.
               if ( sourceTemplate.getType ().equals ( sourceCollectionTemplate.getType () ) ) {
                  isCollections = true;
                  sourceTemplate = (DocumentBasedTemplate) targetCollectionTemplate;
               }
               
               templateIndex++;
               indent += increment; indentation = StringUtils.repeat ( " ", indent ); indentation += templateIndex + "/" + templateIndexMax + " ";
               print ( application, indentation + "Template: " + sourceTemplate.getType () );
               
               // DROP, CREATE and INSERT statements for one template are written together, so each
               // table's statements form one block in the file.
               if ( DROP ) {
                  dropTable ( dumpWriter, sourceTemplate, targetSqlMaker, multiClientSystem, sourceDatastore.getMultiClientDatastore () );
               }
               
               if ( CREATE ) {
                  createTable ( dumpWriter, sourceTemplate, targetSqlMaker, multiClientSystem, sourceDatastore.getMultiClientDatastore () );
               }
               
               if ( INSERT ) {
                  long loadingTime = System.currentTimeMillis ();
                  
                  // Collection rows are queried under the source collection type, since the target
                  // template may carry a differently cased name.
                  String sourceTemplateType = null;
                  if ( isCollections )
                     sourceTemplateType = sourceCollectionTemplate.getType ();
                  else
                     sourceTemplateType = sourceTemplate.getType ();

                  // Called with false before the TimeTracking query and with true after it.
                  if ( sourceTemplateType.equals ( "TimeTracking" ) ) BSM.deactivateTimeTracking ( false );
                  
                  // Reads every client's documents, including marked and deleted ones, and keeps
                  // strings undecoded so they are written as stored.
                  Query query = Query.create ( false, sourceTemplateType );
                  query.setClientAccess ( AllClients.ALL_CLIENTS );
                  if ( FETCH_SIZE > 0 ) query.setFetchSize ( FETCH_SIZE );
                  query.setDecodeStrings ( false );
                  query.setShowMarkedDocuments ( true );
                  query.setShowDeletedDocuments ( true );
                  loadAllScalarFields ( sourceTemplate, query );
                  
                  // For a test document, each key field of the template is restricted to the
                  // matching key part of the link, so only that one document is read.
                  if ( TEST_DOCUMENT != null ) {
                     List keyIndexes = sourceTemplate.getKeyIndexes ();
                     for ( int ki = 0; ki < keyIndexes.size (); ki++ ) {
                        int index = ( (Integer) keyIndexes.get ( ki ) ).intValue ();
                        query.add ( sourceTemplate.getName ( index ), "=", new Value ( TEST_DOCUMENT.getKey ( index ) ) );
                     }
                  }
                  
                  // A copy per template, so adding client "0" for Config, System and SystemClient
                  // does not leak into the shared client list.
                  List requiredClients = new ArrayList ( clients );
                  if ( requiredClients.contains ( "0" ) == false && ( ( sourceTemplate.getType ().equals ( "Config" ) ) || ( sourceTemplate.getType ().equals ( "System" ) ) || ( sourceTemplate
                                                                                                                                                                                    .getType ()
                                                                                                                                                                                    .equals ( "SystemClient" ) ) ) ) {
                     requiredClients.add ( "0" );
                  }
                  
                  // History rows are written with a NullTranslator; the finally block restores the
                  // previous translator even when the query throws.
                  Translator tmpTranslator = targetSqlMaker.getTranslator ();
                  if ( sourceDatastore.getName ().equals ( "History" ) ) targetSqlMaker.setTranslator ( nullTranslator );
                  
                  Dumper dumper = new Dumper ( dumpWriter, targetSqlMaker, sourceTemplate, multiClientSystem, sourceDatastore.getMultiClientDatastore (), recordset, cloneDatastore, statementCensor,
                                               collectionTableName, requiredClients, isCollections );
                  // The debug level is raised to 2 for this datastore query and set back to 0
                  // after it.
                  application.setDebug ( 2 );                  
                  try {
                     sourceDatastore.query ( query, dumper );
                  } finally {
                     targetSqlMaker.setTranslator ( tmpTranslator );
                  }
                  application.setDebug ( 0 );
                  
                  loadingTime = System.currentTimeMillis () - loadingTime;

                  if ( sourceTemplateType.equals ( "TimeTracking" ) ) BSM.deactivateTimeTracking ( true );
                  
                  print ( application, indentation + "Number of documents: " + dumper.getCounter () + " Loading time (ms): " + loadingTime );
               }
               
               // Undoes the per-template indent increase, so the next template is logged at the
               // same depth.
               indent -= increment;
            }
            
            // Undoes the per-datastore indent increase before the next datastore.
            indent -= increment;
         }
      }
      
      // Document lines are derived as total lines minus collection lines.
      print ( application, "total lines dumped " + line );
      print ( application, "document lines dumped " + ( line - collectionLine ) );
      print ( application, "collection lines dumped " + collectionLine );
      print ( application, "total time " + ( ( System.currentTimeMillis () - startTime ) / 1000 ) + "s" );
      
      // The writer must be closed before the file is mailed and downloaded; in zip mode, closing
      // it also finishes the zip entry and the archive.
      dumpWriter.flush ();
      dumpWriter.close ();

      ThreadInfo.stop ();

      print ( application, "file saved as '" + dumpFile.getPath () + "'" );
      
      // Removes the collection templates added during this run from their datastores' template
      // containers and from the session templates.
      clearTemplateContainer ( application, allCollectionTemplates );

      // Sends the file path to the current user as an internal mail without attachments; the file
      // itself is then handed to BSM.download.
      sendInternalMail ( application, application.getUser (), "SqlDump finished", "file saved as '" + dumpFile.getPath () + "'",
                         (File[]) null );
      BSM.download ( application, dumpFile );
   }

   /**
    * Lists each persistent field the query must load as a special property keyed by the field's
    * index in the template, so the keys can have gaps where non-persistent fields are skipped.
    */
   private void loadAllScalarFields ( DocumentTemplate template, Query query ) {
      for ( int i = 0; i < template.size (); i++ ) {
         DocumentField df = template.getField ( i );
         
         if ( df.isPersistent () == false ) continue; // not stored anyway
         
         // fields of type 7 are not requested
         if ( df.getType () != 7 ) {
            query.setSpecialProperty ( "SQL_FieldRequired_" + i, new Value ( df.getName () ) );
         }
         
      }
   }
   
   /**
    * Builds the client list from CLIENTS and EXCLUDE_CLIENTS, limited to the clients that exist.
    * Example: CLIENTS {"2","9"}, available {"0","1","2"} and EXCLUDE_CLIENTS {"1"} give ["2"],
    * because "9" does not exist and "1" was never chosen.
    */
   private List getClients ( Application application ) {
      List clientsWanted = new ArrayList ();
      Collections.addAll ( clientsWanted, CLIENTS );
      
      List clientsExcluded = new ArrayList ();
      Collections.addAll ( clientsExcluded, EXCLUDE_CLIENTS );
      
      List clientsAvailable = new ArrayList ();
      // Without an enabled multi-client manager the only available client is "0".
      clientsAvailable.add ( "0" );
      ClientManager clientManager = ClientManager.getInstance ();
      if ( clientManager != null && clientManager.getMultiClientEnabled () ) {
         clientsAvailable.clear ();
         for ( Iterator i = clientManager.getClients ().iterator (); i.hasNext (); ) {
            Client client = (Client) i.next ();
            clientsAvailable.add ( client.getId () );
         }
      }
      
      List clients = new ArrayList ();
      
      // With no wanted clients, every available client is taken.
      if ( clientsWanted.size () == 0 ) {
         clients.addAll ( clientsAvailable );
      } else {
         for ( int i = 0; i < clientsWanted.size (); i++ ) {
            String clientWanted = (String) clientsWanted.get ( i );
            if ( clientsAvailable.contains ( clientWanted ) ) clients.add ( clientWanted );
         }
      }
      
      // Exclusions are applied last, so they override both the wanted list and the default of all
      // clients.
      for ( int i = 0; i < clientsExcluded.size (); i++ ) {
         String clientExcluded = (String) clientsExcluded.get ( i );
         if ( clients.contains ( clientExcluded ) ) clients.remove ( clientExcluded );
      }
      
      return clients;
   }
   
   /**
    * Writes one CREATE TABLE statement for the template, followed by the terminator and the
    * separator line.
    */
   private void createTable ( PrintWriter dumpWriter, DocumentTemplate sourceTemplate, SqlMaker sqlMaker, boolean multiClientSystem, boolean multiClientDatastore ) {
      // The template counts as the collection table when its type equals the collection table name
      // under this SqlMaker's naming rules.
      boolean collectionDocument = sourceTemplate.getType ().equals ( sqlMaker.collectionTableName ( multiClientSystem ) );
      String create = sqlMaker.createTable ( multiClientSystem, multiClientDatastore, sourceTemplate, collectionDocument );
      dumpWriter.println ( create + STATEMENT_TERMINATOR );
      dumpWriter.println ( STATEMENT_SEPARATOR );
   }
   
   /**
    * Writes one DROP statement, followed by the terminator and the separator line, in the same
    * layout as createTable.
    */
   private void dropTable ( java.io.PrintWriter dumpWriter, DocumentTemplate sourceTemplate, SqlMaker sqlMaker, boolean multiClientSystem, boolean multiClientDatastore ) {
      String drop = sqlMaker.dropTable ( sourceTemplate, multiClientSystem, multiClientDatastore );
      dumpWriter.println ( drop + STATEMENT_TERMINATOR );
      dumpWriter.println ( STATEMENT_SEPARATOR );
   }
   
   /**
    * Builds an in-memory template for the collection table: type and SQL name are the collection
    * table name, and there are fixed sys columns with explicit sizes. The client column is
    * included only in multi-client systems.
    */
   private DocumentTemplate collectionTemplate ( Application application, SqlMaker sqlMaker, boolean multiClientSystem, String datastore ) {
      
      Document document = new Document ( application );
      
      document.setType ( sqlMaker.collectionTableName ( multiClientSystem ) );
      document.setProperty ( "SQLName", new Value ( sqlMaker.collectionTableName ( multiClientSystem ) ) );
      
      // The client column is placed first so that it comes before sysDocument in the template's
      // field order.
      if ( multiClientSystem ) {
         document.addValue ( CLIENT_COLUMN, new Value ( (byte) 0 ), true );
         document.setProperty ( CLIENT_COLUMN, "SQLName", new Value ( CLIENT_COLUMN ) );
         document.setProperty ( CLIENT_COLUMN, "Size", new Value ( 10 ) );
      }
      
      document.addValue ( "sysDocument", new Value ( (byte) 0 ), true );
      
      document.setProperty ( "sysDocument", "SQLName", new Value ( "sysDocument" ) );
      document.setProperty ( "sysDocument", "Size", new Value ( 120 ) );
      
      document.addValue ( "sysCollection", new Value ( "" ), true );
      document.setProperty ( "sysCollection", "SQLName", new Value ( "sysCollection" ) );
      document.setProperty ( "sysCollection", "Size", new Value ( 50 ) );
      
      document.addValue ( "sysIndex", new Value ( 0 ), true );
      document.setProperty ( "sysIndex", "SQLName", new Value ( "sysIndex" ) );
      
      document.addValue ( "sysType", new Value ( 0 ), false );
      document.setProperty ( "sysType", "SQLName", new Value ( "sysType" ) );
      
      document.addValue ( "sysValue", new Value ( "" ), false );
      document.setProperty ( "sysValue", "SQLName", new Value ( "sysValue" ) );
      document.setProperty ( "sysValue", "Size", new Value ( 255 ) );
      
      document.addValue ( "sysCaption", new Value ( "" ), false );
      document.setProperty ( "sysCaption", "SQLName", new Value ( "sysCaption" ) );
      document.setProperty ( "sysCaption", "Size", new Value ( 255 ) );
      
      // Registered under the given datastore name; the caller adds it to session templates only if
      // it is actually dumped.
      return new DocumentBasedTemplate ( document, datastore, true );
   }
   
   /**
    * Defines the fields of one summary row per template (datastore, template, positions, document
    * count, loading time) in a "Dummy" datastore, and registers it as a global template.
    */
   private DocumentTemplate createRowTemplate ( Application application ) {
      Document document = new Document ( application );
      document.addValue ( "Datastore", new Value ( "" ) );
      document.addValue ( "DatastoreIndex", new Value ( "" ) );
      document.addValue ( "Template", new Value ( "" ) );
      document.addValue ( "TemplateIndex", new Value ( "" ) );
      document.addValue ( "Count", new Value ( 0 ) );
      document.addValue ( "LoadingTime", new Value ( 0 ) );
      
      // The datastore name must match the one used for the template and the global registration
      // below.
      document.setDatastore ( "Dummy" );
      
      DocumentBasedTemplate template = new DocumentBasedTemplate ( document, "Dummy", false );
      
      Templates.addGlobalTemplate ( "Dummy", template );
      
      return template;
   }
   
   /**
    * Returns the persistent templates of the datastore, sorted by type, as a new modifiable list
    * that the caller may extend with the collection template.
    */
   private Collection getTemplates ( Datastore datastore ) {
      List templatesWanted = new ArrayList ();
      Collections.addAll ( templatesWanted, EXCLUSIVE_TEMPLATES );
      
      Map templates = new TreeMap ();
      // With COLLECTIONS_ONLY the list is empty, so at most the collection template is dumped for
      // the datastore.
      if ( COLLECTIONS_ONLY == false ) {
         for ( Iterator i = datastore.getTemplateContainer ().iterator ( datastore.getApplication () ); i.hasNext (); ) {
            DocumentTemplate template = (DocumentTemplate) i.next ();
            
            if ( template.isPersistent () == false ) continue;
            // The filter is applied only when EXCLUSIVE_TEMPLATES is non-empty; for example,
            // "Default.Customer" keeps only type Customer of datastore Default.
            if ( templatesWanted.size () > 0 && ! templatesWanted.contains ( datastore.getName () + '.' + template.getType () ) ) continue;
            
            // Keyed by type, so a later template with the same type replaces an earlier one.
            templates.put ( template.getType (), template );
         }
         
      }
      return new ArrayList ( templates.values () );
   }
   
   /**
    * Returns the datastores to dump sorted by name: the application's datastores, plus any
    * EXTRA_DATASTORES found by name, minus EXCLUDE_DATASTORES.
    */
   private Collection getDatastores ( Application application ) {
      Map sortedDatastores = new TreeMap ();
      
      for ( Iterator i = application.getDatastores ().getAll ().iterator (); i.hasNext (); ) {
         Datastore ds = (Datastore) i.next ();
         sortedDatastores.put ( ds.getName (), ds );
      }
      
      // Extra names already in the map are left as they are, so a datastore is never listed twice.
      for ( int i = 0; i < EXTRA_DATASTORES.length; i++ ) {
         String dsName = EXTRA_DATASTORES[ i ];
         
         if ( sortedDatastores.containsKey ( dsName ) == false ) {
            Datastore ds = application.getDatastore ( dsName );
            if ( ds == null )
               print ( application, "Datatastore " + dsName + " does not exists. Skipped." );
            else
               sortedDatastores.put ( ds.getName (), ds );
         }
         
      }
      
      // Removing a name that is not present has no effect.
      for ( int i = 0; i < EXCLUDE_DATASTORES.length; i++ ) {
         String dsName = EXCLUDE_DATASTORES[ i ];
         
         sortedDatastores.remove ( dsName );
         
      }
      
      return sortedDatastores.values ();
   }
   
   /**
    * Every progress and summary message goes to the application log.
    */
   private void print ( Application application, String line ) {
      application.log ( line );
   }
   
   /**
    * Shows a report over rows built from the "Dummy" row template: it groups by Datastore and sums
    * Count and LoadingTime, with subtotals and totals below. It expects those three columns in the
    * template of the first document.
    */
   public static void createDefaultReport ( CollectionDocument sortedDocument, String title, DefaultReport reportType, OutputFormat format ) {
      Application application = sortedDocument.getApplication ();
      
      // With no rows, only a message is shown and no report is built.
      if ( sortedDocument.getDocumentCount () == 0 ) {
         application.showMessage ( Loc.system ( "No data found" ) );
      } else {
         
         ReportManager reportGenerator = ReportManager.getInstance ( application );
         
         // The report columns come from the template of the first document, so all rows are
         // expected to share that template.
         ReportDefinition def = new StandardReport ( application, title, sortedDocument.getDocument ( 0 ).getTemplate (), reportType );
         
         // Grouping by datastore is what gives each datastore its own subtotal.
         ReportColumn reportColumn = findColumn ( def, "Datastore" );
         reportColumn.setGroup ( true );
         
         reportColumn = findColumn ( def, "Count" );
         reportColumn.setAggreagate ( Aggregator.Type.AGG_SUM );
         
         reportColumn = findColumn ( def, "LoadingTime" );
         reportColumn.setAggreagate ( Aggregator.Type.AGG_SUM );
         
         // Subtotals appear below each datastore group, and the grand total below the whole
         // report.
         def.setShowSubTotals ( ShowSums.BELOW );
         def.setShowTotals ( ShowSums.BELOW );
         
         def.setTitle ( title );
         ReportResult rr = reportGenerator.perform ( sortedDocument, def, format, sortedDocument.getDocument ( 0 ).getType () );
         application.show ( rr.getView () );
      }
   }
   
   /**
    * Linear search by field name that returns the first match, or null when no column has that
    * name.
    */
   private static ReportColumn findColumn ( ReportDefinition def, String name ) {
      for ( int i = 0; i < def.size (); i++ ) {
         ReportColumn reportColumn = def.get ( i );
         if ( reportColumn.getFieldName ().equals ( name ) ) return reportColumn;
      }
      return null;
   }
   
   /**
    * Sends a text mail through the internal mail system from the application's current user to the
    * given user; each attachment becomes one mail part, and a null array means no attachments.
    */
   public static void sendInternalMail ( Application application, User user, String subject, String text, File[] attachments ) {
      BsmMailer mailer = BsmMailer.getInstance ();
      
      // The sender is always the current application user, whatever user is passed as recipient.
      InternalMailRecipient sender = new InternalMailRecipient ( application.getUser () );
      MailRecipient recipient = new InternalMailRecipient ( user );
      SimpleMailEnvelope envelope = new SimpleMailEnvelope ( sender );
      envelope.addRecipient ( recipient );
      SimpleMail mail = new SimpleMail ( application, envelope, subject, (byte) 1 );
      mail.setSubject ( subject );
      mail.addPart ( new MailPart ( text ) );
      // A null attachments array is allowed and simply adds no parts.
      if ( attachments != null ) {
         for ( int i = 0; i < attachments.length; i++ ) {
            File file = attachments[ i ];
            mail.addPart ( new MailPart ( file ) );
         }
      }
      // The Log4J component of the application is handed to the mailer along with the mail.
      Log4JLog log = application.getComponentOfType ( Log4JLog.class );
      mailer.send ( mail, log );
   }
   
   /**
    * Writes one statement with its terminator and the separator line, then updates the shared
    * counters; it also honours a stop request before writing.
    */
   private void dump ( Application application, PrintWriter dumpWriter, String statement, boolean collection ) {
      ThreadUtils.checkForStopRequest ();

      dumpWriter.println ( statement + STATEMENT_TERMINATOR );
      dumpWriter.println ( STATEMENT_SEPARATOR );
      // Elapsed whole seconds since startTime.
      long time = ( System.currentTimeMillis () - startTime ) / 1000;
      // Checked before line is incremented, so the first statement and every thousandth one after
      // it log a rate; for example, 3000 lines after 60 s log 50.0 lines/sec.
      if ( line % 1000 == 0 ) {
         print ( application, "written " + line + " rows " + ( line / (double) time ) + " lines/sec" );
      }
      
      if ( collection ) collectionLine++;
      
      line++;
   }
   
   /**
    * Removes each collection template added during the run from its datastore's template container
    * and from the session templates, using the type-to-datastore map filled by the constructor.
    */
   public void clearTemplateContainer ( Application application, Map allCollectionTemplates ) {
      try {
         // throws if TemplateFactory offers no remove ( String )
         TemplateFactory.class.getMethod ( "remove", new Class [] { String.class } );
         // Each entry maps a collection template type to the name of the datastore it was
         // registered for.
         for ( Iterator iterator = allCollectionTemplates.keySet ().iterator (); iterator.hasNext (); ) {
            String template = (String) iterator.next ();
            String datastore = (String) allCollectionTemplates.get ( template );
            application.getDatastore ( datastore ).getTemplateContainer ().remove ( template );
            Templates.removeSessionTemplate ( application, datastore, template );
         }
         print ( application, "template container cleared" );
      }
      catch ( Exception ex ) {
         // Any failure, including a missing remove method, is only logged; templates removed
         // before the failure stay removed and the dump file is unaffected.
         print ( application, "could not clear template container" );
      }
   }
   
}
