/*
 * Holds the per-user state of a browser session: the request that builds it records the session
 * id, browser info, mobile mode and servlet URL, and registerInSession stores the object in the
 * HTTP session under a key per web application type, which getInstance later reads back. The
 * static login method finds the user by auto-login or password, picks a GUI level and builds a
 * Gui5Application or ServletApplication through createApplicationAndRegister, then writes the
 * mobile-mode and JWT cookies. Static counters track live, total and peak sessions;
 * registerInSession raises them and cleanup lowers the live count once. Crash and info pages are
 * rendered from Velocity templates, URLs are rewritten through the response kept in the current
 * transaction, and a set of flags makes each post-login notice run at most once.
 */
package com.cyteto.v20.application;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.v20.BSM;
import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.access.authentication.AuthenticationManager;
import com.cyteto.v20.access.authentication.AutoLogin;
import com.cyteto.v20.access.jwt.JWT;
import com.cyteto.v20.access.password.LoginResult;
import com.cyteto.v20.access.password.LoginStatus;
import com.cyteto.v20.access.password.PasswordManager;
import com.cyteto.v20.access.password.gui.PasswordView;
import com.cyteto.v20.action.impl.SimpleAction;
import com.cyteto.v20.ajax.Severity;
import com.cyteto.v20.application.health.SystemHealthNotification;
import com.cyteto.v20.application.management.UsageLog;
import com.cyteto.v20.background.Queue;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.ValidationContext;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.gui.cgi.BrowserInfo;
import com.cyteto.v20.gui.cgi.LoginPage;
import com.cyteto.v20.gui.cgi.RequestData;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.cgi.download.DownloadManager;
import com.cyteto.v20.gui.cgi.html.URLRewriter;
import com.cyteto.v20.gui.dialog.DisplayDuration;
import com.cyteto.v20.gui.dialog.Message;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.velocity.CustomizedVisuality;
import com.cyteto.v20.gui.velocity.engine.TemplateManager;
import com.cyteto.v20.intro.access.IntroAcl;
import com.cyteto.v20.intro.base.BaseViewCreator;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.encoding.EncodingManager;
import com.cyteto.v20.totp.TotpAuthenticator;
import com.cyteto.v20.totp.TotpSetup;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.HttpUtils;
import com.cyteto.v20.util.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;

/**
 * WebBasedApplication: The generic superclass of applications that have a user
 * interface. Deals with HTML style output and ajax communication with the
 * client.
 */
public abstract class WebBasedApplication extends Application implements URLRewriter
{

  /**
   * Prefix of the session attribute keys; "_" and the WebApplicationType are appended, so each
   * type has its own slot in one HTTP session.
   */
  private static final String BSM_WEBAPP = "bsm.webapp";
  /**
   * Static counters shared by every instance: sessionNo is the live count (raised in
   * registerInSession, lowered in cleanup), sessionTotal only grows, sessionMax keeps the highest
   * sessionNo seen.
   */
  private static long sessionNo = 0;
  private static long sessionTotal = 0;
  private static long sessionMax = 0;
  private final DownloadManager downloadManager;
  /**
   * Timeout in seconds, computed on the first getSessionTimeout call and reused afterwards.
   */
  private Integer sessionTimeout;
  private String sessionId;
  private String csrfToken;
  /**
   * Epoch millis until which getSendCsrfToken answers true; -1 means the window has not been
   * opened yet.
   */
  private long sendCsrfTokenBefore = -1;
  private static final long CSRF_TOKEN_SEND_PERIOD_MILLIS = 15000;
  private DateTime sessionStart;
  private String serverURL;
  private String servletURL;
  private boolean noSSOURI;
  /**
   * Cleared when AccessManager rejects the version in init or cleanup; nothing in this class sets
   * it back to true.
   */
  protected boolean isValid = true;
  protected VisualConfig visualConfig;

  private SystemConfig systemConfig;

  /**
   * Flag. If true, the user has logged-out and the user interface should be
   * closed next.
   */
  protected boolean logoutPending = false;
  /**
   * Has the intro-page (first page the user is looking at) already been showed
   * once?
   */
  private boolean showIntroOnce = false;
  /**
   * Has the Cleanup already been done for this WebBasedApplication?
   */
  private boolean webSessionCleanedUp = false;
  /**
   * Created once from the constructor's request; getBrowserClass and isJavascriptEnabled rely on
   * it being set.
   */
  private BrowserInfo browserInfo;

  public String getSessionId()
  {
    return sessionId;
  }

  /**
   * Gets and, if necessary, creates the CSRF token.
   */
  public String getCsrfToken()
  {
    // 32 letters and digits from a new SecureRandom; generated on the first call only, so later
    // callers all get the same token.
    if (csrfToken == null)
      csrfToken = RandomStringUtils.random(32, 0, 0, true, true, null, new SecureRandom());
    return csrfToken;
  }

  /**
   * Do we still need to send the CSRF token?
   * Assumption: for a few seconds after creation of the session, we still need
   * to send the token.
   */
  public boolean getSendCsrfToken()
  {
    // The first call opens a 15-second window: a first call at t=1000 ms sets the deadline to
    // 16000, so calls up to 15999 return true and later ones false.
    if (sendCsrfTokenBefore < 0)
      sendCsrfTokenBefore = System.currentTimeMillis() + CSRF_TOKEN_SEND_PERIOD_MILLIS;
    return System.currentTimeMillis() < sendCsrfTokenBefore;
  }

  public Integer getSessionTimeout()
  {
    if (sessionTimeout == null)
    {
      // The property is in minutes with default 360: "30" gives 1800 seconds, while 0 or a
      // negative value gives 21600 seconds.
      sessionTimeout = Value.toInt(System.getProperty("bsm.gui.session.timeout", "360"));
      if (sessionTimeout > 0)
        sessionTimeout *= 60;
      else
        sessionTimeout = 3600 * 6; // 6 hours
    }
    return sessionTimeout;
  }

  public static WebBasedApplication getInstance(HttpServletRequest req, WebApplicationType type)
  {
    // HttpServletRequest.getSession() creates a session when none exists, so the lookup below
    // always gets a session.
    return getInstance(req.getSession(), type);
  }

  /**
   * This method is called to find the WebBasedApplication in the current
   * session.
   */
  public static WebBasedApplication getInstance(final HttpSession session, WebApplicationType type)
  {
    if (session == null)
      return null;
    // With an explicit type only that slot is read; with null the slots FIVE, FOUR and MOBILE are
    // tried in that order and the first hit is returned.
    if (type != null)
      return (WebBasedApplication) session.getAttribute(BSM_WEBAPP + "_" + type);
    WebBasedApplication app = getInstance(session, WebApplicationType.FIVE);
    if (app == null)
      app = getInstance(session, WebApplicationType.FOUR);
    if (app == null)
      app = getInstance(session, WebApplicationType.MOBILE);
    return app;
  }

  /**
   * Registers the WebBasedApplication in the session as soon as the user is
   * logged in.<p>
   * Note: Multiple applications cannot be registered. The old one will be replaced.
   */
  public void registerInSession(HttpSession session)
  {
    // Replaces any application already stored under the same type key; slots of other types stay.
    // The counters rise on every call, including a replacement.
    session.setAttribute(BSM_WEBAPP + "_" + getWebApplicationType(), this);
    sessionNo++;
    sessionTotal++;
    if (sessionNo > sessionMax)
      sessionMax = sessionNo;

    // A matching "del session" line is written from cleanup, so these two lines track the live
    // count.
    UsageLog.logger.fatal("new session # " + sessionNo + " total # " + sessionTotal + " max # " + sessionMax + " " + this);
  }

  public static void clearSession(final HttpSession session, HttpServletRequest request, HttpServletResponse response)
  {
    // Empties the slot of every type before invalidating the session.
    for (WebApplicationType type : WebApplicationType.values())
    {
      final String key = BSM_WEBAPP + "_" + type;
      session.removeAttribute(key);
    }
    // Must follow the removals, since the servlet API throws IllegalStateException for attribute
    // calls on an invalidated session; the JWT cookie is then overwritten with an empty value at
    // path "/".
    session.invalidate();
    boolean isSecure = request.isSecure();
    Cookie jwtCookie = HttpUtils.createCookie("/", JWT.getCookieName(), "", isSecure);
    response.addCookie(jwtCookie);
  }

  @Override
  public boolean hasGui()
  {
    return true;
  }

  public VisualConfig getVisualConfig()
  {
    return visualConfig;
  }

  public abstract ValidationContext findValidationContext(Document document);

  /**
   * Order matters: the session must already exist (getSession(false) returns null otherwise, which
   * fails on getId), and init runs before downloadManager is assigned, so init and its overrides
   * see a null download manager.
   */
  public WebBasedApplication(GuiLevel guiLevel, HttpServletRequest req)
  {
    super(Server.getServer().getServerConfig(), Server.getServer().getContainer(), guiLevel);
    setMobile(req);
    sessionId = req.getSession(false).getId();
    systemConfig = SystemConfig.getInstance();
    detectBrowser(req);
    init(req);
    downloadManager = new DownloadManager(this);
  }

  @Override
  public byte getBrowserClass()
  {
    return browserInfo.getBrowserClass();
  }

  public BrowserInfo getBrowserInfo()
  {
    return browserInfo;
  }

  protected void detectBrowser(HttpServletRequest req)
  {
    // Keeps the first detection; later calls with other requests change nothing.
    if (browserInfo == null)
      browserInfo = new BrowserInfo(req);
  }

  public boolean isJavascriptEnabled()
  {
    return browserInfo.getJavascript();
  }

  /**
   * Get all views that implement a certain interface.
   */
  public abstract Collection<View> getViewsImplementing(Class<? extends View> viewType);

  /**
   * This method is invoked by the constructor immediately after the
   * initialization of the base class is complete. All subclasses may override
   * this method in order to add their own initialization code.
   */
  protected void init(HttpServletRequest req)
  {
    // Starts the base Application before the version check and URL setup below.
    super.start();

    // A rejected version only clears isValid; initialization goes on.
    if (!AccessManager.isValidVersion(this))
    {
      isValid = false;
    }

    // serverURL stays empty, so servletURL is just the request URI path.
    serverURL = "";
    // todo: The following command should be able to retrieve the complete URL
    // NOT ONLY THE EXTENSION!!!
    servletURL = serverURL + req.getRequestURI();

    // Drops a ";jsessionid=" path parameter and everything after it, e.g.
    // "/app/start;jsessionid=AB12" becomes "/app/start".
    if (servletURL.indexOf(";jsessionid=") != -1)
      servletURL = J.beforeFirst(servletURL, ";jsessionid=");

    // Remembers that the marker URI was used; with the redirect flag set the marker is replaced by
    // "/projectile/start", which getLogoutURL swaps back.
    if (servletURL.contains(EmergencyFlags.noSSOURI))
    {
      noSSOURI = true;
      if (EmergencyFlags.redirectNoSSOURI2DefaultURI)
        servletURL = servletURL.replace(EmergencyFlags.noSSOURI, "/projectile/start");
    }

    // Ensure the directory service component is created
    getComponentOfType(DirectoryService.class);

    // Kept for the session line logged again in cleanup.
    sessionStart = now();
    log(1, "********************************************");
    log(1, "Register new application");
    log(1, "RemoteAddress=" + req.getRemoteAddr());
    log(1, "RemoteHost=" + req.getRemoteHost());
    log(1, "Session=" + getSessionId() + " (" + sessionStart.getDateTimeString() + ")");
    log(1, "********************************************");
  }

  /**
   * Returns the server URL of this application.
   */
  public String getServerURL()
  {
    return serverURL;
  }

  /**
   * Returns the servlet URL of this application.
   */
  public String getServletURL()
  {
    return servletURL;
  }

  public void setServletURL(String servletURL)
  {
    this.servletURL = servletURL;
  }

  public boolean getNoSSOURI()
  {
    return noSSOURI;
  }

  public void setNoSSOURI(boolean noSSOURI)
  {
    this.noSSOURI = noSSOURI;
  }

  public boolean setMobile(HttpServletRequest request)
  {
    // Mobile mode is on when either the mode=mobile parameter or a gui_mode cookie with value
    // "mobile" is present; only the first gui_mode cookie is read.
    boolean mobile = "mobile".equals(request.getParameter("mode"));
    Cookie[] cookies = request.getCookies();
    if (cookies != null)
    {
      for (Cookie cookie : cookies)
      {
        if ("gui_mode".equals(cookie.getName()))
        {
          mobile = (mobile || "mobile".equals(cookie.getValue()));
          cookie.setMaxAge(0);
          break;
        }
      }
    }
    setMobile(mobile);
    return mobile;
  }

  /**
   * This method retrieves the address (URL) to which the user is sent when
   * logging out.
   */
  public String getLogoutURL()
  {
    // Example with client id 7 and both properties left at true: "/app/start" becomes
    // "/app/start?client=7&logout=<current millis>"; with both false it becomes
    // "/app/start?logout=true".
    String url = getServletURL();

    // Reverses the replacement made in init so logout returns to the marker URI.
    if (noSSOURI && EmergencyFlags.redirectNoSSOURI2DefaultURI)
    {
      url = url.replace("/projectile/start", EmergencyFlags.noSSOURI);
    }
    // First parameter uses "?" unless the URL already has a query; after the client parameter the
    // separator switches to "&".
    String c = url.contains("?") ? "&" : "?";

    if (BsmProperties.getBoolean("bsm.gui.appendClientToLogoutURL", true))
    {
      url += c + "client=" + getClientId();
      c = "&";
    }

    String value = "true";
    if (BsmProperties.getBoolean("bsm.gui.appendTimestampToLogoutURL", true))
    {
      value = "" + (System.currentTimeMillis());
    }

    url += c + "logout=" + value;
    return url;
  }

  @Override
  public String getApplicationURL()
  {
    return getServletURL();
  }

  @Override
  protected void finalize()
  {
    // Runs the same cleanup as an explicit call; the flag below keeps the session part from
    // running twice.
    cleanup();
  }

  @Override
  public void cleanup()
  {
    // super.cleanup runs on every call because it precedes the guard; only the steps after the
    // guard run once per object.
    super.cleanup();
    if (webSessionCleanedUp)
      return;
    webSessionCleanedUp = true;
    // Drops finished background tasks that belong to this session id.
    Queue.getInstance().removeFinishedTasks(getSessionId());

    log(1, "\n\n===========================================");
    log(1, now().getDateTimeString());
    log(1, " Application deleted.\nSession=" + getSessionId() + " (" + sessionStart + ")");
    log(1, "\n===========================================\n");

    log(1, "Cleaning up WebBasedApplication");

    if (!AccessManager.isValidVersion(this))
    {
      isValid = false;
    }

    log(1, "Done ... Cleaning up WebBasedApplication");

    // Pairs with the increment in registerInSession.
    sessionNo--;
    UsageLog.logger.fatal("del session # " + sessionNo + " total # " + sessionTotal + " max # " + sessionMax + " " + this);
  }

  public String getFileDownloadURL(File file)
  {
    return getFileDownloadURL(file, true);
  }

  public String getFileDownloadURL(File file, boolean addUrl)
  {
    // registerFile yields the key; e.g. key 12 and report.pdf give "$APPREG_12_report.pdf", and
    // with addUrl and application URL "/app/" the result is "/app/File?f=$APPREG_12_report.pdf".
    long key = registerFile(file);
    String url = "$APPREG_" + key + "_" + file.getName();
    if (addUrl)
      url = getApplicationURL() + "File?f=" + url;
    return url;
  }

  public void setRewriter(HttpServletResponse response)
  {
    // Stores the response in the current transaction so rewrite(String) encodes against the
    // request being served; without it rewrite returns URLs unchanged.
    currentTransaction().put("bsm.gui.servlet.rewriter", response);
  }

  private HttpServletResponse getRewriter()
  {
    return (HttpServletResponse) currentTransaction().get("bsm.gui.servlet.rewriter");
  }

  @Override
  public String rewrite(String url)
  {
    return rewrite(getRewriter(), url);
  }

  /**
   * HttpServletResponse.encodeURL may add the session id when cookies are not in use; on any
   * exception the error is logged and the original URL is returned.
   */
  public static String rewrite(HttpServletResponse res, String url)
  {
    try
    {
      String r = url;
      if (res != null)
      {
        r = res.encodeURL(url);
      }
      return r;
    }
    catch (Exception e)
    {
      BSM.fatal(e, e.getMessage());
    }
    return url;
  }

  public boolean isValid()
  {
    return isValid;
  }
  /**
   * Plain stored coordinate; this class only reads and writes it.
   */
  private int buttonX;

  public int getButtonX()
  {
    return buttonX;
  }

  public void setButtonX(int buttonX)
  {
    this.buttonX = buttonX;
  }
  private int buttonY;
  /**
   * One-shot flags: each show... method below checks and flips its flag so its notice is
   * considered at most once per application.
   */
  private boolean passwordWarningWasShown = false;
  private boolean totpSetupShown = false;
  private boolean showLicenseWarning = true;
  private boolean showSystemHealth = true;

  public int getButtonY()
  {
    return buttonY;
  }

  public void setButtonY(int buttonY)
  {
    this.buttonY = buttonY;
  }

  /**
   * Performs the login.
   */
  public static WebBasedApplication login(final GuiRuntime cgiRequest, boolean loginScreenWouldBeDisplayed,
                                          User user, Value loginLocked, boolean noSSOURI)
  {

    // While a table check runs no login takes place and null is returned.
    if (Server.isTableCheck())
    {
      return null;
    }

    WebBasedApplication app = null;
    final HttpServletRequest req = cgiRequest.getBSMRequestFacade().getServletRequest();
    String login = req.getParameter("login");
    String password = req.getParameter("password");
    // Converts the password from the browser's encoding before it reaches the password manager.
    password = EncodingManager.getInstance().browser2unicode(password);

    // selectClientId takes precedence; clientId is used only when it is absent.
    String clientId = req.getParameter("selectClientId");
    if (clientId == null)
    {
      clientId = req.getParameter("clientId");
    }

    String pg = req.getParameter("gui");
    GuiLevel guiLevel = null;
    // Only "3", "4" and "5" map to a level; any other value leaves guiLevel null so the user's or
    // system's level decides.
    if (J.notNull(pg))
    {
      if (pg.equals("3"))
      {
        guiLevel = GuiLevel.THREE;
      }
      else if (pg.equals("4"))
      {
        guiLevel = GuiLevel.FOUR;
      }
      else if (pg.equals("5"))
      {
        guiLevel = GuiLevel.FIVE;
      }
    }

    String remoteAddress = req.getRemoteAddr();
    Server server = Server.getServer();
    boolean loginCaseSensitive = PasswordManager.isLoginCaseSensitive();
    User realUser = null;
    LoginStatus loginStatus = null;
    // Three paths: no user and the login screen would show tries auto-login (loginStatus stays
    // null); no user otherwise runs a password login, which sets status, user and real user (user
    // may come back null); a given user with the login screen pending takes its login name.
    if (user == null)
    {
      if (loginScreenWouldBeDisplayed) // autologin
      {
        AuthenticationManager authentication = AuthenticationManager.getInstance();
        AutoLogin autoLogin = authentication.autoLogin(req, clientId);
        if (autoLogin != null)
        {
          user = autoLogin.getUser();
          login = user.getLogin();
        }
      }
      else
      {

        PasswordManager manager = PasswordManager.getInstance();
        Date now = server.now().getTime();
        LoginResult loginResult = manager.login(login, password, clientId, loginCaseSensitive, remoteAddress, now);
        loginStatus = loginResult.getLoginStatus();
        user = loginResult.getUser();
        realUser = loginResult.getRealUser();
      }
    }
    else if (loginScreenWouldBeDisplayed) // autologin
    {
      login = user.getLogin();
    }

    // An application is created only when a user was found; otherwise null is returned.
    if (user != null)
    {
      DirectoryService directoryService = server.getComponentOfType(DirectoryService.class);
      String pForceGUI = directoryService.getProperty(clientId, user, "ForceGUI");
      // A missing ForceGUI property counts as "0", i.e. not forced.
      boolean forceGUI = Value.toBoolean(pForceGUI == null ? "0" : pForceGUI);
      GuiLevel userGuiLevel = null;
      String userGui = directoryService.getProperty(clientId, user, "GUI");
      if (userGui != null)
      {
        try
        {
          // A GUI property that is not a GuiLevel name is logged and ignored.
          userGuiLevel = GuiLevel.valueOf(userGui);
        }
        catch (Exception any)
        {
          BsmLogger.log(any);
        }
      }

      GuiLevel useGuiLevel = BsmVersion.getSystemGuiLevel();
      // The request's level wins unless the user has a level and ForceGUI is set. Example: request
      // "5", user GUI FOUR, ForceGUI 1 gives FOUR; with ForceGUI 0 it gives FIVE; with no request
      // level the user's, then the system's level is used.
      if (guiLevel != null && (userGuiLevel == null || !forceGUI))
      {
        useGuiLevel = guiLevel;
      }
      else if (userGuiLevel != null)
      {
        useGuiLevel = userGuiLevel;
      }

      // A FOUR choice falls back to THREE when the system level is THREE.
      if (useGuiLevel == GuiLevel.FOUR && BsmVersion.getSystemGuiLevel() == GuiLevel.THREE)
        useGuiLevel = GuiLevel.THREE; // if we have a 3rd level GUI it can always be used (fallback)!

      if (loginScreenWouldBeDisplayed)
      {
        // Auto-login never ran the password path, so this fills a status that would otherwise be
        // null.
        loginStatus = new LoginStatus(false, false);
      }

      app = createApplicationAndRegister(useGuiLevel, cgiRequest, user, realUser, loginStatus, noSSOURI);

      // Mobile mode is read again from the same request on the new application and echoed in a
      // cookie.
      boolean newMobileModeAQ = app.setMobile(req);

      // Example header when not mobile:
      // "MobileMode=false;Path=/;SameSite=strict;HttpOnly;Max-Age=0", which deletes the cookie in
      // the browser.
      String mobileCookieValue = "MobileMode=" + newMobileModeAQ;
      mobileCookieValue += ";Path=/";
      mobileCookieValue += ";SameSite=strict";
      mobileCookieValue += ";HttpOnly";
      if (!newMobileModeAQ)
        mobileCookieValue += ";Max-Age=0"; // delete!
      HttpServletResponse res = cgiRequest.getServletResponse();
      res.addHeader("Set-Cookie", mobileCookieValue);

      // Set cookie for JSON Web Token (JWT)
      if (JWT.cookiesEnabled())
      {
        try
        {
          // The token is issued for the login name with the default key and an expiry derived from
          // server local time; any failure is only logged and the login still returns the
          // application.
          String cookieName = JWT.getCookieName();

          LocalTime now = Server.getServer().getLocalTime();
          String secretKey = JWT.getDefaultSecretKey();
          Date tokenExpiration = JWT.getDefaultExpiration(now);
          String jwt = JWT.createToken(login, tokenExpiration, secretKey);

          String cookieValue = String.format("%s=%s", cookieName, jwt);
          cookieValue += ";Path=/";
          cookieValue += ";SameSite=strict";
          cookieValue += ";HttpOnly";
          // Secure is added only when the property is true; default is false.
          if (BsmProperties.getBoolean("bsm.rest.jwt.cookie.secure", false))
            cookieValue += ";Secure";

          HttpServletResponse jwtResponse = cgiRequest.getServletResponse();
          jwtResponse.addHeader("Set-Cookie", cookieValue);
        }
        catch (Exception ex)
        {
          String msg = "An error occurred while creating JWT cookie. JWT applications may not be able to connect.";
          BsmLogger.log(msg, ex);
        }
      }
    }

    if (loginStatus != null)
    {
      // loginLocked is an output holder and must be non-null whenever a status exists; it is left
      // untouched when loginStatus is null.
      loginLocked.setValue(loginStatus.getLoginLocked());
    }

    return app;
  }

  /**
   * Creates the request information for the given application and request.
   */
  public static GuiRuntime createRequestInformation(WebBasedApplication app, HttpServletRequest req, HttpServletResponse res, GuiLevel guiLevelOfThisCall)
  {
    // Without an application the request size limit is Integer.MAX_VALUE; otherwise it comes from
    // the system config.
    return new RequestData(app, req, res, app == null ? Integer.MAX_VALUE : app.getMaxRequestSize(), guiLevelOfThisCall);
  }

  private long getMaxRequestSize()
  {
    return systemConfig.getMaxRequestSize();
  }

  /**
   * Returns a crashing screen in which a button to restart the server is
   * included.
   */
  public void crashingScreen(GuiRuntime cgiRequest, Throwable t, String addInfo) throws IOException
  {

    VisualConfig vc = VisualConfig.getInstance(this);

    String msg = "";
    if (t != null)
    {
      // Trace lines are joined with "<br>" for HTML output; without a throwable the trace stays
      // empty.
      msg = ThreadUtils.getNiceTrace(t, "<br>");
    }

    try
    {
      TemplateManager templateManager = TemplateManager.getInstance(this);
      Template template = templateManager.get("system-crash", GuiLevel.FIVE);

      Map<String, Object> context = new HashMap<String, Object>();
      // When the throwable's message equals the localized "session busy" caption, only that
      // caption is shown instead of the stack trace.
      if (t != null && J.equal(t.getMessage(), getCaption("System", "Session is busy, please try again.")))
        context.put("stackTrace", getCaption("System", "Session is busy, please try again."));
      else
        context.put("stackTrace", msg);
      context.put("message", addInfo);
      context.put("restartUrl", getApplicationURL());
      context.put("images", "images/");
      context.put("logoName", getSystemProperty("Logo").stringValue());
      context.put("visualConfig", getComponentOfType(VisualConfig.class));
      context.put("visual", new CustomizedVisuality(vc));
      context.put("templateManager", getVelocityTemplateManager());
      context.put("templates", getVelocityTemplateManager());
      context.put("resources", "resources/");
      context.put("applicationTitle", getFullApplicationTitle());
      context.put("applicationName", System.getProperty("application.name"));
      context.put("applicationVersion", System.getProperty("application.version"));
      context.put("bsmVersion", BsmVersion.getName());
      context.put("bsmBuildNumber", BsmVersion.getBuildNumber());
      context.put("bsmPatchNumber", System.getProperty("bsm.gui.patch.number", "0"));
      context.put("extVersion", BsmVersion.getExtVersion());
      context.put("ext4Version", BsmVersion.getExt4Version());
      // Overwrites the earlier applicationTitle entry, so the template receives
      // getApplicationTitle rather than the full title.
      context.put("applicationTitle", getApplicationTitle());
      context.put("systemConfig", getSystemConfig());
      context.put("config", new LoginPage(this, true, getClientId()));

      cgiRequest.getServletResponse().setContentType("text/html");

      VelocityContext vc2 = new VelocityContext(context);
      // Renders into the request's output; an exception from template lookup or merge is logged
      // together with the trace text and not rethrown.
      template.merge(vc2, cgiRequest.getOut());
    }
    catch (Exception ex2)
    {
      BsmLogger.logger.fatal("System error", ex2);
      BsmLogger.logger.fatal("Causing error: " + msg, ex2);
    }
  }

  // ------------------------------------------------------------------------
  public TemplateManager getVelocityTemplateManager()
  {
    return getComponentOfType(TemplateManager.class);
  }

  // ------------------------------------------------------------------------
  public void infoScreen(GuiRuntime cgiRequest, String msg)

  {
    VisualConfig vc = VisualConfig.getInstance(this);
    try
    {
      TemplateManager templateManager = TemplateManager.getInstance(this);
      // Same template mechanism as crashingScreen, with the "system-info" template and a smaller
      // context.
      Template template = templateManager.get("system-info", GuiLevel.FIVE);

      Map<String, Object> context = new HashMap<String, Object>();

      context.put("title", getFullApplicationTitle());
      context.put("message", msg);
      // Localized "back to" caption followed by fixed text.
      context.put("backToProjectile", getCaption("System", "back to") + " Projectile");
      context.put("url", getApplicationURL());
      context.put("imageAlias", "images/");
      context.put("logoName", getSystemProperty("Logo").stringValue());
      context.put("loginImageName", getSystemProperty("LoginImage").stringValue());
      context.put("visualConfig", getComponentOfType(VisualConfig.class));
      context.put("visual", new CustomizedVisuality(vc));
      context.put("templateManager", getVelocityTemplateManager());
      context.put("templates", getVelocityTemplateManager());
      context.put("resources", "resources/");
      context.put("languageShort", Server.getServer().getLanguageShort());
      context.put("applicationName", System.getProperty("application.name"));
      context.put("applicationVersion", System.getProperty("application.version"));
      context.put("applicationTitle", getApplicationTitle());

      cgiRequest.getServletResponse().setContentType("text/html");

      VelocityContext vc2 = new VelocityContext(context);
      template.merge(vc2, cgiRequest.getOut());
    }
    catch (Exception ex2)
    {
      BsmLogger.logger.fatal("System error", ex2);
    }
  }

  public WebApplicationType getWebApplicationType()
  {
    // Mapping used for the session key: ServletApplication gives FOUR, Gui5Application FIVE, any
    // other subclass MOBILE.
    if (this instanceof ServletApplication)
    {
      return WebApplicationType.FOUR;
    }
    if (this instanceof Gui5Application)
    {
      return WebApplicationType.FIVE;
    }

    return WebApplicationType.MOBILE;
  }

  public static WebBasedApplication createApplicationAndRegister(GuiLevel guiLevel, GuiRuntime request, User user,
                                                                User realUser, LoginStatus loginStatus, boolean noSSOURI)
  {
    WebBasedApplication app = null;
    final HttpServletRequest req = request.getBSMRequestFacade().getServletRequest();
    final HttpSession session = request.getSession();

    // For FIVE the status and real user are set before loggedIn, then the app is registered and
    // auto-starts are added; other levels pass user and status to the ServletApplication
    // constructor and skip loggedIn and registerAutoStarts here.
    if (guiLevel == GuiLevel.FIVE)
    {
      app = new Gui5Application(req);
      app.setLoginStatus(loginStatus);
      app.setRealUser(realUser);
      app.loggedIn(user, request);
      app.registerInSession(session);
      app.registerAutoStarts();
    }
    else
    {
      app = new ServletApplication(request, user, guiLevel, loginStatus);

      app.setRealUser(realUser);
      app.registerInSession(session);
    }

    // Applied to both kinds after registration; the noSSOURI argument overwrites the value init
    // derived from the URI.
    app.setRemoteAddress(req.getRemoteAddr());
    app.setNoSSOURI(noSSOURI);

    return app;
  }

  public static void clearAutoLogin(HttpServletResponse res, String clientId)
  {
    AuthenticationManager mgr = AuthenticationManager.getInstance();
    mgr.clearAutoLogin(res, clientId);
  }

  @Override
  public void logout()
  {
    // Only raises the flag; closing happens where logoutPending() is checked.
    this.logoutPending = true;
  }

  public boolean logoutPending()
  {
    return logoutPending;
  }

  public void beforeLogout()
  {
    User u = null;
    // Reloads the user from the access manager by client and id, marks it logged out and saves it;
    // a failed update is only logged.
    if (getUser() != null)
      u = getAccessManager().getUserById(getClientId(), getUser().getId());
    if (u != null)
    {
      try
      {
        u.setIsLoggedIn(false);
        getAccessManager().update(u);
      }
      catch (Exception any)
      {
        log("WARNING: User could not be marked as logged-out!");
      }
    }
  }

  /**
   * Shows a warning if an unclean logout was detected.
   */
  protected void warnUncleanLogout()
  {
    SystemConfig sc = getComponentOfType(SystemConfig.class);
    // Warns only when the previous logout was not proper and the system config enables the
    // warning.
    if (!logoutWasProper() && sc.showWarningOnInvalidLogout())
    {
      Message.show(getCurrentView(),
      new Message(Severity.Warning,
        Loc.system("You did not logout properly last time! Please use the Logout-Button."),
        DisplayDuration.SHORT));
    }
  }

  public void showIntroAfterLogin()
  {
    // Runs until showIntro succeeds; in GUI 4 the current transaction is also flagged.
    if (!showIntroOnce)
    {
      visualConfig = getComponentOfType(VisualConfig.class);
      if (gui4())
        currentTransaction().put("bsm.ajax.showIntroAfterLogin", "1");
      showIntro();
    }
  }

  public void showIntro()
  {
    String creator = "java:" + BaseViewCreator.class.getCanonicalName();
    // Default creator is BaseViewCreator; when the portal tabs ACL is off a script file is used
    // instead.
    if (!getAcl().enabled(IntroAcl.PORTAL_TABS, true))
      creator = "bshfile:CreateIntroView.java";
    View introView = null;
    try
    {
      // On failure the error is logged, showIntroOnce stays false so a later call retries, and
      // showView receives null.
      introView = getViewManager().newView(creator);
      showIntroOnce = true;
    }
    catch (ApplicationException e)
    {
      log(e);
    }
    showView(introView);
  }

  /**
   * Registers all actions in user.xml/AutoStarts.xml as auto start actions.
   */
  protected void registerAutoStarts()
  {
    // Each value in the "Entries" collection becomes a SimpleAction with "document:" plus the
    // entry text.
    Document doc = getAutoStarts(false);
    if (doc != null)
    {
      Iterable<Value> links = doc.collectionValue("Entries");
      for (Value link : links)
      {
        com.cyteto.v20.action.Action action = new SimpleAction(null, null, null, null, "document:" + link.toString());
        addAutoStartAction(action);
      }
    }
  }

  public void showPasswordWarning()
  {
    if (!passwordWarningWasShown)
    {
      // The flag is set before the check, so the warning is considered once even when nothing is
      // shown.
      passwordWarningWasShown = true;
      if (getLoginStatus().getPasswordWillRunOutSoon() || getLoginStatus().getPasswordNoLongerValid())
      {
        // The notification is being displayed automatically.
        getComponentOfType(PasswordView.class);
      }
    }
  }

  public void showTotpSetup()
  {
    if (!totpSetupShown)
    {
      // Setup is shown only when TOTP is enabled for the user and still needs setup; the flag is
      // set first either way.
      totpSetupShown = true;
      if (TotpAuthenticator.isEnabled(getUser()) && TotpSetup.isSetupRequired(getUser()))
        show(TotpSetup.SetupView.create(this));
    }
  }

  public void showLicenseExpiration()
  {
    if (showLicenseWarning)
    {
      // Cleared before showing, so the license warning runs once per application.
      showLicenseWarning = false;
      getAccessManager().showLicenseWarning(this);
    }
  }

  public void showSystemHealth()
  {
    if (showSystemHealth)
    {
      // Cleared before showing, so the health notice runs once per application.
      showSystemHealth = false;
      SystemHealthNotification.showSystemHealth(this);
    }
  }

  public DownloadManager getDownloadManager()
  {
    return downloadManager;
  }

}
