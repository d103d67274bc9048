/*
 * Holds the state of one web GUI application instance and turns requests to show, reload,
 * redisplay or close views into entries of a Reply that goes back to the client. Views are looked
 * up or created from Gui5Ref values and kept in a CommitBuffer keyed by ref. They are written into
 * the current reply as structures, values, selections, actions, dialogs and bubbles. Ajax calls
 * bracket their work with startAjaxTransaction and endAjaxTransaction, which share one Reply among
 * overlapping calls and count them. List and search results all go into one shared overview view,
 * and redisplay re-sends editability, options, colours and dirty flags after a document changes.
 */
package com.cyteto.v20.gui.gui5;

import com.cyteto.bsm.api.document.DocumentType;
import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.bsm.api.document.ValueType;
import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.Directories;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.password.gui.PasswordView;
import com.cyteto.v20.action.Action;
import com.cyteto.v20.ajax.ActionReply;
import com.cyteto.v20.ajax.Severity;
import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.EmergencyFlags;
import com.cyteto.v20.application.GuiLevel;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.document.ValidationContext;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.impl.DocumentBasedField;
import com.cyteto.v20.document.util.DocumentUtils;
import com.cyteto.v20.flyer.FieldFlyerUtils;
import com.cyteto.v20.flyer2.base.FlyerUtils;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.ViewEvent;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.gui.cgi.list.ConditionalRowActions;
import com.cyteto.v20.gui.dialog.DisplayDuration;
import com.cyteto.v20.gui.dialog.Message;
import com.cyteto.v20.gui.gui5.action.ActionString;
import com.cyteto.v20.gui.gui5.buffer.CommitBuffer;
import com.cyteto.v20.gui.gui5.buffer.CommitBufferEntry;
import com.cyteto.v20.gui.gui5.dock.Dock;
import com.cyteto.v20.gui.gui5.intro.IntroView;
import com.cyteto.v20.gui.gui5.json.JSONMaker;
import com.cyteto.v20.gui.gui5.protocol.Bubble;
import com.cyteto.v20.gui.gui5.protocol.Column;
import com.cyteto.v20.gui.gui5.protocol.Dialog;
import com.cyteto.v20.gui.gui5.protocol.Gui5ViewJson;
import com.cyteto.v20.gui.gui5.protocol.Options;
import com.cyteto.v20.gui.gui5.protocol.Problem;
import com.cyteto.v20.gui.gui5.protocol.Reply;
import com.cyteto.v20.gui.gui5.protocol.Structure;
import com.cyteto.v20.gui.gui5.protocol.Structures;
import com.cyteto.v20.gui.gui5.protocol.Values;
import com.cyteto.v20.gui.gui5.start.StartView;
import com.cyteto.v20.gui.gui5.teamcalendar.TeamCalendar;
import com.cyteto.v20.gui.gui5.teamcalendar.TeamCalendarBackend;
import com.cyteto.v20.gui.gui5.views.AssistantView;
import com.cyteto.v20.gui.gui5.views.ContextView;
import com.cyteto.v20.gui.gui5.views.GenericView;
import com.cyteto.v20.gui.gui5.views.GlobalDataView;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;
import com.cyteto.v20.gui.gui5.views.Gui5ValidationContext;
import com.cyteto.v20.gui.gui5.views.HomeView;
import com.cyteto.v20.gui.gui5.views.MobileContext;
import com.cyteto.v20.gui.gui5.views.NewDocumentLink;
import com.cyteto.v20.gui.gui5.views.OverviewView;
import com.cyteto.v20.gui.gui5.views.Refs;
import com.cyteto.v20.gui.gui5.views.SearchView;
import com.cyteto.v20.gui.gui5.views.SimpleDocumentView;
import com.cyteto.v20.gui.portal2.PortalSettings;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.search.SearchResult;
import com.cyteto.v20.totp.TotpSetup;
import com.cyteto.v20.util.HtmlUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.http.HttpServletRequest;

/**
 * Extends WebBasedApplication at GUI level five. Views are not held in lists here but looked up in
 * the commit buffer by ref, and most output is written into the shared Reply rather than returned.
 */
public class Gui5Application extends WebBasedApplication {

    
    /**
     * Created on the first getAssistant call and reused afterwards.
     */
    private AssistantView assistant;
    /**
     * Owns every view this application knows about, keyed by Gui5Ref; it is created in the
     * constructor because it needs this application instance.
     */
    private CommitBuffer commitBuffer;
    
    /**
     * Cache of team calendars by instance id; a key mapped to null records that no calendar could
     * be built, so the backend is not asked again for that id.
     */
    private Map<String,TeamCalendar> teamCalendars = new HashMap<>();
    
    /**
     * An ajax transaction captures all actions that are going to be send back
     * to the client in a single ajax call. There is only a single ajax transaction
     * at a time. In case of several concurrent ajax calls, transaction is shared
     * between all concurrent calls until the last of these calls ends. Then
     * a new transaction is created.
     */
    private Reply gui5Transaction;
        
    /**
     * The transaction and commit buffer are set before start() runs, so anything start() shows has
     * a Reply and a buffer to write into. Because startAjaxTransaction only adopts the caller's
     * reply when the field is null, the first ajax call joins the Reply created here.
     */
    public Gui5Application (HttpServletRequest request) {

        
        super (GuiLevel.FIVE, request);


        this.gui5Transaction = new Reply();
        
        this.commitBuffer = new CommitBuffer (this);

        
        detectBrowser (request);
        
     
        start();
        
        
    }
    

    /**
     * Returns null; document access in this class goes through views held in the commit buffer.
     */
    @Override
    public Document getCurrentDocument() {
        return null;
    }
    

    /**
     * Returns null, like getCurrentDocument.
     */
    @Override
    public List <Document> getOpenDocuments() {
        return null;
    }
    

    /**
     * Builds a fresh list on each call by casting every buffered Gui5EnabledView to View; a
     * buffered object that is not a View would raise a ClassCastException.
     */
    @Override
    public List<View> getViews() {
        List<View> views = new ArrayList<>();
        for (Gui5EnabledView view : commitBuffer.getViews()) {
            views.add ((View) view);
        }
        return views;
    }


    @Override
    public void showNavigator(Document document) {
        
    }
    

    /**
     * Appends the view to the end by default.
     */
    @Override
    public void showView (View view, boolean force) {
        showView (view, force, true);
    }
    
    
    /**
     * List views over a CollectionDocument go to the shared overview instead of being shown as a
     * detail. Other views first switch the column layout: mobile uses ZeroFour, and desktop widens
     * the current mode so the detail is visible. They then get a ref if they lack one and are
     * passed to show with the addToEnd flag. Any exception becomes a Problem on the current
     * transaction rather than being thrown.
     */
    public void showView (View view, boolean force, boolean addToEnd) {
        
        if (view.getShowAsList() && view.getDocument() instanceof CollectionDocument) {
            showListDocument (gui5Transaction, (CollectionDocument)view.getDocument(), null);
        } else {
            
            if (isMobile()) {
                GUI5.setColumnSizeMode (this, ColumnSizeMode.ZeroFour);
            } else {
                GUI5.setColumnSizeMode (this, GUI5.getColumnSizeMode (this).ensureDetailVisible());
            }

            Gui5Ref ref = view.getRef();

            
            // A missing ref is derived in order of preference: the document link string, then the
            // view name, then the class's simple name, each used only if J.isNull does not reject
            // it. The ref is stored on the view so later calls reuse the same one.
            if (J.isNull (ref)){
                String refString = view.getDocument().createDocumentLink().toString();
                
                if (J.isNull (refString)) {
                    refString = view.getName();
                } 
                
                if (J.isNull (refString)) {
                    refString = view.getClass().getSimpleName();
                }
                
                ref = new Gui5Ref (refString);
                view.setRef (ref);
            }
            
            try {
                Reply.ShowOptions context = new Reply.ShowOptions();
                context.addToEnd = addToEnd;
                show ((Gui5EnabledView)view, gui5Transaction, context);
            } catch (Exception ex) {
                gui5Transaction.addProblem (new Problem (ex, this));
            }
            
        }
        
    }
    
    
    
    /**
     * Synchronized so that reads see the reply set by startAjaxTransaction and cleared by
     * endAjaxTransaction on other request threads. It returns null between transactions once the
     * last concurrent call has ended.
     */
    private synchronized Reply getGui5Transaction() {
        return gui5Transaction;
    }
    
    
    public Reply getCurrentTransaction() {
        return getGui5Transaction();
    }
    
    /**
     * Created lazily by getDock and registered in the commit buffer at that moment.
     */
    private Dock dock;
    

    /**
     * On first use the dock is also put into the commit buffer, so it is stored there like the
     * views.
     */
    public Dock getDock() {
        if (dock == null) {
            dock = new Dock (this);
            getCommitBuffer().put (dock);
        }
        return dock;
    }

    
    /**
     * The AtomicReference allows lazy creation without taking the object lock.
     */
    private final AtomicReference<TopBarBookmarks> bookmarks = new AtomicReference<>();

    
    /**
     * If two threads race, both may construct and initialize an instance, but compareAndSet lets
     * only the first be stored. The loser discards its own instance and returns the stored one, so
     * all callers share one instance.
     */
    public TopBarBookmarks getTopBarBookmarks() {
        TopBarBookmarks instance = bookmarks.get();
        if (instance == null) {
            instance = new TopBarBookmarks(this);
            instance.initialize();
            if (!bookmarks.compareAndSet(null, instance)) {
                instance = bookmarks.get();
            }
        }
        return instance;
    }


    /**
     * Chooses the view to open first. Mobile clients get the start view. On desktop the intro view
     * wins when the visual config uses a home page and the SkipHome preference exists and is
     * false. Otherwise the portals are scanned as Portal0, Portal1 and so on, and the first one
     * with a non-empty ref whose view can be created is returned. The start view is the fallback
     * when portals are disabled, the portals document is missing, Portal0 is null, or no portal
     * works.
     */
    public Gui5Ref getInitialView() {

        if (isMobile()) {
            return StartView.REF;
        }

        Document portals = getTopBarBookmarks().getCurrentPortals();

        VisualConfig visual = VisualConfig.getInstance(this);
        if (visual != null && visual.getUseHome()) {

            // A missing preference does not open the intro view; only an explicit false does.
            Value skipHome = getUserPreferences().get("SkipHome");

            if (skipHome != null && !skipHome.booleanValue()) {
                return IntroView.REF;
            }
        }

        if (!EmergencyFlags.usePortals || portals == null || portals.isNull ("Portal0")) {
            return StartView.REF;
        }


        int index = 0;
        Gui5Ref gui5Ref = null;

        // The loop stops at the first missing PortalN field or at the first portal that yields a
        // ref. An empty ref or a failed view creation leaves gui5Ref null and moves on to the next
        // index.
        do {

            String field = "Portal" + (index ++);
                    
            if (!portals.has (field)) {
                break;
            }

            String ref = portals.stringValue (field);

            if (ref != null && !ref.isEmpty()) {
            
                // A leading slash is dropped only when something follows it: "/Calendar" becomes
                // "Calendar", while "/" stays as it is.
                if (ref.startsWith ("/") && ref.length() > 1) {
                    ref = ref.substring (1);
                }

                gui5Ref = new Gui5Ref (ref);

                // Portals with a user context are opened for the current employee
                PortalSettings portalSettings = getComponentOfType (PortalSettings.class);
                if (portalSettings.hasUserContext (gui5Ref)) {
                    DirectoryService directories = Directories.getInstance (this);
                    // The user is remapped through the directory service to an employee document,
                    // whose link becomes the owner of the new ref instance.
                    Document employee = directories.remapUser (getUser());
                    DocumentLink owner = employee.createDocumentLink();
                    gui5Ref = gui5Ref.newInstance (owner);
                }

                // Creating the view here only tests that the ref can be opened; the created view
                // is not kept, and any exception makes the loop try the next portal.
                try {
                    Refs.createView (this, gui5Ref, null);
                } catch (Exception ex) {
                    gui5Ref = null;
                }
            }

        } while (gui5Ref == null);

        if (gui5Ref == null) {
            gui5Ref = StartView.REF;
        }

        return gui5Ref;
    }


    /**
     * Delegates to the superclass show and does not write into a Reply itself.
     */
    public void show (Gui5EnabledView view) {

        super.show ((View)view);

    }
    
    /**
     * Shows the view with default show options.
     */
    public void show (Gui5EnabledView view, Reply reply) 
        throws JSONException, ApplicationException {
        
        show (view, reply, null);
        
    }
    
    
    /**
     * Writes a view into the given reply and registers it, doing nothing when allowShowRequest
     * refuses the ref. Timeline views touch the dock, with a caption only for UID refs. Unless the
     * view suppresses showing, BeforeShow fires, the reply shows the view with the options, and
     * its validity is sent when present. After that the view is linked under the global data view,
     * its structure, actions and selections go into the reply, and it is put into the commit
     * buffer. The current ref changes only when the view was actually shown.
     */
    public void show (Gui5EnabledView view, Reply reply, Reply.ShowOptions context) 
        throws JSONException, ApplicationException {

        if (!allowShowRequest (view.getRef())) {
            return;
        }

        Gui5Ref ref = view.getRef();

        if (view.showInTimeline()) {
            ActionString action = ActionString.open (ref);
            String caption = null;
            if (ref.isUIDRef()) {
                caption = view.getCaption (true);
            }
            getDock().touch (action, caption);
        }

        boolean doShow = !view.doNotShow();

        if (doShow) {

            // An exception from a BeforeShow handler is reported to the user and does not stop the
            // view from being shown.
            try {
                view.getApplication().fireViewEvent (ViewEvent.BeforeShow, (View)view);
            } catch (Exception ex) {
                view.getApplication().show (ex);
            }

            if (context == null) {
                context = new Reply.ShowOptions();
            }

            reply.show (view, context);


            DocumentValidity validity = view.getValidity();

            if (validity != null) {
                Gui5Servlet.replyWithValidity (this, ref, validity, reply);
            }

        }

        commitBuffer.addChild (GlobalDataView.REF, view);

        reply.getStructure (view);

        view.createActions (this, ref, reply);

        updateSelections (view);

        // The view is put into the buffer before setCurrentRef runs, because the AfterShow
        // handling there looks the current view up in the buffer by ref.
        commitBuffer.put (view);
        
        if (doShow) {
            setCurrentRef (ref);
        }

    }
    
    
    /**
     * Blocks navigation away from the password and TOTP setup screens while they are still
     * required. While PasswordView is current, only PasswordView is allowed as long as the
     * password is flagged as no longer valid. While TotpSetup is current, only TotpSetup is
     * allowed as long as setup is forced for the user. In every other state all refs are allowed.
     */
    public boolean allowShowRequest (Gui5Ref ref) {

        Gui5Ref current = getCurrentRef();

        if (PasswordView.REF.equals (current)) {
            return PasswordView.REF.equals (ref) || !getLoginStatus().getPasswordNoLongerValid();
        }

        if (TotpSetup.REF.equals (current)) {
            return TotpSetup.REF.equals (ref) || !TotpSetup.isForceSetup (getUser());
        }

        return true;

    }
    

    /**
     * The argument is used only on the first call, when the view is created; later calls return
     * the cached view whichever application is passed.
     */
    public AssistantView getAssistant (Gui5Application application) {
        if( assistant == null ){
            assistant = new AssistantView (application);
        }
        return assistant;
    }

    
    
    /**
     * Finds the buffered view for the document's ref and wraps it, or returns null when the
     * document has no view in the commit buffer.
     */
    @Override
    public ValidationContext findValidationContext (Document document) {
        Gui5EnabledView view = commitBuffer.find (new Gui5Ref (document));
        if (view != null) {
            return new Gui5ValidationContext (view);
        } else {
            return null;
        }
    }
    
    
    public CommitBuffer getCommitBuffer() {
        return commitBuffer;
    }
    
    
    /**
     * Number of ajax calls currently sharing gui5Transaction; it is changed only inside the
     * synchronized start and end methods.
     */
    private int concurrentTransactions = 0;
    
    
    /**
     * Joins the running transaction or starts one with the caller's reply. Example: call A starts
     * while the transaction is null, so its reply RA becomes shared and the count is 1. Call B
     * arrives before A ends; its own reply is ignored, it gets RA, and the count becomes 2.
     * Callers must use the returned reply rather than the one they passed in, and must balance
     * each call with endAjaxTransaction.
     */
    public synchronized Reply startAjaxTransaction (Reply reply) {

        if (gui5Transaction == null) {
            gui5Transaction = reply;
        }

        concurrentTransactions ++;

        return gui5Transaction;



    }
    
    
    /**
     * Records the request time and, with debug enabled, logs the time since the shared reply's
     * timestamp in milliseconds, seconds and minutes. The shared reply is cleared only when the
     * count drops to zero. In the example above, A ending leaves RA in place for B, and B ending
     * clears it. The count is clamped to zero, so an extra end call cannot leave it negative.
     */
    public synchronized void endAjaxTransaction() {


        lastRequest = System.currentTimeMillis();
        if( debug > 0 ){
            long ttime = lastRequest - gui5Transaction.getTimestamp();
            log (1, "Ajax transaction time: " + ttime + " ms = " + Value.round (ttime / 1000.0, 2) 
                + " s = " + Value.round (ttime / 60000.0, 2) + " min"
                + " (" + transaction.getName() + ")");
        }


        concurrentTransactions --;

        if (concurrentTransactions <= 0) {
            concurrentTransactions = 0;
            gui5Transaction = null;
        }

    }

    
    
    /**
     * Returns the time of the last request.
     */
    public long getLastRequest() {

        return lastRequest;
        
    }
    
    /**
     * Set at the end of every ajax transaction; zero until the first one ends.
     */
    private long lastRequest = 0;

    
    /**
     * Adds a field update for one ref to the reply's values and returns it, so callers can set
     * more properties such as the dirty flag. Options are marked for reloading only when both
     * updateOptions and editable are true, so a read-only field never requests new options.
     */
    private static com.cyteto.v20.gui.gui5.protocol.Value updateValue (Reply reply, Gui5Ref ref, String fieldName, boolean updateOptions, boolean editable, String backgroundColor) {

        com.cyteto.v20.gui.gui5.protocol.Value value = new com.cyteto.v20.gui.gui5.protocol.Value();
        value.name = fieldName;
        value.editable = editable;
        value.backgroundColor = backgroundColor;
        if( updateOptions && editable ){
            value.hasOptions = "update";
        }
        reply.getValues().addValue (ref, value);
        
        return value;

    }
    
    
    
    /**
     * With an empty filter the list is shown as it is. Otherwise a SearchResult helper filters the
     * entries, honouring the captions category, the displayed fields and the displayed-fields-only
     * flag. The filtered list is then wrapped in a new CollectionDocument with the given title.
     * The helper's own document gets an empty title because only its filtered entries are used.
     */
    public void showList (Reply reply, ValueList list, String filter, boolean searchDisplayedFieldsOnly, String title, String captionsCategory, List<String> displayedFields) {
        
        if( J.isEmpty (filter) ){
            showListDocument (
                reply,
                new CollectionDocument (this, title, list), 
                null,
                captionsCategory,
                displayedFields);
        } else {
                SearchResult helper = new SearchResult (new CollectionDocument (this, "", list));
                helper.setCaptionsCategory (captionsCategory);
                helper.setDisplayedFields (displayedFields);
                helper.filter (filter, searchDisplayedFieldsOnly, this);
                ValueList filteredEntries = helper.getFilteredEntries();

                showListDocument (
                    reply, 
                    new CollectionDocument (this, title, filteredEntries), 
                    null,
                    captionsCategory,
                    displayedFields);
        }
        
    }
    
    
    /**
     * Shows a collection with no captions category and no displayed-field restriction.
     */
    public void showListDocument (Reply reply, CollectionDocument listDocument, Gui5Ref actionTarget) {

        showListDocument (reply, listDocument, actionTarget, null, null);

    }
    
    
    /**
     * Wraps the collection in a SearchResult that forces the result list to be shown, so a single
     * entry is not opened directly, and shows it without a filter.
     */
    public void showListDocument (Reply reply, CollectionDocument listDocument, Gui5Ref actionTarget, String captionsCategory, List<String> displayedFields) {

        SearchResult searchResult = new SearchResult (listDocument);
        searchResult.setCaptionsCategory (captionsCategory);
        searchResult.setDisplayedFields (displayedFields);
        searchResult.setForceShowResultList (true);

        showSearchResult (reply, searchResult, null, actionTarget);

    }
    
    
    public void showListDocument (Reply reply, SearchResult searchResult, Gui5Ref actionTarget) {

        showSearchResult (reply, searchResult, null, actionTarget);

    }
    
    
    /**
     * Filters the entries, trims them to a configured maximum, and sends them to the overview
     * together with the filter text. The user is told when entries were cut. The filtered entries
     * are used when available, otherwise all entries.
     */
    public void showSearchResult (Reply reply, SearchResult searchResult, String filter, Gui5Ref actionTarget) {
        
        searchResult.filter (filter, false, this);
        ValueList result = searchResult.getFilteredEntries();
        if (result == null) {
            result = searchResult.getEntries();
        }

        int size = result.size();
        // Maximum read from the system property bsm.gui5.max.search.result.entries, or -1 when it
        // is unset.
        int max = Value.toInt (System.getProperty ("bsm.gui5.max.search.result.entries", "-1"));
        
        // A negative maximum means no limit
        if (searchResult.getTrim() && max >= 0 && size > max) {
            // Example: with trimming enabled, a maximum of 100 and 250 entries, only the first 100
            // are copied into a new list while size keeps 250. With a maximum of 0 the list
            // becomes empty.
            ValueList list = result;
            result = new ValueList();
            for (int i = 0; i < max; i++) {
                result.add (list.get (i));
            }
        }
        
        showOverview (reply, searchResult, result, actionTarget, System.currentTimeMillis());

        // The filter field is always sent, as an empty string when no filter is given.
        com.cyteto.v20.gui.gui5.protocol.Value filterValue = new com.cyteto.v20.gui.gui5.protocol.Value();
        filterValue.name = "FilterValue";
        filterValue.value = filter != null ? filter : "";
        reply.getValues().addValue (OverviewView.REF, filterValue);

        // size differs from the sent count only when entries were trimmed. The bubble then shows
        // both counts (100 and 250 in the example above) and offers a ShowAll action on the
        // overview.
        if (size != result.size()) {

            LocalizedString text = Loc.plural ("Result");
            text.append (": ", Phrase.of (result.size(), size));
            text.append ("<br><br>", Phrase
                    .clickHere (Phrase.showAll (Loc.plural ("Result"))).capital());


            bubble (
                Severity.Info, 
                text, 
                ActionString.action (OverviewView.REF, null, "ShowAll"));

        }
    }
    
    
    /**
     * Fills the shared overview view from a copy of the collection, deriving a state id from its
     * document types. One type gives gui_list_<datastore>_<type>. No types with at least one entry
     * gives gui_list_simple plus a template built from the first entry's value type. Anything
     * else, including an empty collection, gives gui_list_mixed. When setSearchResult returns
     * false, only the entries and the description are sent and the method returns early, leaving
     * the column layout unchanged; otherwise the overview's structure is rebuilt as well.
     */
    private void showOverview (Reply reply, SearchResult searchResult, ValueList result, Gui5Ref actionTarget, Long timestamp) {
        
        OverviewView overviewView = getOverviewView();
        
        CollectionDocument listDocument = new CollectionDocument (
            searchResult.getCollectionDocument());
        int entriesIndex = listDocument.getIndex ("Entries");

        Value collection = new Value (result);
        
        // The count of the full collection, not of the possibly trimmed result; it drives the
        // description and the single-result check below.
        int size = listDocument.getDocumentCount();
        
        Set<DocumentType> types = listDocument.getDocumentTypes();
        Value template = null;
        String stateId = "gui_list_";
        if (types.size() == 1) {
            DocumentType type = types.iterator().next();
            stateId += type.getDatastore() + "_" + type.getType();
        } else if (size > 0 && 
                (types.size() == 0)) {
            stateId += "simple";
            template = new Value (ValueType.forLegacy (
                listDocument.getCollection().get(0).getType()).toString());
        } else {
            stateId += "mixed";
        }
        
        if (!overviewView.setSearchResult (searchResult)) {

            // Reuses the grid columns stored on the overview by an earlier full rebuild.
            List<String> gridColumns = overviewView.getGridColumns ("Entries");

            setOverviewDescription (listDocument.stringValue ("Description"), size, searchResult, reply);

            com.cyteto.v20.gui.gui5.protocol.Value entries = JSONMaker.createJSON (
                this, 
                collection, 
                null, 
                "Entries", 
                entriesIndex, 
                false, 
                true, 
                false, 
                false, 
                false, 
                null, 
                false,
                reply,
                OverviewView.REF, 
                null,
                actionTarget,
                (byte) 5, 
                gridColumns,
                null,
                template,
                null,
                null,
                null,
                overviewView, 
                null,
                false);
            reply.getValues().addValue (OverviewView.REF, entries);

            return;

        } else {

            // In a full rebuild the overview takes the copied document. Its Entries field gets the
            // state id, the captions category when set, and a forced read-only list flag. The
            // snapshot in the commit buffer is taken after these properties are set.
            overviewView.setDocument (listDocument);
            overviewView.getDocument().setProperty ("Entries", "StateId", stateId);
            if( searchResult.getCaptionsCategory() != null ){
                overviewView.getDocument().setProperty ("Entries", "CaptionsCategory", searchResult.getCaptionsCategory());
            }
            overviewView.getDocument().setProperty ("Entries", FieldProperty.ForceReadOnlyList, true);
            commitBuffer.makeSnapshot (overviewView);

            ConditionalRowActions conditionalRowActions = DocumentUtils.getConditionalRowActions (listDocument.getCollection(), this);

            try {

                // The structure built from the gui4 view is added to the reply first, so the
                // Grid/Overview/Entries structure can be read back. That structure is marked
                // selectable, and its flattened column names are stored on the overview for later
                // partial updates. Without that structure gridColumns stays null.
                View gui4View = overviewView.createGui4View (this);
                gui4View.getGui5Json (true).addToReply (reply);

                List<String> gridColumns = null;
                Structures structures = reply.getStructures (false);
                if( structures != null ){
                    Structure structure = structures.get (new Gui5Ref ("Grid/Overview/Entries"));

                    if (structure != null) {
                        structure.selectable = true;
                        gridColumns = new ArrayList<>();
                        List<String> columns = gridColumns;
                        for (Column column : structure.getColumnsFlat()) {
                            columns.add (column.name);
                        }
                        overviewView.setGridColumns ("Entries", columns);
                    }
                }


                com.cyteto.v20.gui.gui5.protocol.Value entries = JSONMaker.createJSON (
                    this, 
                    collection,
                    null,
                    "Entries", 
                    entriesIndex, 
                    false, 
                    true, 
                    false, 
                    false, 
                    false, 
                    null, 
                    false,
                    reply,
                    OverviewView.REF,
                    conditionalRowActions,
                    actionTarget,
                    (byte) 5, 
                    gridColumns,
                    null,
                    template,
                    null,
                    null,
                    null,
                    overviewView,
                    null,
                    false);

                // Only the full rebuild stamps the entries with the time passed in.
                if (timestamp != null) {
                    entries.timestamp = timestamp;
                }

                reply.getValues().addValue (OverviewView.REF, entries);

                setOverviewDescription (listDocument.stringValue ("Description"), size, searchResult, reply);

            } catch( ApplicationException ex ){
                reply.addProblem (new Problem (ex, OverviewView.REF, this));
            }

        }
        
        // The overview columns are made visible unless there is exactly one entry, the result list
        // is not forced, and the visual config opens single results directly; in that case the
        // layout stays as it is.
        if (size != 1 || searchResult.getForceShowResultList() ||
                !VisualConfig.getInstance (this).getOpenSingleSearchResult()) {
            if (isMobile()) {
                GUI5.setColumnSizeMode (this, ColumnSizeMode.FourZero);
            } else {
                GUI5.setColumnSizeMode (this, GUI5.getColumnSizeMode (this).ensureOverviewVisible());
            }
        }
   
    }
    
    
    /**
     * Builds the overview title, which starts as the localized name Query. A description beginning
     * with Menu_ appends the localized name of the rest, so "Menu_Orders" appends the name for
     * "Orders". Any other non-empty description replaces the title with the description,
     * untranslated.
     */
    private void setOverviewDescription (String description, int size, SearchResult searchResult, Reply reply) {
        
        LocalizedString name = Loc.name ("Query");

        if (description != null) {
            if (description.startsWith ("Menu_")) {
                description = J.after (description, "Menu_"); 
                name.append (Loc.name (2, description));
            } else if (J.notNull (description)) {
                name = Loc.untranslated (description);
            }
        }

        // With a filter the caption shows filtered and total counts: 12 filtered of 40 documents
        // gives "(12 / 40 " followed by the plural document caption and ")". Without a filter only
        // the total is shown, with the singular caption when it is 1.
        int filteredSize = -1;
        if (searchResult.getFilter() != null) {
            filteredSize = searchResult.getFilteredEntries().size();
        }
        
        String caption = "(";
        if (filteredSize != -1) {
            caption += filteredSize + " / ";
        } 
        caption += size + " " + getCaption ("Document", size == 1 ? "Result" : "Results") + ")";
        name.append (caption);

        int index = overviewView.getDocument().getIndex ("Description");
        // The title is rendered in the current locale and XSS-escaped, then sent as the overview's
        // Description field.
        name = Loc.untranslated (HtmlUtils.escapeXss (name.toString (this)));
        com.cyteto.v20.gui.gui5.protocol.Value title = JSONMaker.createJSON (
            this, new Value (name.toString (this)), 
            name, "Description", index, false, true, true, false, false, null, false, reply, OverviewView.REF, null, 
            null, (byte) 5, null, null, null, null, null, null, overviewView, null, false);
        reply.getValues().addValue (OverviewView.REF, title);
                
    }

    
    @Override
    public void showDialog (View dialog) {
        
        showDialog (dialog, false);
        
    }
    

    /**
     * Only one dialog exists per reply, so the previous dialog's view is removed from the commit
     * buffer before the new one is put there. The dialog's own structure goes into the dialog
     * entry, every other structure from its JSON is added to the reply's structures, and a value
     * is sent for each field. asDetail is sent as null rather than false, and simple document
     * views get document mode and their actions.
     */
    public void showDialog (Gui5EnabledView dialog, boolean asDetail) {

        Reply reply = getGui5Transaction();
        if( reply.dialog != null ){
            commitBuffer.remove (reply.dialog.ref);
        }

        Gui5Ref dialogRef = dialog.getRef();

        commitBuffer.put (dialog);
        
        // A view without its own Gui5 JSON falls back to a generic structure built from the view.
        Gui5ViewJson dialogJson = dialog.getGui5Json (false);
        if( dialogJson == null ){
            dialogJson = GenericView.createGenericStructure ((View)dialog);
        }

        Dialog d = reply.getDialog();
        d.ref = dialog.getRef();
        d.structure = dialogJson.getStructures().getView (dialogRef, false);
        d.title = dialog.getCaption (true);
        d.asDetail = asDetail ? true : null;

        if (dialog instanceof SimpleDocumentView) {
            d.mode = "document";
            dialog.createActions (this, dialog.getRef(), reply);
        }
            
        for (Gui5Ref ref : dialogJson.getStructures().keySet()) {
            if (!J.equal (ref, dialogRef)) {
                reply.getStructures (true).addView (ref, dialogJson.getStructures().getView (ref, false));
            }
        }

        Values values = reply.getValues();

        for (String name : dialog.getFieldNames()) {
            com.cyteto.v20.gui.gui5.protocol.Value valueJson = JSONMaker.createJSON (
                    dialog, name, reply, 
                    dialogRef, dialog.getGridColumns (name), dialog.getGridData (name));
            values.addValue (dialogRef, valueJson);
            
        }

    }
    
    
    /**
     * Returns false both for ids never requested and for ids whose calendar could not be created.
     */
    public boolean hasTeamCalendar (String instanceId) {
        return teamCalendars.get (instanceId) != null;
    }
    

    /**
     * Creates the calendar on first request if a TeamCalendarBackend component exists. The result
     * is cached even when it is null, and containsKey tells such a cached null apart from an id
     * never asked for, so a missing backend is looked up only once per id.
     */
    public TeamCalendar getTeamCalendar (String instanceId) {
        
        TeamCalendar teamCalendar = teamCalendars.get (instanceId);
        
        if (teamCalendar == null) {

            if (teamCalendars.containsKey (instanceId)) {
                return null;
            }
            
            TeamCalendarBackend backend = getComponentOfType (TeamCalendarBackend.class);
            if (backend != null) {
                teamCalendar = new TeamCalendar (this, backend, instanceId);
            }

            teamCalendars.put (instanceId, teamCalendar);

        }
        
        return teamCalendar;
        
        
    
    }
    
    
    /**
     * Sends the current options of one field of the view in the current transaction.
     */
    public void updateDropdown (Gui5EnabledView view, String field) {
        
        Options.sendOptions (this, view, view.getRef(), Collections.singletonList (field), gui5Transaction);
        
    }
    
    
    /**
     * Collections are shown in the overview. A persistent document that already has a buffered
     * view reuses that view: the view gets the new position, its document's non-persistent values
     * are set with false, and it is shown again. All other documents go through the superclass,
     * and documents that are not persistent are never looked up in the buffer.
     */
    @Override
    public void showDocument (Document document, boolean easyOpen, String position) throws ApplicationException {

        if (document instanceof CollectionDocument) {

            showListDocument (getCurrentTransaction(), (CollectionDocument) document, null);

        } else {

            CommitBufferEntry entry = null;

            if (document.getChangeState().isPersistent()) {
                entry = commitBuffer.get (new Gui5Ref (document));
            }

            if (entry != null) {

                View view = (View) entry.getView();

                ((Gui5EnabledView)view).setPosition (position);
                view.getDocument().setNonPersistentValues (false);

                showView (view);

            } else {

                super.showDocument (document, easyOpen, position);

            }
        }

    }

    
    
    
    /**
     * Collects the names of all components whose type code is 3 and adds any missing field to the
     * document with type code 0, so later lookups find it. It then sends editability for those
     * fields.
     */
    public static void updateEditable (Gui5EnabledView view) {
        
        List<String> fields = new ArrayList<>();
        
        Document document = view.getDocument();
        for (ViewComponent component : view.getAllComponents (false).values()) {
            if (component.getType() == 3) {

                String fieldName = component.getName();
                
                if (!document.has (fieldName)) {
                    document.addValue (fieldName, (byte) 0);
                }
                
                fields.add (fieldName);
            }
        }

        updateEditable (view, fields);
        
    }
    
    
    /**
     * For each field, sends the editable state, whether options exist, and the background colour
     * in the current transaction. The view must already have a ref, or a RuntimeException is
     * thrown. Options are requested only for editable fields, because updateValue needs both
     * flags.
     */
    public static void updateEditable (Gui5EnabledView view, List<String> fields) {
        
        Gui5Application application = (Gui5Application)view.getApplication();
        Reply reply = application.getCurrentTransaction();
        
        Gui5Ref ref = view.getRef();
        
        if (ref == null) {
            throw new RuntimeException ("No ref for view " + view.getClass().getSimpleName() + " " + view);
        }
        
        for (String fieldName : fields) {
            
            boolean editable = view.isFieldEnabled (fieldName);
            boolean hasOptions = view.hasOptions (fieldName);
            String backgroundColor = JSONMaker.getBackgroundColor (
                view.getDocument(), 
                fieldName, 
                application, 
                null);

            updateValue (reply, ref, fieldName, hasOptions, editable, backgroundColor);
            
        }
        
    }
    
    
    /**
     * Set to true by every redisplay call; nothing in this class resets it.
     */
    public boolean doRedisplay = false;

    
    /**
     * Redisplays a view after the contained document has changed.
     */
    public static void redisplay (Gui5EnabledView view, boolean updateStructure) {
        // Writes into the current transaction; the view must have a ref, or a RuntimeException is
        // thrown.
        Gui5Application application =
            (Gui5Application) view.getApplication();
        Reply reply = application.getCurrentTransaction();
        CommitBuffer buffer = application.getCommitBuffer();
        
        Gui5Ref ref = view.getRef();

        if (ref == null) {
            throw new RuntimeException ("No ref for view " + view.getClass().getSimpleName() + " " + view);
        }

        // A structure update closes the ref in the reply and shows the view again. A
        // SimpleDocumentView is rebuilt from its document, while any other view drops its cached
        // Gui5 JSON. From here on, view refers to the rebuilt view, while ref still holds the old
        // view's ref.
        if (updateStructure) {
            reply.close (ref);
            
            if (view instanceof SimpleDocumentView) {
                view = new SimpleDocumentView (view.getDocument());
            } else {
                View guiView = (View)view;
                guiView.setGui5Json (null);
            }
            
            application.show (view);
        }

        Document document = view.getDocument();

        // rightsChanged is called before the actions and field states below are built.
        document.rightsChanged();
        
        view.createActions (application, ref, reply);

        // A failure while setting flyer folder info is only logged, so redisplay continues.
        try {
            FieldFlyerUtils.setFlyerFolderInfo (document);
        } catch (Exception ex) {
            application.log (ex);
        }

        // updateOptions is filled in the first loop and read in the second, so the two loops must
        // stay in this order.
        List<String> fields = getRedisplayFields (view);
        List<String> updateOptions = new ArrayList<>();

        for (String fieldName : fields) {
            
            // Missing fields are added with type code 0, so getIndex below finds them.
            if (!document.has (fieldName)) {
                document.addValue (fieldName, (byte) 0);
            }
            
            int index = document.getIndex( fieldName );
            
            // Type code 7 sets isCollection, which gates the select-box check, auto-fill, the
            // selection update and the row refresh below.
            boolean isCollection = document.getType (index) == 7;
        
            if( view.hasOptions (fieldName) ){
                
                Boolean isSelectBox = 
                    isCollection && 
                    J.isTrue (document.getProperty (index, "IsSelectBox"));
                
                // Whether the options must be reloaded is decided from the collection and
                // select-box flags; isSelectBox is true only for collection fields whose
                // IsSelectBox property is true.
                if( com.cyteto.v20.gui.gui5.protocol.Value.isUpdateOptions (isCollection, isSelectBox) ){
                    updateOptions.add (fieldName);
                }

                // Reset the selected value if it is no longer available and
                // fill the collection of documents that are not persistent yet.
                Value property = document.getProperty (fieldName, FieldProperty.MustBeInCollection);
                // MustBeInCollection counts as false when the property is missing.
                // AutoFillCollection applies only to collection fields whose value is not
                // persistent.
                boolean mustBeInCollection = 
                    property == null ? false : property.booleanValue();
                property = document.getProperty (fieldName, "AutoFillCollection");
                boolean autoFillCollection = 
                    property != null &&
                    property.booleanValue() &&
                    isCollection &&
                    !document.isPersistent (index);
                if( mustBeInCollection || autoFillCollection ){

                    ValueList options = 
                        new DocumentBasedField (document, fieldName).getAvailableValues (application);

                    // The current value is cleared to an empty value of the same type only when it
                    // is set, is absent from the available options, and the document needs saving;
                    // a document that needs no save keeps its value.
                    if( mustBeInCollection ){
                        Value value = view.getFieldValue (fieldName);

                        if( !value.isNull() &&
                            !options.contains( value ) && 
                            document.getChangeState().needSave() ){
                            view.setFieldValue (fieldName, new Value (value.getType()));
                        }
                    }

                    if( autoFillCollection ){
                        // The change state is saved before the collection is replaced and restored
                        // afterwards, so filling in the options does not change the document's
                        // state.
                        ChangeState changeState = document.getChangeState();
                        document.setValue (index, options);

                        // Collection in Doc aktualisieren ohne ein ValueChanged
                        // anzustossen
                        document.getValue (index).setUnchanged();
                        document.setChangeState (changeState);
                    }

                }
                
            } else {
                // For fields without options, a non-persistent field with a Figure property is
                // recomputed from getValueForView, but only when the document's change state is
                // persistent. The value is then marked unchanged and the change state restored, so
                // the recomputation does not count as an edit.
                Object figure = document.getProperty (fieldName, "Figure");
                if ((figure != null) && !document.isPersistent (index)) {
                    ChangeState changeState = document.getChangeState();
                    if (changeState.isPersistent()) {
                        document.setValue (index, document.getValueForView (index));
                        document.getValue (index).setUnchanged();
                        document.setChangeState (changeState);
                    }
                }
            }

            // Views der Unterdokumente neu anzeigen:
            if( isCollection ){
                // Every collection field's selection is sent; for fields whose default type code
                // is 8, the new rows in the buffer are refreshed as well.
                updateSelection( view, fieldName, reply );
                if (document.getDefaultType (index) == 8) {
                    // check, if rows of this field must be re-created:
                    Collection<Gui5EnabledView> rows = buffer.getNewRows (ref, fieldName);
                    for (Gui5EnabledView row : rows) {
                        
                        Gui5Ref ref2 = row.getRef();
                        
                        Document currentDocument = row.getDocument();

                        // New rows are recreated only for persistent templates
                        // outside the Temp datastore
                        boolean recreate = currentDocument.getChangeState() == ChangeState.New;
                        // Example: a row in state New whose template is persistent and belongs to
                        // a datastore other than Temp is rebuilt from its ref, parsed as a
                        // NewDocumentLink, and swapped into its buffer entry. A row from a Temp
                        // template keeps its view. A malformed link is logged and the old row view
                        // is kept.
                        if( recreate ){
                            DocumentTemplate template = currentDocument.getTemplate();
                            if( template != null && template.isPersistent() && 
                                    !template.getDatastore().equals( "Temp" ) ){
                                recreate = true;
                            } else {
                                recreate = false;
                            }
                        }
                        
                        if( recreate ){
                            try {
                                NewDocumentLink link = NewDocumentLink.parse (ref2.toString());
                                row = view.createEditRowView (link, true);
                                buffer.get (ref2).changeView (row);
                            } catch( MalformedDocumentLinkException ex ){
                                application.log (ex);
                            }
                        }

                        // Each grid column of the row gets its own editable, options and colour
                        // update under the row's ref, using the recreated row when there is one.
                        List<String> columns = view.getGridColumns (fieldName);
                        if( columns != null ){
                            for( String column : columns ){
                                
                                String backgroundColor = JSONMaker.getBackgroundColor (
                                    row.getDocument(), 
                                    column, 
                                    application, 
                                    null);

                                updateValue (
                                    reply, 
                                    ref2, 
                                    column, 
                                    row.hasOptions (column), 
                                    row.isFieldEnabled (column),
                                    backgroundColor);
                                
                            }
                        }
                    }
                }
            }

        }
      
        // The second pass over the same fields sends the parent view's state. Options are reloaded
        // only for the fields chosen in the first pass, and the dirty flag is taken from the view.
        for (String fieldName : fields) {
            
            String backgroundColor = JSONMaker.getBackgroundColor (
                view.getDocument(), 
                fieldName, 
                application, 
                null);

            com.cyteto.v20.gui.gui5.protocol.Value fieldJSON = updateValue (
                reply, 
                ref, 
                fieldName, 
                updateOptions.contains (fieldName), 
                view.isFieldEnabled (fieldName), backgroundColor);
            fieldJSON.dirty = view.isDirty (fieldName);
            
        }
        
        // The nearest IntroView ancestor, if there is one, is told that this view changed; views
        // without such an ancestor skip this step.
        Gui5EnabledView parent = view.getParentView();
        while (parent != null && !(parent instanceof IntroView)) {
            parent = parent.getParentView();
        }
        
        if (parent != null) {
            ((IntroView)parent).invalidate (view);
        }

        application.doRedisplay = true;
        
    }

    
    /**
     * Uses the view's components of type code 3 that are visible, and falls back to
     * getRedisplayFieldNames only when the view has no components at all. A view with components
     * but none visible yields an empty list, not the fallback.
     */
    private static List<String> getRedisplayFields (Gui5EnabledView view) {

        List<String> fields = new ArrayList<>();

        Collection<ViewComponent> components = view.getAllComponents (false).values();
        if (J.notEmpty (components)) {

            for (ViewComponent component : components) {
                if (component.getType() == 3 && view.isFieldVisible (component.getName())) {
                    fields.add (component.getName());
                }
            }

        } else {

            for (String field : view.getRedisplayFieldNames()) {
                fields.add (field);
            }

        }
        
        return fields;

    }
    
    
    /**
     * Sends the selected entries of a field as a selection value under the view's ref; nothing is
     * sent when the view reports null.
     */
    private static void updateSelection (Gui5EnabledView view, String name, Reply reply) {

        ValueList selected = view.getSelected (name);

        if (selected != null) {

            com.cyteto.v20.gui.gui5.protocol.Value json = new com.cyteto.v20.gui.gui5.protocol.Value();
            json.name = name;
            json.value = JSONMaker.value2json (new Value (selected));

            reply.getSelections().addValue (view.getRef(), json);

        }

    }


    /**
     * Uses the transaction field directly, which is null outside an ajax transaction.
     */
    public void updateSelection (Gui5EnabledView view, String name) {

        updateSelection (view, name, gui5Transaction);

    }
    
    
    /**
     * Sends the selection of every field of the view.
     */
    public void updateSelections (Gui5EnabledView view) {
       
        for (String field : view.getFieldNames()) {
            updateSelection (view, field, gui5Transaction);
        }
        
    }
    
    
    /**
     * Does nothing when allowShowRequest refuses the ref; otherwise it gets or creates the view
     * and shows it through the superclass path.
     */
    public void showRef (Gui5Ref ref) throws DataNotFoundException, AccessException, MalformedDocumentLinkException, UnknownRefException, ApplicationException {
        
        if (allowShowRequest (ref)) {
            show (getView (ref, true));
        }
        
    }
    
    
    /**
     * Creates the view if it is not buffered, with no parent, snapshot, reload, document or
     * position.
     */
    public Gui5EnabledView getView (Gui5Ref ref, boolean create) 
        throws DataNotFoundException, AccessException, MalformedDocumentLinkException, UnknownRefException, ApplicationException {

        return getView (ref, create, null, false);
        
    }

    
    
    public Gui5EnabledView getView (Gui5Ref ref, boolean create, Gui5EnabledView parentView, boolean makeSnapshotIfCreated) 
        throws DataNotFoundException, AccessException, MalformedDocumentLinkException, UnknownRefException, ApplicationException {

        return getView (ref, create, parentView, makeSnapshotIfCreated, false, null, null);
        
    }


    /**
     * Like the shorter overload, but passes a document from which a new view may be built.
     */
    public Gui5EnabledView getView (Gui5Ref ref, boolean create, Gui5EnabledView parentView, boolean makeSnapshotIfCreated, Document document) 
        throws DataNotFoundException, AccessException, MalformedDocumentLinkException, UnknownRefException, ApplicationException {

        return getView (ref, create, parentView, makeSnapshotIfCreated, false, document, null);

    }

    /**
     * If reload is true, a view in the buffer that is not dirty and may be
     * recreated is removed from the buffer first.
     */
    public Gui5EnabledView getView (Gui5Ref ref, boolean create, Gui5EnabledView parentView, boolean makeSnapshotIfCreated, boolean reload, Document document, String position) 
        throws DataNotFoundException, AccessException, MalformedDocumentLinkException, UnknownRefException, ApplicationException {
        
        Gui5EnabledView view = null;

        String refText = ref.toString();

        // Refs starting with ^, except those starting with ^.|, carry a client id before the first
        // |; "^X|..." has client id X. A ref for another client is logged as fatal, and null is
        // returned instead of a view.
        if (refText.startsWith ("^") && !refText.startsWith ("^.|")) {

            refText = refText.substring (1);

            String clientId = J.beforeFirst (refText, "|");

            if (!J.equal (clientId, getClientId())) {
                BsmLogger.logger.fatal ("Document links to documents of other clients are not yet supported: " + refText);
                return null;
            }

        }
        
        
        if (reload) {
            // When a reloaded view carries reopen data set to true, its ref is also closed in the
            // current transaction.
            CommitBufferEntry entry = commitBuffer.get (ref);
            if (entry != null && !entry.isDirty()) {
                if (entry.getView().getRecreatable()) {
                    commitBuffer.remove (ref);
                    Boolean reopen = (Boolean)entry.getView().getData ("reopen");
                    if (reopen != null && reopen) {
                        getCurrentTransaction().close (ref);
                    }
                }
            }
        }


        // The lookup is repeated after a possible reload, so a view removed there counts as
        // missing.
        CommitBufferEntry entry = commitBuffer.get (ref);
        
        view = entry == null ? null : entry.getView();
        
        // A missing view is created when create is true or when the buffer reports the ref as
        // displayed. For refs with an instance, a buffered view for the same entity creates the
        // new instance first; otherwise Refs builds the view, from the given document when there
        // is one.
        if( 
                view == null &&
                ( create || commitBuffer.isDisplayed (ref) )
            ){
            
            if (ref.hasInstance()) {
                CommitBufferEntry creatorEntry = commitBuffer.findForEntity (ref);
                if (creatorEntry != null) {
                    Gui5EnabledView creatorView = creatorEntry.getView();
                    if (creatorView != null) {
                        view = creatorView.createNewInstance (ref);
                    }
                }
            }
            
            if (view == null) {
                view = Refs.createView (this, ref, document);
            }

            if (parentView != null) {
                view.setParentView (parentView);
            }

            ((Gui5EnabledView)view).setPosition (position);

            // The new view gets its parent and position, is put into the buffer, and has a
            // snapshot taken only when asked.
            entry = commitBuffer.put (view);

            if( makeSnapshotIfCreated ){
                entry.makeSnapshot();
            }
            
        } else if( view != null ){
 
            ((Gui5EnabledView)view).setPosition (position);

        }

        // The child link to the parent is added whether the view was found or created; when
        // neither happened, view is null here.
        if( parentView != null ){
            commitBuffer.addChild (parentView.getRef(), view);
        }

        return view;
        
    }
    
    
    @Override
    public boolean close (View view) {
        
        return close (view, false);
        
    }
    
    
    /**
     * Always reports true; closing is delegated by ref.
     */
    @Override
    public boolean close (View view, boolean force) {

        close (view.getRef(), force);

        return true;
        
    }
    
    
    @Override
    public void close (Gui5Ref ref) {
        
        close (ref, false);
        
    }
    
    /**
     * Delegates to Gui5Servlet.close with false as the third argument and passes the force flag
     * through.
     */
    public void close (Gui5Ref ref, boolean force) {
        
        Gui5Servlet.close (this, ref, false, force);

    }

    
    private StartView startView;
    
    
    /**
     * On first creation the start view is also touched in the dock.
     */
    public StartView getStartView() {
        
        if( startView == null ){
            startView = new StartView (this);
            getDock().touch (ActionString.open (startView.getRef()));
        }
        return startView;
        
    }
    
    
    /**
     * Requests new options for the field only when the view has options; updateValue drops the
     * request when the field is not editable.
     */
    public void reloadDropdowns (Gui5EnabledView view, String fieldName) {
        
        Gui5Ref ref = view.getRef();
        
        if (view.hasOptions (fieldName)) {
            String backgroundColor = JSONMaker.getBackgroundColor (
                view.getDocument(), 
                fieldName, 
                view.getApplication(), 
                null);
            updateValue (
                gui5Transaction, 
                ref, 
                fieldName, 
                true, // updateOptions
                view.isFieldEnabled (fieldName), 
                backgroundColor);
        }
        
    }

    
    /**
     * Includes subclasses of the given class, because isAssignableFrom is checked against each
     * buffered view's runtime class.
     */
    @Override
    public Collection<View> getViewsImplementing (Class<? extends View> viewClass) {
        
        List<View> views = new ArrayList<> ();
        
        for (Object view : commitBuffer.getViews()) {
            Class<?> currentClass = view.getClass();
            if (viewClass.isAssignableFrom (currentClass)) {
                views.add ((View)view);
            }
        }
        return views;
        
    }



    
    /**
     * Ref of the view last shown, set by show through setCurrentRef.
     */
    private Gui5Ref currentRef;
    private Gui5Ref pinnedRef;
    
    
    public Gui5Ref getCurrentRef() {
        return currentRef;
    }
    
    
    /**
     * Follow-up work runs only when a previous ref existed and differs from the new one, so the
     * first ref set and a repeated set of the same ref fire nothing. On a change, the caption of
     * the new current view is updated and flyer info for the old ref is refreshed. Then the
     * configured after-show action runs with errors only logged, and AfterShow fires with errors
     * shown to the user.
     */
    public void setCurrentRef (Gui5Ref currentRef) {
        Gui5Ref oldRef = this.currentRef;

        boolean change = oldRef != null && !oldRef.equals (currentRef);
        
        this.currentRef = currentRef;

        if (change) {

            View view = getCurrentView();
            Refs.updateCaption (view);

            FlyerUtils.updateFlyerInfo (oldRef, this);

            String action = getSystemConfig().getAfterShowAction();

            if (action != null) {
                try {
                    performViewAction (view, action);
                } catch (Exception ex) {
                    log (ex);
                }
            }
            
            try {
                fireViewEvent (ViewEvent.AfterShow, view);
            } catch (Exception ex) {
                show (ex);
            }
        }
    }
    
    
    public Gui5Ref getPinnedRef() {
        return pinnedRef;
    }
    
    
    public void setPinnedRef (Gui5Ref pinnedRef) {
        this.pinnedRef = pinnedRef;
    }


    /**
     * Falls back to the start view when no ref is current or its view is not buffered; this may
     * create the start view and touch the dock.
     */
    @Override
    public View getCurrentView() {
        
        View currentView = null;
        
        if (currentRef != null) {
            CommitBufferEntry entry = commitBuffer.get (currentRef);
            if (entry != null) {
                currentView = (View) entry.getView();
            }
        }
        
        return currentView == null ? getStartView() : currentView;
        
    }

    
    /**
     * Messages go into the current transaction's bubbles with a long display duration.
     */
    @Override
    public void bubble (Severity severity, String message) {
        
        getGui5Transaction().getBubbles().add (new Message (severity, message, DisplayDuration.LONG), this);
        
    }

    
    @Override
    public void bubble (Severity severity, LocalizeableObject message) {
        
        getGui5Transaction().getBubbles().add (new Message (severity, message, DisplayDuration.LONG), this);
        
    }


    /**
     * Variant that wraps the message in a Bubble with an icon.
     */
    public void bubble (Severity severity, String icon, LocalizeableObject message) {
        
        getGui5Transaction().getBubbles().add (new Bubble (new Message (severity, message, DisplayDuration.LONG), this, icon));
        
    }
    
    
    /**
     * Variant whose bubble carries an action, such as the ShowAll action sent by showSearchResult.
     */
    public void bubble (Severity severity, LocalizeableObject message, ActionString action) {
        getGui5Transaction().getBubbles().add (
            new Bubble (severity, message, this, action));
    }

    
    /**
     * The action reply is passed to currentTransaction(). Its message, if any, becomes a bubble,
     * and each clipboard value is added to the reply's clipboard as a string.
     */
    @Override
    public void setActionReply (ActionReply actionReply) {
        
        currentTransaction().setActionReply (actionReply);

        if (actionReply.getMessage() != null) {
            Message message = new Message (actionReply);
            getGui5Transaction().getBubbles().add (message, this);
        }
        
        if (actionReply.getClipboard() != null) {
            for (Value value : actionReply.getClipboard()) {
                getGui5Transaction().getClipboard().add (value.toString());
            }
        }
        
    }
    
    

    /**
     * This and the following view getters create their view on first access and return the same
     * instance afterwards.
     */
    public HomeView getHomeView() {
        
        if( homeView == null ){
            homeView = new HomeView (this);
        }
        return homeView;
        
    }

    
    public OverviewView getOverviewView() {
        
        if( overviewView == null ){
            overviewView = new OverviewView (new CollectionDocument (this));
        }
        return overviewView;
        
    }

    
    public IntroView getIntroView() {
        
        if( introView == null ){
            introView = new IntroView (this);
        }

        return introView;
        
    }
    
    
    public GlobalDataView getGlobalDataView() {

        if( globalDataView == null ){
            globalDataView = new GlobalDataView (this);
        }
        return globalDataView;

    }

    
    /**
     * The context view is built on a new document of type _navRoot.
     */
    public ContextView getContextView() {

        if( contextView == null ){
            Document document = new Document (this);
            document.setType ("_navRoot");
            contextView = new ContextView (this, document);
        }
        return contextView;

    }
    
    /**
     * Obtained from MobileContext.getInstance on first use and cached.
     */
    public MobileContext getMobileContext() {
        
        if (mobileContext == null) {
            mobileContext = MobileContext.getInstance (this);
        }
        return mobileContext;
        
    }


    private HomeView homeView;
    private OverviewView overviewView;
    private IntroView introView;
    private GlobalDataView globalDataView;
    private ContextView contextView;
    private MobileContext mobileContext;

    

    /**
     * Set before the actions run, so a failing or re-entrant call never starts them twice.
     */
    private boolean autoStartsShown;
    
    
    /**
     * Runs the auto start actions at most once per application; a Throwable from one action is
     * logged and the remaining actions still run.
     */
    public void showAutoStarts() {
        
        if( !autoStartsShown ){
            autoStartsShown = true;
            Iterator<Action> i = getAutoStartActions().iterator();
            while( i.hasNext() ){
                Action action = i.next();
                try {
                    action.perform (this);
                } catch( Throwable t ){
                    log (t, "Error on auto start action");
                }
            }
        }      

    }
    
    
    /**
     * After switching datastore, the Find search view updates its document types and the
     * DocumentType field requests new options. This happens only when that view is buffered or
     * displayed, since getView is called with create false. Any lookup exception is ignored.
     */
    @Override
    public void setCurrentDatastore (Datastore datastore) {

        super.setCurrentDatastore (datastore);

        try {
            Gui5Ref ref = new Gui5Ref ("Find");

            Gui5EnabledView view = getView (ref, false);

            if (view instanceof SearchView) {
                ((SearchView)view).updateDocumentTypes();
                updateValue (
                    getCurrentTransaction(), 
                    ref, 
                    "DocumentType", 
                    true, 
                    true, 
                    null);
            }

        } catch (DataNotFoundException |
            MalformedDocumentLinkException |
            ApplicationException |
            AccessException |
            UnknownRefException r) {

        }

    }


    /**
     * The old view is closed first, then the new view is shown without being added to the end.
     */
    @Override
    public void replace (View view, View newView) {

        close (view);

        showView (newView, false, false);

    }
    
    
}
