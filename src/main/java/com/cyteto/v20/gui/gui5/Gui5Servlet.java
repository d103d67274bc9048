/*
 * Serves one GUI endpoint for GET and POST alike. The action parameter picks between sending the
 * HTML page, CSS or a view's HTML include, logging in or out, and a family of JSON actions that
 * read, commit, search, copy, paste and run actions on views held in the session's
 * Gui5Application. Every request that finds an application runs inside its transaction and Ajax
 * transaction, and collects results, problems and changed field values into one Reply that is
 * written back as JSON. Committed values wait in a map shared by all requests of this servlet
 * until addChangedFieldsToReply compares them with the views' changed fields.
 */
package com.cyteto.v20.gui.gui5;

import com.cyteto.bsm.api.rest.MetaReply;
import com.cyteto.bsm.webgui.runtime.GuiRuntimeException;
import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.acl.AccessControlList;
import com.cyteto.v20.access.password.gui.PasswordView;
import com.cyteto.v20.action.impl.SimpleAction;
import com.cyteto.v20.ajax.ActionReply;
import com.cyteto.v20.ajax.JsonUtils;
import com.cyteto.v20.ajax.ReloadInfo;
import com.cyteto.v20.ajax.Severity;
import com.cyteto.v20.ajax.json.JSONEntity;
import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.ajax.json.JSONObject;
import com.cyteto.v20.ajax.json.JSONParser;
import com.cyteto.v20.application.AfterLogin;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.BsmProperties;
import com.cyteto.v20.application.BsmVersion;
import com.cyteto.v20.application.Clipboard;
import com.cyteto.v20.application.ClipboardContext;
import com.cyteto.v20.application.ComponentApplication;
import com.cyteto.v20.application.EmergencyFlags;
import com.cyteto.v20.application.GuiLevel;
import com.cyteto.v20.application.MoneyExchange;
import com.cyteto.v20.application.NoExchangeRateException;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.WebApplicationType;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.application.health.SystemHealthCheck;
import com.cyteto.v20.application.health.TransactionHealthCheckResult;
import com.cyteto.v20.application.impl.AbstractReloadHook;
import com.cyteto.v20.background.BackgroundUtils;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.FieldValidity;
import com.cyteto.v20.document.FileManager;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.access.DocumentActionAccessManager;
import com.cyteto.v20.document.access.DocumentActionKey;
import com.cyteto.v20.document.properties.FieldProperties;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.util.CollectionReturnCode;
import com.cyteto.v20.document.util.DocumentUtils;
import com.cyteto.v20.document.util.UnsupportedValueTypeException;
import com.cyteto.v20.flyer2.QuotaException;
import com.cyteto.v20.flyer2.base.FlyerUtils;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.gui.access.MenuEntryKey;
import com.cyteto.v20.gui.access.ToolEntryKey;
import com.cyteto.v20.gui.cgi.Request;
import com.cyteto.v20.gui.dialog.Message;
import com.cyteto.v20.gui.gui5.action.ActionString;
import com.cyteto.v20.gui.gui5.buffer.CommitBuffer;
import com.cyteto.v20.gui.gui5.buffer.CommitBufferEntry;
import com.cyteto.v20.gui.gui5.dock.Dock;
import com.cyteto.v20.gui.gui5.json.JSONActionRequest;
import com.cyteto.v20.gui.gui5.json.JSONCaptionsRequest;
import com.cyteto.v20.gui.gui5.json.JSONCloseRequest;
import com.cyteto.v20.gui.gui5.json.JSONCommitRequest;
import com.cyteto.v20.gui.gui5.json.JSONFavoriteRequest;
import com.cyteto.v20.gui.gui5.json.JSONGetRequest;
import com.cyteto.v20.gui.gui5.json.JSONMaker;
import com.cyteto.v20.gui.gui5.json.JSONRequest;
import com.cyteto.v20.gui.gui5.json.JSONSearchRequest;
import com.cyteto.v20.gui.gui5.json.JSONValue;
import com.cyteto.v20.gui.gui5.protocol.Event;
import com.cyteto.v20.gui.gui5.protocol.Options;
import com.cyteto.v20.gui.gui5.protocol.Problem;
import com.cyteto.v20.gui.gui5.protocol.Reply;
import com.cyteto.v20.gui.gui5.protocol.Toolbar;
import com.cyteto.v20.gui.gui5.protocol.Values;
import com.cyteto.v20.gui.gui5.start.StartView;
import com.cyteto.v20.gui.gui5.timelineaction.TimelineAction;
import com.cyteto.v20.gui.gui5.timelineaction.TimelinePerformAction;
import com.cyteto.v20.gui.gui5.views.GlobalDataView;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;
import com.cyteto.v20.gui.gui5.views.MobileContext;
import com.cyteto.v20.gui.gui5.views.OverviewView;
import com.cyteto.v20.gui.gui5.views.Refs;
import com.cyteto.v20.gui.gui5.views.SearchView;
import com.cyteto.v20.gui.multiselect.MultiSelectUtils;
import com.cyteto.v20.gui.tabs.Tabs;
import com.cyteto.v20.gui.topbar.TopBar;
import com.cyteto.v20.gui.velocity.engine.TemplateManager;
import com.cyteto.v20.intro.access.IntroActionKey;
import com.cyteto.v20.json.JsonBuilder;
import com.cyteto.v20.locale.Captions;
import com.cyteto.v20.locale.Language;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.multiclient.Client;
import com.cyteto.v20.multiclient.ClientManager;
import com.cyteto.v20.pojo.Pojos;
import com.cyteto.v20.queue.QueueUtils;
import com.cyteto.v20.rest.RestUtils;
import com.cyteto.v20.search.SearchEngine;
import com.cyteto.v20.search.SearchRequest;
import com.cyteto.v20.search.SearchResult;
import com.cyteto.v20.totp.TotpSetup;
import com.cyteto.v20.userpref.PersonalSettings;
import com.cyteto.v20.userpref.UserPreferences;
import com.cyteto.v20.userpref.util.UserPrefDeletionCache;
import com.cyteto.v20.util.CsrfUtils;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.HtmlUtils;
import com.cyteto.v20.util.ThreadUtils;
import com.cyteto.v20.util.exception.ExceptionUtils;
import com.cyteto.v20.util.thread.TransactionStoppedException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.exception.MethodInvocationException;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;

/**
 * Responsible for making textual javascript information available
 * to the asynchronous mechanisms of the gui.
 * 
 */
public class Gui5Servlet extends HttpServlet {

    private static final long serialVersionUID = 1L;


    /**
     * Creates a reload hook named after this class, with true as its second argument; the hook's
     * reload method calls reloadGui5Servlet, which has an empty body.
     */
    public Gui5Servlet() {
        new AbstractReloadHook( Gui5Servlet.class.getSimpleName(), true ) {
            @Override
            public void reload() {
                reloadGui5Servlet();
            }
        };
    }


    /**
     * "doGet" and "doPost" do the same
     * @param request The GET/POST request
     * @param response The GET/POST response
     * @throws ServletException If something goes wrong in the servlet world
     * @throws IOException If some streams are broken
     */
    @Override
    public void doGet( HttpServletRequest request, HttpServletResponse response )
            throws ServletException, IOException {

        doPost( request, response );

    }


    /**
     * "doPost" and "doGet" do the same
     * @param request The POST request
     * @param response The POST response
     * @throws ServletException If something goes wrong in the servlet world
     * @throws IOException If some streams are broken
     */
    @Override
    public void doPost( HttpServletRequest request, HttpServletResponse response )
            throws ServletException, IOException {

        // Passes the container's session and a null application, so the four-argument doPost looks
        // up the session's application itself.
        doPost( request, response, request.getSession(), null );

    }


    /**
     * "doPost" and "doGet" do the same
     * @param request The POST request
     * @param response The POST response
     * @param session The current session
     * @param application The current application
     * @throws ServletException If something goes wrong in the servlet world
     * @throws IOException If some streams are broken
     */
    public void doPost(
        HttpServletRequest request,
        HttpServletResponse response,
        HttpSession session,
        Gui5Application application )
            throws ServletException, IOException {

        // Created before the try block so that both catch blocks can still add a problem to it and
        // send it as JSON.
        Reply reply = new Reply();
        boolean wrapJsonInHtml = false;

        try {

            String cmd = request.getParameter( "cmd" );

            boolean loggedIn = false;

            // A caller may hand in an application directly; otherwise it is fetched from the
            // session for the GUI five type. It can still be null afterwards, and the later steps
            // check for that.
            if( application == null ) {

                application =
                    (Gui5Application)
                    WebBasedApplication.getInstance( 
                        session, WebApplicationType.FIVE );

            }

            String action = request.getParameter( "action" );
            // A "stop" action sends a stop request to the application before this request opens
            // its own transaction. Processing then carries on and dispatches "stop" like any other
            // action.
            if( J.equal( "stop", action ) && application != null ) {
                ThreadUtils.sendStopResuest( application );
            }

            if( application != null ) {

                // The Ajax transaction may hand back a different Reply object, so the local reply
                // is reassigned. The finally block ends both transactions in reverse order: the
                // Ajax transaction first, then the main one.
                application.startTransaction();
                reply = application.startAjaxTransaction( reply );
                loggedIn = application.isLoggedIn();

                // login actions are not CSRF checked
                boolean isLogin =
                    ( action != null && action.matches( "login.?" ) );

                if( !isLogin ) {
                    // On a failed CSRF check the method returns without writing a reply itself.
                    // The finally block still ends both transactions, and the page-reload reset at
                    // the end of the method is skipped.
                    if( !CsrfUtils.validateAndHandleSession(
                        application, request, response ) ) {
                        return;
                    }
                }

            }

            // A multipart body always turns into the upload action, whatever action parameter was
            // sent.
            String contentType = request.getHeader( Request.CONTENT_TYPE );
            if( contentType != null && contentType.startsWith( Request.MULTIPART_FORM_DATA ) ) {
                action = "upload";
            }

            // No action, or "login2", asks for the full page. With the system property
            // bsm.gui5.prg set to "1", a POST is answered with a redirect to the same URI, so the
            // browser fetches the page again with GET.
            if( J.isEmpty( action ) || J.equal( action, "login2" ) ) {

                if( "POST".equals( request.getMethod() ) && "1".equals( System.getProperty( "bsm.gui5.prg" ) ) ) {
                    response.sendRedirect( request.getRequestURI() );
                }
                else {
                    sendPage( application, response, request, cmd );
                }

                // Leaving here skips the isPageReload reset at the end of the method, so the flag
                // that sendPage has just set survives into the next request.
                return;

            }

            // CSS is built from the css5 template and written as UTF-8 text with its own content
            // type; no JSON reply follows.
            if( J.equal( action, "css" ) ) {

                response.setContentType( "text/css" );
                response.setCharacterEncoding( "utf-8" );
                OutputStream out = response.getOutputStream();

                String css = getCss( application, request );
                out.write( css.getBytes( StandardCharsets.UTF_8 ) );

                out.close();

            }
            else if( J.equal( action, "include" ) ) {

                response.setContentType( "text/html" );
                response.setCharacterEncoding( "utf-8" );
                OutputStream out = response.getOutputStream();

                String name = request.getParameter( "name" );

                // Looks up the named fragment in the current view's HTML includes. If there is no
                // view or no such name, an HTML comment carrying the XSS-escaped name is sent
                // instead; a missing name parameter shows up as "null".
                View view = application.getCurrentView();

                String content = null;
                if( view != null ) {
                    content =
                        view.getHtmlIncludes().get( name );
                }

                if( content == null ) {
                    content = "<!-- no html content found for name: "
                        + ( name != null ? HtmlUtils.escapeXss( name ) : null ) + " -->";
                }

                out.write( content.getBytes( StandardCharsets.UTF_8 ) );

                out.close();

            }
            else if( J.equal( action, "login" ) ) {

                actionLogin( request, response, session, application, reply );

            }
            else if( J.equal( action, "logout" ) ) {

                actionLogout( request, response, session, application, reply );

            }
            else { // JSON requests

                // Without a login, every JSON action gets an info problem and the reload flag.
                // This tells the client to reload and reach the login page, and none of the action
                // methods below run.
                if( !loggedIn ) {

                    reply.addProblem( new Problem( "Session invalid", Severity.Info ) );
                    reply.reload = true;

                }
                else {

                    // The session's idle timeout is refreshed from the application on each
                    // logged-in JSON request, when the application defines one.
                    if( application.getSessionTimeout() != null ) {
                        session.setMaxInactiveInterval( application.getSessionTimeout() );
                    }

                    // The health check can add an error message and still let the action run. When
                    // it reports the system as not workable, the dispatch is skipped, but the
                    // background queue update and the changed-field collection below still run.
                    TransactionHealthCheckResult health =
                        SystemHealthCheck
                            .getHealthStatusForTransaction( application );

                    if( health.showMessage() ) {
                        reply.addProblem(
                                new Problem(
                                        health.getMessage(),
                                        Severity.Error ) );
                    }

                    if( health.getWorkable() ) {

                        if( J.equal( action, "show" ) ) {

                            actionShow( request, response, session, application, reply );

                        }
                        else if( J.equal( action, "dialog" ) ) {

                            actionDialog( request, response, session, application, reply );

                        }
                        else if( J.equal( action, "get" ) ) {

                            actionGet( request, response, session, application, reply );

                        }
                        else if( J.equal( action, "selections" ) ) {

                            actionSelections( request, response, session, application, reply );

                        }
                        else if( J.equal( action, "options" ) ) {

                            actionOptions( request, response, session, application, reply );

                        }
                        else if( J.equal( action, "commit" ) ) {

                            actionCommit( request, response, session, application, reply );

                        }
                        else if( J.equal( action, "action" ) ) {

                            actionAction( request, response, session, application, reply );

                        }
                        else if( J.equal( action, "find" ) ) {

                            actionSearch( request, response, session, application, reply );

                        }
                        else if( J.equal( action, "captions" ) ) {

                            actionCaptions( request, response, session, application, reply );

                        }
                        else if( J.equal( action, "favorite" ) ) {

                            actionFavorite( request, response, session, application, reply );

                        }
                        else if( J.equal( action, "close" ) ) {

                            actionClose( request, response, session, application, reply );

                        }
                        else if( J.equal( action, "currentView" ) ) {

                            actionCurrentView( request, response, session, application, reply );

                        }
                        else if( J.equal( action, "tabChange" ) ) {

                            actionTabChange( request, response, session, application, reply );

                        }
                        else if( J.equal( action, "getFieldProperties" ) ) {

                            actionGetFieldProperties( request, response, session, application, reply );

                        }
                        else if( J.equal( action, "upload" ) ) {

                            actionUpload( application, request, reply );

                        }
                        else if( J.equal( action, "copy" ) ) {

                            actionCopy( request, application, reply );

                        }
                        else if( J.equal( action, "paste" ) ) {

                            actionPaste( request, application, reply );

                        }
                        else if( J.equal( action, "pasteEntry" ) ) {

                            actionPasteEntry( request, application, reply );

                        }
                        else if( J.equal( action, "state" ) ) {

                            actionState( request, application, reply );

                        }
                        else if( J.equal( action, "getStates" ) ) {

                            actionGetStates( request, application, reply );

                        }
                        else if( J.equal( action, "findOptions" ) ) {

                            actionFindOptions( request, application, reply );

                        }
                        else if( J.equal( action, "filter" ) ) {

                            actionFilterOptions( request, application, reply );

                        }
                        else if( J.equal( action, "FilterListColumn" ) ) {

                            actionFilterListColumn( request, application, reply );

                        }
                        else if( "TopBarBookmarks".equals( action ) ) {

                            // Bookmarks answer on the response themselves and the method returns
                            // at once. That skips replyWithJson, addChangedFieldsToReply and the
                            // page-reload reset; the finally block still ends the transactions.
                            TopBarBookmarks bookmarks = application.getTopBarBookmarks();
                            bookmarks.handle( request, response );
                            return;

                        }
                        else if( "MobileContext".equals( action ) ) {

                            // The mobile context returns true when it has written the response
                            // itself. A false result falls through to the usual JSON reply.
                            MobileContext context = application.getMobileContext();
                            if( context.handle( request, response ) ) {
                                return; // has replied on its own
                            }

                        }
                        else if( "OnDialogClose".equals( action ) ) {

                            actionOnDialogClose( request, application, reply );

                        }
                        else {

                            // Any other action name becomes an info problem echoing the name; the
                            // request still ends with a normal JSON reply.
                            reply.addProblem(
                                    new Problem( "Unknown action: '"
                                        + action + "'", Severity.Info ) );

                        }

                    }

                    // Runs after every logged-in JSON request, including those skipped by a failed
                    // health check, so background tasks and queues refresh their context views.
                    updateBackgroundQueues( application );

                    if( application.doRedisplay ) {
                        application.doRedisplay = false;
                    }

                    // Field values changed during this request, together with the values the
                    // client committed, are turned into reply values here. This must happen after
                    // the action has run.
                    addChangedFieldsToReply( reply, application );

                }

            }

            replyWithJson( reply, response, wrapJsonInHtml );

        }
        catch( TransactionStoppedException ex ) {

            // A stopped transaction is reported as an info problem, with its message localized for
            // the application, and the reply is still sent.
            reply.addProblem(
                new Problem(
                    ex.getMessageObject()
                        .toString( application ),
                    Severity.Info ) );

            replyWithJson( reply, response, wrapJsonInHtml );

        }
        catch( Throwable ex ) {

            // Any other failure is logged both to the application, when there is one, and to the
            // global logger. It is then sent back as a problem, so the client always receives
            // JSON.
            if( application != null ) {
                application.log( ex );
            }

            BsmLogger.log( ex );

            reply.addProblem( new Problem( ex, application ) );
            replyWithJson( reply, response, wrapJsonInHtml );

        }
        finally {

            // Ends the Ajax transaction before the main one, the reverse of the order in which
            // they were started.
            if( application != null ) {
                application.endAjaxTransaction();
                application.endTransaction();
            }

        }

        // the page reload flag only lasts for one request

        if( application != null ) {
            // Only requests that do not return early get here. A page request returns in the page
            // branch, so the flag set by sendPage stays until the end of the next request that
            // reaches this line. That is the first JSON request after the page load, whose
            // addChangedFieldsToReply sees the flag.
            application.putData( "isPageReload", null );
        }

    }


    /**
     * Called once per logged-in JSON request. Background tasks refresh their context view first,
     * then queues refresh theirs.
     */
    private void updateBackgroundQueues( Gui5Application application ) {

        BackgroundUtils.updateContextView( application );
        QueueUtils.updateContextView( application );

    }


    /**
     * Writes the HTML page and marks the application as page-reloaded. addChangedFieldsToReply
     * reads that mark on the next JSON request to rebuild the displayed views. Caching headers are
     * turned off so the browser fetches a fresh page each time. An application that exists but is
     * not logged in gets the login page, the same as no application at all.
     */
    private void sendPage(
        Application application,
        HttpServletResponse response,
        HttpServletRequest request,
        String cmd )
            throws IOException {

        if( application != null ) {
            application.putData( "isPageReload", true );
        }

        response.setContentType( "text/html" );
        response.setCharacterEncoding( "utf-8" );

        // no caching of the page
        response.setHeader( "Cache-Control", "no-cache, no-store, must-revalidate" );
        response.setHeader( "Pragma", "no-cache" );
        response.setDateHeader( "Expires", 0 );

        OutputStream out = response.getOutputStream();

        String html =
            getGui5html( application != null && application.isLoggedIn() ? application : null, request, cmd, response );

        out.write( html.getBytes( StandardCharsets.UTF_8 ) );

        out.close();

    }


    /**
     * Stores uploaded files in a document field of the view named by the "ref" parameter.
     * Parameters starting with "file_" are attached directly. Otherwise the single file named like
     * the field is checked against the field's ValidFileNameSuffixes and MaxFileSizeKiB
     * properties, when that checking is enabled. It is then stored as the field image or added to
     * a flyer. After any successful upload, the field's AfterUpload action runs.
     */
    private void actionUpload(
        Gui5Application application,
        HttpServletRequest request,
        Reply reply )
            throws AccessException, MalformedDocumentLinkException, ApplicationException, UnknownRefException, IOException,
            DatastoreException, QuotaException {

        // With bsm.security.multipart.enabled set to false, the user gets an error bubble and
        // nothing is read from the multipart body.
        if(!BsmProperties.getBoolean( "bsm.security.multipart.enabled", true ) ) {
            application.bubble( Severity.Error, Loc.system( "File upload has been disabled." ) );
            return;
        }

        // Long.MAX_VALUE is passed to Request as the size limit. The only size rule in this method
        // is the MaxFileSizeKiB check on the single-file path.
        Request uploadRequest = new Request( request, Long.MAX_VALUE );

        Gui5Ref ref = new Gui5Ref( uploadRequest.get( "ref" ) );
        Gui5EnabledView view = application.getView( ref, true );
        Document document = view.getDocument();
        String fieldname = uploadRequest.get( "name" );

        // multiple file upload

        FileManager fileManager = Server.getServer().getFileManager();
        boolean isUploaded = false;
        
        // Each "file_" parameter that carries a file is attached to the same field. The
        // parameter's value is the client's file name.
        for( String parameter : uploadRequest.getParameterNames() ) {

            if( parameter.startsWith( "file_" ) ) {

                File file = uploadRequest.getFile( parameter );
                if( file != null ) {

                    String fileName = uploadRequest.get( parameter );
                    // Encodes the name with the platform's default charset and decodes the bytes
                    // again as UTF-8.
                    fileName = new String( fileName.getBytes(), StandardCharsets.UTF_8 );

                    // The field's existing files are deleted before each new file is attached, and
                    // the field's value is set to the new file's name.
                    fileManager.deleteFiles( document, fieldname );
                    fileManager.newFile( document, fieldname, file, fileName );
                    document.set( fieldname, fileName );

                    isUploaded = true;

                }

            }

        }

        // single file upload

        boolean checkFileSizeAndSuffix = BsmProperties.getBoolean( "bsm.upload.checkFileSizeAndSuffix", true );
        
        // The single-file path runs only when no "file_" parameter carried a file. Its file and
        // name come from the parameter named like the field.
        if(!isUploaded ) {

            File file = uploadRequest.getFile( fieldname );
            String fileName = uploadRequest.get( fieldname );
            fileName = new String( fileName.getBytes(), StandardCharsets.UTF_8 );

            boolean isFileNameSuffixValid = true;
            boolean isFileSizeValid = true;
            
            if( checkFileSizeAndSuffix ) {
                
                // If the suffix-list is specified in the field property "ValidFileNameSuffixes" (Plural!), we check the filename's suffix
                Value validFileNameSuffixesProperty = document.getProperty( fieldname, "ValidFileNameSuffixes" );
                // Builds an anchored alternation from the comma-separated property. For example,
                // "pdf, docx" becomes \.(pdf|docx)$, which accepts "a.pdf" and rejects
                // "a.pdf.txt". The match is case-sensitive, so "A.PDF" fails.
                if( Value.notNull( validFileNameSuffixesProperty ) ) {
                    String fileNameSuffixList = validFileNameSuffixesProperty.stringValue();
                    fileNameSuffixList = fileNameSuffixList.trim();
                    String[] suffixes = fileNameSuffixList.split( "," );
                    StringBuilder regex = new StringBuilder( "\\.(" );
                    String splitter = "";
                    for( String suffix : suffixes ) {
                        regex.append( splitter );
                        regex.append( suffix.trim() );
                        splitter = "|";
                    }
                    regex.append( ")$" );
                    Pattern pattern = null;
                    try {
                        // A list that does not compile is logged, and pattern stays null. In that
                        // case the suffix check is skipped and the file counts as valid.
                        pattern = Pattern.compile( regex.toString() );
                    }
                    catch( Exception ex ) {
                        String msg = String.format( 
                            "Could not compile FileNameSuffix property pattern \"%s\" for field \"%s\" of document \"%s\".",
                            regex, fieldname, document.getType() );
                        application.log( ex, msg );
                    }
                    if( pattern != null ) {
                        Matcher matcher = pattern.matcher( fileName );
                        if( !matcher.find() ) {
                            isFileNameSuffixValid = false;
                        }
                    }
                }
                
                // If the field property "MaxFileSizeKiB" has been set, we check the file size
                Value maxFileSizeKiBProperty = document.getProperty( fieldname, "MaxFileSizeKiB" );
                if( Value.notNull( maxFileSizeKiBProperty ) ) {
                    long maxFileSizeInBytes;
                    try {
                        // The property is in KiB. For example, 500 gives 500 * 1024 = 512000
                        // bytes, and a file of 512001 bytes fails.
                        maxFileSizeInBytes = 
                                Long.parseLong( maxFileSizeKiBProperty.stringValue() ) * 1024;
                    }
                    catch( Exception ex ) {
                        String msg = String.format( 
                            "Could not parse MaxFileSizeKiB property \"%s\" for field \"%s\" of document \"%s\". "
                            + "Max file size will default to \"-1\".",
                            maxFileSizeKiBProperty, fieldname, document.getType() );
                        application.log( msg );
                        // With -1 as the limit, every file fails the size check, because any file
                        // size, even zero, is greater than -1.
                        maxFileSizeInBytes = -1;
                    }
                    // The file's size is read from disk only when MaxFileSizeKiB is set.
                    long fileSizeInBytes = Files.size( file.toPath() );
                    if( fileSizeInBytes > maxFileSizeInBytes ) {
                        isFileSizeValid = false;
                    }
                }     
                
                // If file size or suffix has not passed validation, return an error
                if( !isFileSizeValid || !isFileNameSuffixValid ) {
                    String subMessage = "";
                    if( !isFileSizeValid && Value.notNull( maxFileSizeKiBProperty ) ) {
                        LocalizedString error = Loc.error("that the file size does not exceed $0KB", 
                                maxFileSizeKiBProperty.stringValue() );
                        subMessage += error.toString(application);
                    }
                    if( !isFileNameSuffixValid && Value.notNull( validFileNameSuffixesProperty ) ) {
                        if (!subMessage.isEmpty()) {
                            subMessage += " ";
                            subMessage += Loc.phrase( "and" ).toString( application );
                            subMessage += "\n";
                        }
                        // Each listed suffix is trimmed and given a leading dot. The suffixes are
                        // kept untranslated and joined by Phrase.or into one phrase.
                        LocalizedString[] suffixes = Stream.of( 
                                    validFileNameSuffixesProperty.stringValue().trim().split( "," ) )
                            .map( String::trim )
                            .map( str -> "." + str )
                            .map( Loc::untranslated )
                            .toArray( LocalizedString[]::new );
                        LocalizedString error = Loc.error( "that the file name ends with $0", Phrase.or( suffixes ) );
                        subMessage += error.toString(application);
                    }
                    if (!subMessage.isEmpty()) {
                        String prefix = Loc.error("Please ensure").toString(application);
                        subMessage = String.format( "\n%s %s.", prefix, subMessage );
                    }
                    LocalizedString error = Loc.error( "The file \"$0\" cannot be uploaded.$1", fileName, subMessage );
                    // The failed validation marks the whole reply as unsuccessful and adds one
                    // error problem.
                    reply.success = false;
                    reply.addProblem( new Problem( error.toString( application ), Severity.Error ) );
                }
                
            }

            // If checking is disabled OR the file has passed validation, upload it
            if( isFileSizeValid && isFileNameSuffixValid ) {
                
                // The standard way to upload a file to a bsm field
                String flyername = uploadRequest.get( "flyername" );
                // Without a flyername, the file becomes the field's image. With one, it is added
                // to that flyer and the returned address goes back in the answer under "entity". A
                // null address leaves both success and answer untouched.
                if( flyername == null ) {
                    FlyerUtils.setFieldImage( application, document, fieldname, file, fileName );
                }
    
                // An alternative way to upload a file to a flyer. Here, the flyer address will be sent back to the Webbrowser
                else {
                    String address = FlyerUtils.addFile( application, document, file, flyername );
                    if( address != null ) {
                        reply.success = true;
                        reply.getAnswer().put( "entity", address );
                    }
                }
                
                // The upload counts as done even when the flyer returned no address, so the
                // AfterUpload step below still runs.
                isUploaded = true;
                
            }

        }

        // after the upload, execute the after-action defined by the field properties

        if( isUploaded ) {

            // The AfterUpload property names a view action. It runs only when the field holds a
            // value after the upload, for both the multi-file and the single-file path. A failing
            // action becomes a problem instead of aborting the request.
            if( document.hasValue( fieldname ) ) {

                Value afterUpload = document.getProperty( fieldname, "AfterUpload" );
                if( J.notNull( afterUpload ) ) {

                    try {
                        application.performViewAction( (View) view, afterUpload.stringValue() );
                    }
                    catch( Exception ex ) {
                        reply.addProblem( new Problem( ex, application ) );
                    }

                }

            }

        }

    }


    /**
     * Reads a JSON body with "ref" and "pinned". It sets the current view and sets or clears the
     * pinned view; an empty or missing "pinned" unpins.
     */
    private void actionCurrentView(
            HttpServletRequest request,
            HttpServletResponse response,
            HttpSession session,
            Gui5Application application,
            Reply reply )
            throws IOException {

        try {

            String content = FileUtils.getText( request.getInputStream() );
            JSONObject json = parse( content );
            JSONRequest jsonRequest = new JSONRequest( json );

            Gui5Ref newRef = new Gui5Ref( jsonRequest.getString( "ref" ) );
            application.setCurrentRef( newRef );

            String pinned = jsonRequest.getString( "pinned" );
            application.setPinnedRef( J.isEmpty( pinned ) ? null : new Gui5Ref( pinned ) );

        }
        catch( JSONException ex ) {

            reply.addProblem( new Problem( ex, application ) );

        }

    }


    /**
     * Makes the given ref current and selects a tab in that view. The "tab" name is tried first.
     * When that tab does not exist, the "display" name is tried. When neither exists, the
     * selection stays as it was.
     */
    private void actionTabChange(
        HttpServletRequest request,
        HttpServletResponse response,
        HttpSession session,
        Gui5Application application,
        Reply reply )
            throws IOException {

        try {

            String content = FileUtils.getText( request.getInputStream() );
            JSONObject json = parse( content );
            JSONRequest jsonRequest = new JSONRequest( json );

            Gui5Ref newRef = new Gui5Ref( jsonRequest.getString( "ref" ) );
            application.setCurrentRef( newRef );

            String tab = jsonRequest.getString( "tab" );
            if( tab != null ) {
                View view = (View) application.getView( newRef, true );
                Tabs tabs = view.getTabs();
                if( tabs.getTabIndex( tab ) != -1 ) {
                    tabs.select( tab );
                }
                else {
                    String display = jsonRequest.getString( "display" );
                    if( display != null && tabs.getTabIndex( display ) != -1 ) {
                        tabs.select( display );
                    }
                }

            }

        }
        catch( Exception ex ) {

            reply.addProblem( new Problem( ex, application ) );

        }

    }


    /**
     * Answers metadata for one template field under the answer key "reply". Every failure,
     * including an unknown template, becomes a problem.
     */
    private void actionGetFieldProperties(
        HttpServletRequest request,
        HttpServletResponse response,
        HttpSession session,
        Gui5Application application,
        Reply reply ) {

        try {

            String content = FileUtils.getText( request.getInputStream() );
            JSONObject json = parse( content );
            JSONRequest jsonRequest = new JSONRequest( json );

            Gui5Ref newRef = new Gui5Ref( jsonRequest.getString( "ref" ) );
            application.setCurrentRef( newRef );

            String field = jsonRequest.getString( "name" );
            JSONObject params = (JSONObject) jsonRequest.get( "Params" );
            // The document type from Params has its first letter upper-cased before the template
            // lookup: "order" becomes "Order". An empty type string throws here and ends up as a
            // problem.
            String documentType = params.getString( "document" );
            // upper first letter
            documentType =
                documentType.substring( 0, 1 ).toUpperCase() + documentType.substring( 1 );
            MetaReply mreply =
                RestUtils.metaForTemplateField(
                    application,
                    application.getTemplate( documentType ),
                    field );
            reply.getAnswer().put( "reply", mreply );

        }
        catch( Exception ex ) {

            reply.addProblem( new Problem( ex, application ) );

        }

    }


    /**
     * Closes every ref named in the JSON body, in order. Each view is asked first, with
     * requestClose(false), and can refuse. Refs without a loaded view are closed without asking.
     */
    private void actionClose(
        HttpServletRequest request,
        HttpServletResponse response,
        HttpSession session,
        Gui5Application application,
        Reply reply )
            throws IOException {

        try {

            String content = FileUtils.getText( request.getInputStream() );
            JSONObject json = parse( content );
            JSONCloseRequest close = new JSONCloseRequest( json );

            CommitBuffer commitBuffer = application.getCommitBuffer();

            for( Gui5Ref ref : close.getAllRefs() ) {

                try {

                    Gui5EnabledView view = application.getView( ref, false );

                    boolean allowClose = true;
                    if( view != null ) {
                        allowClose = view.requestClose( false );
                    }

                    if( allowClose ) {
                        // The last two arguments are false: the dock is not updated and removal
                        // from the commit buffer is not forced.
                        close( application, commitBuffer, reply, ref, false, false );
                    }

                }
                catch( Exception ex ) {

                    // Any failure on one ref is rethrown unchecked and reaches doPost's general
                    // catch. Refs closed before it stay closed, and the remaining refs are not
                    // processed.
                    throw new RuntimeException( ex );

                }

            }

        }
        catch( JSONException ex ) {

            reply.addProblem( new Problem( ex, application ) );

        }

    }


    /**
     * Runs the "OnDialogClose" view action of the ref in the JSON body, when that view is loaded.
     * Errors are only logged, so the client gets no problem from this action.
     */
    private void actionOnDialogClose(
        HttpServletRequest request,
        Gui5Application application,
        Reply reply ) {

        try {

            String content = FileUtils.getText( request.getInputStream() );
            JSONObject json = parse( content );

            if( json.has( "ref" ) ) {

                Gui5Ref ref = new Gui5Ref( json.getString( "ref" ) );
                Gui5EnabledView view = application.getView( ref, false );

                if( view != null ) {
                    view.performAction( application, "OnDialogClose", ref, null, null, reply );
                }

            }

        }
        catch( Exception ex ) {

            application.log( ex );

        }

    }


    /**
     * Entry point for code outside a request dispatch. It uses the application's commit buffer,
     * and the current transaction's reply, as the reply that receives the close instruction.
     */
    public static void close( Gui5Application application, Gui5Ref ref, boolean updateDock, boolean force ) {
        Gui5Servlet.close( application, application.getCommitBuffer(), application.getCurrentTransaction(), ref, updateDock, force );
    }
    
    
    /**
     * Removes a view from the session's view state and tells the client to close it. Afterwards it
     * decides what remains on screen: the overview when the displayed state asks for it, and the
     * start view when nothing is displayed any more. The dock is updated only on request.
     */
    private static void close( Gui5Application application, CommitBuffer commitBuffer, Reply reply, Gui5Ref ref, boolean updateDock, boolean force ) {

        // remove the view from the children of the global data view
        commitBuffer.removeChild( GlobalDataView.REF, ref );
        // Children are read before the entry is removed from the buffer. They are used both for
        // problem clearing and for the dock update at the end.
        Set<Gui5Ref> children = commitBuffer.getChildren( ref );

        clearProblems( ref, reply, children );

        // remove the view from the commit buffer
        commitBuffer.remove( ref, force );

        // send a close view instruction to the client
        reply.close( ref );

        // If the overview should be displayed now, show it
        CommitBuffer.Displayed displayed = commitBuffer.getDisplayed();
        // When the overview should come back, its stack is disabled and cleared. If its last
        // search produced entries, the column size mode is set to ZeroFour and then FourZero, in
        // that order.
        if( displayed.shouldOverviewBeDisplayed( application ) ) {

            displayed.disableAndClearOverviewStack();

            OverviewView overview = application.getOverviewView();
            SearchResult searchResult = overview.getSearchResult();

            if( searchResult != null ) {
                ValueList list = searchResult.getEntries();
                if( list != null && !list.isEmpty() ) {
                    GUI5.setColumnSizeMode( application, ColumnSizeMode.ZeroFour );
                    GUI5.setColumnSizeMode( application, ColumnSizeMode.FourZero );
                }
            }

        }

        // If there is no document displayed any more, the StartView has to be displayed
        if( displayed.isEmpty() ) {

            // With nothing left on screen, a new start view is created and shown. Failure is only
            // logged, which leaves an empty screen.
            try {
                Gui5EnabledView view = Refs.createView( application, StartView.REF, null );
                application.show( view );
            }
            catch( Exception ex ) {
                application.log( ex );
            }

        }

        // Needed by callers outside the servlet; actionClose passes false here.
        if( updateDock ) {
            updateDock( ref, application.getDock(), children );
        }

    }

    /**
     * Refreshes the dock entry for the open action of the closed ref and of each of its children.
     * A null children set refreshes only the ref itself.
     */
    private static void updateDock( Gui5Ref ref, Dock dock, Set<Gui5Ref> children ) {
        dock.update( ActionString.open( ref ) );
        if( children != null ) {
            for( Gui5Ref child : children ) {
                dock.update( ActionString.open( child ) );
            }
        }
    }

    /**
     * Removes problems belonging to the ref and to its children from the reply in a single call.
     * Null children means only the ref's own problems are cleared.
     */
    public static void clearProblems( Gui5Ref ref, Reply reply, Set<Gui5Ref> children ) {

        // get all problems for this ref and its children to clean them up
        Set<Gui5Ref> refs = new HashSet<>();
        refs.add( ref );
        if( children != null ) {
            refs.addAll( children );
        }

        reply.clearProblems( refs );

    }


    /**
     * For each ref in the JSON body, asks its view to put the requested field values into the
     * reply. Errors from one ref become problems tied to that ref, and the other refs are still
     * served. Only a malformed body stops the whole request.
     */
    private void actionGet(
        HttpServletRequest request,
        HttpServletResponse response,
        HttpSession session,
        Gui5Application application,
        Reply reply )
            throws IOException {

        String //
            content = //
                FileUtils.getText( request.getInputStream() );

        try {

            JSONObject json = parse( content );
            JSONGetRequest getRequest = new JSONGetRequest( json );

            for( Gui5Ref ref : getRequest.getRefs() ) {

                List<String> fields =
                    JsonUtils.toStringList(
                        getRequest.getFields( ref ) );

                try {
                    Gui5EnabledView view = application.getView( ref, true );
                    view.getValues( application, ref, fields, reply );
                }
                catch( DataNotFoundException ex ) {
                    reply.addProblem( new Problem( ex, ref, application ) );
                }
                catch( AccessException ex ) {
                    reply.addProblem( new Problem( ex, ref, application ) );
                }
                catch( MalformedDocumentLinkException ex ) {
                    reply.addProblem( new Problem( ex, ref, application ) );
                }
                catch( UnknownRefException ex ) {
                    reply.addProblem( new Problem( ex, ref, application ) );
                }
                catch( ApplicationException ex ) {
                    reply.addProblem( new Problem( ex, ref, application ) );
                }

            }

        }
        catch( JSONException ex ) {

            reply.addProblem( new Problem( ex, application ) );

        }

    }


    /**
     * Translates captions requested by the client. Plain strings use sendStringCaptions; document
     * links are resolved to their captions. An empty body sends nothing.
     */
    private void actionCaptions(
        HttpServletRequest request,
        HttpServletResponse response,
        HttpSession session,
        Gui5Application application,
        Reply reply )
            throws IOException {

        String content =
            FileUtils.getText( request.getInputStream() );

        if( !content.isEmpty() ) {

            try {

                JSONObject json = parse( content );
                JSONCaptionsRequest captionsRequest = new JSONCaptionsRequest( json );

                sendStringCaptions( application, captionsRequest.getCaptions(), reply );

                Map<String, String> captionsReply = reply.getCaptions();
                // A caption is looked up for each link text and stored under the same text.
                // Malformed links are logged and skipped, so one bad link does not stop the rest.
                for( String linkText : captionsRequest.getLinks() ) {
                    try {
                        DocumentLink link = new DocumentLink( linkText );
                        String linkCaption = application.getCaption( link, false );
                        captionsReply.put( linkText, linkCaption );
                    }
                    catch( MalformedDocumentLinkException ex ) {
                        application.log( ex );
                    }
                }

            }
            catch( JSONException ex ) {

                reply.addProblem( new Problem( ex, application ) );

            }

        }

    }


    /**
     * Each requested key may carry a category before the first '|'. "System|Find" is looked up as
     * Find in category System, while "Find" is looked up in category Document. The translation is
     * stored under the original key, so the client finds it under the same string it asked for.
     */
    private void sendStringCaptions( Application application, Iterable<String> requestedCaptions, Reply reply ) {

        Map<String, String> captionsReply = reply.getCaptions();
        Captions captions = Captions.getInstance();
        String languageName = application.getLanguage();
        for( String requestedCaption : requestedCaptions ) {
            String caption = requestedCaption;
            String captionsCategory = "Document"; // default category, if no category is given in the caption
            if( caption.indexOf( '|' ) != -1 ) {
                captionsCategory = J.beforeFirst( caption, "|" );
                caption = J.afterFirst( caption, "|" );
            }
            String translation = captions.get( captionsCategory, caption, languageName );
            captionsReply.put( requestedCaption, translation );
        }

    }


    /**
     * For each ref in the body, sends the option lists of the requested fields through
     * Options.sendOptions. An unknown ref becomes a problem for that ref only.
     */
    private void actionOptions(
        HttpServletRequest request,
        HttpServletResponse response,
        HttpSession session,
        Gui5Application application,
        Reply reply )
            throws IOException {

        String //
            content = //
                FileUtils.getText( request.getInputStream() );

        try {

            JSONObject json = parse( content );
            JSONGetRequest getRequest = new JSONGetRequest( json );

            for( Gui5Ref ref : getRequest.getRefs() ) {

                String[] fields =
                        JsonUtils.toStringArray(
                                getRequest.getFields( ref ) );

                try {
                    sendOptions( ref, J.iterable( fields ), application, reply );
                }
                catch( UnknownRefException ex ) {
                    reply.addProblem( new Problem( ex, ref, application ) );
                }

            }

        }
        catch( JSONException ex ) {

            reply.addProblem( new Problem( ex, application ) );

        }

    }


    /**
     * For each ref in the body, lets JSONMaker format the current selections of the requested
     * fields into the reply. Per-ref errors are handled inside sendSelections.
     */
    private void actionSelections(
        HttpServletRequest request,
        HttpServletResponse response,
        HttpSession session,
        Gui5Application application,
        Reply reply )
            throws IOException {

        String //
            content = //
                FileUtils.getText( request.getInputStream() );

        try {

            JSONObject json = parse( content );
            JSONGetRequest getRequest = new JSONGetRequest( json );

            for( Gui5Ref ref : getRequest.getRefs() ) {

                String[] fields =
                        JsonUtils.toStringArray(
                                getRequest.getFields( ref ) );

                sendSelections( ref, J.iterable( fields ), application, reply );

            }

        }
        catch( JSONException ex ) {

            reply.addProblem( new Problem( ex, application ) );

        }

    }


    /**
     * Turns a request body into a JSON object. Malformed content throws JSONException, which every
     * caller turns into a problem or a log entry.
     */
    private JSONObject parse( String content )
            throws JSONException {

        JSONObject parsed;

        parsed = JSONParser.parse( content );

        return parsed;

    }


    /**
     * Toggles the favorite state in the dock for each action in the body. Toggling the same action
     * twice in one request leaves it as it was.
     */
    private void actionFavorite(
        HttpServletRequest request,
        HttpServletResponse response,
        HttpSession session,
        Gui5Application application,
        Reply reply )
            throws IOException {

        try {

            String //
                content = //
                    FileUtils.getText(
                        request.getInputStream() );

            JSONObject json = parse( content );
            JSONFavoriteRequest favoriteRequest =
                new JSONFavoriteRequest( json );

            Dock dock = application.getDock();
            for( ActionString action : favoriteRequest.getActions() ) {
                dock.toggleFavorite( action );
            }

        }
        catch( JSONException ex ) {

            reply.addProblem( new Problem( ex, application ) );

        }
        catch( UnsupportedValueTypeException ex ) {

            reply.addProblem( new Problem( ex, application ) );

        }

    }


    /**
     * Runs a search from the JSON body and shows the result list. Some searches are refused by
     * system properties, a recent-search entry is stored, and a single hit may be opened directly.
     */
    private void actionSearch(
        HttpServletRequest
            request,
        HttpServletResponse response,
        HttpSession session,
        Gui5Application
            application,
        Reply reply )
            throws IOException,
            ApplicationException {

        String //
            content = //
                FileUtils.getText(
                        request.getInputStream() );

        try {

            JSONObject json = parse( content );
            SearchEngine searchEngine = new SearchEngine( application );
            SearchRequest searchRequest = new JSONSearchRequest( json ).getSearchRequest();

            boolean categorySearch = searchRequest.hasCategory();

            // The two restrictions apply only to searches without a category. RestrictFreeSearch
            // refuses a search that has no pattern either. SearchRequiresDocumentType refuses any
            // search without a category, even one that has a pattern. Both add an error problem
            // and return before searching.
            if( !categorySearch ) {

                if( !searchRequest.hasPattern()
                        && application
                            .getSystemProperty(
                                "RestrictFreeSearch",
                                new Value( false ) )
                            .booleanValue() ) {

                    reply.addProblem(
                            new Problem( application
                                    .getCaption(
                                            "System",
                                            "Searching without neither document type nor search text is not permitted" ),
                                    Severity.Error ) );
                    return;

                }

                if( application
                        .getSystemProperty(
                                "SearchRequiresDocumentType",
                                new Value( false ) )
                        .booleanValue() ) {

                    reply.addProblem(
                            new Problem( application
                                    .getCaption(
                                            "System",
                                            "Searching without document type is not permitted" ),
                                    Severity.Error ) );
                    return;

                }

            }

            SearchResult searchResult = searchEngine.search( searchRequest );

            // A problem reported by the search engine is sent back instead of the results, and no
            // recent entry is stored.
            if( searchResult.getProblem() != null ) {

                reply.addProblem( searchResult.getProblem() );

            }
            else {

                try {
                    SearchView searchView = SearchView.getInstance( application );
                    // A failure while storing the recent search is only logged, so it never blocks
                    // showing the results.
                    searchView.storeRecent( searchRequest, application, reply );
                }
                catch( Exception ex ) {
                    application.log( ex );
                }

                CollectionDocument documents = searchResult.getCollectionDocument();
                // With exactly one hit and OpenSingleSearchResult enabled, the document is shown
                // when its access level is 2 or more. Otherwise the list is forced into view. In
                // both cases showListDocument still runs.
                if( documents.getDocumentCount() == 1 // one document only
                        && VisualConfig.getInstance( application )
                            .getOpenSingleSearchResult() ) {
                    Document document = documents.getDocument( 0 );
                    if( document.getAccess() > 1 ) {
                        application.show( document );
                    }
                    else {
                        searchResult.setForceShowResultList( true );
                    }
                }
                application.showListDocument( reply, searchResult, null );

            }

        }
        catch( JSONException ex ) {

            reply.addProblem( new Problem( ex, application ) );

        }

    }


    /**
     * Shows the options of one field as a list. The body uses the capitalised keys "Ref", "Name"
     * and "Pattern". A FindAction field property replaces the list with a view action. A body
     * without "Ref" does nothing.
     */
    private void actionFindOptions(
        HttpServletRequest request,
        Gui5Application application,
        Reply reply )
            throws IOException, ApplicationException {

        String content = FileUtils.getText( request.getInputStream() );
        try {

            JSONObject json = parse( content );

            if( json.has( "Ref" ) ) {

                Gui5Ref ref = new Gui5Ref( json.getString( "Ref" ) );
                String name = json.getString( "Name" );
                String pattern = json.optString( "Pattern" );

                try {

                    Gui5EnabledView view = application.getView( ref, false );
                    // With no view loaded, findAction stays null. The second branch then also
                    // fails, and the request sends nothing.
                    Value findAction = view != null ? view.getFieldProperty( name, "FindAction" ) : null;

                    if( Value.notNull( findAction ) ) {
                        view.performAction( application, findAction.toString(), view.getRef(), name, null, reply );
                    }
                    else if( view != null && view.hasField( name ) ) {

                        ValueList options = view.getOptions( name );
                        String captionsCategory = view.getCaptionsCategory( name );
                        String title = Loc.name( "Options" ).toString( application );
                        // A search pattern is appended to the title: pattern "ab" gives "Options:
                        // 'ab'". The same pattern is passed on to filter the list.
                        if( J.notEmpty( pattern ) ) {
                            title += ": '" + pattern + "'";
                        }
                        application.showList(
                            reply,
                            options,
                            pattern,
                            true,
                            title,
                            captionsCategory,
                            view.getGridColumns( name ) );

                        // show the view, if it is not the current one
                        if( !ref.equals( application.getCurrentRef() ) ) {
                            // After the list is shown, the view it belongs to is brought to the
                            // front when it is not the current one.
                            application.show( view );
                        }
                    }
                }
                catch( BsmException e ) {
                    // Errors from the view or the list are logged and not reported to the client.
                    application.log( e );
                }

            }

        }
        catch( JSONException ex ) {

            reply.addProblem( new Problem( ex, application ) );

        }
    }


    /**
     * Like actionFindOptions but with lower-case keys "ref" and "name" and no pattern. A standard
     * multi-select selector for the field is created first, and then the field's options are
     * shown.
     */
    private void actionFilterOptions(
        HttpServletRequest request,
        Gui5Application application,
        Reply reply )
            throws IOException {

        String content = FileUtils.getText( request.getInputStream() );
        try {

            JSONObject json = parse( content );

            if( json.has( "ref" ) ) {

                Gui5Ref ref = new Gui5Ref( json.getString( "ref" ) );
                String name = json.getString( "name" );

                try {

                    Gui5EnabledView view = application.getView( ref, false );

                    if( view != null && view.hasField( name ) ) {

                        // Runs before getOptions, with the view itself as the last argument.
                        MultiSelectUtils.createStandardSelector( application, view.getDocumentField( name ), null, view );

                        ValueList options = view.getOptions( name );
                        String captionsCategory = view.getCaptionsCategory( name );
                        String title = Loc.name( "Options" ).toString( application );
                        application.showList(
                            reply,
                            options,
                            null,
                            true,
                            title,
                            captionsCategory,
                            view.getGridColumns( name ) );

                    }
                }
                catch( BsmException e ) {
                    application.log( e );
                }
            }

        }
        catch( JSONException ex ) {

            reply.addProblem( new Problem( ex, application ) );

        }
    }


    /**
     * Passes a column-filter request on to the view's performAction. The action name is the URL's
     * action parameter, which the dispatch has already matched as "FilterListColumn".
     */
    private void actionFilterListColumn(
            HttpServletRequest request,
            Gui5Application application,
            Reply reply ) {
        try {

            String content = FileUtils.getText( request.getInputStream() );
            JSONObject json = parse( content );
            JSONActionRequest actionRequest = new JSONActionRequest( json );

            if( actionRequest.hasRef() ) {
                Gui5Ref ref = actionRequest.getRef();
                Gui5EnabledView view = application.getView( ref, false );
                if( view != null ) {
                    String action = request.getParameter( "action" );
                    String fieldName = actionRequest.getFieldName();
                    Map<String, Value> params = actionRequest.getParams();

                    view.performAction( application, action, ref, fieldName, params, reply );
                }
            }

        }
        catch( Exception ex ) {
            // Every failure, including a malformed body, is only logged with a fixed label; the
            // client receives no problem.
            application.log( ex, "Action: FilterListColumn (Gui5Servlet)" );
        }
    }


    /**
     * Missing data and access errors become problems for this ref. Malformed links and other
     * application errors are rethrown unchecked and end in doPost's general catch.
     * UnknownRefException goes to the caller.
     */
    private void sendOptions(
        Gui5Ref ref,
        Iterable<String> fields,
        Gui5Application application,
        Reply reply )
            throws UnknownRefException {

        try {

            Gui5EnabledView view = application.getView( ref, true );

            Options.sendOptions( application, view, ref, fields, reply );

        }
        catch( DataNotFoundException ex ) {
            reply.addProblem( new Problem( ex, ref, application ) );
        }
        catch( AccessException ex ) {
            reply.addProblem( new Problem( ex, ref, application ) );
        }
        catch( MalformedDocumentLinkException ex ) {
            // Turns the checked exception into an unchecked one, so doPost logs it and replies
            // with a problem.
            throw new RuntimeException( ex );
        }
        catch( ApplicationException ex ) {
            throw new RuntimeException( ex );
        }

    }


    /**
     * Unlike sendOptions, this catches unknown refs and application errors as problems for the
     * ref. Only malformed links are rethrown unchecked.
     */
    private void sendSelections(
        Gui5Ref ref,
        Iterable<String> fields,
        Gui5Application application,
        Reply reply ) {

        try {

            Gui5EnabledView view = application.getView( ref, true );

            JSONMaker.formatSelectionsForGui5(
                application, view, ref, fields, reply );

        }
        catch( DataNotFoundException ex ) {
            reply.addProblem( new Problem( ex, ref, application ) );
        }
        catch( AccessException ex ) {
            reply.addProblem( new Problem( ex, ref, application ) );
        }
        catch( MalformedDocumentLinkException ex ) {
            throw new RuntimeException( ex );
        }
        catch( UnknownRefException ex ) {
            reply.addProblem( new Problem( ex, ref, application ) );
        }
        catch( ApplicationException ex ) {
            reply.addProblem( new Problem( ex, ref, application ) );
        }

    }


    /**
     * Reads the body as a commit request and hands it to commitValues. Only a malformed body is
     * reported here; per-ref errors are handled inside commitValues.
     */
    private void actionCommit(
            HttpServletRequest request,
            HttpServletResponse response,
            HttpSession session,
            Gui5Application application,
            Reply reply
            ) throws IOException {

        // parses and commits the values of the requested views

        String //
            content = //
                FileUtils.getText(
                    request.getInputStream() );

        try {

            JSONObject json = parse( content );
            JSONCommitRequest commitRequest =
                new JSONCommitRequest( json );

            commitValues( commitRequest, reply, application );

        }
        catch( JSONException ex ) {

            reply.addProblem( new Problem( ex, application ) );

        }

    }


    /**
     * With a ref, runs a named action on that view, or formats a money field for COMMIT_MONEY.
     * Without a ref, the request is turned into an action string that may change the home messages
     * and may run a timeline action. Each known checked exception becomes a problem, tied to the
     * ref where one was read.
     */
    private void actionAction(
            HttpServletRequest request,
            HttpServletResponse response,
            HttpSession session,
            Gui5Application application,
            Reply reply
            ) throws IOException {

        String //
            content = //
                FileUtils.getText(
                    request.getInputStream() );

        Gui5Ref ref = null;

        try {

            JSONObject json = parse( content );
            JSONActionRequest actionRequest = new JSONActionRequest( json );

            if( actionRequest.hasRef() ) {

                ref = actionRequest.getRef();
                // With false, getView may return null; in that case the request does nothing and
                // sends no problem.
                Gui5EnabledView view = application.getView( ref, false );

                String fieldName = actionRequest.getFieldName();
                String action = actionRequest.getActionName();
                Map<String, Value> params = actionRequest.getParams();

                if( view != null ) {

                    // COMMIT_MONEY does not reach the view. The servlet itself converts and stores
                    // the amount and answers the amounts for each requested currency.
                    if( action.equals( "COMMIT_MONEY" ) ) {
                        sendFormattedNumber(
                            application,
                            view,
                            fieldName,
                            params, reply );
                    }
                    else {
                        view.performAction(
                            application,
                            action,
                            ref,
                            fieldName,
                            params,
                            reply );
                    }

                }

            }
            else {

                // Ref-less requests first pass through handleHome, which acts only on the message
                // actions. The same action string is then looked up as a timeline action.
                ActionString actionString = actionRequest.createActionString();
                handleHome( actionString );

                TimelineAction timelineAction =
                        Refs.getTimelineAction( actionString );

                // Only timeline actions that can perform are run, with the action string's
                // parameters. Other or unknown actions are ignored.
                if( timelineAction != null
                        && timelineAction instanceof TimelinePerformAction ) {

                    ( (TimelinePerformAction) timelineAction )
                        .perform(
                            application,
                            actionString.getParameters(),
                            reply );
                }

            }

        }
        catch( JSONException ex ) {
            reply.addProblem(
                new Problem( ex, application ) );
        }
        catch( MalformedDocumentLinkException ex ) {
            reply.addProblem(
                new Problem( ex, application ) );
        }
        catch( DataNotFoundException ex ) {
            reply.addProblem(
                new Problem( ex, application ) );
        }
        catch( AccessException ex ) {
            reply.addProblem(
                new Problem( ex, application ) );
        }
        catch( UnknownRefException ex ) {
            reply.addProblem(
                new Problem( ex, ref, application ) );
        }
        catch( ApplicationException ex ) {
            reply.addProblem(
                new Problem( ex, ref, application ) );
        }
        catch( UnsupportedValueTypeException ex ) {
            reply.addProblem(
                new Problem( ex, ref, application ) );
        }

    }

    /**
     * Field values the client committed, per view ref. The map is filled by commitValues and read,
     * reduced and finally cleared by addChangedFieldsToReply. It belongs to the servlet instance,
     * so it holds entries from all requests running on this servlet.
     */
    private final Map<Gui5Ref, Map<String, Value>> committedValues =
            new ConcurrentHashMap<Gui5Ref, Map<String, Value>>();

    /**
     * Prefix that marks the user preferences holding GUI states. A client state named x is stored
     * as "gui5_x" and reported back as x.
     */
    public static final String USERPREF_PREFIX = "gui5_";

    /**
     * State name of the save timestamp; with the prefix it is stored as "gui5__date".
     */
    public static final String USERPREF_DATENAME = "_date";


    // stores the committed values for every view and every field
    private void commitValues(
            JSONCommitRequest commitRequest,
            Reply reply,
            Gui5Application application )
            throws IOException,
            JSONException {

        // For each ref in the commit request, sets the posted values on the buffered view and
        // records what was stored. The ref is re-keyed when the view now has a different ref, and
        // the posted selections are applied. Errors for one ref become problems and the next ref
        // is still handled.
        for( Gui5Ref ref : commitRequest.getRefs() ) {
            CommitBufferEntry entry = null;
            Map<String, Value> committed = new HashMap<String, Value>();

            try {

                CommitBuffer commitBuffer =
                    application.getCommitBuffer();

                entry = commitBuffer.get( ref );

                // A ref not yet in the commit buffer gets a newly created view, which is put into
                // the buffer before the values are set.
                if( entry == null ) {
                    Gui5EnabledView view =
                            Refs.createView( application, ref, null );
                    entry = commitBuffer.put( view );
                }

                for( JSONValue value : commitRequest.getValues( ref ) ) {
                    String fieldName = value.getName();
                    // Records the value that entry.set returns, not the raw posted value.
                    // addChangedFieldsToReply later compares that recorded value with the view's
                    // field value.
                    committed.put( fieldName, entry.set( fieldName, value.getValue() ) );
                }

                Gui5Ref newRef = entry.getView().getRef();

                // When setting values changed the view's ref, the buffer entry moves from the
                // cleaned-up old ref to the new one. From here on the new ref is used for
                // committedValues, for the selections and for the dock.
                if( ! Refs.cleanup( ref ).equals( newRef ) ) {
                    application.getCommitBuffer().changeKey( Refs.cleanup( ref ), newRef );
                    ref = newRef;
                }

                // An empty map is not stored, so a request without values leaves no leftover
                // entry.
                if( !committed.isEmpty() ) {
                    committedValues.put( ref, committed );
                }

                // Selections are looked up in the request under the ref as it stands now, which
                // may be the re-keyed one.
                for( JSONValue value : commitRequest.getSelections( ref ) )
                    entry.getView().setSelection( value );

            }
            catch( MalformedDocumentLinkException ex ) {
                reply.addProblem(
                    new Problem( ex, application ) );
            }
            catch( DataNotFoundException ex ) {
                reply.addProblem(
                    new Problem( ex, application ) );
            }
            catch( AccessException ex ) {
                reply.addProblem(
                    new Problem( ex, application ) );
            }
            catch( UnknownRefException ex ) {
                reply.addProblem(
                    new Problem( ex, ref, application ) );
            }
            catch( ApplicationException ex ) {
                reply.addProblem(
                    new Problem( ex, ref, application ) );
            }

            ActionString action = ActionString.open( ref );

            // The dock entry is refreshed only when some committed values are waiting for any ref,
            // an entry exists and its view is shown in the timeline.
            if( ! this.committedValues.isEmpty() ) {
                if( entry != null ) {
                    if( entry.getView().showInTimeline() ) {
                        application.getDock().update( action );
                    }
                }
            }

        }

    }


    /**
     * Handles the message actions "newMsg", "delMsg", "likeMsg" and "dislikeMsg" on the
     * server-wide message list. Any other action name, or none, leaves the list unchanged.
     */
    private void handleHome(
        ActionString action ) {

        String name = action.getActionName();

        if( name != null ) {

            Map<String, Value> params = action.getParameters();

            if( name.equals( "newMsg" ) ) {

                Value text = params.get( "text" );
                Value parentRef = params.get( "parentRef" );
                // A new message needs a non-null text. A missing parentRef makes it a top-level
                // message.
                if( J.notNull( text ) ) {
                    String pRef = null;
                    if( parentRef != null ) {
                        pRef = parentRef.stringValue();
                    }
                    addMsg( pRef, text.stringValue() );
                }

            }
            else if( name.equals( "delMsg" ) ) {

                Value ref = params.get( "ref" );

                // Deleting and voting read the "ref" parameter's string value and compare it with
                // the stored message refs.
                delMsg( ref.stringValue() );

            }
            else if( name.equals( "likeMsg" ) ) {

                Value ref = params.get( "ref" );

                voteMsg( ref.stringValue(), true );

            }
            else if( name.equals( "dislikeMsg" ) ) {

                Value ref = params.get( "ref" );

                voteMsg( ref.stringValue(), false );

            }

        }

    }


    /**
     * One entry of the server-wide message list. Refs have the form "Event|n"; parent holds the
     * ref of the message it replies to, or null for a top-level message.
     */
    private class HomeMsg {

        public String ref;
        public String parent;
        public String image;
        public String text;
        /**
         * Vote counters. voteMsg lets a message take a vote only while both counters are zero, so
         * together they reach at most 1.
         */
        public int like;
        public int dislike;

    }


    /**
     * Adds one fixed welcome message with ref "Event|0", no parent and a fixed image path.
     */
    private void initMsgs( List<HomeMsg> msgs ) {

        HomeMsg msg = new HomeMsg();

        msg.ref = "Event|0";
        msg.image = "bsm-resources/gui5/images/woman.png";
        msg.text = "Willkommen bei Projectile";

        msgs.add( msg );

    }


    private List<HomeMsg> getMsgs() {

        // The list lives in the server's data under "HomeMsgs", so every session sees and changes
        // the same list. It is created and stored lazily on first use.
        List<HomeMsg> messages = (List<HomeMsg>) Server.getServer().getData( "HomeMsgs" );

        if( messages == null ) {
            messages = new ArrayList<HomeMsg>();
            Server.getServer().putData( "HomeMsgs", messages );
        }

        return messages;

    }


    private void addMsg( String parentRef, String text ) {

        List<HomeMsg> msgs = getMsgs();
        HomeMsg msg = new HomeMsg();

        // The ref number is the list size before adding: with three messages stored, the new one
        // gets "Event|3".
        msg.ref = "Event|" + msgs.size();
        msg.parent = parentRef;
        msg.image = "bsm-resources/gui5/images/peter.png";
        msg.text = text;

        msgs.add( msg );

    }


    /**
     * Deletes the first message whose ref matches. Deleting a top-level message also removes its
     * direct replies; deleting a reply leaves its siblings and parent in place.
     */
    private void delMsg( String ref ) {

        List<HomeMsg> msgs = getMsgs();
        Map<String, List<HomeMsg>> children = getChildren( msgs );
        for( HomeMsg msg : msgs ) {
            if( msg.ref.equals( ref ) ) {
                msgs.remove( msg );
                // remove the children, if a parent message was deleted (one level only)
                if( msg.parent == null ) {
                    List<HomeMsg> childMsgs = children.get( msg.ref );
                    if( childMsgs != null ) {
                        msgs.removeAll( childMsgs );
                    }
                }
                // Returning right after the removal ends the for-each loop. Continuing to iterate
                // over the list just changed would make its iterator fail.
                return;
            }
        }

    }


    /**
     * Checks every message with the given ref, but only one that has neither like nor dislike yet
     * is counted. A second vote on the same message changes nothing.
     */
    private void voteMsg( String ref, boolean like ) {

        List<HomeMsg> msgs = getMsgs();
        for( HomeMsg msg : msgs ) {
            if( msg.ref.equals( ref ) && msg.like == 0 && msg.dislike == 0 ) {
                if( like ) {
                    msg.like++;
                }
                else {
                    msg.dislike++;
                }
            }
        }

    }


    /**
     * Writes a message as four protocol values under its own ref: title from the text, image, like
     * count and dislike count.
     */
    private void sendMsg( Values values, HomeMsg msg ) {

        Gui5Ref ref = new Gui5Ref( msg.ref );

        com.cyteto.v20.gui.gui5.protocol.Value eventTitle = new com.cyteto.v20.gui.gui5.protocol.Value();
        eventTitle.name = "title";
        eventTitle.value = msg.text;
        values.addValue( ref, eventTitle );

        com.cyteto.v20.gui.gui5.protocol.Value eventImage = new com.cyteto.v20.gui.gui5.protocol.Value();
        eventImage.name = "image";
        eventImage.value = msg.image;
        values.addValue( ref, eventImage );

        com.cyteto.v20.gui.gui5.protocol.Value eventLike = new com.cyteto.v20.gui.gui5.protocol.Value();
        eventLike.name = "like";
        eventLike.value = msg.like;
        values.addValue( ref, eventLike );

        com.cyteto.v20.gui.gui5.protocol.Value eventDislike = new com.cyteto.v20.gui.gui5.protocol.Value();
        eventDislike.name = "dislike";
        eventDislike.value = msg.dislike;
        values.addValue( ref, eventDislike );

    }


    /**
     * Groups replies by the ref of their parent. A parent with two replies maps to a list of both;
     * top-level messages appear only as keys, and only when they have replies.
     */
    private Map<String, List<HomeMsg>> getChildren( List<HomeMsg> msgs ) {

        Map<String, List<HomeMsg>> map = new HashMap<String, List<HomeMsg>>();
        for( HomeMsg msg : msgs ) {
            if( msg.parent != null ) {
                List<HomeMsg> children = map.get( msg.parent );
                if( children == null ) {
                    children = new ArrayList<HomeMsg>();
                    map.put( msg.parent, children );
                }
                children.add( msg );
            }
        }
        return map;

    }


    /**
     * Fills the reply with field values after an action. On a page reload it first restores the
     * displayed views, opens the initial view and runs the one-time after-login step. Then, for
     * each view that checks for changes, it sends changed fields, marks fields that were committed
     * but not changed as dirty, and finally empties committedValues.
     */
    private void addChangedFieldsToReply( Reply reply, Gui5Application application ) {

        CommitBuffer commitBuffer = application.getCommitBuffer();

        // The commit buffer is the lock. Changes to it from other code that locks the same buffer
        // cannot interleave with this collection.
        synchronized( commitBuffer ) {

            // Both buffer updates run before the buffer's entries are read below.
            commitBuffer.updateReloadedViews();
            commitBuffer.unbufferRedisplays();

            Values values = reply.getValues();

            // Set by sendPage on the page request, so it is seen by the first JSON request after a
            // page load.
            boolean isPageReload = application.getData( "isPageReload" ) != null;

            application.getDock().update( isPageReload, reply );

            if( isPageReload ) {

                List<Gui5Ref> viewBuffer = commitBuffer.getDisplayed();

                // The ref stored by actionGetStates is removed as it is read, so the initial view
                // is opened only once. The ref part chooses the view; the query part may name an
                // initial tab and an action.
                String initialStatesRef =
                    (String) application.removeData( "InitialStatesRef" );
                Gui5Ref initialGui5Ref = null;
                ActionString initialAction = null;
                if( initialStatesRef != null ) {
                    initialGui5Ref = getGui5RefFromRefRequestParameter( initialStatesRef );
                    initialAction = getActionStringFromRefRequestParameter( initialStatesRef );
                }

                // A fresh session with nothing displayed opens the application's initial view. On
                // mobile without a license, a notice is added unless
                // bsm.mobile.showMissingLicenseNotice is false. A failure becomes an error bubble
                // naming the view.
                if( viewBuffer.isEmpty() ) {

                    Gui5Ref gui5Ref = application.getInitialView();

                    try {
                        Gui5EnabledView view = Refs.createView( application, gui5Ref, null );
                        application.show( view );
                        if( application.isMobileWithoutLicense()
                                && BsmProperties.getBoolean( "bsm.mobile.showMissingLicenseNotice", true ) ) {
                            LocalizedString caption =
                                    Loc.system( "A version for mobile devices is available but not installed on your system. Please contact the software administrator." );
                            application.showMessage( caption.toString( application ) );
                        }
                    }
                    catch( Exception ex ) {
                        String message = Loc.error( "Cannot open view '$0'", gui5Ref ).toString( application );
                        application.bubble( Severity.Error, message );
                    }

                }
                else {

                    // The initial view is taken out of the displayed list before the loop, so it
                    // is not rebuilt here but opened below with its tab and action.
                    viewBuffer.remove( initialGui5Ref );

                    for( Gui5Ref ref : viewBuffer ) {
                        Gui5EnabledView view = commitBuffer.find( ref );
                        if( view != null ) {

                            // Each displayed view that is still in the buffer sends its view data
                            // and structure. Actions and selections are built only for the current
                            // view.
                            reply.getView( ref, view, true );
                            reply.getStructure( view );

                            if( ref.equals( application.getCurrentRef() ) ) {
                                view.createActions( application, ref, reply );
                                application.updateSelections( view );
                            }

                        }
                    }

                }

                // The initial view is shown when it has no document or the document's access level
                // is 2 or more. A document with a lower level gets an access-denied message
                // instead of an empty tab.
                if( initialGui5Ref != null ) {
                    try {
                        Gui5EnabledView view = Refs.createView( application, initialGui5Ref, null );
                        Document document = view.getDocument();
                        boolean showView = document == null || document.getAccess() > 1;
                        boolean noAccess = document != null && document.getAccess() < 2;
                        if( showView ) {
                            Reply.ShowOptions options = new Reply.ShowOptions();
                            options.addToEnd = true;
                            options.initialTab =  findParameterFromRef( initialStatesRef, "InitialTab" );
                            application.show( view, reply, options );
                            if( initialAction != null ) {
                                // The action from the ref's query runs only when actionIsAvailable
                                // confirms it for this view. Otherwise the user is told that it is
                                // not available.
                                if( actionIsAvailable( initialAction, view, reply ) ) {
                                    view.performAction(
                                        application,
                                        initialAction.getActionName(),
                                        initialAction.getRef(),
                                        initialAction.getFieldName(),
                                        initialAction.getParameters(),
                                        reply );
                                }
                                else {
                                    application.showMessage( Phrase.notAvailable( initialAction ) );
                                }
                            }
                        }
                        else if( noAccess ) {
                            // show an explanation instead of an empty tab
                            application.showMessage( Loc.access("Access denied" ) );
                        }
                    }
                    catch( Exception ex ) {
                        String message = Loc.error( "Cannot open view '$0'", initialGui5Ref ).toString( application );
                        application.bubble( Severity.Error, message );
                    }
                }

                // The AfterLogin component runs once per application. The "AfterLogin" data entry
                // marks it as done, so later page reloads skip it.
                if( application.getData( "AfterLogin" ) == null ) {
                    AfterLogin afterLogin = application.getComponentOfType( AfterLogin.class );
                    afterLogin.run( application );
                    application.putData( "AfterLogin", "1" );
                }

                // A forced password reset takes priority: when both apply, only the password
                // warning is shown on this reload.
                if( PasswordView.isForceReset( application ) ) {
                    application.showPasswordWarning();
                } else if( TotpSetup.isSetupRequired( application.getUser() ) ) {
                    application.showTotpSetup();
                }
            }
            // Iterates over a copy of the entries, so changes to the buffer made while values are
            // built do not disturb the loop.
            for( Map.Entry<Gui5Ref, CommitBufferEntry> e : new HashSet<Map.Entry<Gui5Ref, CommitBufferEntry>>( commitBuffer.getEntries() ) ) {
                CommitBufferEntry entry = e.getValue();
                if( entry == null ) {
                    continue;
                }

                Gui5EnabledView view = entry.getView();
                if( view == null ) {
                    continue;
                }

                // Views that do not check for changes send no changed or committed values here.
                // Their committedValues entry, if any, is handled as a leftover below.
                if( !view.getCheckForChanges() ) {
                    continue;
                }
                Gui5Ref ref = e.getKey();

                // getChangedFields receives the committed values of this ref, which may be null,
                // together with the flag true.
                Map<String, Value> committed = committedValues.get( ref );
                Collection<String> changedFields =
                        entry.getChangedFields( true, committed );
                for( String name : changedFields ) {

                    com.cyteto.v20.gui.gui5.protocol.Value value = null;

                    Value commit = null;
                    if( committed != null ) {
                        commit = committed.remove( name );
                    }

                    // When the view now holds exactly what the client committed, and the field is
                    // not being bulk-loaded, a short commit confirmation is enough. Any other
                    // change sends the full value, including grid columns and grid data.
                    if( view.getFieldValue( name ).equals( commit ) && !commitBuffer.isBulkLoad( ref, name ) ) {
                        value = JSONMaker.createJsonForValueCommit( view, name );
                    }
                    else {
                        value = JSONMaker.createJSON( view, name, reply, view.getRef(), view.getGridColumns( name ), view.getGridData( name ) );
                    }

                    //merge existing value in reply
                    value.merge( values.getValue( ref, name ), false );

                    // Merging with an existing reply value for the same field keeps data an action
                    // may already have put there.
                    values.addValue( ref, value );

                    // Once every committed field of a ref has been confirmed, the ref is dropped,
                    // so it does not reach the leftover loop.
                    if( committed != null && committed.isEmpty() ) {
                        committedValues.remove( ref );
                    }

                    // The field's filtered list is reset after its value has been sent.
                    view.resetFilteredList( name );

                }
            }

            // handle leftovers of committedValues
            for( Gui5Ref ref : committedValues.keySet() ) {
                // Committed fields that were not reported as changed, for example those of views
                // that skip change checks, are sent back as bare values flagged dirty. They are
                // merged with any value already in the reply.
                Map<String, Value> committed = committedValues.get( ref );
                for( String name : committed.keySet() ) {
                    com.cyteto.v20.gui.gui5.protocol.Value value =
                        new com.cyteto.v20.gui.gui5.protocol.Value();
                    value.name = name;
                    value.dirty = true;
                    value.merge( values.getValue( ref, name ) );
                    values.addValue( ref, value );
                }
            }

            // Emptied on each call, including entries that other requests running at the same time
            // may have committed.
            committedValues.clear();

        }

    }


    /**
     * Turns a document validity into problems for one view. Document-level entries come first,
     * then one problem per invalid field, each with view and field captions. A whole-document
     * comment is used only when nothing else produced a problem.
     */
    public static List<Problem> createProblemsForValidity(
        Gui5Application application, Gui5Ref ref, DocumentValidity validity ) {

        List<Problem> problems = new ArrayList<Problem>();

        String viewCaption = null;
        // The view caption is optional: a missing view or any failure simply leaves it null.
        try {
            Gui5EnabledView view = application.getView( ref, false );
            if( view != null ) {
                viewCaption = view.getCaption( true );
            }
        } catch( Exception e ) {
            // do nothing
        }

        // Each document-level entry becomes a problem without a field name; its severity is mapped
        // from the entry's validity.
        for( FieldValidity documentValidity : validity.getDocumentValidities() ) {
            Problem problem =  new Problem();
            problem.ref = ref;
            problem.message = documentValidity.getLocalizedComment().toString( application );
            problem.setSeverity( Severity.forDocumentValidity( documentValidity.getValidity() ) );
            problem.setProblemViewCaption( viewCaption );
            problems.add( problem );
        }

        Language language = new Language( application.getLanguage() );
        Iterator<String> iterator = validity.invalidFields();

        while( iterator.hasNext() ) {
            String fieldName = iterator.next();
            String comment = validity.getComment( fieldName, "<br><br>", language );
            byte severity = validity.getValidity( fieldName );

            // A field with neither a comment nor a nonzero validity produces no problem.
            if( !J.notEmpty( comment ) && severity == 0 ) {
                continue;
            }

            Problem problem =  new Problem();
            problem.ref = ref;
            problem.name = fieldName;
            problem.setProblemViewCaption( viewCaption );
            problem.setProblemFieldCaption( validity.getCaption( fieldName ) );
            problem.setSeverity( severity );
            
            // Several comments of one field are joined with two HTML line breaks. Without a
            // comment, the field's problem keeps no message.
            if( J.notEmpty( comment ) ) {
                problem.message = comment;
            }

            problem.setSeverity( Severity.forDocumentValidity( severity ) );
            problems.add( problem );
        }

        // The fallback fires only when no other problem was built and the overall validity is
        // nonzero. It is skipped when there is no comment.
        if( problems.isEmpty() && validity.getValidity() != 0 ) {
            String comment = validity.getComment( application.getLanguage() );
            if( comment != null ) {
                Problem problem = new Problem( comment, ref, Severity.forDocumentValidity( validity.getValidity() ) );
                problems.add( problem );
            }
        }
        return problems;

    }


    /**
     * Adds every validity problem to the reply and also adds one bubble per severity. Each bubble
     * shows at most three field messages and counts the rest.
     */
    public static void replyWithValidity(
            Gui5Application application,
            Gui5Ref ref,
            DocumentValidity validity,
            Reply reply ) {

        // The TreeMap orders the bubbles by the natural order of Severity.
        Map<Severity, List<Problem>> groupedProblems = new TreeMap<Severity, List<Problem>>();
        for( Problem problem : createProblemsForValidity( application, ref, validity ) ) {
            reply.addProblem( problem );
            List<Problem> problems = groupedProblems.get( problem.severity );
            if( problems == null ) {
                problems = new ArrayList<Problem>();
                groupedProblems.put( problem.severity, problems );
            }
            problems.add( problem );
        }

        for( Map.Entry<Severity, List<Problem>> entry : groupedProblems.entrySet() ) {

            List<Problem> problems = entry.getValue();

            Problem result = new Problem();
            result.message = "";
            result.ref = ref;
            result.setSeverity( entry.getKey() );

            int size = problems.size();
            int limit = 3;

            // Problems without a message do not use up one of the three slots. For messages [null,
            // a, b, c, d], the null raises the limit to 4, a, b and c are shown, d is skipped, and
            // the bubble ends with "1 further messages".
            for( int i = 0; i < size; i++ ) {
                Problem problem = problems.get( i );

                boolean isMessageNull = problem.message == null;

                if( !result.message.isEmpty() && !isMessageNull && i < limit ) {
                    result.message += "<br><br>";
                }
                if( !isMessageNull && i < limit ) {
                    // Each shown line is "Field caption: message"; lines are separated by two HTML
                    // line breaks.
                    result.message += validity.getCaption( problem.name ) + ": " + problem.message;
                }
                if( isMessageNull ) {
                    limit += 1;
                }

            }

            // With five messages and no nulls, three are shown and "2 further messages" is
            // appended.
            if( size > limit ) {
                result.message += "<br><br>";
                LocalizedString furtherMessages =
                        Loc.system( "$0 further messages", size - limit );
                result.message += furtherMessages.toString( application );
            }

            reply.getBubbles().add( result, application );
        }

    }


    /**
     * Converts and stores a money field's amount when its SubType is MONEY. It answers one amount
     * per requested currency unit. Fields of other subtypes are left untouched and no answer is
     * added.
     */
    private void sendFormattedNumber(
        Gui5Application application,
        Gui5EnabledView view,
        String fieldName,
        Map<String, Value> params,
        Reply reply ) {

        DocumentField field = view.getDocumentField( fieldName );
        Value subType = field.getProperty( "SubType" );

        if( subType != null && subType.stringValue().equals( "MONEY" ) ) {

            // The posted "value" takes precedence; without one, the field's current value is used.
            double amount =
                ( params.get( "value" ) != null ) ?
                    params.get( "value" ).doubleValue() :
                    view.getFieldValue( fieldName ).doubleValue();

            double sourceAmount = amount;

            // The system property ShowSecondCurrency defaults to "1", which turns conversion on.
            // With it off, the amount is stored unchanged and no currency answers are sent.
            boolean showSecondaryCurrency =
                Value.toBoolean(
                    System.getProperty( "ShowSecondCurrency", "1" ) );

            MoneyExchange exchange = null;
            String source = null;
            DateTime date = null;

            if( showSecondaryCurrency ) {

                exchange = application.getComponentOfType( MoneyExchange.class );

                // The source currency is the posted "unit" or, failing that, the exchange
                // component's default currency.
                source =
                    ! J.isNull( params.get( "unit" ) ) ?
                        params.get( "unit" ).stringValue() :
                        exchange.getDefaultCurrency();
                // Rates are taken for today unless a DateSource property names a field holding a
                // date. The field's own property is checked before the document's, and an empty
                // linked value keeps today's date.
                date =
                    application.getLocalTime()
                        .today();

                Document document = view.getDocument();
                Value dateSource = document.getProperty( fieldName, "DateSource" );

                if( dateSource == null ) {
                    dateSource = document.getProperty( "DateSource" );
                }

                if( dateSource != null ) {
                    Value value = document.getLinked( dateSource.stringValue(), false );
                    if( value != null && !value.isNull() ) {
                        date = value.dateTimeValue();
                    }
                }

                // The first entry of "units" is the currency the field is stored in; the amount is
                // converted into it when it differs from the source.
                String target =
                    params.get( "units" )
                        .collectionValue()
                        .get( 0 )
                        .stringValue();

                if( !source.equals( target ) ) {
                    try {
                        double converted =
                            exchange.convert(
                                amount,
                                source,
                                target,
                                date );
                        amount = converted;
                    }
                    catch( NoExchangeRateException ex ) {
                        // A missing rate leaves the amount unconverted and adds a problem; the
                        // amount is still stored below.
                        reply.addProblem(
                            new Problem( ex, application ) );
                    }
                }

            }

            // Stores the amount, converted into the first unit when conversion took place.
            view.setFieldValue( fieldName, new Value( amount ) );

            if( showSecondaryCurrency ) {
                // For value 100, unit EUR and units [USD, EUR]: the stored amount is 100 EUR
                // converted to USD, answered under USD. The EUR entry matches the source, so it
                // answers the original 100. Other converted entries are rounded to six decimals.
                for( int i = 0;
                        i < params.get( "units" )
                            .collectionValue()
                            .size();
                        i++ ) {

                    try {

                        String target =
                            params.get( "units" )
                                .collectionValue()
                                .get( i )
                                .stringValue();

                        double converted = amount;

                        if( i > 0 ) {

                            if( source.equals( target ) ) {
                                // A unit equal to the source currency answers the amount as it was
                                // posted, before any conversion.
                                converted = sourceAmount;
                            }
                            else {
                                converted =
                                    exchange.convert(
                                        amount,
                                        source,
                                        target,
                                        date );
                                converted =
                                    Value.round(
                                        converted, 6 );
                            }

                        }

                        reply.getAnswer()
                            .put( target, converted );
                    }
                    catch( NoExchangeRateException ex ) {
                        reply.addProblem(
                            new Problem( ex, application ) );
                    }
                }
            }
        }

    }


    /**
     * Shows the view named by the "ref" parameter. The parameter may carry a query such as
     * "?InitialTab=...&Field=...&Action=..." that selects a tab and an action to run. Afterwards
     * the application's standing notices are always shown. When the show request is not allowed, a
     * forced password reset or TOTP setup is brought up instead.
     */
    private void actionShow(
        HttpServletRequest request,
        HttpServletResponse response,
        HttpSession session,
        Gui5Application application,
        Reply reply )
            throws IOException {

        String ref = request.getParameter( "ref" );
        Gui5Ref gui5Ref = getGui5RefFromRefRequestParameter( ref );
        // Evaluated before the null check and used again at the end of the method, where it
        // decides whether a forced password or TOTP view comes up.
        boolean allowShowRequest = application.allowShowRequest( gui5Ref );
        
        if( J.isNull( gui5Ref ) ) {

            reply.message = "empty value parameter";
            reply.success = false;

        }
        else {
            if( allowShowRequest ) {

                // A "reload" parameter reloads the view only while the emergency flag
                // reloadViewOnDockShowRequest is set.
                boolean reload =
                    EmergencyFlags.reloadViewOnDockShowRequest
                        && Value.toBoolean( request.getParameter( "reload" ) );

                String position = request.getParameter( "position" );

                Gui5EnabledView view = null;
                boolean accessException = false;
                try {
                    // The "position" parameter is passed on to getView as its last argument.
                    view = application.getView( gui5Ref, true, application.getGlobalDataView(), false, reload, null, position );
                }
                catch( AccessException ex ) {
                    // Access errors lead to an access-denied message. Other application errors are
                    // ignored and leave view null, which produces the error bubble below.
                    accessException = true;
                }
                catch( BsmException e ) {
                    // ignored
                }

                if( accessException ) {
                    application.showMessage( Loc.access( "Access denied" ) );
                }
                else if( view == null ) {

                    // The ref is XSS-escaped before it is echoed in the bubble, because it comes
                    // straight from the request.
                    String text = HtmlUtils.escapeXss( gui5Ref.toString() );
                    application.bubble(
                        Severity.Error,
                        new LocalizedString( "Error", "Cannot open view '$0'", text ) );

                }
                else if( view.getDocument().getAccess() < 2 ) {

                    // A view whose document has an access level below 2 is not shown.
                    application.showMessage( Loc.access( "Access denied" ) );

                }
                else {

                    try {
                        Reply.ShowOptions options = new Reply.ShowOptions();
                        options.addToEnd = true;
                        // The query's InitialTab value, if any, becomes the tab selected when the
                        // view opens; the view is added at the end.
                        options.initialTab = findParameterFromRef( ref, "InitialTab" );
                        application.show( view, reply, options );
                        ActionString action = getActionStringFromRefRequestParameter( ref );
                        if( action != null ) {
                            // The query's action runs only after actionIsAvailable has confirmed
                            // it for this view.
                            if( actionIsAvailable( action, view, reply ) ) {
                                view.performAction( application, action.getActionName(), action.getRef(), action.getFieldName(), action.getParameters(), reply );
                            }
                            else {
                                application.showMessage( Phrase.notAvailable( action ) );
                            }
                        }
                    }
                    catch( ApplicationException | JSONException ex ) {
                        reply.addProblem( new Problem( ex, application ) );
                    }

                }

            }
        }

        // These notices are shown after every show request, whether or not the view opened.
        application.showAutoStarts();

        application.showPasswordWarning();

        application.showLicenseExpiration();

        application.showSystemHealth();

        application.showTotpSetup();

        // If the show request is not allowed, handle a forced password reset or TOTP setup
        if( !allowShowRequest ) {
            // Without permission to show, a pending forced password reset is handled first. When
            // its view is already displayed, it is brought to the front with reply.show. The TOTP
            // setup view is handled the same way, and is created when it is not yet displayed.
            if( PasswordView.isForceReset( application ) ) {
                if( !application.getCommitBuffer().isDisplayed( PasswordView.REF ) ) {
                    application.getComponentOfType( PasswordView.class );
                }
                else {
                    reply.show( application.getCommitBuffer().find( PasswordView.REF ) );
                }
            }
            else if( TotpSetup.isForceSetup( application.getUser() ) ) {
                if( !application.getCommitBuffer().isDisplayed( TotpSetup.REF ) ) {
                    application.show( TotpSetup.SetupView.create( application ) );
                }
                else {
                    reply.show( application.getCommitBuffer().find( TotpSetup.REF ) );
                }
            }
        }

    }


    /**
     * Keeps the part before the first '?': "someRef?InitialTab=Notes" gives someRef. Without a
     * '?', the whole string is the ref; null gives null.
     */
    private Gui5Ref getGui5RefFromRefRequestParameter( String parameter ) {
        if ( parameter != null) {
            int endIndex = parameter.indexOf('?');
            if(endIndex < 0)
                endIndex = parameter.length();
            String ref  = parameter.substring( 0, endIndex );
            return new Gui5Ref( ref );
        }
        return null;
    }


    /**
     * Reads one query value from a ref string. For "someRef?InitialTab=Notes&Action=Save",
     * "InitialTab" gives "Notes" and "Action" gives "Save", both trimmed. A key that does not
     * occur gives null.
     */
    private static String findParameterFromRef(String ref, String parameter) {
        if ( ref == null) {
            return null;
        }
        if ( parameter == null) {
            return null;
        }
        int start = ref.indexOf('?');
        if ( start < 0)
            start = 0;
        String result = null;
        if (ref.length() > start) {
            String parameters = ref.substring(start + 1);
            String key = parameter + "=";
            int keyIndex = parameters.indexOf(key);
            if (keyIndex >= 0) {
                int endIndex = parameters.indexOf("&", keyIndex);
                if (endIndex < 0)
                    endIndex = parameters.length();
                result = parameters.substring(keyIndex + key.length(), endIndex);
                result = result.trim();
            }
        }
        return result;
    }


    /**
     * Builds the action requested by the ref's query. An Action without a Field targets field "*".
     * A Field without an Action, or no Action at all, gives null.
     */
    private ActionString getActionStringFromRefRequestParameter( String parameter ) {
        if ( parameter == null )
            return null;
        String field = findParameterFromRef( parameter, "Field" );
        String action = findParameterFromRef( parameter, "Action" );
        if ( field == null && action != null )
            field = "*";
        ActionString result = null;
        if (field != null && action != null ) {
            Gui5Ref ref = getGui5RefFromRefRequestParameter(parameter);
            result = new ActionString(false, ref, field, action, null);
        }
        return result;
    }


    /**
     * Decides whether a requested action may run in the view. A field action must exist among the
     * field's actions, be enabled in the document action ACL for the field's document type, and
     * not have a condition that evaluates to false. Other actions must appear on the view's
     * toolbar in this reply.
     */
    private boolean actionIsAvailable( ActionString action, Gui5EnabledView view, Reply reply ) {
        if( action.getFieldName() != null ) {
            // check if the field action is available
            if( view.get( action.getFieldName() ) != null ) {
                Application application = view.getApplication();
                String actionName = action.getActionName();
                // "FieldAction_" is 12 characters long, so "FieldAction_Send" is compared as
                // "Send".
                if ( actionName.startsWith( "FieldAction_" ) )
                    actionName = actionName.substring( 12 );
                DocumentActionAccessManager acl = DocumentActionAccessManager.getInstance( application );
                DocumentField field = view.getDocumentField( action.getFieldName() );
                Set<SimpleAction> fieldActions = field.getActions();
                for( SimpleAction fieldAction : fieldActions ) {
                    if( fieldAction.getName().equals( actionName ) ) {
                        if( !acl.isEnabled( field.getDocumentType(), fieldAction.getName() ) )
                            return false;
                        String condition = fieldAction.getCondition();
                        // An action without a condition is available. One with a condition is
                        // refused only when the condition manager finds it false for the view's
                        // document.
                        return condition == null || !application.getConditionManager().isFalse( condition, view.getDocument(), application );
                    }
                }
            }
            // A field action for a field the view lacks, or a name not among the field's actions,
            // is not available.
            return false;
        }
        // The toolbar is read from the values already placed in this reply under "_toolbar", so it
        // has to be built there before this check.
        Toolbar toolbar = (Toolbar) reply.getValues().getValue( action.getRef(), "_toolbar" );
        if( toolbar.hasAction( action ) ) {
            return true;
        }
        return false;
    }


    /**
     * Opens the view named by the "ref" parameter as a dialog. Errors while loading it are
     * ignored.
     */
    private void actionDialog(
        HttpServletRequest request,
        HttpServletResponse response,
        HttpSession session,
        Gui5Application application,
        Reply reply )
            throws IOException {

        Gui5Ref ref = new Gui5Ref( request.getParameter( "ref" ) );

        if( J.isNull( ref ) ) {

            reply.message = "empty value parameter";
            reply.success = false;

        }
        else {

            Gui5EnabledView view = null;
            try {
                view = application.getView( ref, true, application.getGlobalDataView(), false );
            }
            catch( BsmException e ) {
                // ignored
            }

            // A view that cannot be loaded, or whose document has an access level below 2,
            // produces an error bubble naming the XSS-escaped ref.
            if( view == null || view.getDocument().getAccess() < 2 ) {

                String text = HtmlUtils.escapeXss( ref.toString() );
                application.bubble(
                    Severity.Error,
                    new LocalizedString( "Error", "Cannot open view '$0'", text ) );

            }

            application.showDialog( view, true );

        }

    }


    /**
     * Asks each displayed view that closes on logout to close. When any view refuses, that view is
     * shown and the logout stops, leaving reply.success untouched. Otherwise the application is
     * cleaned up, the session is cleared and the client receives the logout URL.
     */
    private void actionLogout(
        HttpServletRequest request,
        HttpServletResponse response,
        HttpSession session,
        Gui5Application application,
        Reply reply )
            throws IOException {

        boolean ok = true;
        if( application != null ) {
            for( View view : application.getViews() ) {
                // Only views marked to close on logout and currently displayed are asked; the
                // others are left as they are.
                if( view.getCloseOnLogout() && application.getCommitBuffer().isDisplayed( view.getRef() ) ){
                    if( view.requestClose( true ) ){
                        application.close( view );
                    }
                    else{
                        application.show( view );
                        ok = false;
                    }
                }
            }
        }

        if( ! ok ) {
            return;
        }

        reply.success = true;

        if( application != null ) {
            // Order matters: the application's before-logout step runs before cleanup, and the
            // session is cleared last. The logout URL is read from the application after the
            // session has been cleared.
            application.beforeLogout();
            application.cleanup();
            WebBasedApplication.clearSession( session, request, response );
            reply.logoutUrl = application.getLogoutURL();
        }
        else {
            // Without an application there is nothing to log out, so the client is only told to
            // reload.
            reply.reload = true;
        }

    }


    /**
     * Replaces any existing application with a new one built from the request and logs in with the
     * posted login, password and client id. A plain form login is answered with the full page; an
     * Ajax login is answered with JSON.
     */
    private void actionLogin(
        HttpServletRequest request,
        HttpServletResponse response,
        HttpSession session,
        Gui5Application application,
        Reply reply )
            throws IOException {

        String login = request.getParameter( "login" );
        String password = request.getParameter( "password" );
        String clientId = request.getParameter( "clientId" );
        // A missing isAjax parameter counts as Ajax; only an explicit false value selects the page
        // answer.
        Value isAjax = new Value( request.getParameter( "isAjax" ) );

        if( application != null ) {
            // The old application is cleaned up before a new one replaces it in this request.
            application.cleanup();
        }

        application = new Gui5Application( request );

        reply.success = application.login( login, password, clientId );

        if( !isAjax.isNull() && !isAjax.booleanValue() ) {

            if( reply.success ) {
                // The new application is put into the session only after a successful login. A
                // failed login leaves the session as it was.
                application.registerInSession( session );
            }

            sendPage( application, response, request, null );

        }
        else {

            if( reply.success ) {

                application.registerInSession( session );

                // A successful Ajax login also answers the captions "Error" and "No reply from
                // server", looked up in the default Document category.
                List<String> requestedCaptions = new ArrayList<String>();
                requestedCaptions.add( "Error" );
                requestedCaptions.add( "No reply from server" );
                sendStringCaptions( application, requestedCaptions, reply );

            }
            else {
                reply.message = "Login failed";
            }

        }

    }


    /**
     * Copies the posted values of a field to the application's clipboard, or runs the field's
     * CopyAction instead when one is set. The "values" parameter is read before the ref check, so
     * it must be present in every copy request.
     */
    private void actionCopy(
        HttpServletRequest request,
        Gui5Application application,
        Reply reply
        ) throws IOException {

        String //
            content = //
                FileUtils.getText(
                    request.getInputStream() );

        try {

            JSONObject json = parse( content );
            JSONActionRequest actionRequest = new JSONActionRequest( json );
            Map<String, Value> params = actionRequest.getParams();
            ValueList values = params.get( "values" ).collectionValue();

            if( actionRequest.hasRef() ) {

                Gui5Ref ref = actionRequest.getRef();
                Gui5EnabledView view = application.getView( ref, true );
                Document document = view.getDocument();
                String fieldName = actionRequest.getFieldName();

                Value copyAction = document.getProperty( fieldName, "CopyAction" );

                if( Value.notNull( copyAction ) ) {
                    view.performAction( application, copyAction.toString(), ref, fieldName, null, reply );
                }
                else {

                    Clipboard clipboard = application.getClipboard();
                    // The clipboard is cleared first, so a copy replaces whatever was on it; an
                    // empty values list leaves it empty.
                    clipboard.clear();

                    int len = values.size();

                    if( len > 0 ) {

                        for( int i = 0; i < len; i++ ) {

                            Value value = values.get( i );

                            // Values that carry a document link are converted to type 8, the type
                            // the paste branch reads as a single link.
                            if( value.documentLinkValue() != null ) {
                                value.convertTo( (byte) 8 );
                            }

                            clipboard.add( value );
                            ClipboardContext context = new ClipboardContext( value, document, fieldName, true );
                            // The source context is set once per copied value, each time with that
                            // value, the document and the field.
                            clipboard.setSource( context );

                        }

                        String bubbleMessage = null;

                        // The action reply carries the clipboard with no bubble text and no
                        // reload.
                        application.setActionReply(
                            new ActionReply(
                                ReloadInfo.NoReload,
                                bubbleMessage,
                                Severity.Info,
                                application.getClipboard() ) );

                    }

                }

            }

        }
        catch( JSONException ex ) {

            reply.addProblem( new Problem( ex, application ) );

        }
        catch( BsmException ex ) {

            reply.addProblem( new Problem( ex, application ) );

        }

    }


    /**
     * Pastes the clipboard into a field of the view named in the body, unless the field's
     * PasteAction takes over. Fields of type 7 are read as a list and may take every clipboard
     * value. Fields of type 8 take exactly one document link. Other field types are left
     * unchanged.
     */
    private void actionPaste(
        HttpServletRequest request,
        Gui5Application application,
        Reply reply
        ) throws IOException {

        String //
            content = //
                FileUtils.getText(
                    request.getInputStream() );

        try {

            JSONObject json = parse( content );
            JSONActionRequest actionRequest = new JSONActionRequest( json );

            if( actionRequest.hasRef() ) {

                Gui5Ref ref = actionRequest.getRef();
                Gui5EnabledView view = application.getView( ref, true );
                String fieldName = actionRequest.getFieldName();
                Document document = view.getDocument();

                Value pasteAction = document.getProperty( fieldName, "PasteAction" );

                if( Value.notNull( pasteAction ) ) {
                    view.performAction( application, pasteAction.toString(), ref, fieldName, null, reply );
                    return;
                }

                int index = document.getIndex( fieldName );
                byte type = document.getType( index );
                Clipboard clipboard = application.getClipboard();

                Message message = null;

                // A copy of the field's list is extended and written back as a whole after all
                // clipboard values have been tried.
                if( type == 7 ) {

                    ValueList list = new ValueList( document.collectionValue( index ) );

                    FieldProperties fieldProperties = document.getField( index ).getProperties();

                    // When the document has a template, the template field's properties are used
                    // for the add checks instead of the document field's.
                    if( document.getTemplate() != null )
                        fieldProperties = document.getTemplate().getField( index ).getProperties();

                    // The success bubble appears only when bsm.gui5.showPasteSuccessBubble is
                    // true; it defaults to false.
                    boolean showSuccessMessage = Value.toBoolean( System.getProperty( "bsm.gui5.showPasteSuccessBubble", "false" ) );

                    for( Value value : clipboard ) { // foreach paste

                        // checkAdd decides for each value whether it may join the list. Only
                        // values answered with OK are added.
                        CollectionReturnCode returnCode =
                                DocumentUtils.checkAdd(
                                        list,
                                        document,
                                        index,
                                        value,
                                        false,
                                        fieldProperties );

                        if( returnCode == CollectionReturnCode.OK ) {

                            // When the clipboard asks for a duplicate, the copy is added instead
                            // of the clipboard value itself. The clipboard still records the
                            // original value as pasted here.
                            if( clipboard.needDuplicate( value, document, fieldName ) ) {
                                Value newValue = clipboard.duplicate( value, application, document, index );
                                list.add( newValue );
                            }
                            else {
                                list.add( value );
                            }

                            clipboard.addTarget( value, document, fieldName );
                            clipboard.storeInView( value, (View) view );

                            if( showSuccessMessage ) {
                                message = new Message(
                                            Severity.Info,
                                            new LocalizedString( "Application", "Entry included" ) );
                            }

                        }
                        else {
                            // The message is overwritten for each value, so only the outcome of
                            // the last pasted value is shown.
                            message = new Message( returnCode.getSeverity(), returnCode.createMessage( fieldProperties ) );
                        }
                    }

                    view.setFieldValue( fieldName, new Value( list ) );

                }
                else if( type == 8 ) {

                    // A single-link field needs exactly one clipboard entry: none or several give
                    // an error bubble.
                    if( clipboard.size() == 0 ) {
                        message =
                            new Message(
                                Severity.Error,
                                new LocalizedString( "Error", "CLIPBOARD_IS_EMPTY" ) );
                    }
                    else if( clipboard.size() > 1 ) {
                        message =
                            new Message(
                                Severity.Error,
                                new LocalizedString( "Error", "MORE_THAN_ONE_DOCUMENT_ON_THE_CLIPBOARD" ) );
                    }
                    else {
                        DocumentLink link = clipboard.get( 0 ).documentLinkValue();
                        // Pasting the link the field already holds returns at once, with no change
                        // and no bubble.
                        if( link.equals( document.documentLinkValue( index ) ) ) {
                            return;
                        }

                        // With AllowedDocumentType set, the link's type must equal it exactly; a
                        // link without a type is refused.
                        if( document
                                .getProperty( index, "AllowedDocumentType" ) != null
                                && ( link.getDocumentType() == null || !link.getDocumentType().equals(
                                        document.getProperty( index, "AllowedDocumentType" ).stringValue() ) ) ) {
                            message =
                                    new Message(
                                            Severity.Error,
                                            new LocalizedString( "Error", "Wrong document type" ) );
                        }
                        else {
                            // PasteOnlySelectionEntries defaults to true, so the link must be
                            // among the field's options whenever the field has options. With the
                            // property false, or with no options, any link of an allowed type is
                            // accepted.
                            boolean pasteOnlySelectionEntries = true;
                            Value property = document.getProperty( index, "PasteOnlySelectionEntries" );
                            if( property != null ) {
                                pasteOnlySelectionEntries = property.booleanValue();
                            }
                            ValueList options = view.getOptions( fieldName );
                            Value value = new Value( link );
                            if( pasteOnlySelectionEntries && options != null && !options.contains( value ) ) {
                                message =
                                        new Message(
                                                Severity.Error,
                                                new LocalizedString( "Error", "Document is no element of the selection" ) );
                            }
                            else {
                                view.setFieldValue( fieldName, value );
                            }
                        }
                    }

                }

                if( message != null ) {
                    reply.getBubbles().add( message, application );
                }

            }
        }
        catch( JSONException ex ) {

            reply.addProblem( new Problem( ex, application ) );

        }
        catch( BsmException ex ) {

            reply.addProblem( new Problem( ex, application ) );

        }

    }

    
    /**
     * Pastes one posted "entry" string into a field, without using the clipboard unless the field
     * has a PasteAction. A list field gets the entry added after checkAdd. A single-link field
     * gets it only when the link's datastore and type match AllowedDocumentType.
     */
    private void actionPasteEntry(
            HttpServletRequest request,
            Gui5Application application,
            Reply reply
            ) throws IOException {

        String //
            content = //
                FileUtils.getText(
                    request.getInputStream() );

        try {

            JSONObject json = parse( content );
            JSONActionRequest actionRequest = new JSONActionRequest( json );

            if( actionRequest.hasRef() ) {

                Gui5Ref ref = actionRequest.getRef();
                Gui5EnabledView view = application.getView( ref, true );
                String fieldName = actionRequest.getFieldName();
                Document document = view.getDocument();
                String actionEntry = actionRequest.getString( "entry" );

                Value pasteAction = document.getProperty( fieldName, "PasteAction" );

                // With a PasteAction, the clipboard is cleared and then filled with the entry
                // parsed as a document link. When parsing fails, the failure is logged and the
                // action still runs, with an empty clipboard.
                if( Value.notNull( pasteAction ) ) {
                    try {
                        Clipboard clipboard = application.getClipboard();
                        clipboard.clear();
                        DocumentLink link = new DocumentLink( actionEntry );
                        clipboard.add( link );
                    }
                    catch( Exception ex ) {
                        application.log(
                            ex, "Could not parse \"entry\" (" + actionEntry + ") parameter of \"pasteEntry\" action " +
                                    "for \"PasteAction\" (" + pasteAction.stringValue() + ") event listener." );
                    }
                    view.performAction( application, pasteAction.toString(), ref, fieldName, null, reply );
                    return;
                }

                Value entry = new Value( actionEntry );

                int index = document.getIndex( fieldName );
                byte type = document.getType( index );

                Message message = null;

                if( type == 7 ) {

                    ValueList list = new ValueList( document.collectionValue( index ) );

                    DocumentField documentField = document.getField( index );
                    if( document.getTemplate() != null ) {
                        documentField = document.getTemplate().getField( index );
                    }

                    // The entry is converted to the default type of the field, taken from the
                    // template when there is one, before it is checked and added.
                    entry = new Value( entry, documentField.getDefaultType() );

                    FieldProperties fieldProperties = documentField.getProperties();

                    CollectionReturnCode returnCode =
                            DocumentUtils.checkAdd(
                                    list,
                                    document,
                                    index,
                                    entry,
                                    false,
                                    fieldProperties );

                    if( returnCode == CollectionReturnCode.OK ) {
                        list.add( entry );
                        if( Value.toBoolean(
                                System.getProperty( "bsm.gui5.showPasteSuccessBubble", "false" ) ) ) {
                            message =
                                    new Message(
                                            Severity.Info,
                                            new LocalizedString( "Application", "Entry included" ) );
                        }
                    }
                    else {
                        message =
                                new Message(
                                        returnCode.getSeverity(),
                                        returnCode.createMessage( fieldProperties ) );
                    }

                    // The list is written back even when the entry was refused, which leaves the
                    // field's content the same.
                    view.setFieldValue( fieldName, new Value( list ) );

                }
                else if( type == 8 ) {
                    // A type 8 field reads the entry as a document link; a link equal to the
                    // current one ends the request without change.
                    DocumentLink link = entry.documentLinkValue();
                    if( link.equals( document.documentLinkValue( index ) ) ) {
                        return;
                    }

                    Value allowedDocumentType =
                            document.getProperty( index, "AllowedDocumentType" );
                    // A link without a datastore counts as datastore "Default" for the comparison.
                    String datastore =
                            link.getDatastore() != null ? link.getDatastore() : "Default";
                    String linkType = link.getDocumentType();

                    boolean matches = false;
                    // "Default.Task" requires datastore Default and type Task, and a value without
                    // a dot compares the type only. When AllowedDocumentType is absent or the link
                    // has no type, matches stays false and the paste is refused.
                    if( allowedDocumentType != null && linkType != null ) {
                        if( allowedDocumentType.stringValue().indexOf( "." ) != -1 ) {
                            String[] parts = allowedDocumentType.stringValue().split( "\\." );
                            if( datastore.equals( parts[0] ) && linkType.equals( parts[1] ) ) {
                                matches = true;
                            }
                        }
                        else {
                            if( linkType.equals( allowedDocumentType.stringValue() ) ) {
                                matches = true;
                            }
                        }
                    }

                    if( !matches ) {
                        message =
                                new Message(
                                        Severity.Error,
                                        new LocalizedString( "Error", "Wrong document type" ) );
                    }
                    else {
                        view.setFieldValue( fieldName, entry );
                    }

                }

                if( message != null ) {
                    reply.getBubbles().add( message, application );
                }

            }
        }
        catch( JSONException ex ) {

            reply.addProblem( new Problem( ex, application ) );

        }
        catch( BsmException ex ) {

            reply.addProblem( new Problem( ex, application ) );

        }

    }


    /**
     * Answers every stored GUI state, with the prefix removed, in reply.state. It also remembers a
     * ref from the body as the initial view for the next page-reload request, and it clears the
     * overview stack.
     */
    private void actionGetStates(
        HttpServletRequest request,
        Gui5Application application,
        Reply reply )
            throws IOException {

        Map<String, String> state = new HashMap<String, String>();

        UserPreferences prefs = application.getUserPreferences();

        CollectionDocument all = prefs.getAll();

        for( Document pref : all ) {

            // special storage for gui5 states
            String name = pref.stringValue( "Name" );

            // Only preferences named with the prefix count: "gui5_x" is answered as x. Entries
            // whose value is null are left out.
            if( name.startsWith( Gui5Servlet.USERPREF_PREFIX ) ) {

                Value preference = prefs.get( name );

                if( Value.notNull( preference ) ) {
                    state.put(
                            name.substring( Gui5Servlet.USERPREF_PREFIX.length() ),
                            preference.stringValue() );
                }

            }

        }

        reply.state = state;

        String //
            content = //
                FileUtils.getText(
                    request.getInputStream() );

        if( !content.isEmpty() ) {
            try {
                JSONObject json = parse( content );
                if( json.has("ref")) {
                    String ref = json.getString( "ref" );
                    // The body's ref, query included, waits in the application data until
                    // addChangedFieldsToReply opens it during a page reload. A malformed body is
                    // only logged.
                    application.putData( "InitialStatesRef", ref );
                }
            }
            catch( Exception ex ) {
                application.log( ex );
            }
        }

        // Runs on every call, even when the body was empty.
        application.getCommitBuffer()
                .getDisplayed()
                .disableAndClearOverviewStack();

    }

    /**
     * Stores each key of the JSON body as a prefixed user preference. It then stamps the save time
     * under "gui5__date" and answers that time as "_date". An empty body or empty object stores
     * nothing and answers no state.
     */
    private void actionState(
            HttpServletRequest request,
            Gui5Application application,
            Reply reply )
                throws IOException {

        String //
            content = //
                FileUtils.getText(
                    request.getInputStream() );
        try {

            Map<String, String> state = new HashMap<String, String>();

            UserPreferences prefs =
                    application.getUserPreferences();

            JSONObject json = null;
            if( ! content.isEmpty() ) {
                json = parse( content );
            }

            if( json != null && json.length() > 0 ) {

                // Each key maps to one preference: key x with value v is stored as "gui5_x" = v.
                String[] names = JSONObject.getNames( json );

                for( String name : names ) {

                    String value = json.getString( name );
                    prefs.set( Gui5Servlet.USERPREF_PREFIX + name, new Value( value ) );

                }

                // The stamp is the current time in milliseconds as text. mergeTemplate passes the
                // same preference to the page as userPrefDate.
                String date = "" + System.currentTimeMillis();
                prefs.set( Gui5Servlet.USERPREF_PREFIX + Gui5Servlet.USERPREF_DATENAME, new Value( date ) );
                state.put( Gui5Servlet.USERPREF_DATENAME, date );
                reply.state = state;

            }

        }
        catch( JSONException e ) {

            application.log( e );

        }

    }


    /**
     * Serialises the reply and writes it as UTF-8 JSON, or as JSON inside a bare HTML body when
     * wrapping is requested. The output stream is closed at the end.
     */
    private void replyWithJson(
        Reply reply,
        HttpServletResponse response,
        boolean wrapJsonInHtml )
            throws IOException {

        // The reply is cleaned up before serialisation, so the cleanup shapes the JSON that is
        // sent.
        reply.cleanUp();

        JSONEntity json = Pojos.createJson( reply );

        if( wrapJsonInHtml ) {
            response.setContentType( "text/html" );
            response.setCharacterEncoding( "utf-8" );
        }
        else {
            response.setContentType( "application/json" );
            response.setCharacterEncoding( "utf-8" );
        }


        ServletOutputStream out = response.getOutputStream();

        if( wrapJsonInHtml ) {
            out.print( "<html><head></head><body>" );
        }

        String jsonString = json.toString();
        // When the backend is not UTF-8, the string is written as explicit UTF-8 bytes. Otherwise
        // it is printed with a trailing line break.
        if( ! BsmVersion.isBackendUTF8() ) {
            out.write( jsonString.getBytes( StandardCharsets.UTF_8 ) );
        }
        else{
            out.println( jsonString );
        }

        if( wrapJsonInHtml ) {
            out.print( "</body></html>" );
        }

        out.close();

    }


    /**
     * CSS comes from the css5 template, merged with the same context data as the HTML pages.
     */
    private String getCss( Application application, HttpServletRequest request ) {
        return mergeTemplate( application, "css5", request );
    }


    /**
     * Chooses the page: main5 for a logged-in application, otherwise a login page. With cmd
     * "login2" the login page comes from LoginBuilder; otherwise the login5 template is merged for
     * a component application of the "client" request parameter.
     */
    private String getGui5html(
            Application application,
            HttpServletRequest request,
            String cmd,
            HttpServletResponse response ) {

        if( application == null ) {
            boolean login2 = J.equal( "login2", cmd );
            String result = null;
            String clientId = request.getParameter( "client" );
            if( login2 ) {
                result =
                    LoginBuilder.of( request, response )
                        .setClientId( clientId )
                        .build();
            }
            else {
                result = mergeTemplate( new ComponentApplication( clientId ), "login5", request );
            }
            return result;
        }
        else {
            return mergeTemplate( application, "main5", request );
        }

    }

    /**
     * Template data for one login link, with url, text and whether the url starts with "mailto:".
     */
    public static class LoginLink extends HashMap<String, Object> {

        private static final long serialVersionUID = 1L;

        public LoginLink( String url, String text ) {
            super( 3 );
            put( "url", url );
            put( "text", text );
            put( "isMailto", url != null && url.startsWith( "mailto:" ) );
        }

    }

    /**
     * Template data for one client on the login page. Its url selects the client through the
     * "client" query parameter.
     */
    public static class LoginClient extends HashMap<String, Object> {

        private static final long serialVersionUID = 1L;

        private String id;

        public LoginClient( Client client ) {
            super( 5 );
            this.id = client.getId();
            put( "id", this.id );
            put( "url", "?client=" + client.getId() );
            put( "text", client.getDescription() );
            // The client's accent color as hex with a leading '#'.
            put( "accentColor", '#' + Value.toHex( client.getAccentColor() ) );
            put( "isInit", client.isInitialized() );
            put( "isDefault", client.isStandardClient() );
        }

        /**
         * Marks this client as current when the given id equals its own; a null id marks it as not
         * current.
         */
        public void setCurrent( String current ) {
            put( "isCurrent", current != null && current.equals( id ) );
        }

    }

    /**
     * Fills a Velocity context with version, client, theme, ACL flags, request and preference
     * data, and merges the named template. Any failure returns an error text with the full stack
     * trace as the page content instead of throwing.
     */
    private String mergeTemplate(
        Application application,
        String templateName,
        HttpServletRequest request ) {
        TemplateManager templateManager = TemplateManager.getInstance( application );

        try {

            Template template = templateManager.get( templateName, GuiLevel.FIVE );
            Map<String, Object> contextData = new HashMap<>();
            contextData.put( "templates", templateManager );

            Captions captions = Captions.getInstance();

            contextData.put( "bsmVersion", BsmVersion.getName() );
            contextData.put( "bsmBuildNumber", BsmVersion.getBuildNumber() );
            // The patch number comes from bsm.gui.patch.number and defaults to "0".
            contextData.put( "bsmPatchNumber", System.getProperty( "bsm.gui.patch.number", "0" ) );

            String clientName =  "";
            ClientManager clientManager = ClientManager.getInstance();
            // Only with multiple clients enabled does the page show a client name. It is the
            // description with a leading space, or the id followed by " - - -" when the client is
            // unknown.
            if (clientManager.getMultiClientEnabled() ) {
                String clientId = application.getClientId();
                Client client = clientManager.get( clientId );
                if (client != null) {
                    clientName += " " + client.getDescription();
                }
                else {
                    clientName += clientId + " - - -";
                }
            }
            contextData.put( "clientName", clientName );

            contextData.put( "app", application );
            contextData.put( "ApplicationTitle", Server.getServer().getApplicationTitle() );
            contextData.put( "VisualConfig", VisualConfig.getInstance( application ) );

            contextData.put( "Favicon", System.getProperty( "bsm.gui5.favicon" , "images/favicon.ico" ) );
            contextData.put( "Favicon210", System.getProperty( "bsm.gui5.favicon210" , "images/favicon_210.png" ) );

            // The locale of the application's language is preferred; the application's own locale
            // is the fallback. The page gets only its language code.
            Locale locale = Application.getLanguageLocale( application.getLanguage() );
            if( locale == null ) {
                locale = application.getLocale();
            }
            contextData.put( "lang", locale.getLanguage() );

            Client client = clientManager.get( application.getClientId() );
            // A missing client falls back to the fixed accent color de6142.
            contextData.put( "AccentColor", '#' + ( client != null ? Value.toHex( client.getAccentColor() ) : "de6142" ) );

            contextData.put( "theme", getTheme( application ) );

            contextData.put( "captions", captions );
            contextData.put( "systemProperties", System.getProperties() );
            contextData.put( "extVersion", BsmVersion.getExtVersion() );
            contextData.put( "ext4Version", BsmVersion.getExt4Version() );
            contextData.put( "resources", "resources/" );
            contextData.put( "applicationName", System.getProperty( "application.name" ) );
            contextData.put( "applicationVersion", System.getProperty( "application.version" ) );

            contextData.put( "applicationTitle", Server.getServer().getApplicationTitle() );
            // The hash code of the application title is passed to the template as applicationHash.
            contextData.put( "applicationHash", Server.getServer().getApplicationTitle().hashCode() );

            contextData.put( "isMobileMode", application.isMobile() );

            contextData.put( "imageAlias", "images/" );

            contextData.put( "timestamp", System.currentTimeMillis() );

            contextData.put( "request", request );
            contextData.put( "requestURI", request.getRequestURI() );
            contextData.put( "requestURL", request.getRequestURL() );

            contextData.put( "ieDocumentMode", System.getProperty( "bsm.gui5.ie.documentMode", "IE=edge" ) );
            contextData.put( "removeGuiStates", UserPrefDeletionCache.getInstance().get() );

            // The time of the last state save, stamped by actionState, or "0" when no state has
            // been saved yet.
            Value prefDate = application.getUserPreferences().get( Gui5Servlet.USERPREF_PREFIX + Gui5Servlet.USERPREF_DATENAME );
            contextData.put( "userPrefDate", prefDate != null ? prefDate.stringValue() : "0" );

            // Each visibility flag comes from the ACL through enabledOrNull, with true as the
            // second argument.
            contextData.put( "showCreate", application.getAcl().enabledOrNull( TopBar.CREATE, true ) );
            contextData.put( "showFind", application.getAcl().enabledOrNull( TopBar.SEARCH, true ) );

            AccessControlList acl = application.getAcl();
            contextData.put( "allowPortletTools", acl.enabledOrNull( new IntroActionKey( "PortletTools" ), true ) );
            contextData.put( "allowPortletEdit", acl.enabledOrNull( new IntroActionKey( "PortletEdit" ), true ) );
            contextData.put( "allowPortalCreate", acl.enabledOrNull( new IntroActionKey( "PortalCreate" ), true ) );
            contextData.put( "showNotifications", acl.enabledOrNull( new ToolEntryKey( "Mail" ), true ) );
            contextData.put( "showNotificationsPreview", Value.toBoolean( System.getProperty( "bsm.gui5.dock.notifications.preview", "false" ) ) );
            contextData.put( "showMenu", acl.enabledOrNull( new MenuEntryKey( "menu" ), true ) );

            contextData.put( "showIntro2NewButton", acl.enabledOrNull( new DocumentActionKey( "Portal", "ShowNewButton" ), true ) );

            // Only a Gui5Application gets init data and the intro demo flag, so the login
            // templates do without them.
            if( application instanceof Gui5Application ) {
                contextData.put( "initData", getInitData( (Gui5Application) application ) );
                // The intro demo is on when gui5IntroDemo is true. If gui5IntroDemo.user is set,
                // it applies only to the user with that id.
                boolean introDemo = Value.toBoolean( System.getProperty( "gui5IntroDemo", "0" ) );
                if( introDemo ) {
                    String introDemoUser = System.getProperty( "gui5IntroDemo.user" );
                    introDemo = J.isEmpty( introDemoUser ) || introDemoUser.equals( "" + application.getUserId() );
                }
                contextData.put( "gui5IntroDemo", introDemo );
            }

            VelocityContext context = new VelocityContext( contextData );
            Writer writer = new StringWriter();
            template.merge( context, writer );

            return writer.toString();

        }
        catch( GuiRuntimeException ex ) {
            // Each failure type gets its own heading, followed by the stack trace, in the returned
            // text.
            String message = ExceptionUtils.getFullStackTrace( ex );
            return "Problems loading template\n" + message;
        }
        catch( ResourceNotFoundException ex ) {
            String message = ExceptionUtils.getFullStackTrace( ex );
            return "Problems loading ressource\n" + message;
        }
        catch( ParseErrorException ex ) {
            String message = ExceptionUtils.getFullStackTrace( ex );
            return "Problems parsing velocity code\n" + message;
        }
        catch( MethodInvocationException ex ) {
            String message = ExceptionUtils.getFullStackTrace( ex );
            return "Problems invoking java method from velocity code\n" + message;
        }
        catch( Exception ex ) {
            String message = ExceptionUtils.getFullStackTrace( ex );
            return "Unknown problems merging velocity template\n" + message;
        }

    }


    /**
     * The personal setting wins over the Gui5Theme system property, which defaults to "default".
     * Either way "theme-" is prepended: "dark" gives "theme-dark".
     */
    private static String getTheme( Application application ) {
        String theme = PersonalSettings.getGui5Theme( application );
        if( theme == null ) {
            theme = System.getProperty( "Gui5Theme", "default" );
        }
        return "theme-" + theme;
    }


    /**
     * Normalises the name and queues a "changeTheme" event on the current transaction of a
     * Gui5Application; other applications are ignored. null gives "theme-default", "dark" gives
     * "theme-dark" and "theme-dark" stays unchanged.
     */
    public static void changeTheme( Application application, String theme ) {

        if( application instanceof Gui5Application ) {

            if( theme == null ) {
                theme = "theme-default";
            }
            else if( ! theme.startsWith( "theme-" ) ) {
                theme = "theme-" + theme;
            }

            JsonBuilder builder = JsonBuilder.getInstance();
            Event e = new Event( "changeTheme" );
            e.setData( builder.object( builder.entry( "theme", theme ) ) );
            ( (Gui5Application) application ).getCurrentTransaction().getEvents().add( e );

        }

    }


    /**
     * Builds a separate reply holding the GlobalDataView values, the fixed captions and the number
     * formats, and returns it as JSON text for the main page's initial data.
     */
    private String getInitData( Gui5Application application ) throws BsmException {

        Reply reply = new Reply(); // a separate reply, converted to json here

        Gui5Ref ref = new Gui5Ref( "GlobalDataView" );
        Gui5EnabledView view = application.getView( ref, true );

        JSONMaker.formatValuesForGui5( application, view, ref, null, reply );

        addCaptions( application, reply.getCaptions() );
        addFormats( application, reply.getFormats() );

        return Pojos.createJson( reply ).toString();

    }


    /**
     * Fills the page's caption map from the fixed key list. Each key is looked up in its category
     * and stored under the full key.
     */
    private void addCaptions( Application application, Map<String, String> captions ) {

        String[] list = {
            "WeekdayShort|0",
            "WeekdayShort|1",
            "WeekdayShort|2",
            "WeekdayShort|3",
            "WeekdayShort|4",
            "WeekdayShort|5",
            "WeekdayShort|6",
            "System|CW",
            "System|Calendar",
            "System|Calendar Week",

            "Intro|Search",
            "Tooltip|Mail program",

            "Workflow|Ballots",
            "Workflow|Show all ballots",
            "Document|DocumentType",

            "System|No reply from server",
            "System|Request timeout",
            "Application|Error",

            "System|New",
            "System|Cut",
            "System|Copy",
            "System|Paste",
            "System|Remove",
            "System|Invert",
            "System|Find",
            "System|Report",
            "System|Sort",
            "System|Navigator",
            "System|Upload",
            "System|Goto",
            "System|Include selection",

            "System|Create document",
            "System|Clear",

            "System|Pin window",
            "System|Unpin window",
            "System|Close this window",

            "System|Print",
            "System|ToOverview",
            "Tooltip|Add to Favorites",
            "Tooltip|Maximize",
            "Tooltip|More",
            "Menu|Actions",

            "System|SkipHome",
            "System|Process is running",
            "Phrases|Please wait",

            "Document|CANCEL",
            "System|Waiting for cancelling",

            "System|Today",

            "TeamCalendar2|Advanced selection",
            "TeamCalendar2|Toggle orientation",

            "Flyer|Browse Files",

            "Intro|Create",
            "Document|Refresh",
            "System|Close",
            "System|Configure",

            "System|as Portal",

            "System|Create Portal",
            "System|Rename Portal",
            "System|Change Portal",
            "System|Configure Portal",
            "System|Reload Portal",
            "System|Delete Portal",

            "System|Change Portlet",
            "System|Rename Portlet",
            "Intro|Doubleclick to change the portlet's title",
            "Intro|Empty title",

            "Tooltip|Copy this document to the dock",

            "Context",
            "Detail",
            "Item",
            "Next",
            "Overview",
            "Previous",
            "Tasks",
            "Value",
            "Preview",

        };

        for( String key : list ) {
            String category = "Document";
            String name;

            // The key is split at its first '|' only: "System|Find" is looked up as Find in
            // System, and "Context" as Context in the default Document category.
            String[] parts = key.split( "\\|", 2 ); // "Category|Name" or just "Name"
            if( parts.length == 1 ) {
                name = parts[0];
            }
            else {
                category = parts[0];
                name = parts[1];
            }
            captions.put( key, application.getCaption( category, name ) );
        }

    }


    /**
     * Gives the client the decimal and grouping separators of the application's locale, as
     * one-character strings. For a German locale these are ',' and '.'.
     */
    private void addFormats( Application application, Map<String, String> formats ) {

        DecimalFormat format = (DecimalFormat) DecimalFormat.getInstance(
                application.getLocale() );

        DecimalFormatSymbols symbols = format.getDecimalFormatSymbols();
        formats.put( "decimalSeparator", "" + symbols.getDecimalSeparator() );
        formats.put( "thousandSeparator", "" + symbols.getGroupingSeparator() );

        format.getCurrency();

    }


    /**
     * Called by the reload hook registered in the constructor; the body is empty.
     */
    private void reloadGui5Servlet() { /* nothing to do */ }

}
