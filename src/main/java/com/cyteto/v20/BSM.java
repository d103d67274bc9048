package com.cyteto.v20;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.LoadedDocument;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.BsmRuntimeException;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.SystemConfig;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.application.friendly.DocumentLoader;
import com.cyteto.v20.application.friendly.IdqlFinder;
import com.cyteto.v20.application.friendly.SimpleFinder;
import com.cyteto.v20.archive.StandardArchives;
import com.cyteto.v20.datastore.CollectionManager;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.StopEvents;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.pojo.DefaultValueAdapter;
import com.cyteto.v20.gui.SimpleUploadDialog;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.dialog.AnswerListener;
import com.cyteto.v20.gui.dialog.Dialogs;
import com.cyteto.v20.gui.dialog.InputListener;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.multiselect.IncludeTarget;
import com.cyteto.v20.gui.multiselect.MultiSelectUtils;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.log.Log;
import com.cyteto.v20.log.Logger;
import com.cyteto.v20.log.base.Log4JLog;
import com.cyteto.v20.log.logger.Log4JWrapper;
import com.cyteto.v20.mail.BsmMailer;
import com.cyteto.v20.mail.mail2.MailPart;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.mail.mail2.SmtpServer;
import com.cyteto.v20.mail.mail2.base.SimpleMail;
import com.cyteto.v20.mail.mail2.base.SimpleMailEnvelope;
import com.cyteto.v20.mail.mail2.recipient.EMailRecipient;
import com.cyteto.v20.mail.mail2.recipient.InternalMailRecipient;
import com.cyteto.v20.multiclient.Client;
import com.cyteto.v20.multiclient.ClientManager;
import com.cyteto.v20.report.DefaultReport;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.ReportManager;
import com.cyteto.v20.report.definition.StandardReport;
import com.cyteto.v20.report.selection.ReportResult;
import com.cyteto.v20.scripting.bsh.BshUtils;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.FilesetView;
import com.cyteto.v20.util.HtmlUtils;
import com.cyteto.v20.util.file.UploadListener;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Static entry point that bundles helpers for logging, downloads, collections, deletion, dialogs,
 * mail, reports and document lookup. Most methods delegate directly to the application or a
 * manager.
 */
public class BSM implements UserPrefKeys, StandardArchives {


  public static String DATETIME_SECONDS_PATTERN = "dd.MM.yyyy HH:mm:ss";
  /**
   * Built once from the pattern at class load. Reassigning DATETIME_SECONDS_PATTERN later does not
   * rebuild this formatter.
   */
  public static DateTimeFormatter DATETIME_SECONDS = DateTimeFormatter.ofPattern(DATETIME_SECONDS_PATTERN);



  /**
   * All potential answers
   */
  public enum Answer {
    YES,
    NO,
    OK,
    CANCEL,
    DISCARD,
    BACK,
    SAVE}
  public static final BSM BSM = new BSM();
  /**
   * null means the system property has not been read yet. It is read once and then cached.
   */
  private static Boolean deactivateTimeTracking = null;
  public static boolean deactivateTimeTracking() {
    if ( BSM.deactivateTimeTracking == null ) {
      // If the property is absent, the string "1" is converted instead.
      BSM.deactivateTimeTracking = Value.toBoolean( System.getProperty( "bsm.deactivateTimeTracking", "1" ) );
    }
    return BSM.deactivateTimeTracking;
  }
  /**
   * Overrides the cached value. From then on the system property is not consulted.
   */
  public static void deactivateTimeTracking( boolean deactivate ) {
    BSM.deactivateTimeTracking = deactivate;
  }



  /**
   * @param s message
   */
  public static void fatal( String s ) {
    BsmLogger.logger.fatal( s ); // todo: hard coded Log!
  }



  /**
   * Writes an entry in the server logs with the given exception
   * and message with level "FATAL". Does <b>not</b> show an exception
   * dialog!
   * @param t
   * @param message
   */
  public static void fatal( Throwable t, String message ) {
    BsmLogger.logger.fatal( message, t ); // todo: hard coded Log!
  }



  /**
   * @param application
   * @return the SMTP server of the current client/tenant
   */
  public static SmtpServer getDefaultSmtpServer( Application application ) {
    // The SMTP server is chosen per client, so different tenants can send through different
    // servers.
    return application.getClient().getDefaultSmtpServer( application );
  }



  /**
   * @param clientIdentifier
   * @return the instance of the client <code>clientIdentifier</code>
   */
  public static Client getClient( String clientIdentifier ) {
    return ClientManager.getInstance().get( clientIdentifier );
  }



  /**
   * @return the {@link SystemConfig} instance.
   */
  public static SystemConfig getSystemConfig() {
    return SystemConfig.getInstance();
  }



  /**
   * This pops up some kind of download dialog in the current window.
   * The concrete dialog depends on the current application/GUI type.
   * @param application
   * @param file
   */
  public static void download( Application application, File file ) {
    application.show( FilesetView.createDownload( application, file ) );
  }



  /**
   * See {@link #download(Application, File)}.
   * @param application
   * @param files
   */
  public static void download( Application application, File[] files ) {
    application.show( FilesetView.createDownload( application, files ) );
  }



  /**
   * See {@link #download(Application, File)}.
   * @param application
   * @param files
   */
  public static void download( Application application, Collection< File > files ) {
    application.show( FilesetView.createDownload( application, files ) );
  }



  /**
   * Same as {@link #download(Application, File)} but for a Gui5 application
   * a direct link to the registered file is added to the current transaction.
   * Other applications fall back to {@link #download(Application, File)}.
   *
   * @param application
   * @param file
   */
  public static void directDownload( Application application, File file ) {
    // For Gui5, the file is registered under a numeric id. The name is encoded so it can sit in
    // the URL, the URL is rewritten, and the href is queued on the current transaction. No dialog
    // is shown.
    if ( application instanceof Gui5Application ) {
      Gui5Application gui5App = ( Gui5Application ) application;
      long id = application.registerFile( file );
      String name = HtmlUtils.encodeNonLettersAndDigits( file.getName() );
      String url = application.getApplicationURL() + "File?f=$APPREG_" + id + "_" + name;
      url = ( ( Gui5Application ) application ).rewrite( url );
      gui5App.getCurrentTransaction().getHrefs().add( url );
    } else {
      download( application, file );
    }
  }



  /**
   * @param application
   * @param name
   * @return the collection with the given name from the application's
   * collection manager, or <code>null</code> if it doesn't exist.
   */
  public static ValueList getCollection( Application application, String name ) {
    // has is checked first so an unknown name gives null rather than depending on what get does.
    CollectionManager collectionManager = application.getCollectionManager();
    if ( collectionManager.has( name ) ) {
      return collectionManager.get( name );
    } else {
      return null;
    }
  }



  /**
   * Stores the given collection under the given name. If
   * <code>forAllSessions</code> is set, the collection is stored in the
   * server collection manager, otherwise in the application's session.
   * @param application
   * @param forAllSessions if set, the collection is overriding session collections
   * @param name
   * @param collection
   */
  public static void setCollection( Application application, String name, ValueList collection, boolean forAllSessions ) {
    // When forAllSessions is set, application is not used, so it may be null.
    if ( forAllSessions ) {
      Server.getServerCollectionManager().setCollection( name, collection );
    } else {
      application.getCollectionManager().setCollection( name, collection );
    }
  }



  /**
   * Same as {@link #setCollection(Application, String, ValueList, boolean) }
   * but sets the collection for all sessions.
   * @param name
   * @param collection
   * @see #setCollection(Application, String, ValueList, boolean)
   */
  public static void setServerCollection( String name, ValueList collection ) {
    // Passing a null application is fine because the true branch never touches it.
    setCollection( null, name, collection, true );
  }



  /**
   * Deletes with both flags set. An AccessException here becomes an unchecked RuntimeException. A
   * DatastoreException becomes a BsmRuntimeException with a localized message. Only
   * DataNotFoundException and ApplicationException stay checked.
   */
  public static void shredder( Document document )
          throws DataNotFoundException, ApplicationException {
    try {
      document.delete( true, true, "Shredder" );
    } catch( AccessException ex ) {
      throw new RuntimeException( "Cannot delete document '" + document + "' even with force=true", ex );
    } catch( DatastoreException ex ) {
      throw new BsmRuntimeException(
              ex,
              Phrase.errorWhilePerforming( Phrase.delete( document ) ) );
    }
  }



  /**
   * Best effort over a list. Null entries and values of any other type are skipped. Links that
   * loadSilent cannot resolve (null) are skipped. A failed delete is logged and the loop goes on
   * with the next value.
   */
  public static void shredder( Application application, ValueList list ) {
    for ( Value value : list ) {
      if ( value == null || value.isNull() ) {
        continue;
      }
      // type 8: document link
      if ( value.getType() == 8 ) {
        Document document = application.loadSilent( value.documentLinkValue() );
        try {
          if ( document != null ) {
            shredder( document );
          }
        } catch( final DataNotFoundException | ApplicationException ex ) {
          String message = "BSM.shredder(Application, ValueList): ";
          message += "Could not delete document: " + value;
          // Element 1 is the frame that called the throwing method. The length check guards traces
          // with fewer than two frames.
          StackTraceElement[] stackTrace = ex.getStackTrace();
          if ( stackTrace.length > 1 ) {
            message += " (called from: "+stackTrace[1]+")";
          }
          message += ".";
          application.log( message );
        }
      }
    }
  }



  /**
   * The datastore is found by the name stored in the link. If it is unknown, DataNotFoundException
   * is thrown before any load. The document is loaded in the context of clientId.
   */
  public static void shredder( Application application, String clientId, DocumentLink link )
          throws AccessException, DataNotFoundException, ApplicationException {
    String datastoreName = link.getDatastore();
    Datastore ds = application.getDatastore( datastoreName );
    if ( ds == null ) {
      throw new DataNotFoundException( link, Phrase.notFound( Loc.name( "Datastore" ).append( " ", datastoreName ) ) );
    }
    LoadedDocument ld = ds.load( clientId, link );
    shredder( ld.getDocument() );
  }



  /**
   * Writes an entry with level "INFO" to the server logs.
   * @param log message
   */
  public static void info( String log ) {
    BsmLogger.logger.info( log ); // todo: hard coded Log
  }



  /**
   * This shows an upload dialog with a file selector. Once the user has uploaded
   * the files and clicked on "OK", the given uploadListener is called with the uploaded files.
   * @param application
   * @param fileExtension the extension the upload file must have
   * @param uploadListener the upload listener which will be called once the user has done the upload
   */
  public static void upload( Application application, String fileExtension, UploadListener uploadListener ) throws IOException {
    // A fresh temporary directory is created for each upload. The listener receives it so it can
    // locate the uploaded files.
    final File tempDir = FileUtils.createTempDir( "projectile-", "-upload" );
    new SimpleUploadDialog(
            application,
            "Upload",
            application.getCaption( "Update", "Please upload file" ),
            fileExtension, 1, 1, tempDir, new SimpleUploadListener( application, uploadListener, tempDir ), "Upload" );
  }
  /**
   * Passes the uploaded files to the UploadListener once the dialog reports success.
   */
  static class SimpleUploadListener implements ExtendedActionListener {

    private Application application;
    private UploadListener uploadListener;
    private File targetDir;

    public SimpleUploadListener( Application application, UploadListener uploadListener, File targetDir ) {
      this.application = application;
      this.uploadListener = uploadListener;
      this.targetDir = targetDir;
    }

    @Override
    public void actionPerformed( java.awt.event.ActionEvent ae ) throws Exception {
      // The command is matched case-insensitively. Every other command is ignored, so the callback
      // runs only on success.
      if ( ae.getActionCommand().toUpperCase().equals( "UPLOADOK" ) ) {
        SimpleUploadDialog sud = ( SimpleUploadDialog ) ae.getSource();
        // the uploaded files are in the target directory
        // create a list of full file names
        List< File > fileList = new ArrayList<>();
        for ( File file : sud.getFiles() ) {
          // Only the file name is kept, so each path points into targetDir, where the upload was
          // stored.
          fileList.add( new File( targetDir, file.getName() ) );
        }
        // The dialog is closed before the callback runs.
        sud.getView().close();
        uploadListener.uploadFinished( application, fileList );
      }
    }
  };



  /**
   * Creates a localized string for the domain user.
   * @param classMapping
   * @param key
   * @return the new string
   * @deprecated use Loc.local(classMapping,key)
   */
  @Deprecated
  public static LocalizedString local( String classMapping, String key ) {
    // The cast makes null the varargs array itself, instead of an array holding one null element.
    return Loc.local( classMapping, key, ( Object[] ) null );
  }



  /**
   * Creates a localized string for the domain user.
   * @param classMapping
   * @param key
   * @param replacement
   * @return the new string
   * @deprecated use Loc.local(classMapping,key,replacement)
   */
  @Deprecated
  public static LocalizedString local( String classMapping, String key, Object... replacement ) {
    return Loc.local( classMapping, key, replacement );
  }



  /**
   * Creates a localized string for a system message to be shown to the domain
   * user.
   * @param phrase
   * @param replacement
   * @return the new string
   * @deprecated use Loc.phrase(phrase,replacement)
   */
  @Deprecated
  public static LocalizedString phrase( String phrase, Object... replacement ) {
    return Loc.phrase( phrase, replacement );
  }



  /**
   * Creates a localized string for a system message to be shown to the domain
   * user.
   * @param count
   * @param phrase
   * @param replacement
   * @return the new string
   * @deprecated use Loc.phrase(count,phrase,replacement)
   */
  @Deprecated
  public static LocalizedString phrase( int count, String phrase, Object... replacement ) {
    return Loc.phrase( count, phrase, replacement );
  }



  /**
   * See {@link #phrase(java.lang.String, java.lang.Object[]) }; for names
   * (as opposed to phrases).
   * @param name
   * @return
   * @deprecated use Loc.name(name)
   */
  @Deprecated
  public static LocalizedString name( String name ) {
    return Loc.name( name );
  }



  /**
   * See {@link #phrase(int, java.lang.String, java.lang.Object[]) }; for names
   * (as opposed to phrases).
   * @param count
   * @param name
   * @return
   * @deprecated use Loc.name(count,name)
   */
  @Deprecated
  public static LocalizedString name( int count, String name ) {
    return Loc.name( count, name );
  }



  /**
   * Use {@link Loc#untranslated(java.lang.String)} instead!
   * This is only here to stay compatible for code written in older
   * version.
   *
   * @param text
   * @return
   * @deprecated use {@link Loc#untranslated(java.lang.String) } instead
   */
  @Deprecated
  public static LocalizeableObject untranslated( String text ) {
    return Loc.untranslated( text );
  }



  /**
   * Use {@link Loc#wrap(Object, LocalizeableObject, Object)} instead!
   * This is only here to stay compatible for code written in older
   * version.
   * @param prefix
   * @param s
   * @param suffix
   * @return
   * @deprecated use {@link Loc#wrap(Object, LocalizeableObject, Object) }
   */
  @Deprecated
  public static LocalizeableObject wrap( Object prefix, LocalizeableObject s, Object suffix ) {
    return Loc.wrap( prefix, s, suffix );
  }



  public static void input( Application application, LocalizedString question, InputListener listener ) {
    Dialogs.input( application, question, listener );
  }



  public static void input( Application application, LocalizedString question, InputListener listener, Value value ) {
    // Unlike the overload without value, this one passes a preset value to the dialog.
    Dialogs.input( application, question, value, false, listener );
  }



  public static void answer( Application application, LocalizeableObject question, AnswerListener answerListener, Answer... options ) {
    Dialogs.answer( application, question, answerListener, options );
  }



  public static void select( Application application, LocalizedString question, ValueList valueList, InputListener listener ) {
    Dialogs.select( application, question, valueList, listener );
  }



  /**
   * Shows a selector for the results of the query <code>queryName</code>.
   * Once the user has done the selection, the target is modified depending on
   * <code>includeTarget</code> ( {@link IncludeTarget} ).
   *
   * @param application
   * @param queryName   used to query the objects to select
   * @param question    used as window caption
   * @param includeTarget
   */
  public static void selectFromQuery( ServletApplication application, String queryName, LocalizeableObject question, IncludeTarget includeTarget ) {
    MultiSelectUtils.createQuerySelector(
            application,
            queryName,
            question,
            includeTarget );
  }



  public static Value makeValue( Object o ) {
    return DefaultValueAdapter.makeValue( o );
  }



  /**
   * Returns an HTML anchor. The name is URL-encoded for the href and HTML-escaped for the visible
   * text. The link opens in the window named "flyer".
   */
  public static String downloadLink( WebBasedApplication application, File file, String name ) {
    String encName = HtmlUtils.fixSpecialCharsInUrl( name );
    long id = application.registerFile( file );
    String link = "startFile?f=$APPREG_" + id + "_" + encName;
    link = application.rewrite( link );
    return "<a href=\"" + link + "\" target=\"flyer\">" + escapeHtml( name ) + "</a>";
  }



  /**
   * Escapes the characters with a special meaning in HTML text.
   */
  private static String escapeHtml( String text ) {
    // A null text is returned as null.
    if ( text == null ) {
      return null;
    }
    // "&" must be replaced first. Otherwise the "&" in the entities added later would be escaped
    // again, for example "<" would become "&amp;lt;".
    return text.replace( "&", "&amp;" )
            .replace( "<", "&lt;" )
            .replace( ">", "&gt;" )
            .replace( "\"", "&quot;" );
  }



  /**
   * @return the default logger of BSM
   */
  public static Logger getLogger() {
    return getLogger( "bsm" );
  }



  /**
   * @param module the name of the logger category
   * @return a logger for the given category
   */
  public static Logger getLogger( String module ) {
    // A new wrapper is created on every call.
    return new Log4JWrapper( module );
  }



  public static void createDefaultReport( CollectionDocument document, String title, DefaultReport defaultType, OutputFormat format ) {
    Application application = document.getApplication();
    // An empty collection only shows a message and creates no report.
    if ( document.getDocumentCount() == 0 ) {
      application.showMessage( Loc.system( "No data found" ) );
    } else {
      ReportManager reportManager = ReportManager.getInstance( application );
      // Template and type come from the first document, so every document in the collection is
      // reported with that layout.
      ReportDefinition reportDefinition = new StandardReport( application, title, document.getDocument( 0 ).getTemplate(), defaultType );
      reportDefinition.setTitle( title );
      ReportResult result = reportManager.perform( document, reportDefinition, format, document.getDocument( 0 ).getType() );
      application.show( result.getView() );

    }
  }



  public static void sendInternalMail( Application application, User toUser, String message ) {
    // The message doubles as the subject.
    sendInternalMail( application, toUser, message, message, null, null );
  }



  public static void sendInternalMail( Application application, User toUser, String subject, String message ) {
    sendInternalMail( application, toUser, subject, message, null, null );
  }



  public static void sendInternalMail( Application application, User toUser, String subject, String message, DocumentLink... links ) {
    sendInternalMail( application, toUser, subject, message, Arrays.asList( links ), null );
  }



  /**
   * Parts are added in a fixed order: the message text first, then one part per link, then one per
   * file. Null lists are skipped. Sender and recipient are both internal users.
   */
  public static void sendInternalMail( final Application application, final User toUser, String subject, String message, List< DocumentLink > links, List< File > files ) {
    BsmMailer mailer = BsmMailer.getInstance();
    final MailRecipient from = new InternalMailRecipient( application.getUser() );
    final MailRecipient to = new InternalMailRecipient( toUser );
    SimpleMailEnvelope envelope = new SimpleMailEnvelope( from );
    envelope.addRecipient( to );
    SimpleMail mail = new SimpleMail( application, envelope, subject, ( byte ) 1 );
    mail.setSubject( subject );
    mail.addPart( new MailPart( message ) );
    if ( links != null ) {
      for ( DocumentLink link : links ) {
        mail.addPart( new MailPart( link ) );
      }
    }
    if ( files != null ) {
      for ( File file : files ) {
        mail.addPart( new MailPart( file ) );
      }
    }
    Log4JLog log = application.getComponentOfType( Log4JLog.class );
    mailer.send( mail, log );
  }



  public static void sendExternalMail( Application application, String recipientMail, String subject, String message ) {
    sendExternalMail( application, recipientMail, subject, message, null );
  }



  public static void sendExternalMail( Application application, User toUser, String subject, String message, DocumentLink... links ) {
    // Users without an e-mail address are skipped silently, and no mail is sent.
    if ( toUser.getEmail() != null ) {
      sendExternalMail( application, toUser.getEmail(), subject, message, Arrays.asList( links ) );
    }
  }



  public static void sendExternalMail( Application application, String recipientMail, String subject, String message, List< DocumentLink > links ) {
    MailRecipient from = new InternalMailRecipient( application.getUser() );
    // The sender is the current user as an internal recipient. There is no reply-to, cc, bcc or
    // files, and the default log is used.
    sendExternalMail( application, from, null, recipientMail, null, null, subject, message, links, null, null );
  }



  /**
   * Sends to one external address, with optional cc and bcc lists. Null lists are skipped. Parts
   * follow the same order as for internal mail.
   */
  public static void sendExternalMail( Application application, MailRecipient from, MailRecipient replyTo, String recipientMail, List< String > cc, List< String > bcc, String subject, String message, List< DocumentLink > links, List< File > files, Log log ) {
    BsmMailer mailer = BsmMailer.getInstance();
    final MailRecipient to = new EMailRecipient( recipientMail );
    SimpleMailEnvelope envelope = new SimpleMailEnvelope( from );
    envelope.setFrom( replyTo );
    envelope.setReplyTo( from );
    envelope.addRecipient( to );
    if ( cc != null ) {
      for ( String ccMail : cc ) {
        envelope.addCC( new EMailRecipient( ccMail ) );
      }
    }
    if ( bcc != null ) {
      for ( String bccMail : bcc ) {
        envelope.addBCC( new EMailRecipient( bccMail ) );
      }
    }
    SimpleMail mail = new SimpleMail( application, envelope, subject, ( byte ) 1 );
    mail.addPart( new MailPart( message ) );
    if ( links != null ) {
      for ( DocumentLink link : links ) {
        mail.addPart( new MailPart( link ) );
      }
    }
    if ( files != null ) {
      for ( File file : files ) {
        mail.addPart( new MailPart( file ) );
      }
    }
    // Without an explicit log, the application's Log4JLog component is used.
    if ( log == null ) {
      log = application.getComponentOfType( Log4JLog.class );
    }
    mailer.send( mail, log );
  }



  public static Color color( String name ) {
    return HtmlUtils.parseColor( name );
  }



  /**
   * This opens a Window with an object browser to view the contents of
   * the given objects.
   * @param objects
   */
  public static void develop( Object... objects ) {
    BshUtils.develop( objects );
  }



  /**
   * A missing or unconvertible property yields defaultValue, widened from int to long.
   */
  public static long getProperty( String property, int defaultValue ) {
    String val = System.getProperty( property );
    if ( val != null ) {
      try {
        return Value.toLong( val );
      } catch ( Exception ex ) {
      }
    }
    return defaultValue;
  }



  /**
   * A missing or unconvertible property yields defaultValue.
   */
  public static boolean getProperty( String property, boolean defaultValue ) {
    String val = System.getProperty( property );
    if ( val != null ) {
      try {
        return Value.toBoolean( val );
      } catch ( Exception ex ) {
        return defaultValue;
      }
    }
    return defaultValue;
  }



  /**
   * This is like {@link Document#save(boolean) } but triggers no events
   * @param document
   * @param force
   * @return
   * @throws DatastoreException
   * @throws ApplicationException
   */
  public static boolean saveQuietly( Document document, boolean force ) throws DatastoreException, ApplicationException {
    Datastore ds = document.getDatastore();
    // Events on the document's datastore stay stopped until restart. The finally block restarts
    // them even when save throws.
    StopEvents se = ds.stopEvents();
    try {
      return document.save( force );
    } finally {
      se.restart();
    }
  }



  /**
   * Creates a {@link DocumentLoader} for the document of the given type
   * with the given ID. This is not a finder which is
   * filtering documents like {@link #find(String)} does.
   * @param type
   * @param id
   * @return
   */
  public static DocumentLoader load( String type, String id ) {
    return load( type, new Value( id ) );
  }



  /**
   * See {@link #load(String, String)}
   * @param type
   * @param id
   * @return
   */
  public static DocumentLoader load( String type, Value id ) {
    return new DocumentLoader( type, id );
  }



  /**
   * Only the first key of the link is used. Any further keys are ignored.
   */
  public static DocumentLoader load( String documentLink ) throws MalformedDocumentLinkException {
    DocumentLink dl = new DocumentLink( documentLink );
    return load( dl.getDocumentType(), dl.getKey( 0 ) );
  }



  public static SimpleFinder find( String type ) {
    SimpleFinder finder = new SimpleFinder( type );
    return finder;
  }



  public static IdqlFinder idql( String idql ) {
    return new IdqlFinder( idql );
  }



  /**
   * Every entry must be a document link. Only key 0 is collected, and keys that occur more than
   * once collapse into one entry.
   */
  public static Set< String > getIds( ValueList list ) {
    Set< String > retVal = new HashSet<>();
    for ( Value val : list ) {
      retVal.add( val.documentLinkValue().getKey( 0 ) );
    }
    return retVal;
  }
}
