/*
 * Runs every HTTP request through a fixed chain of checks before handing it to the GUI 5 handler
 * or to the GUI 4 path in doPostGui4. GET is forwarded to doPost, which checks installation and
 * server start, serves diagnostics and virtual files, and looks up the session's application. It
 * then runs the health check and the login paths (SAML, stored auto login, explicit login), turns
 * show/view links into hash routes, and handles URL-based votes. TOTP, license validity and
 * relogin come next, and the web application type is chosen last. The message, exception and info
 * helpers render through the session application's screens when there is one, and as bare HTML
 * otherwise. The authentication manager is a static lazily created singleton, and the GUI 5
 * handler is created lazily per servlet instance.
 */
package com.cyteto.v20.gui.cgi;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.bsm.webgui.runtime.GuiRuntimeException;
import com.cyteto.bsmcommons.StringList;
import com.cyteto.bsmcommons.Strings;
import com.cyteto.bsmcommons.io.Bytes;
import com.cyteto.v20.J;
import com.cyteto.v20.access.User;
import com.cyteto.v20.access.authentication.AuthenticationManager;
import com.cyteto.v20.access.authentication.AutoLogin;
import com.cyteto.v20.access.jwt.JWT;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.BsmVersion;
import com.cyteto.v20.application.EmergencyFlags;
import com.cyteto.v20.application.GuiLevel;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.ServerStatus;
import com.cyteto.v20.application.SystemConfig;
import com.cyteto.v20.application.WebApplicationType;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.application.health.SystemHealth;
import com.cyteto.v20.application.health.SystemHealthCheck;
import com.cyteto.v20.application.impl.DefaultSystemConfig;
import com.cyteto.v20.application.installation.Installation;
import com.cyteto.v20.application.installation.InstallationStatus;
import com.cyteto.v20.application.installation.StatusCode;
import com.cyteto.v20.crypt.EncryptionException;
import com.cyteto.v20.crypt.EncryptionManager;
import com.cyteto.v20.crypt.EncryptionProvider;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.cgi.base.WebAppImages;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Servlet;
import com.cyteto.v20.gui.gui5.LoginBuilder;
import com.cyteto.v20.license.LicenseManager;
import com.cyteto.v20.locale.Captions;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.saml.SamlLoginHandler;
import com.cyteto.v20.totp.TotpAuthenticator;
import com.cyteto.v20.util.CsrfUtils;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.HtmlUtils;
import com.cyteto.v20.util.HttpUtils;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.ThreadUtils;
import com.cyteto.v20.workflow.WF;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * This servlet is the GUI runtime for BSM Web based user interfaces.
 * <p>
 * The top tier object handling a session and representing the entire web application is of type
 * WebBasedApplication. Requests are passed either to the GUI 5 servlet or to a ServletApplication.
 * </p>
 * 
 * @see com.cyteto.v20.application.WebBasedApplication
 * @see com.cyteto.v20.application.Server#startServer()
 */
public final class Servlet extends HttpServlet {

   private static final long serialVersionUID = 1L;

   /**
    * Static bilingual HTML notice passed to message() whenever the application reports itself
    * invalid; each such call is followed by invalidating the session.
    */
   public static final String LICENSE_MESSAGE = "Sorry, your License Key is not valid or has expired.<br>"
         + "Please contact <a href=\"mailto:support@vendor.example\">support@vendor.example</a>.<hr>"
         + "Ihr Lizenzschlüssel ist ungültig oder abgelaufen.<br>"
         + "Bitte nehmen Sie Kontakt mit <a href=\"mailto:support@vendor.example\">support@vendor.example</a> auf<hr>"
         + "<a href=\"http://www.vendor.example/\">Example Vendor</a>";

   private static Logger logger = Logger.getLogger( "bsm.gui.cgi" );

   /**
    * Created on the first GUI 5 request by getGui5Servlet and reused for every later request this
    * servlet instance handles.
    */
   private Gui5Servlet gui5Servlet;

   /**
    * Static, so all servlet instances share it; it is filled on first use by
    * getAuthenticationManager.
    */
   private static AuthenticationManager authenticationManager;

   /**
    * Only delegates to HttpServlet so the container configuration is stored; no setup of its own
    * happens here.
    */
   @Override
   public void init( ServletConfig config ) throws ServletException {
      super.init( config );
   }

   /**
    * GET and POST share one pipeline, so query-string and form parameters are treated alike.
    */
   @Override
   public void doGet( HttpServletRequest req, HttpServletResponse res )
         throws ServletException, IOException {
      doPost( req, res );
   }

   /**
    * Processes a HTTP request.
    * <p>
    * This method implements basic functionality for HTTP session handling and initiates request
    * processing in ServletApplication or the GUI 5 servlet.
    * </p>
    * 
    * @see ServletApplication
    */
   @Override
   public void doPost( HttpServletRequest req, HttpServletResponse res )
         throws ServletException, IOException {

      // Declared outside the try so the generic catch can pass it to exception(); it stays null
      // until the session lookup below.
      WebBasedApplication application = null;
      // getSession() creates a session if none exists, so every later step can rely on a non-null
      // session.
      HttpSession session = req.getSession();

      try {

         // not initialized ?

         InstallationStatus installationStatus = Installation.getStatus();
         // Any status other than OK sends the client to the relative "service" page before
         // anything else runs.
         if( installationStatus.getStatusCode() != StatusCode.OK ) {
            res.sendRedirect( "service" );
            return;
         }

         // server not started?

         if( !Server.hasStarted() ) {
            // The server is started and the client gets a message with a Retry link; this request
            // does no further work, so the retry re-enters doPost.
            Server.startServer();
            message( "Server starting, please wait ...", req, res, null, null, true );
            return;
         }


         // cmd selects special modes handled at various points below: dumpstack, stop, develop,
         // stat, vote, login2, Relogin and BallotManager.
         String cmd = req.getParameter( "cmd" );

         // dump stack?

         if( J.equal( cmd, "dumpstack" ) ) {

            // The property defaults to "1", so thread dumps are written unless it is set to a
            // false value; in both cases the request ends here.
            boolean showDumpstack = Value.toBoolean( System.getProperty( "bsm.log.showDumpstack", "1" ) );

            if( showDumpstack ) {
               res.setContentType( "text/html" );
               java.io.PrintWriter out = res.getWriter();
               ThreadUtils.dumpstack( out, true, false, false );
            }
            return;
         }

         // virtual file?

         String virtual = req.getParameter( "virtual" );
         // A virtual file is served before any session application lookup or login check takes
         // place.
         if( !Strings.isEmpty( virtual ) ) {
            virtual( virtual, req, res );
            return;
         }


         // start processing ...

         application = WebBasedApplication.getInstance( session, null );

         String action = req.getParameter( "action" );

         // stop? ( for new GUI using ajax in background )

         if( application != null ) {

            // stop and progress only need an application in the session, not a logged-in user;
            // develop also requires login and a develop license.
            if( J.equal( cmd, "stop" ) ) {
               ThreadUtils.sendStopResuest( application );
               res.sendRedirect( "" + req.getRequestURL() );
               return;
            }

            if( J.equal( action, "progress" ) ) {
               PrintWriter out = res.getWriter();
               res.setContentType( "text/json" );
               ThreadUtils.getProgress( out, application );
               return;
            }

            if( J.equal( cmd, "develop" ) && application.isLoggedIn() && LicenseManager.isDevelop() ) {
               application.performAction( "groovy:Action_cyteto_Develop.java" );
               res.sendRedirect( "" +req.getRequestURL() );
               return;
            }
         }

         // The client id is taken from the first present parameter, in the order selectClientId,
         // client, clientId, and falls back to "0". For example, a request carrying only
         // clientId=3 yields "3".
         String clientId = req.getParameter( "selectClientId" );
         if( J.isNull( clientId ) ) {
            // full qualified selector id
            clientId = req.getParameter( "client" );
         }
         if( J.isNull( clientId ) ) {
            // other name for client selector id
            clientId = req.getParameter( "clientId" );
         }
         if( clientId == null ) {
            clientId = "0";
         }

         boolean clearAutoLogin = false;
         // The parameter only has to be present, with any value; the flag also suppresses SAML and
         // the stored auto-login lookup below.
         if( req.getParameter( "clearAutoLogin" ) != null ) {
            WebBasedApplication.clearAutoLogin( res, clientId );
            clearAutoLogin = true;
         }

         // value 'stat' of request variable 'cmd' references to a status screen

         if( J.equal( cmd, "stat" ) ) {
            // The status screen is available both with and without an application in the session.
            ServerStatus.status( res, application );
            return;
         }

         // Mutable holder passed into WebBasedApplication.login; its state is read later with
         // booleanValue() when the login screen is built.
         Value isLocked = new Value( false );

         if( application == null || !application.isLoggedIn() ) {
            SystemHealth systemHealth = SystemHealthCheck.getHealthStatus(); // Fetches results
            // from
            // background
            // check
            if( !systemHealth.isOK() ) {
               // A failing cached result is not trusted on its own: a fresh performCheck runs, and
               // the error page appears only if that also fails. The text shown still comes from
               // the cached result.
               if( !SystemHealthCheck.performCheck().isOK() ) {
                  LocalizeableObject localizedMessage = systemHealth.getMessage();
                  String message = localizedMessage.toString(); // Return default language, because there is no user context
                  try { // Show translated message additionally
                     // LinkedHashSet keeps insertion order, with the timestamp first, and drops
                     // duplicates, so text that is identical in two languages appears once.
                     Set<String> messages = new LinkedHashSet<>();
                     messages.add( new DateTime().toString() );
                     for( String language: Captions.getInstance().getLanguages() ) {
                        if( !language.endsWith( ".back" ) ) { // skip ".back" caption sets
                           messages.add( localizedMessage.toString( language ) );
                        }
                     }
                     message = StringList.toString( messages, "<br>" );
                  }
                  catch( Exception e ) {
                     // ignore
                  }
                  // showRetry is true so the user gets a link to reload once the system is healthy
                  // again.
                  message( message, req, res, null, null, true );
                  return;
               }
            }
         }

         // The whole login block runs only when there is no application or its user is not logged
         // in.
         if( application == null || !application.isLoggedIn() ) {

            // try autologin for new session

            boolean secure = req.isSecure();
            // On each such request the JWT cookie is overwritten with an empty value at path "/",
            // with its secure flag mirroring the request's.
            res.addCookie( HttpUtils.createCookie( "/", JWT.getCookieName(), "", secure ) );
            AutoLogin autoLogin = null;
            if( !clearAutoLogin ) {
               // SAML is attempted only for GET requests. The application check repeats the
               // enclosing condition, so it holds whenever this line runs.
               boolean attemptSamlAuthentication = req.getMethod().equals( "GET" )
                     && ( J.isNull( application ) || !application.isLoggedIn() );
               if (attemptSamlAuthentication) {
                  // An automatic SAML attempt is made unless a logout parameter is present,
                  // saml=rejected was sent, or the URL contains the emergency no-SSO path.
                  boolean isAuthenticationAttemptBeforeSamlRedirect = J.isNull( req.getParameter( "logout" ) ) &&
                        !J.equal( req.getParameter( "saml" ), "rejected" ) &&
                        !( req.getRequestURL().toString().contains( EmergencyFlags.noSSOURI ) );
                  // The loop stops at the first cookie named saml_auto_login with value force.
                  // Because each iteration overwrites the flag, the result depends only on whether
                  // such a cookie exists. Example: cookies [a=1, saml_auto_login=force] give true.
                  boolean isSamlAutoLoginButtonPressed = false;
                  Cookie[] cookies = req.getCookies();
                  if( cookies != null ) {
                     for( Cookie cookie : cookies ) {
                        isSamlAutoLoginButtonPressed = "saml_auto_login".equals( cookie.getName() ) && "force".equals( cookie.getValue() );
                        if( isSamlAutoLoginButtonPressed ) {
                           cookie.setMaxAge( 0 );
                           break;
                        }
                     }
                  }
                  if( isAuthenticationAttemptBeforeSamlRedirect || isSamlAutoLoginButtonPressed ) {
                     SamlLoginHandler loginHandler = new SamlLoginHandler( req, res );
                     // When the handler reports a redirect, the request ends here so the browser
                     // can follow it.
                     boolean isRedirected = loginHandler.attemptSamlAuthenticationPluginsLogin( isSamlAutoLoginButtonPressed );
                     if( isRedirected ) {
                        return;
                     }
                  }
               }
               // Reached only when SAML did not redirect; the lookup is skipped entirely when
               // clearAutoLogin was requested.
               autoLogin = getAuthenticationManager().autoLogin( req, clientId );
            }
            boolean doAutoLogin = req.getParameter( "doAutoLogin" ) != null;

            // There are two login routes. An explicit login2 action or a doAutoLogin request calls
            // login with no preset user. Otherwise, a stored auto login marked skipLogin, without
            // a logout parameter, logs in as that auto login's user.
            if( J.equal( "login2", action ) || doAutoLogin ) {

               // try explicit login or requested auto login

               String url = req.getRequestURL().toString();
               boolean noSSOURI = url.contains( EmergencyFlags.noSSOURI );
               GuiRuntime guiRuntime = WebBasedApplication.createRequestInformation( application, req, res, null );
               application = WebBasedApplication.login( guiRuntime, doAutoLogin, null, isLocked, noSSOURI );
               // After a successful login through the emergency no-SSO URL, this flag redirects to
               // the same URL with that segment replaced by the default start path.
               if( application != null && noSSOURI && EmergencyFlags.redirectNoSSOURI2DefaultURI ) {
                  url = url.replace( EmergencyFlags.noSSOURI, "/projectile/start" );
                  res.sendRedirect( url );
                  return;
               }

            } else if( clearAutoLogin == false && autoLogin != null
                  && autoLogin.getSkipLogin()
                  && J.isNull( req.getParameter( "logout" ) ) ) {

               // try classical login with existing auto login cookie

               String url = req.getRequestURL().toString();
               boolean noSSOURI = url.contains( EmergencyFlags.noSSOURI );
               GuiRuntime guiRuntime = WebBasedApplication.createRequestInformation( application, req, res, null );
               application = WebBasedApplication.login( guiRuntime, true, autoLogin.getUser(), isLocked, noSSOURI );
               if( application != null && noSSOURI && EmergencyFlags.redirectNoSSOURI2DefaultURI ) {
                  url = url.replace( EmergencyFlags.noSSOURI, "/projectile/start" );
                  res.sendRedirect( url );
                  return;
               }
            }
         }

         // redirect of show: requests

         String showRequest = req.getParameter( "show" );

         // The link is parsed and re-serialized through DocumentLink, so the hash route carries
         // its normalized form, e.g. show=X becomes requestURL#!/ followed by X's toString form.
         if( J.notEmpty( showRequest ) ) { // the "show" parameter is provided
            if( application != null && application.isLoggedIn() ) { // and the user is already logged in
               if( application.gui5() ) { // and we use GUI 5, then we redirect
                  try {
                     DocumentLink link = new DocumentLink( showRequest );
                     String linkText = link.toString();
                     res.sendRedirect( req.getRequestURL() + "#!/" + linkText );
                     return;
                  }
                  catch( MalformedDocumentLinkException ex ) {
                     // The exception text is escaped before it goes into the HTML message screen.
                     message( HtmlUtils.escapeXss( ex.getMessage() ), req, res, application, ex );
                     return;
                  }
               }
            }
         }

         // redirect of view: requests

         String viewRequest = req.getParameter( "view" );
         // Unlike show, the view value is appended to the hash route unchanged, without parsing.
         if( J.notEmpty( viewRequest ) && application != null && application.isLoggedIn() && application.gui5() ) {
            res.sendRedirect( req.getRequestURL() + "#!/" + viewRequest );
            return;
         }

         if( J.equal( cmd, "BallotManager" ) ) {
            String ballot = req.getParameter( "ballot" );
            if( J.notEmpty( ballot ) ) {
               if( application != null && application.isLoggedIn() && application.gui5() ) {
                  // The fragment has the form #!/BallotManager!<ballot>, e.g. ballot=5 gives
                  // #!/BallotManager!5.
                  res.sendRedirect( req.getRequestURL() + "#!/BallotManager!" + ballot );
               }
            }
         }

         // vote by URL without a session
         if( application == null && J.equal( cmd, "vote" ) && processUrlBasedVote( req, res, application ) ) {
            // Returns only when the vote was handled; a non-external ballot without a session
            // yields false and falls through toward the login screen.
            return;
         }

         // Without an application, the login screen is shown for cmd=login2 or whenever the system
         // is configured for unified login.
         if( application == null && ( J.equal( cmd, "login2" ) || SystemConfig.getInstance().useUniLogin() ) ) {
            showUniLogin( req, res, clearAutoLogin, clientId, isLocked.booleanValue() );
            return;
         }

         if( TotpAuthenticator.isTotpAbort( req ) ) {
            if( application != null ) {
               // Teardown order: beforeLogout, cleanup, clearing the session, then logout; the
               // login screen follows even when there was no application.
               application.beforeLogout();
               application.cleanup();
               WebBasedApplication.clearSession( req.getSession(), req, res );
               application.logout();
            }
            showUniLogin( req, res, clearAutoLogin, clientId, isLocked.booleanValue() );
            return;
         }

         if( application != null && TotpAuthenticator.isAuthenticationAttempt( req ) ) {
            // the user is about to authenticate with multi factor authentication
            TotpAuthenticator authenticator = TotpAuthenticator.of( application );
            // Only a successful attempt leads to the redirect to the request URI; a failed attempt
            // ends the request here.
            boolean isAuthenticated = authenticator.handleAuthenticationAttempt( req, res );
            if( !isAuthenticated ) {
               return;
            }
            res.sendRedirect( req.getRequestURI() );
         }

         // let user authenticate with TOTP to proceed in the session (super lock)

         if( application != null && TotpAuthenticator.isAuthenticationRequired( application ) ) {
            // The authenticator page is shown on every request while TOTP authentication is still
            // required for this application.
            TotpAuthenticator authenticator = TotpAuthenticator.of( application );
            authenticator.showAuthenticator( res );
            return;
         }

         if( application != null && !application.isValid() ) {
            // The session is invalidated after the license message, so the next request starts
            // without an application.
            message( LICENSE_MESSAGE, req, res, application, null );
            session.invalidate();
            application = null;
            return;
         }

         // reset application, reuse user

         if( application != null ) {
            // Relogin acts only for a logged-in user; it replaces the application with a new one
            // for the same user.
            if( J.equal( cmd, "Relogin" ) ) {
               if( application.isLoggedIn() ) {
                  application = relogin( req, res, session, application );
               }
            }

            else if( J.equal( cmd, "vote" ) ) {
               // With a session, a vote request always ends here, whatever processUrlBasedVote
               // returns.
               processUrlBasedVote( req, res, application );
               return;
            }
         }

         // The application's own type wins when one exists. Otherwise JS counts as enabled when
         // jsenabled is absent or "1", and only then does a system GUI level FIVE select FIVE.
         // Example: jsenabled=0 on a FIVE system gives FOUR, and doPostGui4 then lowers it to
         // THREE.
         WebApplicationType webApplicationType = WebApplicationType.FOUR;
         boolean jsEnabled = true;

         if( application != null ) {
            webApplicationType = application.getWebApplicationType();
         } else {
            String js = req.getParameter( "jsenabled" );
            jsEnabled = js == null || js.equals( "1" );

            // system default GUI level
            if( jsEnabled && BsmVersion.getSystemGuiLevel() == GuiLevel.FIVE ) {
               webApplicationType = WebApplicationType.FIVE;
            }
         }

         // Runs before dispatch, possibly with a null application for a new session.
         CsrfUtils.addSessionToken( application, res );

         if( webApplicationType == WebApplicationType.FIVE ) {
            // Each cast requires the application to be of the matching subclass; null passes
            // through so the handler can create a new application.
            getGui5Servlet().doPost( req, res, session, (Gui5Application) application );
         }
         else {
            doPostGui4( req, res, session, (ServletApplication) application, jsEnabled );
         }

      }
      catch( OutOfMemoryError ex ) {
         // After the message, the GUI 4 application from the session is cleaned up, the session is
         // cleared and the servlet's destroy() is called.
         message( "Session was terminated: out of memory", req, res, application, ex );
         application = (ServletApplication) WebBasedApplication.getInstance( session, WebApplicationType.FOUR );
         if( application != null ) {
            application.cleanup();
         }
         WebBasedApplication.clearSession( session, req, res );
         destroy();
      }
      catch( ThreadDeath ex ) {
         // Same cleanup as the out-of-memory case, but the error is rethrown afterwards so the
         // thread still terminates.
         message( "Session was terminated: explicit kill by administrator", req, res, application, ex );
         application = (ServletApplication) WebBasedApplication.getInstance( session, WebApplicationType.FOUR );
         if( application != null ) {
            application.cleanup();
         }
         WebBasedApplication.clearSession( session, req, res );
         destroy();
         throw ex;
      }
      catch( Exception ex ) {
         // All other failures are logged as fatal and rendered by exception(), with the session
         // application's crash screen when one exists.
         logger.fatal( "Error in request processing", ex );
         exception( ex, req, res, application );
      }
      finally {
         // Logged for every request, including each early return above.
         logger.debug( "user request finished: " + req.getRemoteHost() );
      }
   }

   private void virtual( String virtualFile, HttpServletRequest req, HttpServletResponse res )
         throws IOException {
      // images.css is the only name handled; any other name, or a missing file, gets a 404
      // carrying the escaped name.
      if( virtualFile.equals( "images.css" ) ) {
         File file = WebAppImages.getImagesCss();
         if( file != null ) {
            ServletOutputStream out = res.getOutputStream();
            res.setContentType( "text/css" );
            res.setContentLength( (int) file.length() );
            InputStream in = new FileInputStream( file );
            Bytes.pipe( in, out );
            out.close();
            in.close();
            return;
         }
      }
      res.sendError( HttpServletResponse.SC_NOT_FOUND,
            HtmlUtils.escapeXss( virtualFile ) + " does not exist" );
   }

   /**
    * Lazily fetches the shared instance on first use; later calls return the cached static field.
    */
   private static AuthenticationManager getAuthenticationManager() {
      if( authenticationManager == null ) {
         authenticationManager = AuthenticationManager.getInstance();
      }
      return authenticationManager;
   }

   /**
    * Writes the builder's HTML and closes the writer, so nothing else can be added to the response
    * afterwards.
    */
   public static void showUniLogin( LoginBuilder builder, HttpServletResponse res )
            throws IOException {
      res.setContentType( "text/html" );
      PrintWriter out = res.getWriter();
      out.println( builder.build() );
      out.close();
   }

   /**
    * Shows the unified BSM login screen.
    */
   public static void showUniLogin( HttpServletRequest req, HttpServletResponse res,
         boolean clearAutoLogin, String clientId, boolean isLocked ) throws IOException {

      // Carries the resolved client id, the clear-auto-login flag and the lock state from login
      // into the login page.
      LoginBuilder builder = LoginBuilder.of( req, res )
            .setClientId( clientId )
            .setClearAutoLogin( clearAutoLogin )
            .setLocked( isLocked );

      showUniLogin( builder, res );
   }

   /**
    * GUI 4 path. A missing application is created at a level derived from the system level: FIVE
    * is lowered to FOUR, and FOUR to THREE without JS. Example: system FIVE with jsEnabled false
    * gives FOUR and then THREE.
    */
   public void doPostGui4( HttpServletRequest req, HttpServletResponse res, HttpSession session,
         ServletApplication application, boolean jsEnabled )
         throws IOException, ServletException, ApplicationException,
         GuiRuntimeException {

      try {

         if( application == null ) {

            GuiLevel guiLevel = BsmVersion.getSystemGuiLevel();

            if( guiLevel.isFive() ) {
               guiLevel = GuiLevel.FOUR;
            }

            if( guiLevel.isFour() && !jsEnabled ) {
               guiLevel = GuiLevel.THREE;
            }

            // a new user connected?

            application = new ServletApplication( req, res, this, guiLevel );
            application.setRemoteAddress( req.getRemoteAddr() );

            // Registering the application in the session lets later requests find it through
            // WebBasedApplication.getInstance.
            application.registerInSession( session );
         }

         // check license validity, otherwise display the license message
         if( !application.isValid() ) {
            message( LICENSE_MESSAGE, req, res, application, null );
            session.invalidate();
         }
         else {
            // Both transactions are opened only on the valid path, but the outer finally ends them
            // for any non-null application on every path.
            application.startHttpTransaction();
            Server.getServer().startTransaction( application );
            // Synchronizing on the application serializes concurrent requests of the same session
            // while work runs.
            synchronized( application ) {
               try {
                  // The license message appears only when work returns false and the application
                  // is invalid afterwards.
                  if( !application.work( req, res ) && !application.isValid() ) {
                     message( LICENSE_MESSAGE, req, res, application, null );
                     session.invalidate();
                  }
               }
               finally {
                  // The rewriter is cleared after every request, even when work throws.
                  application.setRewriter( null );
               }
            }
         }
      }
      finally {
         if( application != null ) {
            application.endTransaction();
            Server.getServer().endTransaction( application );
         }
      }
   }

   /**
    * Lazily creates the GUI 5 handler on first use and reuses it afterwards.
    */
   private Gui5Servlet getGui5Servlet() {

      if( gui5Servlet == null ) {
         gui5Servlet = new Gui5Servlet();
      }

      return gui5Servlet;
   }

   /**
    * User, real user and GUI level are captured before cleanup and session clearing. The login
    * status and no-SSO flag are read from the old object when the replacement is created.
    */
   private WebBasedApplication relogin( HttpServletRequest req, HttpServletResponse res, HttpSession session,
         WebBasedApplication application ) {

      User user = application.getUser();
      User realUser = application.getRealUser();
      GuiLevel guiLevel = application.getGuiLevel();

      application.cleanup();
      WebBasedApplication.clearSession( session, req, res );

      // The return value is not used; the call creates a fresh session after clearSession, for the
      // new application to register in.
      req.getSession( true );

      GuiRuntime guiRuntime = WebBasedApplication.createRequestInformation( application, req, res, guiLevel );
      application = WebBasedApplication.createApplicationAndRegister( guiLevel, guiRuntime, user, realUser,
            application.getLoginStatus(), application.getNoSSOURI() );

      return application;
   }

   /**
    * One liner to capture an error message.
    * <p>
    * Used for error messages to be shown to the user.
    * </p>
    */
   public static void message( String message, HttpServletRequest req, HttpServletResponse res,
         WebBasedApplication application, Throwable ex ) throws IOException {
      // Delegates with showRetry false, so no Retry link is written.
      message( message, req, res, application, ex, false );
   }

   /**
    * One liner to capture an error message.
    * <p>
    * Used for error messages to be shown to the user.
    * </p>
    */
   public static void message( String message, HttpServletRequest req, HttpServletResponse res,
         WebBasedApplication application, Throwable ex, boolean showRetry ) throws IOException {

      // With an application, the message goes to its crash screen at its GUI level, and showRetry
      // has no effect.
      if( application != null ) {
         application.crashingScreen(
               WebBasedApplication.createRequestInformation( application, req, res,
                     application.getGuiLevel() ), ex, message );
         return;
      }

      res.setContentType( "text/html" );
      java.io.PrintWriter out = res.getWriter();
      // The message is written as HTML without escaping, so callers can pass markup such as
      // LICENSE_MESSAGE.
      out.println( "<HTML><BODY>" + message );
      if( showRetry ) {
         String url = new String( req.getRequestURL() );
         url = url.substring( 0, url.lastIndexOf( "/" ) + 1 ) + "start?ts="
               + System.currentTimeMillis();
         // encodeURL can add the session id to the URL when the container tracks sessions without
         // cookies.
         url = res.encodeURL( url );
         out.println( "<br><a href=\"" + url + "\">Retry</a>" );
      }
      out.println( "</BODY></HTML>" );
      out.close();
   }

   public void exception( Throwable ex, HttpServletRequest req, HttpServletResponse res,
         WebBasedApplication application ) throws IOException {

      // With an application, its crash screen receives the throwable and a null message.
      if( application != null ) {
         application.crashingScreen( ServletApplication.createRequestInformation(
               application, req, res,
               application.getGuiLevel() ), ex, null );
         return;
      }

      res.setContentType( "text/html" );
      java.io.PrintWriter out = res.getWriter();
      out.println( "<HTML><HEAD></HEAD><BODY>" );
      out.println( "<pre>" );
      out.println( "An error occured. Please contact your administrator." );
      String url = new String( req.getRequestURL() );
      // Same derivation as the Retry link, but without the timestamp query.
      url = url.substring( 0, url.lastIndexOf( "/" ) + 1 ) + "start";
      url = res.encodeURL( url );
      out.println( "</pre><hr>" );
      out.println( "<a href=\"" + url + "\">restart servlet</a>" );
      out.println( "</BODY></HTML>" );
      out.close();
   }

   /**
    * Writes a standalone HTML vote form. The form has no action attribute, so it posts back to the
    * current URL with its query, d included, plus a comment and vote=true or vote=false.
    */
   private void votePage( EncryptionProvider encryptionProvider,
         String ballotId, String userId, String external,
         HttpServletRequest req, HttpServletResponse res, Application application )
            throws IOException, EncryptionException {

      String clientId = req.getParameter( "client" );

      SystemConfig systemConfig = DefaultSystemConfig.getInstance();
      String number = BsmVersion.getBuildNumber();

      String title = systemConfig.getApplicationTitle();

      // The logo name comes from the Logo system property; appending the build number gives the
      // image URL a new value per build.
      String image = "images/" + System.getProperty( "Logo", "logo_100.gif" ) + "?bsm=" + number;

      // English defaults, replaced by captions only when an application is available.
      String voteText = "Ballot";
      String commentText = "No comment";
      String messageText = "Please vote and give a comment";
      String agreeText = "Agree";
      String disagreeText = "Disagree";

      String infoText = WF.getWorkflowMessage( clientId, userId, ballotId );
      // Line breaks in the workflow message become <br> so they survive in HTML.
      infoText = infoText.replaceAll( "\n", "<br>" );

      if( application == null ) {
         // Without a session application, one is obtained from the workflow for the client and
         // user, only to look up captions.
         application = WF.getApplication( clientId, userId );
      }

      if( application != null ) {
         voteText = application.getCaption( "Workflow", "Ballot" );
         commentText = application.getCaption( "Workflow", "No comment" );
         messageText = application.getCaption( "Ballot", "Please vote and give a comment" );
         agreeText = application.getCaption( "Workflow", "Agree" );
         disagreeText = application.getCaption( "Workflow", "Disagree" );
      }

      res.setContentType( "text/html" );
      java.io.PrintWriter out = res.getWriter();

      String favicon = System.getProperty( "bsm.gui5.favicon", "images/favicon.ico" );

      // Title, captions and message are inserted into the markup without escaping.
      String html = "<html>"
            + "<head>"
            + "<meta http-equiv=\"pragma\" content=\"no-cache\">"
            + "<meta http-equiv=\"expires\" content=\"0\">"
            + "<title>" + title + "</title>"
            + "<link rel=\"shortcut icon\" type=\"image/x-icon\" href=\"" + favicon + "?bsm=" + number + "\">"
            + "</head>"
            + "<body>"
            + "<p><img src=\"" + image + "\"><label>" + voteText + "</label></p>"
            + "<p>" + messageText + "</p>"
            + "<p>" + infoText + "</p>"
            + "<form method=\"post\">"
            + "<p><textarea placeholder=\"" + commentText
            + "\" name=\"comment\" rows=\"7\" style=\"width: 400px\"></textarea></p>"
            + "<button type=\"submit\" name=\"vote\" value=\"true\" style=\"margin: 20px\">" + agreeText + "</button>"
            +
            "<button type=\"submit\" name=\"vote\" value=\"false\" style=\"margin: 20px\">" + disagreeText
            + "</button>"
            + "</form>"
            + "</body>"
            + "</html>";
      out.println( html );

      out.close();
   }

   public void info( String message, HttpServletRequest req, HttpServletResponse res,
         WebBasedApplication application ) throws IOException {

      // With an application, its info screen is rendered while holding the application's lock, as
      // doPostGui4 does for work.
      if( application != null ) {
         synchronized( application ) {
            application.infoScreen( WebBasedApplication.createRequestInformation(
                  application, req, res,
                  application.getGuiLevel() ), message );
         }
         return;
      }

      res.setContentType( "text/html" );
      java.io.PrintWriter out = res.getWriter();
      out.println( "<HTML><BODY>" + message + "</BODY></HTML>" );
      out.close();
   }




   /**
    * Returns true when it has written a response and false when a login is required. The d
    * parameter is decrypted into a query string, e.g. ballot=7&user=12&external=true, and split on
    * & and the first = into a map.
    */
   private boolean processUrlBasedVote( HttpServletRequest req, HttpServletResponse res,
         WebBasedApplication application ) throws EncryptionException, IOException {
      String clientId = req.getParameter( "client" );
      String comment = req.getParameter( "comment" );
      String newVote = req.getParameter( "vote" );
      String d = req.getParameter( "d" );

      // provider "C02" decrypts the parameters of ballot URLs
      EncryptionManager encryptionManager = Server.getServer().getComponentOfType( EncryptionManager.class );
      EncryptionProvider encryptionProvider = encryptionManager.getProvider( "C02" );

      d = encryptionProvider.decrypt( d );

      Map<String, String> parsed = new HashMap<>();

      for( String token : J.tokenize( d, "&" ) ) {
         String name = StringUtils.beforeFirst( token, "=" );
         String value = StringUtils.afterFirst( token, "=" );
         // A name that repeats inside d keeps its last value, because put overwrites.
         parsed.put( name, value );
      }

      String ballotId = parsed.get( "ballot" );
      String userId = parsed.get( "user" );
      String external = parsed.get( "external" );
      String vote = parsed.get( "vote" );

      // A vote inside the encrypted data takes precedence; the posted vote from the form is used
      // only when d carries none.
      if( vote == null && newVote != null ) {
         vote = newVote;
      }

      // Boolean.parseBoolean returns false for null or any text other than "true", so a missing
      // external entry also requires a login.
      if( application == null && !Boolean.parseBoolean( external ) ) {
         return false; // Login required or wrong URL without vote info
      }

      if( application != null ) {
         // Integer.parseInt throws NumberFormatException for a missing or non-numeric user entry,
         // which reaches doPost's generic catch.
         if( application.getUserId() != Integer.parseInt( userId ) ) {

            // The refusal text is collected in every caption language and joined with <br>.
            StringList reply = new StringList( "<br>" );
            Captions captions = Captions.getInstance();
            for( String caption : captions.getAllCaptions( "Ballot",
                  "Currently logged in user is not allowed to vote this ballot. Please log out and reload this page." ) ) {
               reply.add( caption );
            }
            info( reply.toString(), req, res, application );

            return true;

         }
      }

      // The first visit, with no vote in d or the form, shows the voting page; submitting it
      // returns here with a vote.
      if( vote == null ) {
         // No vote given yet: show voting page
         votePage( encryptionProvider, ballotId, userId, external, req, res, application );
         return true;
      }

      // Register the vote
      WF.vote( clientId, userId, ballotId, vote, comment );

      // Show thanks page
      StringList reply = new StringList( "<br>" );
      // The thank-you text is also collected in every caption language and shown through info(),
      // which works with or without an application.
      Captions captions = Captions.getInstance();
      for( String caption : captions.getAllCaptions( "System", "Thank you. Your request has been processed" ) ) {
         reply.add( caption );
      }
      info( reply.toString(), req, res, application );
      return true;

   }


}
