/*
 * Renders the Gui5 login page as an HTML string for one request. A caller creates a builder with
 * the request and response, may chain setters for a client id, a clear-auto-login flag and a
 * locked flag, and then calls build(). build() resolves the client, fills a Velocity data map with
 * branding, GUI-mode, link, message, SAML and auto-login entries, and merges it into a login
 * template. That template is loaded once and shared by all instances. Any Exception raised while
 * building is returned as plain text with a stack trace instead of being thrown.
 */
package com.cyteto.v20.gui.gui5;

import com.cyteto.bsm.webgui.runtime.GuiRuntimeException;
import com.cyteto.bsmcommons.StringList;
import com.cyteto.v20.J;
import com.cyteto.v20.access.authentication.AuthenticationManager;
import com.cyteto.v20.access.authentication.AuthenticationPlugin;
import com.cyteto.v20.access.authentication.AuthenticationPluginConfig;
import com.cyteto.v20.access.authentication.AutoLogin;
import com.cyteto.v20.access.authentication.plugins.LoginPasswordAuthentication;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.BsmProperties;
import com.cyteto.v20.application.BsmVersion;
import com.cyteto.v20.application.ComponentApplication;
import com.cyteto.v20.application.GuiLevel;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.SystemConfig;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.application.components.ConfigDatastore;
import com.cyteto.v20.application.components.impl.SystemProperties;
import com.cyteto.v20.cockpit.CockpitModule;
import com.cyteto.v20.document.EarlyLoadException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.gui.cgi.LoginPage;
import com.cyteto.v20.gui.cgi.util.RequestUtils;
import com.cyteto.v20.gui.mobile.MguiModule;
import com.cyteto.v20.gui.velocity.engine.TemplateManager;
import com.cyteto.v20.locale.Captions;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.encoding.EncodingManager;
import com.cyteto.v20.multiclient.Client;
import com.cyteto.v20.multiclient.ClientManager;
import com.cyteto.v20.saml.SamlModule;
import com.cyteto.v20.util.HtmlUtils;
import com.cyteto.v20.util.NameValuePair;
import com.cyteto.v20.util.exception.ExceptionUtils;

import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.exception.MethodInvocationException;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;

public class LoginBuilder {

    private final HttpServletRequest request;
    private final HttpServletResponse response;

    /**
     * Shared by all instances and requests. It is filled by getTemplate on first successful use
     * and never reassigned afterwards.
     */
    private static Template loginTemplate;

    /**
     * Requested client id, where null means none was requested. In multi-client mode build()
     * overwrites it with the resolved id.
     */
    private String clientId;

    /**
     * When true, build() skips the auto-login lookup, so no skip URL or auto-login captions reach
     * the template.
     */
    private boolean clearAutoLogin;

    /**
     * Only read when the request carries a dologin parameter, where it replaces the wrong-password
     * text with the locked-account message.
     */
    private boolean isLocked;

    public LoginBuilder( HttpServletRequest request, HttpServletResponse response ) {
        this.request = request;
        this.response = response;
    }

    /**
     * Static factory so calls can be chained, e.g. LoginBuilder.of(req,
     * res).setClientId("2").build().
     */
    public static LoginBuilder of( HttpServletRequest request, HttpServletResponse response ) {
        return new LoginBuilder( request, response );
    }

    /**
     * Returns the rendered page, or an error heading followed by the full stack trace; no
     * Exception escapes to the caller.
     */
    public String build() {

        try {
            Template template = getTemplate();

            Map<String,Object> data = new HashMap<>();

            // Client Selection
            ClientManager clientManager = ClientManager.getInstance();
            // Client resolution only happens in multi-client mode; otherwise clientId stays
            // exactly as set, possibly null.
            if( clientManager.getMultiClientEnabled() ) {
                // Entries for the chooser, covering only clients that allow login.
                List<Gui5Servlet.LoginClient> selectableClients = new ArrayList<>();
                // Ids of the clients that allow login, checked to validate clientId.
                List<String> selectableClientIds = new ArrayList<>();
                // The subset of login clients that are also initialized, used as the fallback
                // pool.
                List<String> possibleClientIds = new ArrayList<>();

                for( Client client : clientManager.getClients() ) {
                    try {
                        // The first standard client becomes the default only when no id was
                        // supplied. A supplied id is kept here and validated after the loop.
                        if( clientId==null && client.isStandardClient() ) {
                            clientId = client.getId();
                        }

                        if( client.getAllowLogin() ) {
                            selectableClients.add( new Gui5Servlet.LoginClient( client ) );
                            selectableClientIds.add( client.getId() );

                            if( client.isInitialized() ) {
                                possibleClientIds.add( client.getId() );
                            }
                        }
                    } catch( Exception ex ) {
                        // A failure for one client skips that client and the loop continues.
                        // Failures whose root cause is an EarlyLoadException go unlogged; all
                        // others are passed to BsmLogger.
                        Throwable originalException = ExceptionUtils.findRootCause( ex );
                        if( !( originalException instanceof EarlyLoadException ) ) {
                            BsmLogger.log( ex );
                        }
                    }
                }

                // Fallback when the id cannot log in. For example, if clients 1, 2 and 3 allow
                // login, only 2 and 3 are initialized, and "9" was requested, clientId becomes
                // "2". If none is initialized it becomes "0", even when "0" is not a login client.
                if( !selectableClientIds.contains( clientId ) ) {
                    if( !possibleClientIds.isEmpty() ) {
                        clientId = possibleClientIds.get( 0 );
                    } else {
                        clientId = "0";
                    }
                }

                // Runs after the fallback so every entry receives the final clientId.
                for( Gui5Servlet.LoginClient client : selectableClients ) {
                    client.setCurrent( clientId );
                }

                // With a single login client no chooser is offered; the list and its captions are
                // only added for two or more.
                if( selectableClients.size() > 1 ) {
                    data.put( "Clients", selectableClients );
                    data.put( "clientsText", getAllCaptions( "System", "All clients", " / " ) );
                    data.put( "clientNotInitText", Loc.local("MultiClient", "Not initialized" ) );
                    data.put( "clientDefaultText", Loc.name( "default" ) );
                }
            }

            data.put( "bsmBuildNumber", BsmVersion.getBuildNumber() );
            data.put( "bsmPatchNumber", System.getProperty( "bsm.gui.patch.number", "0" ) );

            // clientId is escaped before being written into the page because it holds whatever was
            // passed to setClientId.
            data.put( "ClientId", J.onNull( HtmlUtils.escapeXss( clientId ), "0" ) );
            data.put( "ApplicationName", System.getProperty( "application.name" ) );
            data.put( "ApplicationVersion", System.getProperty( "application.version" ) );
            data.put( "BsmVersion", BsmVersion.getName() );
            data.put( "ApplicationTitle", Server.getServer().getApplicationTitle() );
            data.put( "Url", "start" );
            data.put( "LoginDesc", getAllCaptions( "System", "Login", ", " ) );
            data.put( "PasswordDesc", getAllCaptions( "System", "Password", ", " ) );
            data.put( "Login", EncodingManager.getInstance().uni2html( getAllCaptions( "System", "Log in", " / " ) ) );
            data.put( "ImageAlias", "images/" );
            data.put( "LogoName", Server.getServerProperty("Logo").stringValue() );
            data.put( "Favicon", System.getProperty( "bsm.gui5.favicon", "images/favicon.ico" ) );
            data.put( "Favicon210", System.getProperty( "bsm.gui5.favicon210", "images/favicon_210.png" ) );
            // The resolved client supplies the accent color. When no client is found, the fixed
            // value "#de6142" is used.
            Client client = clientManager.get( J.onNull( clientId, "0" ));
            data.put( "AccentColor", '#' + ( client != null ? Value.toHex( client.getAccentColor() ) : "de6142" ) );
            data.put( "CookieBanner", BsmProperties.getBoolean( "bsm.login.cookieBanner.enabled", true ) );

            SystemProperties systemProperties = SystemProperties.getInstance();
            data.put( "Image", VisualConfig.getLoginImage( systemProperties ) );
            data.put( "Banner", VisualConfig.getLoginBanner( systemProperties ) );
            data.put( "LoginBackground", VisualConfig.getLoginBackground( systemProperties ));
            data.put( "LoginBackgroundFull",  VisualConfig.getLoginBackgroundFull( systemProperties ));
            data.put( "LoginSwitchingBackgrounds", VisualConfig.getLoginSwitchingBackgrounds( systemProperties ));
            data.put( "BackgroundRepeat",  VisualConfig.getLoginBackgroundRepeat( systemProperties ));
            data.put( "BackgroundOverlay",  VisualConfig.getLoginBackgroundOverlay( systemProperties ));
            data.put( "LoginFormPosition",  VisualConfig.getLoginFormPosition( systemProperties ).toLowerCase() );
            data.put( "LoginFormAccentColor", System.getProperty( "bsm.gui5.loginFormAccentColor", null ) );

            data.put( "allowGuiSelection", Value.toBoolean( System.getProperty("bsm.login.guiselection", "0") ) );
            data.put( "hasGui3", BsmProperties.getBoolean("bsm.login.hasGui3", false));
            GuiLevel systemGuiLevel = BsmVersion.getSystemGuiLevel();
            // Gui4 counts as present for every system GUI level except THREE, so level FIVE sets
            // both hasGui4 and hasGui5.
            data.put( "hasGui4", systemGuiLevel != GuiLevel.THREE );
            data.put( "hasGui5", systemGuiLevel == GuiLevel.FIVE );
            data.put( "hasMobileGui", MguiModule.isAvailable() );
            data.put( "mobileVersionCaption", getAllCaptions( "System", "Mobile version","/") );
            data.put( "mobileUrl", "m" );
            boolean hasCockpit = CockpitModule.isAvailable();
            data.put( "hasCockpit", hasCockpit );
            data.put( "cockpitCaption", "Cockpit" );
            data.put( "cockpitUrl", "apps/cockpit" );
            // The && is evaluated before the ternary. The selector gets an empty class only when
            // the property (default true) is on and a cockpit license exists; otherwise it gets
            // "hidden".
            data.put( "guiModeSelectClass", BsmProperties.getBoolean("bsm.login.guiModeSelect.enabled", true ) && CockpitModule.hasLicense() ? "" : "hidden" );
            data.put( "GuiModeOverwrite", BsmProperties.get("bsm.mobile.guiModeOverwrite", "" ));
            data.put( "ieDocumentMode", System.getProperty("bsm.gui5.ie.documentMode", "IE=edge") );
            // The IE entries are only added when the warning property is switched on and the
            // request is from Internet Explorer. Otherwise the template sees them unset.
            if( Value.toBoolean( System.getProperty("bsm.login.warnIE", "0") ) ) {
                boolean isInternetExplorer = RequestUtils.isInternetExplorer( request );
                if (isInternetExplorer) {
                    data.put("isInternetExplorer", isInternetExplorer);
                    Server server = Server.getServer();
                    String msg = Loc.system("InternetExplorerDeprecated").toString(server);
                    data.put("internetExplorerMessage", msg);
                }
            }

            List<Gui5Servlet.LoginLink> links = new ArrayList<>();
            SystemConfig config = SystemConfig.getInstance();
            // Each configured extra link is parsed as a name/value pair. LoginLink receives the
            // value first and the name second.
            for( String link : config.getLoginExtraLinks() ) {
                NameValuePair pair = NameValuePair.parse( link );
                links.add( new Gui5Servlet.LoginLink( pair.getValue(), pair.getName() ) );
            }
            data.put( "Links", links );

            // Default message. A dologin parameter takes precedence over action=logout; with
            // neither, this text is kept.
            String message = getAllCaptions( "System", "Please log in", "<br />" );
            if( request.getParameter( "dologin" ) != null ) {
                // A locked account gets the locked-duration captions, a blank line, then the
                // contact-administrator captions, all joined with <br>.
                if( isLocked ) {
                    Captions captions = Captions.getInstance();
                    message = String.join( "<br>", captions.getAllCaptions(LoginPage::getLockedDurationMessage) );
                    message += "<br><br>";
                    message += String.join( "<br>", captions.getAllCaptions("System", "Please contact your administrator for a login reset.") );
                } else {
                    // The wrong-password text is chosen when at least one
                    // LoginPasswordAuthentication plugin is active. If none is active, or none is
                    // registered, the page says password login is disabled.
                    boolean isActive = false;
                    AuthenticationManager manager = AuthenticationManager.getInstance();
                    for( AuthenticationPlugin plugin : manager.getPlugins() ) {
                        if( plugin instanceof LoginPasswordAuthentication ) {
                            LoginPasswordAuthentication authentication = (LoginPasswordAuthentication) plugin;
                            isActive = isActive || authentication.isActive();
                        }
                    }
                    if( isActive ) {
                        message = getAllCaptions( "System", "Wrong password, please try again", "<br>" );
                    } else {
                        message = getAllCaptions( "System", "Login with username and password has been disabled.", "<br>" );
                    }
                }

                // Every dologin path, including the locked case, marks the message as an error.
                data.put( "isErrorMessage", true );
            } else if( "logout".equals( request.getParameter( "action" ) ) ) {
                message = getAllCaptions( "System", "Application was correctly logged out", "<br />" );
            }
            data.put( "Message", message );

            String loginInfo = System.getProperty( "LoginInfo" );
            if( J.notEmpty( loginInfo ) ) {
                // The property text is HTML-escaped before it reaches the template, and the entry
                // is omitted when the property is empty.
                loginInfo = HtmlUtils.escapeHtml( loginInfo );
                data.put( "LoginInfo", loginInfo );
            }

            if( SamlModule.isAvailable() ) {
                boolean isActive = false;

                // Scans stored authentication configs until one is an active SAML config. Each
                // iteration overwrites isActive, so it ends true only when the loop breaks on a
                // match.
                for( String configName : ConfigDatastore.findAll( "AuthenticationPluginConfig" ) ) {
                    try {
                        AuthenticationPluginConfig authConf = AuthenticationPluginConfig.load( configName );
                        // A config with a null method throws here and is handled like a load
                        // failure: it counts as inactive and the scan continues.
                        isActive = authConf.getMethod().equals( "SAML" );
                        isActive = isActive && authConf.getActive();
                        if( isActive ) {
                            break;
                        }
                    } catch( Exception ex ) {
                        isActive = false;
                    }
                }

                if( isActive ) {
                    data.put( "SamlAutoLogin", true );

                    Server server = Server.getServer();
                    String applicationUrl = server.getApplicationURL();
                    data.put( "ApplicationUrl", applicationUrl );
                }
            }

            // The lookup uses the clientId resolved above, so client resolution has to come first.
            if( !clearAutoLogin ) {
                AutoLogin autoLogin = AuthenticationManager.getInstance().autoLogin( request, clientId );
                if( autoLogin != null ) {
                    // This checks a parameter named logout, which is separate from the
                    // action=logout check above. When logout is present, no skip link is offered,
                    // so the page does not jump straight into an automatic login.
                    if( autoLogin.getSkipLogin() && request.getParameter( "logout" ) == null ) {
                        data.put( "skipLogin", autoLogin.getSkipLogin() );
                        // Example: request URI /app/start and user client 3 give
                        // /app/start?client=3&external.autoLogin=1, which is then passed through
                        // WebBasedApplication.rewrite with the response.
                        String skipUrl = request.getRequestURI()
                                + "?client=" + autoLogin.getUser().getClientId()
                                + "&external.autoLogin=1";
                        skipUrl = WebBasedApplication.rewrite( response, skipUrl );
                        data.put( "skipUrl", skipUrl );
                    }

                    // These captions and the user description are added whenever an auto-login
                    // exists, even when skipping is not offered.
                    data.put( "AutoLoginCaption", getAllCaptions( "System", "Automatic login for:", "<br />" ) );
                    data.put( "AutoLogin", autoLogin.getUser().getDescription() );
                    data.put( "ClearAutoLoginCaption", getAllCaptions( "Tooltip", "Logout", "<br />" ) );
                }
            }

            // The map keys used above are the names the template refers to.
            VelocityContext context = new VelocityContext( data );
            Writer writer = new StringWriter();
            template.merge( context, writer );

            return writer.toString();
        } catch( ResourceNotFoundException ex ) {
            // Each Velocity failure type gets its own heading, but all return the text as the page
            // body instead of throwing.
            String stack = ExceptionUtils.getFullStackTrace( ex );
            return "Problems loading ressource\n" + stack;
        } catch( ParseErrorException ex ) {
            String stack = ExceptionUtils.getFullStackTrace( ex );
            return "Problems parsing velocity code\n" + stack;
        } catch( MethodInvocationException ex ) {
            String stack = ExceptionUtils.getFullStackTrace( ex );
            return "Problems invoking java method from velocity code\n" + stack;
        } catch( Exception ex ) {
            String stack = ExceptionUtils.getFullStackTrace( ex );
            return "Unknown problems merging velocity template\n" + stack;
        }
    }


    /**
     * Loads the login52 template for GUI level FIVE through a TemplateManager created for client
     * "0". A GuiRuntimeException is rethrown unchecked and leaves the cache null, so the next call
     * tries again.
     */
    private Template getTemplate() {
        // The template is created once and kept in the static variable
        if( loginTemplate == null ) {
            TemplateManager templateManager = TemplateManager.getInstance( new ComponentApplication( "0" ) );
            try {
                loginTemplate = templateManager.get( "login52", GuiLevel.FIVE );
            } catch( GuiRuntimeException ex ) {
                throw new RuntimeException( ex );
            }
        }
        return loginTemplate;
    }


    /**
     * Wraps all captions found for the category and text in a StringList built with the delimiter
     * and returns its string form. Callers use " / " or ", " for labels and "<br />" or "<br>" for
     * messages rendered as HTML.
     */
    private String getAllCaptions(String category, String text, String delimiter ) {
        Captions captions = Captions.getInstance();
        return new StringList( captions.getAllCaptions( category, text ), delimiter ).toString();
    }



    public String getClientId() {
        return clientId;
    }

    /**
     * Must be called before build(), which may replace the value; getClientId() afterwards returns
     * the resolved id.
     */
    public LoginBuilder setClientId( String clientId ) {
        this.clientId = clientId;
        return this;
    }

    public boolean isClearAutoLogin() {
        return clearAutoLogin;
    }

    /**
     * Returns this for chaining; takes effect only if called before build().
     */
    public LoginBuilder setClearAutoLogin( boolean clearAutoLogin ) {
        this.clearAutoLogin = clearAutoLogin;
        return this;
    }

    public boolean isLocked() {
        return isLocked;
    }

    /**
     * Returns this for chaining; only affects output when the request also carries dologin.
     */
    public LoginBuilder setLocked( boolean locked ) {
        isLocked = locked;
        return this;
    }
}
