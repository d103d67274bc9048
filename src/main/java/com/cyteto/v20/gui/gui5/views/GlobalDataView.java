/*
 * Builds and maintains the session-wide GUI5 view that carries the current user's global data, its
 * top-bar toolbar and its user menu, and routes the actions those menus send back. The constructor
 * fills the view's document once through addFields. addFields stores user details, formatting
 * fields and preference-backed flags, then renders the user menu and toolbar into the UserMenu and
 * _toolbar string fields as JSON. createViewAction makes each menu entry an action on this view's
 * own ref, under the same names that performAction dispatches on. A static cache of currency print
 * constants is shared by all instances, and a small nested dialog saves the current top-bar
 * bookmarks under a title.
 */
package com.cyteto.v20.gui.gui5.views;

import com.cyteto.v20.BSM;
import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.AccessUtils;
import com.cyteto.v20.access.acl.AccessControlList;
import com.cyteto.v20.action.impl.AbstractAction;
import com.cyteto.v20.action.standards.ChangePasswordAction;
import com.cyteto.v20.ajax.Severity;
import com.cyteto.v20.ajax.json.JSONEntity;
import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.ajax.json.JSONObject;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.application.BsmProperties;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.MoneyExchange;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.application.profiles.ProfileUtils;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.NewDocumentsCreatable;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.FileManager;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.util.UnsupportedValueTypeException;
import com.cyteto.v20.flyer.Folder;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.gui.access.MenuEntryKey;
import com.cyteto.v20.gui.access.ToolEntryKey;
import com.cyteto.v20.gui.dialog.Message;
import com.cyteto.v20.gui.gui5.ColumnSizeMode;
import com.cyteto.v20.gui.gui5.GUI5;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.TopBarBookmarks;
import com.cyteto.v20.gui.gui5.action.ActionString;
import com.cyteto.v20.gui.gui5.migration.Migration;
import com.cyteto.v20.gui.gui5.protocol.Action;
import com.cyteto.v20.gui.gui5.protocol.Event;
import com.cyteto.v20.gui.gui5.protocol.Menu;
import com.cyteto.v20.gui.gui5.protocol.Reply;
import com.cyteto.v20.gui.gui5.protocol.Toolbar;
import com.cyteto.v20.gui.portal2.PortalSelectionDialog;
import com.cyteto.v20.gui.portal2.PortalUtils;
import com.cyteto.v20.gui.topbar.TopBar;
import com.cyteto.v20.gui.viewbuilder.ViewBuilder;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.multiclient.Client;
import com.cyteto.v20.multiclient.ClientData;
import com.cyteto.v20.pojo.Pojos;
import com.cyteto.v20.userpref.PersonalSettings;
import com.cyteto.v20.userpref.UserPreferences;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.HtmlUtils;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Only one instance per application is meant to be reached, through getInstance and REF, so the
 * document fields, menu entries and cached preference below are per user session.
 */
public class GlobalDataView extends Gui5StandardView implements ApplicationComponent {

    public final static Gui5Ref REF = new Gui5Ref( GlobalDataView.class );

    /**
     * Static, so one cache is shared by every instance and every application in the JVM. It is
     * created lazily on first lookup, and entries are never removed.
     */
    private static Map<Value,String> currencies;

    /**
     * Extra user-menu entries registered through addMenuEntry. getUserMenu copies this list and
     * never changes it, so later additions appear only after updateUserMenu runs again.
     */
    private final List<Action> menuEntries = new ArrayList<>();

    /**
     * Used both for its access-control key when the toolbar is built and for perform when the
     * ChangePassword action arrives.
     */
    private final AbstractAction changePassword = new ChangePasswordAction();

    /**
     * Cached SkipHome preference; null means the user preferences have not been read yet.
     */
    private Boolean skipHome;


    /**
     * Returns the printable currency constant for a currency string value.
     * This method will cache the results, so it is fast on repeated calls
     * for the same currencies.
     *
     * @param application Server side application
     * @param currency    Currency string value
     * @return Currency constant
     * @throws DataNotFoundException Currency not found in Currencies datastore
     */
    public static String getPrintConstant(
            Application application,
            Value currency ) throws DataNotFoundException {

        // The map is created on first use instead of at class load.
        if( currencies == null ) {
            currencies = new HashMap<>();
        }
        String printConstant = currencies.get( currency );
        // A cached null is treated like a miss, so a currency whose PrintConstant is empty in
        // storage is reloaded on every call.
        if( printConstant == null ) {
            // On a cache miss the currency value is read as a document link and loaded. If loading
            // throws DataNotFoundException, nothing is cached and the exception reaches the
            // caller.
            Document currencyDocument = application.load(
                    currency.documentLinkValue() );
            printConstant = currencyDocument.stringValue( "PrintConstant" );
            currencies.put( currency, printConstant );
        }
        return printConstant;
    }


    /**
     * Registers the action listener before addFields runs, since addFields sets fields whose
     * properties name actionEvent commands. The view is also set not to close on logout.
     */
    public GlobalDataView( Application application ) {
        super( application, REF );
        setActionListener( new ActionListenerHelper( this ));
        setCloseOnLogout( false );
        addFields();
    }


    /**
     * Passes true to getView along with REF. Any checked exception from the lookup is rethrown
     * unchecked, so callers need no try block. The result is cast, so the view under REF must be a
     * GlobalDataView.
     */
    public static GlobalDataView getInstance( Gui5Application application ) {
        try {
            return (GlobalDataView)application.getView( REF, true );
        } catch( Exception ex ) {
            throw new RuntimeException( ex );
        }
    }


    /**
     * Runs once, from the constructor. Each field is added with a default or a value read now.
     * Later changes to the user or to system settings are not re-read here.
     */
    private void addFields() {
        Document document = getDocument();
        document.addValue("HasChanges", new Value(false));
        document.addValue("UserDisplayName",
                new Value( application.getUserDisplayName( false )));
        // The profile image field starts with the user's current image URL. Its AfterUpload
        // property names the event handled by setUserProfileImage.
        document.addValue( "UserProfileImage",
                new Value( ProfileUtils.getMyProfileImageURL()));

        document.setProperty(
                "UserProfileImage",
                "Caption",
                application.getUserDisplayName( false ));
        document.setProperty(
                "UserProfileImage",
                "AfterUpload",
                "actionEvent:SetUserProfileImage");

        Value showBookmarks =
                application.getUserPreferences().get( "ShowBookmarks" );
        // Falls back to true when the user has never stored a ShowBookmarks preference.
        document.addValue("ShowBookmarks", showBookmarks != null ?
                showBookmarks : new Value( true ));

        // The DocumentType selector is added only when the ACL check on TopBar.CREATE passes. Its
        // OnConfirm command leads to newDocument, which hands the view to
        // Migration.createDocument.
        if( application.getAcl().enabledOrNull( TopBar.CREATE, true )) {
            application.getComponentOfType(
                    NewDocumentsCreatable.class );
            document.addValue( "DocumentType", (byte) 0 );
            document.setProperty(
                    "DocumentType", "Collection", "NewDocumentsCreatable" );
            document.setProperty(
                    "DocumentType", "CaptionsCategory", "Document" );
            document.setProperty(
                    "DocumentType", "OnConfirm",
                    new Value( "actionEvent:NewDocument" ));
        }

        // SecondCurrency always exists as a field, so the client can rely on it even when the
        // system property turns the selector off.
        document.addValue( "SecondCurrency", (byte)0 );
        // The system property defaults to "1", so the second currency is shown unless
        // ShowSecondCurrency is set to a value Value.toBoolean treats as false. When shown, it
        // starts at the exchange's alternative currency, draws options from the Currencies query,
        // and may not be left empty.
        if( Value.toBoolean( System.getProperty( "ShowSecondCurrency", "1" ))) {

            MoneyExchange exchange = application.getComponentOfType(
                    MoneyExchange.class );
            document.setValue( "SecondCurrency",
                    exchange.getAlternativeCurrency() );
            document.setProperty( "SecondCurrency", "Query", "Currencies" );
            document.setProperty( "SecondCurrency", "Null",
                    new Value( false ));
        }
        // Stored as an int that getColumnSizeMode maps through ColumnSizeMode.forValue. 2 is the
        // starting mode until setColumnSizeMode changes it.
        document.addValue( "ColumnSizeMode", new Value( 2 ));
        document.addValue(
                "HoursPerDay", new Value( application.getUserHoursPerDay()));
        // Uses the HoursPerMonth system property, or 160.0 when it is not set.
        document.addValue(
                "HoursPerMonth",
                application.getSystemProperty("HoursPerMonth", new Value(160.0)));
        document.addValue(
                "HoursPerDayExternal", new Value(application.getPlannedHoursPerDayExternal()));
        // Read through getSkipHome, which caches the preference. Later writes to this field go
        // through setFieldValue, which persists them.
        document.addValue(
                "SkipHome",
                new Value( getSkipHome() ));

        document.setProperty( "DateSource", "Date" );
        document.addValue( "Date", new Value(
                application.getLocalTime().now()));

        document.addValue( "Money", new Value( (byte)2 ));
        document.setProperty( "Money", "SubType", new Value( "MONEY" ));

        document.addValue( "Duration", new Value( (byte)2 ));
        document.setProperty( "Duration", "SubType", new Value( "DURATION" ));

        document.addValue( "Color", new Value( 0xFFBF00 ));
        document.setProperty( "Color", "SubType", new Value( "COLOR" ));

        document.addValue( "v", new Value( (byte)0 ));

        // Both renderings must come after the fields above, because they are stored in the same
        // document. At this point menuEntries is still empty, so UserMenu holds at most the
        // ChangePassword entry.
        updateUserMenu();
        updateToolbar();
    }


    /**
     * Handles the upload of a new profile image. The image is copied into the user's profile
     * folder as profile.png only when exactly one uploaded file is attached to the field. Zero or
     * several files, or no folder, skip the copy, and copy failures are only logged.
     */
    public void setUserProfileImage( ActionEvent actionEvent, View view ) {

        FileManager fileManager =
                Server.getServer().getFileManager();
        File[] files = fileManager.getFileObjects(
                getDocument(), "UserProfileImage" );
        if( files.length == 1 ) {
            File file = files[0];
            Folder folder =
                    ProfileUtils.getUserProfileFolder(
                            application, application.getUserId(), true );
            if( folder != null ) {
                try {
                    folder.addFile(
                            "profile.png",
                            new FileInputStream( file ),
                            application.getUser(),
                            null);
                } catch( BsmException | IOException ex ) {
                    application.log( ex );
                }
            }
        }
        // The field is reset to the profile URL plus a changing v parameter, so the browser sees a
        // new address and reloads the image. For example, the current millisecond count 1000 gives
        // URL + "&v=1000". This runs even when no file was copied.
        getDocument().setValue(
                "UserProfileImage",
                new Value( ProfileUtils.getMyProfileImageURL()
                        + "&v=" + System.currentTimeMillis()));
        // The uploaded temporaries are deleted only after they have been read above, so the field
        // does not keep the upload for the next request.
        fileManager.deleteFiles( getDocument(), "UserProfileImage" );
    }


    public void newDocument(
            ActionEvent actionEvent,
            View view ) throws ApplicationException, AccessException {
        Migration.createDocument( view );
    }


    /**
     * For SecondCurrency, the options from the superclass are replaced by their print constants,
     * in the same order. A currency that cannot be loaded is logged and left out, so three options
     * with one missing currency yield a two-entry list. All other fields pass through unchanged.
     */
    @Override
    public ValueList getOptions( String name ) {
        ValueList options = super.getOptions( name );
        if( name.equals( "SecondCurrency" )) {
            ValueList printConstants = new ValueList();
            for( Value option : options ) {
                try {
                    printConstants.add( getPrintConstant( application, option ));
                } catch( DataNotFoundException ex ) {
                    application.log(
                            ex,
                            "could not find curreny '"
                                    + option
                                    + "'" );
                }
            }
            return printConstants;
        }
        return options;
    }


    public ColumnSizeMode getColumnSizeMode() {
        return ColumnSizeMode.forValue( getFieldValue( "ColumnSizeMode" )
                .intValue());
    }


    public void setColumnSizeMode( ColumnSizeMode columnSizeMode ) {
        setFieldValue( "ColumnSizeMode", new Value( columnSizeMode.intValue()));
    }


    /**
     * Serializes the current menu as a JSON string into UserMenu. Call it again after addMenuEntry
     * for new entries to reach the client.
     */
    public void updateUserMenu() {
        getDocument().set( "UserMenu",
                new Value( Pojos.createJson( getUserMenu()).toString() ));
    }



    /**
     * Returns a fresh list: the registered entries first, then ChangePassword last when the
     * ToolEntryKey check passes. The toolbar's user menu instead checks the change-password
     * action's own access-control key.
     */
    protected List<Action> getUserMenu() {
        AccessControlList acl = application.getAcl();
        List<Action> actions = new ArrayList<>( menuEntries );
        if( acl.enabledOrNull(
                new ToolEntryKey( "ChangePassword" ), true )) {
            actions.add( createViewAction(
                    "ChangePassword",
                    "ChangePassword",
                    "Menu",
                    "fff_key" ));
        }
        return actions;
    }


    /**
     * Builds an entry from an action string and a localized caption. A null icon is looked up from
     * the action, and an empty icon string means no icon. Parse or JSON errors are logged and no
     * entry is added.
     */
    public void addMenuEntry(
            String action,
            LocalizedString caption,
            String icon) {
        try {
            final Action entry = new Action( ActionString.parse( action ));
            entry.setCaption( caption.toString( application ));
            if( icon == null ) {
                icon = Refs.getIconForAction( entry.getActionString(), application );
            }
            if( !"".equals( icon )) {
                entry.setIcon( GUI5.iconUrl( icon, false ));
            }
            addMenuEntry( entry );
        } catch( UnsupportedValueTypeException | JSONException e ) {
            application.log( e );
        }
    }


    public void addMenuEntry( Action entry ) {
        menuEntries.add( entry );
    }



    /**
     * The action targets this view's ref, so selecting it ends in performAction with the given
     * action name. The caption is looked up under the category, with "Document" used when the
     * category is empty. Icon handling follows addMenuEntry: null is looked up and "" gives no
     * icon.
     */
    public Action createViewAction(
            String action,
            String caption,
            String category,
            String icon ) {
        final Action entry = new Action(
                ActionString.action( getRef(), null, action ) );
        entry.setCaption(
                application.getCaption(
                        J.onEmpty(
                                category,
                                "Document" ),
                        caption ));
        if( icon == null ) {
            icon = Refs.getIconForAction(
                    entry.getActionString(),
                    application );
        }
        if( !"".equals( icon )) {
            entry.setIcon( GUI5.iconUrl( icon, false ));
        }
        return entry;
    }


    /**
     * Ignores its arguments and rebuilds the toolbar from the current ACL and visual settings.
     */
    @Override
    public void createActions( Gui5Application application, Gui5Ref ref, Reply reply ) {
        updateToolbar();
    }


    /**
     * Publishes the toolbar twice: as a value of the current transaction under this view's ref,
     * and as the JSON array under key "v" stored in _toolbar. This assumes the application is a
     * Gui5Application with a current transaction. If the JSON is not an object or has no "v"
     * array, _toolbar keeps its old content.
     */
    public void updateToolbar() {
        Toolbar toolbar = getToolbar();
        ((Gui5Application)application)
                .getCurrentTransaction()
                .getValues()
                .addValue( getRef(), toolbar );
        JSONEntity json = Pojos.createJson(  toolbar );
        if( json instanceof JSONObject ) {
            try {
                getDocument().set( "_toolbar",
                        new Value(((JSONObject)json)
                                .getJSONArray( "v" )
                                .toString()));
            } catch( JSONException e ) {
                application.log( e );
            }
        }
    }


    /**
     * Builds the toolbar afresh on each call, with a user menu only when the visual config shows
     * one, followed by a help menu. Every entry except the help entries is gated by its own ACL
     * check.
     */
    private Toolbar getToolbar() {
        AccessControlList acl = application.getAcl();
        Toolbar toolbar = new Toolbar();

        // User menu
        Menu menu = null;
        final VisualConfig visual =
                VisualConfig.getInstance( application );
        if( visual.getShowUserMenu() ) {
            menu = toolbar.addMenu();
            if( visual.getShowUserName()) {

                String userName = application.getUserDisplayName(true);
                // The display name is escaped before the client description is appended. For
                // example, name N and description D become "N (D)", and an empty or missing
                // description leaves the name alone.
                userName = HtmlUtils.escapeXss(userName);
                if (visual.getShowClient()) {
                    ClientData clientData = application.getClient();
                    if (clientData != null) {
                        Client client = clientData.getClient();
                        if (client != null) {
                            if (J.notEmpty(client.getDescription())) {
                                userName +=
                                        " ("
                                                + client.getDescription()
                                                + ")";
                            }
                        }
                    }
                }
                menu.setIcon( GUI5.iconUrl( "person.svg", false ));
                menu.setCaption( userName );
            } else {
                menu.setIcon( GUI5.iconUrl( "person.svg", false ));
                menu.setIconOnly( true );
            }

            if( acl.enabledOrNull( changePassword.getAccessControlKey(), true )) {
                menu.addAction( createViewAction(
                        "ChangePassword",
                        "ChangePassword",
                        "Menu",
                        "fff_key" ));
            }

            if( acl.enabledOrNull(
                    new MenuEntryKey( "PersonalSettings" ), true )) {
                menu.addAction( createViewAction(
                        "PersonalSettings",
                        "PersonalSettings",
                        "Document",
                        "person" ));
            }

            if( acl.enabledOrNull(
                    new MenuEntryKey( "Portals" ), true )) {
                // The Portals submenu is added whenever the Portals menu key passes, even if every
                // inner entry is then filtered out by addMenuAction.
                Menu portals = menu.addMenu();
                final String ICON =
                        "fff_layout_content";
                String caption =
                        application.getCaption(
                                "Document.Plural", "Portal" );
                portals.setCaption( caption );
                portals.setIcon( GUI5.iconUrl( ICON, false ));
                addMenuAction(
                        portals,
                        "OwnPortalConfig",
                        "Menu",
                        "Own portal config", ICON );
                addMenuAction(
                        portals,
                        "OwnPortals",
                        "Menu",
                        "Own portals", ICON );
                addMenuAction(
                        portals,
                        "OwnPortlets",
                        "Menu",
                        "Own portlets", ICON );
                addMenuAction(
                        portals,
                        "ManageTemplates",
                        "Menu",
                        "Manage templates", ICON );
                // SelectTemplate is added to the user menu itself, not to the Portals submenu, but
                // only inside the Portals check.
                addMenuAction(
                        menu,
                        "SelectTemplate",
                        "Menu",
                        "Load portals", ICON );
            }

            boolean isIcalEnabled =
                    application.hasModule( "ICalendar" );
            // Calendar sharing needs both the ICalendar module and this ACL check. This check
            // passes false as the second argument, where the other checks in this method pass
            // true.
            isIcalEnabled = isIcalEnabled &&
                    acl.enabledOrNull( new MenuEntryKey("ICalendar"), false );
            if( isIcalEnabled ) {
                Menu ical = menu.addMenu();
                final String ICON = "icalendar_i1_16.gif";
                String caption = application.getCaption(
                        "ICalendar", "CalendarSharing" );
                ical.setCaption( caption );
                ical.setIcon( GUI5.iconUrl( ICON, false ));
                if( acl.enabledOrNull( new MenuEntryKey( "InternalICalendar" ), true )) {
                    ical.addAction( createViewAction(
                            "InternalICalendar",
                            "InternalICalendars",
                            "Document",
                            ICON ) );
                    // Create entries additionally require that InternalICalendar documents are
                    // creatable in the Clients datastore. The external branch below applies the
                    // same rule to ExternalICalendar.
                    if(AccessUtils.isCreatable(application,"Clients","InternalICalendar")) {
                        ical.addAction( createViewAction(
                                "InternalICalendarCreate",
                                "InternalICalendarCreate",
                                "Document",
                                ICON ) );
                    }
                }
                if( acl.enabledOrNull( new MenuEntryKey( "ExternalICalendar" ), true )) {
                    ical.addAction( createViewAction(
                            "ExternalICalendar",
                            "ExternalICalendars",
                            "Document",
                            ICON ) );
                    if(AccessUtils.isCreatable(application,"Clients","ExternalICalendar")) {
                        ical.addAction( createViewAction(
                                "ExternalICalendarCreate",
                                "ExternalICalendarCreate",
                                "Document",
                                ICON ) );
                    }
                }
            }
        }

        // The help menu is always added, even when the user menu is hidden. The topbar button-text
        // setting decides between a caption and an icon-only button.
        Menu help = toolbar.addMenu();
        help.setIcon( GUI5.iconUrl( "help.svg", false ));
        if( visual.getTopbarButtonText()) {
            help.setCaption( application.getCaption("System", "Help"));
        } else {
            help.setIconOnly( true );
        }
        help.addAction( createViewAction(
                        "HelpCurrent",
                        "Help",
                        "System",
                        "fff_help") );
        // HelpCustom is offered only when the CustomHelp system property exists, which is the
        // property showCustomHelp later reads.
        if( System.getProperty( "CustomHelp" ) != null ) {
            help.addAction( createViewAction(
                            "HelpCustom",
                            "Custom help",
                            "System",
                            "fff_help") );
        }
        return toolbar;
    }


    /**
     * Adds a view action to the given menu only when the MenuEntryKey named after the action
     * passes, so each portal entry can be hidden on its own. The caption argument is passed on as
     * the caption key.
     */
    private void addMenuAction(
            Menu menu,
            String action,
            String captionCategory,
            String caption,
            String icon ) {
        AccessControlList acl = application.getAcl();
        if( acl.enabledOrNull( new MenuEntryKey( action ), true )) {
            menu.addAction( createViewAction(
                    action,
                    caption,
                    captionCategory,
                    icon ));
        }
    }


    /**
     * Dispatches on the action name; the names match the entries built by createViewAction and the
     * client commands. Anything not matched goes to the superclass. Most branches log their
     * failures instead of rethrowing, so a failed action leaves the reply unchanged.
     */
    @Override
    public void performAction(
            Gui5Application application,
            String action,
            Gui5Ref ref,
            String fieldName,
            Map<String, Value> params,
            Reply reply) {
        if( "ChangePassword".equals( action )) {
            changePassword.perform( application );
        } else if( "OwnPortalConfig".equals( action )) {
            // The portal types here are queried in the UserPref datastore, limited to rows owned
            // by the current user.
            showPortalQuery( "Portals" );
        } else if( "OwnPortals".equals( action )) {
            showPortalQuery( "Portal" );
        } else if( "OwnPortlets".equals( action )) {
            showPortalQuery("Portlet");
        } else if( "ManageTemplates".equals(action)) {
            try {
                application.performAction( "java:com.cyteto.v20.gui.portal2.ManageTemplates" );
            } catch( Exception ex ) {
                application.log( ex );
            }
        } else if( "SelectTemplate".equals(action)) {
            try {
                application.performAction( "java:com.cyteto.v20.gui.portal2.SelectTemplate" );
            } catch( Exception ex ) {
                application.log( ex );
            }
        } else if( "InternalICalendar".equals(action)) {
            // Both calendar lists query the Clients datastore. A show failure is printed to the
            // standard error stream instead of the application log.
            Query query =
                    Query.create("InternalICalendar");
            query.setDatastore( "Clients" );
            try {
                application.show( query );
            } catch( ApplicationException ex ) {
                ex.printStackTrace();
            }
        } else if( "InternalICalendarCreate".equals(action)) {
            try {
                application.performAction("create:Clients.InternalICalendar");
            } catch ( Exception ex ) {
                application.log(ex);
            }
        } else if( "ExternalICalendar".equals(action)) {
            Query query =
                    Query.create("ExternalICalendar");
            query.setDatastore( "Clients" );
            try {
                application.show( query );
            } catch( ApplicationException ex ) {
                ex.printStackTrace();
            }
        } else if( "ExternalICalendarCreate".equals(action)) {
            try {
                application.performAction("create:Clients.ExternalICalendar");
            } catch (Exception ex) {
                application.log(ex);
            }
        } else if( "PersonalSettings".equals(action)) {
            try {
                // Loads the user's personal settings and shows them; any failure is shown to the
                // user.
                Document settings = PersonalSettings.load(application, true);
                application.show(settings);
            } catch (Exception ex) {
                application.show( ex );
            }
        } else if( "ShowAbout".equals( action )) {
            application.show( new Message( "About" ) );
        } else if( "HelpCurrent".equals( action )) {
            // Both help branches add a URL to the reply's hrefs instead of opening a view.
            showHelpForCurrent( application, reply );
        } else if( "HelpCustom".equals( action )) {
            showCustomHelp( application, reply );
        } else if( action.equals("addPortal") ) {
            // The property defaults to true, so the single-portal selection dialog is used unless
            // bsm.gui5.portal.enable_single_portal is set false.
            if (BsmProperties.getBoolean("bsm.gui5.portal.enable_single_portal", true)) {
                View dialog = new PortalSelectionDialog( application );
                application.showDialog( dialog );
            } else {
                PortalSelectionDialog.openMultiPortal( application );
            }
        } else if( action.equals("showBookmarks") ) {
            // The client's visible parameter is stored both in the field and in the user
            // preferences, so the choice outlives the session.
            Value visible = params.get( "visible" );
            setFieldValue( "ShowBookmarks", visible );
            application.getUserPreferences().set( "ShowBookmarks", visible );
        } else if( action.equals("bookmarksSaveAs") ) {
            BookmarksSaveAs dialog = new BookmarksSaveAs( application );
            application.showDialog(dialog);
        } else {
            super.performAction( application, action, ref, fieldName, params, reply );
        }
    }


    /**
     * Dialog to select a name and save the currently selected bookmarks.
     */
    private static final class BookmarksSaveAs extends View {

        /**
         * Kept as Gui5Application because the handlers need its bookmarks and current transaction,
         * not just the base application.
         */
        private final Gui5Application application;

        public BookmarksSaveAs( Gui5Application application ) {
            super( application );
            this.application = application;

            ViewBuilder vb = ViewBuilder.from( this );
            View dialog = vb.build(
                    vb.table(
                            vb.label( "Document", "Title" ),
                            vb.field( "Title", (byte)0)),
                    vb.table(
                            vb.button( "System", "Confirm" ).actionEvent( "confirm" ),
                            vb.button( "System", "Cancel" ).actionEvent( "cancel" )
                    )
            );
            dialog.setCaption( Loc.menu( "Save as" ) + " ..." );

            dialog.setActionListener( (ExtendedActionListener) event -> {
                String command = event.getActionCommand();
                if( command.equals( "confirm" ) ) {
                    String title = getDocument().stringValue( "Title" );
                    // Returns before close(), so the dialog stays open for the user to type a
                    // title.
                    if( title == null) {
                        application.bubble(
                                Phrase.pleaseEnter( Loc.name( "Title" ) ));
                        return;
                    }
                    if( PortalUtils.getTemplate( title, application ) != null) {
                        BSM.answer( application,
                            Phrase.overwrite(
                                    Loc.name( "IntroTemplate" ).append( title )),
                                answer -> {
                                    // YES deletes the existing template and then saves under the
                                    // same title. The template is fetched again inside the
                                    // callback because it may have changed while the question was
                                    // open.
                                    if( answer == BSM.Answer.YES ) {
                                        Document template =
                                                PortalUtils.getTemplate(
                                                    title, application );
                                        if( template != null) {
                                            PortalUtils.deletePortalConfig(
                                                    template, application, true );
                                        }
                                        saveCurrentBookmarks( title );
                                    }
                                    sendBookmarksSavedFinishedEvent();
                                },
                                BSM.Answer.YES, BSM.Answer.CANCEL );
                        // Returns so the rest of the handler does not run; the finished event is
                        // sent from the answer callback once the user answers.
                        return;
                    } else {
                        saveCurrentBookmarks( title );
                    }
                }
                // Reached after a new title is saved or after any command other than confirm, such
                // as cancel.
                close();
                sendBookmarksSavedFinishedEvent();
            });
        }

        /**
         * Saves the current top-bar bookmarks under the title and reports success. Any failure is
         * only logged with the title, so the user sees no success bubble.
         */
        private void saveCurrentBookmarks( String title ) {
            TopBarBookmarks bookmarks = application.getTopBarBookmarks();
            try {
                bookmarks.saveCurrentAs( title );
                application.bubble(
                        Severity.Info,
                        Phrase.wasSaved( "Template" ));
            } catch( Exception ex ) {
                application.log(
                        ex,
                        "Could not save portals: "
                                + title );
            }
        }

        /**
         * Sends the finished event on every close request, including logout, and never refuses to
         * close.
         */
        @Override
        public boolean requestClose( boolean isLogout ) {
            sendBookmarksSavedFinishedEvent();
            return true;
        }

        /**
         * The event is added to the current transaction, so the client receives it in the reply to
         * the request being handled.
         */
        private void sendBookmarksSavedFinishedEvent() {
            Event bookmarksSaveAs = new Event( "bookmarksSavedFinished" );
            application.getCurrentTransaction().getEvents().add(
                    bookmarksSaveAs );
        }

    }


    private void showPortalQuery( String type ) {
        Query query = Query.create( type );
        query.setDatastore( "UserPref" );
        Value user = application.getApplicationValues().get( "user" );
        query.add( "Owner", "=", user );
        // Application variables are set after the Owner condition has been added, and before the
        // query is shown.
        query.setApplicationVariables( application );
        try {
            application.show( query );
        } catch( ApplicationException ex ) {
            application.log(ex);
        }
    }


    /**
     * Builds the help URL from the document of whatever view is current, not from this view.
     */
    private void showHelpForCurrent(
            Gui5Application application,
            Reply reply) {
        String url = application.getHelpURL(
                application.getCurrentView().getDocument(), true );
        reply.getHrefs().add( url );
    }


    private void showCustomHelp(
            Gui5Application application, Reply reply) {
        // The property text is used as a URL when it parses as one; otherwise it is shown to the
        // user as a plain message. An unset property also lands in the message branch, since the
        // URL constructor rejects null.
        String customHelp = System.getProperty( "CustomHelp" );
        try {
            final URL url = new URL( customHelp );
            // Let GUI5 open the custom help URL
            reply.getHrefs().add( url.toString() );
        } catch( MalformedURLException e) {
            application.showMessage( customHelp );
        }
    }


    /**
     * Reads the preference only on the first call. A missing preference counts as false, and later
     * calls return the cached value.
     */
    private boolean getSkipHome() {
        if( skipHome == null) {
            Value skip =
                    UserPreferences.getInstance( application ).get(
                    "SkipHome" );
            skipHome = skip != null
                    && skip.booleanValue();
        }
        return skipHome;
    }


    /**
     * Keeps the cache and the stored preference in step, so later calls to getSkipHome see the new
     * value without reading preferences again.
     */
    private void setSkipHome(boolean skipHome) {
        this.skipHome = skipHome;
        UserPreferences.getInstance( application ).set(
                "SkipHome",
                    new Value( skipHome ));
    }


    /**
     * The field is set first. A SkipHome change is then written to the user preferences as well,
     * so it lasts beyond this view.
     */
    @Override
    public void setFieldValue( String name, Value value ) {
        super.setFieldValue( name, value );
        if( name.equals("SkipHome")) {
            setSkipHome( value.booleanValue() );
        }
    }

}
