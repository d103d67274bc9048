/*
 * Keeps, per application, an ordered list of portal collection documents shown as bookmarks in a
 * top bar, plus an index to the current one and an optional in-memory copy under edit. handle() is
 * the HTTP entry point: it reads a JSON body, dispatches on its "action" and writes a JSON reply,
 * and fetchBookmarks rebuilds the list through initialize() before serialising it. The list is
 * read under a StampedLock read lock and rebuilt under its write lock. The toggle, update and
 * rename paths rewrite the Portal0 to Portal39 fields and the title array of either the edit copy
 * or the current document, and save documents that are persistent. Static helpers queue switch and
 * refresh events on a Gui5Application transaction.
 */
package com.cyteto.v20.gui.gui5;

import com.cyteto.v20.access.BsmAccessLogic;
import com.cyteto.v20.access.Directories;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.Group;
import com.cyteto.v20.access.User;
import com.cyteto.v20.ajax.json.JSONArray;
import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.ajax.json.JSONObject;
import com.cyteto.v20.ajax.json.JSONParser;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.util.UnsupportedValueTypeException;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.gui5.action.ActionString;
import com.cyteto.v20.gui.gui5.protocol.Event;
import com.cyteto.v20.gui.gui5.protocol.Events;
import com.cyteto.v20.gui.gui5.views.Refs;
import com.cyteto.v20.gui.portal2.PortalSettings;
import com.cyteto.v20.gui.portal2.PortalUtils;
import com.cyteto.v20.gui.viewbuilder.ViewBuilder;
import com.cyteto.v20.intro.access.IntroAccessManager;
import com.cyteto.v20.json.JsonArray;
import com.cyteto.v20.json.JsonBuilder;
import com.cyteto.v20.json.JsonObject;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.userpref.UserPreferences;

import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.locks.StampedLock;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TopBarBookmarks {
  
    private final Application application;
    /**
     * Computed once in the constructor from the Default PortalsConfig document; when false,
     * initialize lists only the personal collection and fetchBookmarks always reports initial 0.
     */
    private final boolean isSelectEnabled;
    /**
     * The write lock is taken only by initialize() while it clears and refills the list; the other
     * methods that read the list take read locks.
     */
    private final StampedLock portalsLock = new StampedLock();
    /**
     * Ordered and free of entries with equal keys (see addPortalsGetIndex); after initialize,
     * index 0 holds the user's personal collection.
     */
    private final ArrayList<Document> portals = new ArrayList<>();
    
    /**
     * Number of PortalN slots in a portals document, so valid slot numbers are 0 to 39.
     */
    public static final int MAX_TEMPLATE_PORTALS = 40;
    /**
     * Preference holding the Id of the collection last chosen; written by changeBookmarks and by
     * togglePortal outside edit mode, read by initialize in LastSelected mode.
     */
    private static final String USER_PREF_INITIAL_KEY
            = "Workspace_TopBarBookmarks_InitialPortals";

    // this is set when some portals are "in edit"
    private Document edit;
    
    /**
     * Starts at -1; initialize does not reset it, so after a first call the "currentPortalsIndex <
     * 0" checks there are false and the earlier index is kept.
     */
    private int currentPortalsIndex = -1; // index in this.portals
    
    /**
     * Does nothing for a null document or a non-GUI5 application. Otherwise moves
     * currentPortalsIndex to the first list entry with the same Id, then queues a switchBookmarks
     * event; the event is queued even when no entry matches.
     */
    public static void switchSelectedPortals(
            Application application, Document portals) {
      
        if (portals == null) {
            return;
        }
        
        if (application instanceof Gui5Application) {
            Gui5Application gui5Application = (Gui5Application) application;
            
            // Search id in the currently loaded templates (if present)
            TopBarBookmarks topBarBookmarks = gui5Application.getTopBarBookmarks();
            if (topBarBookmarks != null) {
                // With a null Id the index stays as it was, but the event is still sent below.
                String id = portals.stringValue("Id");
                if (id != null) {
                    ArrayList<Document> topBarPortals = topBarBookmarks.portals;
                    for (int index = 0; index < topBarPortals.size(); index ++) {
                        Document portal = topBarPortals.get(index);
                        boolean matches
                                = portal != null && portal.stringValue("Id").equals(id);
                        if (matches) {
                            topBarBookmarks.currentPortalsIndex = index;
                            break;
                        }
                    }
                }
            }
            // Send switch event to desktop
            JsonBuilder jb = JsonBuilder.getInstance();
            // Event data is {"id": <Id value of the given document>}.
            Event event = new Event("switchBookmarks");
            event.setData(
                jb.object(
                    jb.entry("id", portals.getValue("Id"))
                )
            );
            Events events = gui5Application.getCurrentTransaction().getEvents();
            events.add(event);
        }
      
    }
    
    // Sends a refresh event if given application is GUI5
    public static boolean refreshTopBar(Application application) {
      
        // The return value tells the caller whether a refresh event was queued.
        if (application instanceof Gui5Application) {
            Gui5Application gui5Application = (Gui5Application) application;
            
            // Send refresh event to desktop
            Events events = gui5Application.getCurrentTransaction().getEvents();
            Event event = new Event("refreshTopBar");
            events.add(event);
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * When selection is disabled and a default template exists, the user's own portals config is
     * deleted here, so the next initialize finds none and installs the default template as the
     * personal collection.
     */
    public TopBarBookmarks(Application application) {
        this.application = application;
        this.isSelectEnabled = isSelectEnabled( application );
        boolean deletePersonalPortalsOnStartup = !isSelectEnabled;
        deletePersonalPortalsOnStartup = deletePersonalPortalsOnStartup
                && PortalUtils.getDefaultTemplate(application, false) != null;
        if (deletePersonalPortalsOnStartup) {
            // Delete users own portals config on startup if he must use the default
            // template
            Document portals = PortalUtils.getUserPortalConfig(application, false);
            if (portals != null) {
                PortalUtils.deletePortalConfig(portals, application, true);
            }
        }
    }
    
    /**
     * Reads IsSelectEnabled from the Clients/PortalsConfig/Default document; a null application or
     * a missing document gives false.
     */
    public static boolean isSelectEnabled(Application application) {
      
        if (application == null) {
            return false;
        }
      
        DocumentLink link = new DocumentLink("Clients", "PortalsConfig", new Value("Default"));
        Document portalsConfig = application.loadSilent(link);
        if (portalsConfig != null) {
            return portalsConfig.booleanValue("IsSelectEnabled");
        } else {
            return false;
        }
    }
    
    /**
     * Rebuilds the list in a fixed order: personal collection first, then, if selection is
     * enabled, the global collection, group templates and user templates. The InitialPortals mode
     * decides which entry becomes current, falling back to 0.
     */
    public void initialize() {
        
        long lock = portalsLock.writeLock();
        try {
            
            // Reset
            edit = null;
            portals.clear();

            // Initialize with the users own collection
            User user = application.getUser();

            // Used by admins
            DirectoryService directories = Directories.getInstance(application);
            // Only used to decide whether group collections are checked; a null result skips the
            // whole group loop.
            Document employee = directories.remapUser(user);

            // Start with user collection (every user has some)
            Document personal = PortalUtils.getUserPortalConfig(application, false);
            // A user without a personal config gets the default template installed and the config
            // is loaded again, so index 0 is expected to hold it.
            if (personal == null) {
                PortalUtils.installDefaultTemplate(application, true);
                personal = PortalUtils.getUserPortalConfig(application, true);
            }
            addPortalsGetIndex(personal); // add it to the collection

            if (isSelectEnabled) {

                // For now it's a single document
                DocumentLink link
                        = new DocumentLink("Clients", "PortalsConfig", new Value("Default"));
                Document portalsConfig = application.loadSilent(link);

                // If this setting is used
                InitialPortals initialPortals = InitialPortals.Personal;
                if (portalsConfig != null) {
                    String str = portalsConfig.stringValue("InitialPortals");
                    // Unknown or null text maps to Personal (see ofCollection).
                    initialPortals = InitialPortals.ofCollection(str);
                }

                // Try to load global collection
                if (portalsConfig != null) {
                    String globalCollection = portalsConfig.stringValue("GlobalPortals");
                    if (globalCollection != null) {
                        Document global
                                = PortalUtils.getTemplate(globalCollection, application);
                        // If the global template has the same keys as an entry already in the
                        // list, the existing index is returned, so it can still become current
                        // without being added twice.
                        int index = addPortalsGetIndex(global);
                        // Only the first match counts: an index already chosen is never
                        // overwritten here.
                        if (currentPortalsIndex < 0
                                && index >= 0
                                && initialPortals == InitialPortals.Global) {
                            currentPortalsIndex = index;
                        }
                    }
                }

                // Check out group and role collections
                if (employee != null) {

                    String clientId = user.getClientId();
                    int userId = user.getId();
                    Iterable<Group> groups
                            = BsmAccessLogic.getGroupsOfUser(clientId, userId, true);
                    for (Group group : groups) {

                        // The main template comes first, then the additional ones; null titles are
                        // skipped in the loop below.
                        ArrayList<String> templateTitles = new ArrayList<>();
                        templateTitles.add(group.getPortalTemplate());
                        templateTitles.addAll(group.getPortalTemplates());

                        for (String portalsTitle : templateTitles) {
                            if (portalsTitle == null) {
                                continue;
                            }

                            Document portals
                                = PortalUtils.getTemplate(portalsTitle, application);
                            if (portals != null) {

                                // Add to collection
                                int index = addPortalsGetIndex(portals);

                                // This is the initial portals
                                boolean setCurrentPortals
                                        = index >= 0    
                                        && initialPortals == InitialPortals.MainUserGroup
                                        && currentPortalsIndex < 0;                                
                                if (setCurrentPortals) {
                                    int groupId = group.getId();
                                    Integer defaultRoleId = user.getDefaultRole();
                                    // Boxing groupId makes this false when the user has no default
                                    // role (null).
                                    if (Objects.equals(groupId, defaultRoleId)) {
                                        currentPortalsIndex = index;
                                    }
                                }
                            }
                        }
                    }
                }

                // Add user collections to set (main and additional)
                String userCollection = user.getPortalTemplate();
                // A null template result is ignored by addPortalsGetIndex, so missing user
                // templates add nothing.
                Document portals = PortalUtils.getTemplate(userCollection, application);
                addPortalsGetIndex(portals);
                ValueList userCollections = user.getPortalTemplates();
                for (Value v : userCollections) {
                    String s = v.toString();
                    portals = PortalUtils.getTemplate(s, application);
                    addPortalsGetIndex(portals);
                }

                // If no initial set so far:
                // Try to find last selected portal entry
                if (initialPortals == InitialPortals.LastSelected) {
                    UserPreferences preferences = UserPreferences.getInstance(application);
                    Value lastSelectedPortals = preferences.get(USER_PREF_INITIAL_KEY);
                    for (int i = 0; i < this.portals.size(); i++) {
                        portals = this.portals.get( i );
                        if (currentPortalsIndex < 0
                                && isLastSelectedPortals(portals, lastSelectedPortals)) {
                            // Found
                            currentPortalsIndex = i;
                            break;
                        }
                    }
                }
            }

            // If not yet set...always show first item of list
            if (currentPortalsIndex < 0) {
                // Index 0 is the personal collection added first above.
                currentPortalsIndex = 0;
            }
        
        } finally {
            portalsLock.unlockWrite(lock);
        }      
    }
    
    // Adds portals document to this.portals
    // if not already added.
    // Returns the index of the added portals or the already added portals
    // if no addition was made
    private int addPortalsGetIndex(Document portals) {
        if (portals == null) {
            return -1;
        }
        // Linear scan using equalKeys, so documents are compared by key, not content. Example:
        // with [A, B] in the list, adding another instance of B returns 1 and the instance already
        // listed is kept.
        for (int i = 0; i < this.portals.size(); i++) {
            Document existing = this.portals.get(i);
            if (existing.equalKeys(portals)) {
                // Found: Leave here
                return i;
            }
        }
        // Not added yet: add now
        if (this.portals.add(portals)) {
            int index = this.portals.size() - 1;
            return index;
        } else {
            return -1;
        }
    }
    
    /**
     * Builds the reply for the fetchBookmarks action: flags isEditable, isSelectEnabled and
     * hidden, a "bookmarks" array with one object per list entry carrying its index, and
     * "initial", the index to select.
     */
    private String fetchBookmarks() {
        
        JsonBuilder jb = JsonBuilder.getInstance();
        
        JsonObject root = jb.object();
        
        IntroAccessManager accessManager = IntroAccessManager.getInstance(application);
        // Editing is allowed when the SaveAsTemplate action is permitted for the user.
        boolean isEditable = accessManager.getActionAllowed("SaveAsTemplate");
        root.put( "isEditable", jb.value(isEditable) );
        root.put( "isSelectEnabled", jb.value(isSelectEnabled) );
        
        UserPreferences preferences = application.getUserPreferences();
        Value showBookmarks = preferences.get( "ShowBookmarks" );
        // Stays false when the preference is missing or not boolean, so bookmarks show by default.
        boolean hidden = false;
        // type 3: boolean value
        if ( Value.notNull( showBookmarks ) && showBookmarks.getType() == 3 ) {
            hidden = !showBookmarks.booleanValue();
        }
        root.put( "hidden", jb.value(hidden) );
        
        JsonArray jsonBookmarks = jb.array();
        root.put( "bookmarks", jsonBookmarks );
        
        // Called before taking the read lock below because it takes and releases its own read
        // lock.
        Document current = getCurrentPortals();
        
        long lock = portalsLock.readLock();
        try {
        
            for (int i = 0; i < portals.size(); i++) {
                Document p = portals.get(i);
                JsonObject bookmark = jsonObjectFromPortals(p);
                bookmark.put( "index", jb.value( i ) );
                jsonBookmarks.add( bookmark );

                // Note selected
                if (current.equalKeys(p)) {
                    root.put( "initial", jb.value( i ) );
                }
            }
        
        } finally {
            portalsLock.unlockRead(lock);
        }
        
        // Example: with selection disabled and current at index 2, initial is still forced to 0.
        if (!root.containsKey("initial") || !isSelectEnabled) {
          root.put( "initial", jb.value( 0 ) );
        }
        
        return root.toString();
    }
    
    /**
     * True only when the preference value is set and its string equals the document's Id field.
     */
    private boolean isLastSelectedPortals(Document portals, Value lastSelected) {
        if (portals == null || Value.isNull(lastSelected)) {
            return false;
        }
        boolean result = false;
        String id = portals.stringValue("Id");
        String lastSelectedId = lastSelected.stringValue();
        if (Objects.equals(id, lastSelectedId)) {
            result = true;
        }
        return result;
    }
    
    /**
     * Serialises one document as {id, template, caption, portals:[{ref, icon, caption}]}. A null
     * document, or a failed reload, gives an empty object.
     */
    private JsonObject jsonObjectFromPortals(Document portals) {
        
        JsonBuilder jb = JsonBuilder.getInstance();
        
        JsonObject result = jb.object();
        if (portals == null) {
            return result;
        }
        
        try {
          // Needed? Should be already loaded...
          if (portals.isPersistent()) {
            portals.reload();
          }
        } catch (DatastoreException dex) {
          application.log(dex, "Could not reload portals document");
          return result;
        }
        
        result.put( "id", jb.value(portals.stringValue("Id")) );
        
        boolean isTemplate = portals.booleanValue("IsTemplate");
        result.put( "template", jb.value(isTemplate) );
        String title = portals.stringValue("Title");
        // An untitled non-template document is the user's own collection and gets the localized
        // "Personal" caption.
        if (title == null && !isTemplate) {
          // User defined portals
          title = Loc.system("Personal").toString( application );
        }
        result.put("caption", jb.value(title));

        JsonArray data = jb.array();

        // Per-slot custom captions; titles[pi] lines up with field "Portal" + pi.
        String[] titles = PortalUtils.getTitles(portals);

        // Empty slots are skipped, so the output array keeps slot order without gaps: slots 0 and
        // 3 filled give a two-element array.
        for (int pi = 0; pi < MAX_TEMPLATE_PORTALS; pi++) {
            String pname = "Portal" + pi;
            
            try {
                String ref = portals.stringValue(pname);
                if (ref != null) {
                    ActionString as = ActionString.parse(ref);
                    String iconId = Refs.getIconForAction(as, application);
                    String icon;
                    // Refs without a known icon get the "ids" icon.
                    if (iconId == null) {
                        icon = GUI5.iconUrl("ids", true);
                    } else {
                        icon = GUI5.iconUrl(iconId, false);
                    }
                    String caption = Refs.getCaption(as, application, false); // default
                    // A custom title replaces the default caption; a title equal to the default is
                    // cleared only in this local array, which is not written back here.
                    if (titles[pi] != null && !titles[pi].isEmpty()) {
                        if (titles[pi].equals(caption)) {
                            titles[pi] = null; // not needed as an overwritten title
                        } else {
                            caption = titles[pi];
                        }
                    }

                    Gui5Ref gui5Ref = as.getRef();

                    // Special handling for auto instancing of user context
                    if (isTemplate) {
                      PortalSettings settings
                              = application.getComponentOfType(PortalSettings.class);
                      if (settings.hasUserContext(gui5Ref)) {
                        DirectoryService directories = Directories.getInstance(application);
                        User user = application.getUser();
                        Document employee = directories.remapUser(user); // handle admin
                        if (employee != null) {
                          Gui5Ref ref2 = gui5Ref.withoutInstance();
                          gui5Ref = ref2.newInstance(employee.createDocumentLink());
                        }
                      }
                    }

                    JsonObject portal
                            = jb.object(
                                    jb.entry("ref", gui5Ref.toString()),
                                    jb.entry("icon", icon),
                                    jb.entry("caption", caption)
                            );

                    data.add(portal);
                }
            } catch (JSONException | UnsupportedValueTypeException ex) {
                application.log(ex);
            }
            
        }
        
        result.put("portals", data);
        
        return result;
    }
    
    /**
     * Reads the whole request body as text with the platform default charset and dispatches on
     * "action", defaulting to fetchBookmarks. Actions without a result reply "{}". An unknown
     * action returns without writing a body. Other exceptions are logged and the current reply is
     * still written.
     */
    public void handle(HttpServletRequest request, HttpServletResponse response) {
      
        if (request == null || response == null) {
            return;
        }
        
        String input = "{}";
        // If reading fails, input stays "{}", which parses to an object without an action and is
        // handled as fetchBookmarks.
        try ( Reader reader = new BufferedReader( new InputStreamReader(request.getInputStream() ) ) ) {
            StringBuilder sb = new StringBuilder();
            final int BUFFER_SIZE = 1024;
            char[] buf = new char[BUFFER_SIZE];
            int nRead;
            // Reader.read returns -1 at end of stream, which ends the loop.
            while ( (nRead = reader.read(buf)) > 0 ) {
                sb.append(buf, 0, nRead);
            }
            input = sb.toString();
        } catch (IOException ex) {
            application.log(ex, "An error occurred while reading JSON input stream.");
        }

        String reply = "{}";
        try {
            JSONObject request2 = JSONParser.parse(input);

            String action = "fetchBookmarks";
            if (request2.has("action")) {
                action = request2.getString("action");
            }
            
            if ("fetchBookmarks".equals(action)) {
                // Each fetch rebuilds the list first, so the reply reflects current configs and
                // templates.
                initialize();
                reply = fetchBookmarks();
            } else if ("updateBookmarks".equals(action)) {
                updateBookmarks(request2);
                // No reply necessary
            } else if ("changeBookmarks".equals(action)) {
              
                // An entry from the portals menu is changed (the portals visible in the top bar left)
                // No reply necessary

                String id = request2.getString("bookmarks");
                
                UserPreferences preferences = application.getUserPreferences();
                preferences.set( USER_PREF_INITIAL_KEY, new Value(id) );

                // Internally set the current portal configuration
                DocumentLink link
                        = new DocumentLink(
                                "UserPref", // same collection format
                                "Portals",
                                new Value(id));
                // Lookup the index of the id-link
                long lock = portalsLock.readLock();
                try {
                    for (int i = 0; i < portals.size(); i++) {
                        Document portals2 = portals.get(i);
                        if (portals2.createDocumentLink().equals(link)) {
                            currentPortalsIndex = i;
                            break;
                        }
                    }
                } finally {
                    portalsLock.unlockRead(lock);
                }
                // Normally no reply
                
            } else if ("showBookmarks".equals(action)) {
              
                // A request without "visible" leaves the preference unchanged.
                if (request2.has("visible")) {
                    boolean visible = request2.getBoolean("visible");
                    UserPreferences preferences = application.getUserPreferences();
                    preferences.set( "ShowBookmarks", new Value( visible ) );
                }
              
            } else if ("togglePortal".equals(action)) {

                reply = togglePortal(request2);

            } else if ("editMode".equals(action)) {
                
                // Enabling copies the UserPref/Portals/<id> document, or the current collection
                // when no id is given or nothing loads. Disabling drops the copy without saving
                // it.
                if (request2.has("enabled") && request2.getBoolean("enabled")) {
                    
                    Document portals = null;
                    if (request2.has("id")) {
                        String id = request2.getString("id");

                        DocumentLink link
                                = new DocumentLink(
                                        "UserPref", // same as the user customizable collections
                                        "Portals",
                                        new Value(id));

                        portals = application.loadSilent(link);
                    }
                    if (portals == null) {
                        // Use current collection
                        portals = getCurrentPortals();
                    }
                    
                    // Copy it for safety and facilitate rollback
                    this.edit = new Document(portals);
                    
                } else {
                    this.edit = null;
                }
                
            } else if ("fetchEditBookmarks".equals(action)) {
                // Outside edit mode edit is null, so the reply is "{}".
                reply = jsonObjectFromPortals(edit).toString();
            } else {
                // Unknown action
                return;
            }

            // Set only when dispatch finishes without exception; on failure the body is written
            // without these headers.
            response.setContentType("application/json");
            response.setCharacterEncoding("UTF-8");
        } catch (Exception ex) {
            application.log(ex, "An error occurred while handling top bar bookmarks request.");
        }
        
        // A failure here is logged and rethrown as a RuntimeException, since no reply can be sent.
        try ( OutputStream os = response.getOutputStream() ) {
            os.write( reply.getBytes( StandardCharsets.UTF_8 ) );
        } catch (IOException ex) {
            String msg = "Could not open response output stream.";
            application.log(ex, msg);
            throw new RuntimeException(msg, ex);
        }
    }
    
    /**
     * Returns the live list entry at currentPortalsIndex, not a copy. If the list is empty or the
     * index is -1, get throws IndexOutOfBoundsException, so initialize must have run first. Reload
     * failures are logged and the document is returned as it was.
     */
    public Document getCurrentPortals() {
        Document portals;
        long lock = portalsLock.readLock();
        try {
            portals = this.portals.get(currentPortalsIndex);
        } finally {
            portalsLock.unlockRead(lock);
        }
        try {
            // Needed? Should be already loaded...
            if (portals.isPersistent()) {
                portals.reload();
            }
        } catch (Exception ex) {
            application.log(ex, "Could not reload Portals document.");
        }
        return portals;
    }

    // Adds or removes a portal from the current portal caches
    public void togglePortal(Gui5Ref gui5Ref) {
        if (gui5Ref == null) {
            return;
        }

        // Only the entity part of the ref is used as the slot value.
        String ref = gui5Ref.getEntity();

        // Find current workspace portal (which can be the user or global
        // or role based portal)
        if (edit != null) {
            // In edit mode the change stays in the copy and is not saved until a later save
            // action.
            togglePortal(edit, ref);
        } else {
            Document portals = getCurrentPortals();
            if (portals != null) {
                togglePortal(portals, ref);
                portals.saveCaught(true, false);
            }
        }
    }
    
    private void updateBookmarks(JSONObject request) throws JSONException {

        // Needed for lookups
        String id = request.getString( "id" );
        
        // Defines from where to take the portals data
        Document portals;
        if ("edit".equals(id)) {
            // Use portals document in edit
            portals = edit;
        } else {
            // Load existing document from the database
          DocumentLink link
                  = new DocumentLink(
                          "UserPref", // same as the user customizable collections
                          "Portals",
                          new Value(id));

          portals = application.loadSilent(link);
        }
        
        if (portals == null) {
            return;
        }
        
        // Collect portal list from request
        JSONArray portalsJSONArray = request.getJSONArray( "portals" );
        // Entries may be plain ref strings or objects with "ref" and optional "caption"; other
        // entry types leave both slots null.
        String[] refs = new String[portalsJSONArray.length()];
        String[] titles = new String[MAX_TEMPLATE_PORTALS];
        for (int i = 0; i < portalsJSONArray.length(); i++) {
            Object entry = portalsJSONArray.get(i);
            if (entry instanceof String) {
                refs[i] = (String) entry;
            } else if (entry instanceof JSONObject) {
                JSONObject object = ((JSONObject) entry);
                if (object.has("ref")) {
                    refs[i] = object.getString("ref");
                }
                if (object.has("caption")) {
                    titles[i] = object.getString("caption");
                }
            }
        }
        
        // Set in document
        for (int i = 0; i < MAX_TEMPLATE_PORTALS; i++) {
            String field = "Portal" + i;
            // Each slot starts as a null value, so slots beyond the request's entries are cleared:
            // a request with 3 entries leaves Portal3 to Portal39 null.
            Value value = new Value( (byte) 0 ); // null
            if (i < refs.length) {
                String ref = refs[i];
                // Workaround for wrong ref format (miscalculated wrong ref somewhere else)
                if (ref != null && !ref.startsWith("/") ) {
                    ref ="/" + ref;
                    value = new Value( ref );
                    try {
                        ActionString as = ActionString.parse( ref );
                        String defaultTitle = Refs.getCaption(as, application, false);
                        if (defaultTitle != null && defaultTitle.equals(titles[i])) {
                          // Does not provide information
                          titles[i] = null;
                        }
                    } catch (Exception e) {
                        application.log(e, "Could not parse portal ref.");
                    }
                }
            }
            // All 40 slots are written on every update.
            portals.set(field, value);
        }
        
        // Update titles
        PortalUtils.setTitles(portals, titles);
      
        // Documents that are not persistent are changed in memory only.
        if (portals.isPersistent()) {
            portals.saveCaught(true, false);
        }
        
    }

    /**
     *
     * @param request2 the toggle request containing the portal ref
     * @return json answer representing the current portals document
     */
    private String togglePortal(JSONObject request2) throws JSONException {
 
        if (request2 == null) {
            return "{}";
        }

        // A portal is added to or removed from the portals in edit
        // or the user workspace portals

        String ref = request2.getString("ref");
        if (ref == null) {
            // Invalid request
            return "{}";
        }

        // Outside edit mode the toggle always targets list index 0, the personal collection, makes
        // it current and records its Id as last selected.
        Document portalsDocument;
        if (edit != null) {
            portalsDocument = edit;
        } else {
            long lock = portalsLock.readLock();
            try {
                portalsDocument = this.portals.get(0); // always user defined collection first item
            } finally {
                portalsLock.unlockRead(lock);
            }
            currentPortalsIndex = 0;
            try {
                // Reload errors are ignored so that a document not yet stored can still be
                // toggled.
                portalsDocument.reload();
            } catch (Exception ex) {
              // Ignore, if not yet persisted.
            }              

            // Note selected
            String id = portalsDocument.stringValue("Id");
            UserPreferences preferences = application.getUserPreferences();
            preferences.set( USER_PREF_INITIAL_KEY, new Value(id) );
        }

        // Toggle the portal entries in the workspace collection
        togglePortal(portalsDocument, ref);

        if (portalsDocument.isPersistent()) {
            portalsDocument.saveCaught(true, false);
        }

        // The reply describes the toggled document so the client can redraw it.
        return jsonObjectFromPortals(portalsDocument).toString();
    }
    
    /**
     * Removes ref if any slot holds it, otherwise appends it after the last filled slot, and
     * compacts the remaining refs and their titles downward. Example: slots [/a, /b, /c] with ref
     * /b become [/a, /c]; with ref /d they become [/a, /b, /c, /d].
     */
    private void togglePortal(Document portals, String ref) {

        if (portals == null || ref == null || ref.isEmpty()) {
            return;
        }
            
        // Workaround for wrong ref format (miscalculated wrong ref somewhere else)
        if (!ref.startsWith("/") ) {
            ref ="/" + ref;
        }
                
        // Check if portal exists in current portal set
        String[] titles = PortalUtils.getTitles(portals);
        boolean add = true;
        int iPortal = 0;
        for (int i = 0; i < MAX_TEMPLATE_PORTALS; i++) {
            Value value = portals.get("Portal" + i);
            if (Value.notNull(value)) {
                String str = value.toString();
                String title = titles[i];
                // Remove temporarily from list
                portals.set("Portal" + i, new Value((byte) 0));
                titles[i] = null;
                if (str.equals(ref)) {
                    add = false; // Don't re-add element
                } else {
                    portals.set("Portal" + iPortal, str);
                    titles[iPortal] = title;
                    iPortal++; // Next position
                }
            }
        }
        // add is still true only when no slot matched, so a new ref lands at the first free
        // position after compaction.
        if (add) {
            portals.set("Portal" + iPortal, new Value( ref ));
        }
        
        // Update title list
        PortalUtils.setTitles(portals, titles);
    }

    
    /**
     * In edit mode saves the copy as a template and leaves edit mode; otherwise reloads the
     * current document from the database and saves that. Datastore and application errors
     * propagate to the caller.
     */
    public void saveCurrentAs(String title) throws ApplicationException, DatastoreException {
      
        if (edit != null) {
            
            PortalUtils.saveTemplate(edit, title, application);

            // No longer required
            edit = null;
            
        } else {
          
            Document portals = getCurrentPortals();
            if (portals == null) {
                throw new ApplicationException("Could not load currently selected portals document");
            }

            // Ensure that it is fresh from the database
            portals.reload();

            // Save the current portals document as template
            PortalUtils.saveTemplate(portals, title, application);
            
        }
    }

    /**
     * Maps the InitialPortals text of the PortalsConfig document to the rule initialize uses to
     * pick the current collection.
     */
    private enum InitialPortals {
      LastSelected("Last selected collection"),
      Global("Global collection"),
      Personal("Personal collection"),
      MainUserGroup("Main user group collection");

      final String element; // portals element of the init portals config document
      InitialPortals(String element) {
        this.element = element;
      }

      /**
       * Exact, case-sensitive match on the element text; null or unknown text gives Personal.
       * Example: "Global collection" gives Global, "global" gives Personal.
       */
      static InitialPortals ofCollection(String element) {
        if (element == null) {
          return Personal;
        } else {
          InitialPortals result = Personal;
          for (InitialPortals p : InitialPortals.values()) {
            if (p.element.equals(element)) {
              result = p;
              break;
            }
          }
          return result;
        }
      }
    }

    public boolean isEditMode() {
        return edit != null;
    }
        
    /**
     * Opens a dialog with a Title field and Confirm, Clear and Cancel buttons. The target document
     * (the edit copy or the current one) is fixed when the dialog opens. The listener sets or
     * clears the title of the first slot whose ref equals "/" + entity, saves persistent documents
     * and reshows the current view.
     */
    public void renamePortal(Value entity, Value caption) {
      
        ViewBuilder vb = ViewBuilder.from(application);
        View dialog = vb.build(
            vb.table(
                vb.label(Loc.name("Title")),
                vb.field("Title")
            ),
            vb.table(
                vb.button(
                        Loc.system("Confirm")
                ).actionEvent("confirm"),
                vb.button(
                        Loc.system("Clear")
                ).actionEvent("clear"),
                vb.cancelButton()
            )
        );
        dialog.setCaption(Loc.system("Rename Portal"));
        
        final Document portals;
        if (isEditMode()) {
            portals = this.edit;
        } else {
            portals = getCurrentPortals();
        }
        final Document dialogDocument = dialog.getDocument();

        dialog.setActionListener((ExtendedActionListener) (ActionEvent event) -> {

            // With no target document the listener does nothing.
            if (portals == null) {
                return;
            }

            String action = event.getActionCommand();

            // Get title array and overwrite
            String[] titles = PortalUtils.getTitles(portals);
            for (int i = 0; i < MAX_TEMPLATE_PORTALS; i++) {
                String field = "Portal" + i;
                String ref1 = portals.stringValue(field);
                // Slot values carry a leading slash, so the entity is prefixed before comparing.
                String ref2 = "/" + entity.toString();
                if (ref2.equals(ref1)) {
                    // Match
                    final String title;
                    // Any command other than confirm clears the title.
                    if ("confirm".equals(action)) {
                        title = dialogDocument.stringValue("Title");
                    } else {
                        if ("clear".equals(action)) {
                            // Remove the title/caption
                            title = null;
                        } else {
                            // Should not happen
                            title = null;
                        }
                    }
                    titles[i] = title;
                    break;
                }
            }
            // Written even when no slot matched, in which case the titles are unchanged.
            PortalUtils.setTitles(portals, titles);
            
            if (portals.isPersistent()) {
                portals.saveCaught(true, false);
            }

            // Apply sending new bars in the transaction
            View view = application.getCurrentView();
            application.close(view);
            application.show(view);
        });
        
        // A null caption opens the dialog with an empty title.
        String preset = "";
        if (Value.notNull(caption)) {
            preset = caption.toString();
        }
        dialogDocument.setValue("Title", preset);

        // Show the dialog
        application.showDialog(dialog);
    }
    
}
