/*
 * Builds and renders the toolbar and drop-down menu bar for one document view. Construction
 * resolves the collaborators, then init creates a candidate ToolbarAction for each standard button
 * the document's properties, the user's access rights and the GUI mode allow, builds the menu
 * skeleton, and collects the user-defined actions declared through Action_ and VelocityTemplate_
 * properties. Every show call first runs update, which empties the quick-button list and the
 * document, edit, view and actions menus and refills them from those candidates according to the
 * document's current access level and change state. The collected objects are handed to the
 * "toolbar" Velocity template through velocityProps, and the template reads the condition-filtered
 * buttons back through getButtons and getExtraButtons.
 */
package com.cyteto.v20.gui.documenttoolbar;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.bsm.webgui.runtime.GuiRuntimeException;
import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessUtils;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.acl.AccessControlList;
import com.cyteto.v20.access.acl.Credential;
import com.cyteto.v20.access.acl.base.StaticAccessKey;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmProperties;
import com.cyteto.v20.application.Constants;
import com.cyteto.v20.application.EmergencyFlags;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.condition.Condition;
import com.cyteto.v20.condition.ConditionManager;
import com.cyteto.v20.condition.ShowMessage;
import com.cyteto.v20.condition.constants.ConditionResult;
import com.cyteto.v20.datastore.CollectionManager;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.access.CreateFlyerFolderKey;
import com.cyteto.v20.document.access.DocumentActionAccessManager;
import com.cyteto.v20.document.access.DocumentActionsMenuKey;
import com.cyteto.v20.document.access.DocumentMenuKey;
import com.cyteto.v20.document.access.RecalculateFiguresKey;
import com.cyteto.v20.document.access.RunningBallotsKey;
import com.cyteto.v20.document.access.ShowDeleteKey;
import com.cyteto.v20.document.access.ShowDuplicateKey;
import com.cyteto.v20.document.access.ShowEventLogKey;
import com.cyteto.v20.document.access.ShowFiguresKey;
import com.cyteto.v20.document.access.ShowFlyerKey;
import com.cyteto.v20.document.access.ShowForumKey;
import com.cyteto.v20.document.access.ShowHistoryKey;
import com.cyteto.v20.document.access.ShowNewKey;
import com.cyteto.v20.document.access.ShowPropertiesKey;
import com.cyteto.v20.document.access.ShowRelatedDocumentsKey;
import com.cyteto.v20.document.util.Referrers;
import com.cyteto.v20.flyer.Flyer;
import com.cyteto.v20.flyer.Folder;
import com.cyteto.v20.flyer.Path;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.gui.cgi.Controller;
import com.cyteto.v20.gui.cgi.Request;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.cgi.base.AbstractTag;
import com.cyteto.v20.gui.cgi.impl.ViewTag;
import com.cyteto.v20.gui.constants.ToolbarButton;
import com.cyteto.v20.gui.dropmenu.DropMenuModel;
import com.cyteto.v20.gui.dropmenu.impl.SelectedAction;
import com.cyteto.v20.gui.dropmenu.impl.SimpleDropMenuModel;
import com.cyteto.v20.gui.gui5.migration.Migration;
import com.cyteto.v20.gui.layouts.FormLayouterCredential;
import com.cyteto.v20.gui.menubar.MenuBar;
import com.cyteto.v20.gui.util.DataProtectionCredential;
import com.cyteto.v20.gui.util.SupportCredential;
import com.cyteto.v20.gui.velocity.entity.DirectRenderingIsolatedGuiEntity;
import com.cyteto.v20.history.HistoryManager;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.mail.BsmMailer;
import com.cyteto.v20.stateflow.State;
import com.cyteto.v20.stateflow.StateChange;
import com.cyteto.v20.stateflow.StateFlowManager;
import com.cyteto.v20.util.HtmlUtils;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.lang.SimpleObjectAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.velocity.VelocityContext;

/**
 * Implementing Constants puts that interface's constants in scope here without qualification;
 * rendering is delegated to a Velocity template, and the state built in init is reused across
 * repeated show calls.
 */
public class ToolbarTag extends AbstractTag implements Constants {

    /**
     * Public, and also read by getId and written by setId.
     */
    public String id;

    private final static String TEMPLATE_NAME = "toolbar";
    /**
     * Static, so one map is shared by every toolbar instance; installActions records the icon of
     * each group whose GroupIcon_ property is set, and update copies it onto the actions menu.
     * Entries are only added or overwritten, never removed here, so the last document that
     * declared a group icon wins.
     */
    private static final Map<String,String> groupIcons = new HashMap<String,String>();

    /**
     * User actions for the Actions menu, keyed by sort key; installActions pads clashing keys with
     * spaces, so no action is lost and the TreeMap order is the menu order.
     */
    private final SortedMap<String,ToolbarAction> actions = new TreeMap<String,ToolbarAction>();
    /**
     * Velocity template actions for the View menu, keyed by translated caption with no padding, so
     * two templates with the same caption keep only the one put last.
     */
    private final SortedMap<String,ToolbarAction> velocityActions = new TreeMap<String,ToolbarAction>();
    /**
     * Objects handed to the template; init fills the fixed entries and show adds "runtime" just
     * before each render.
     */
    private final Map<String,Object> velocityProps = new HashMap<String,Object>();
    private final HtmlUtils htmlUtils = new HtmlUtils();
    /**
     * Quick buttons for the bar itself, cleared and rebuilt by every update call through
     * installButton.
     */
    private final List<ToolbarAction> buttons = new ArrayList<ToolbarAction>();
    /**
     * Buttons shown directly on the bar for IconOnly_ and Icon_ actions of both kinds;
     * installVelocityTemplates fills it before installActions, so an Action_ entry with the same
     * sort key replaces a template entry.
     */
    private final SortedMap<String,ToolbarAction> extraButtons = new TreeMap<String,ToolbarAction>();
    /**
     * State id to State, filled while building the state-change menu so the id carried in a
     * "StateChange_" action name can be mapped back.
     */
    private final Map<String, State> states = new HashMap<>();

    private Document document;

    /**
     * Candidate buttons created by init; each stays null when its feature is switched off or not
     * permitted, and installButton skips nulls, so update can pass them along unchecked.
     */
    private ToolbarAction helpButton;
    private ToolbarAction newButton;
    private ToolbarAction saveAndCloseButton;
    private ToolbarAction saveButton;
    private ToolbarAction copyButton;
    private ToolbarAction reloadButton;
    private ToolbarAction recalculateButton;
    private ToolbarAction showFiguresButton;
    private ToolbarAction deleteButton;
    private ToolbarAction navigatorButton;
    private ToolbarAction toClipboardButton;
    private ToolbarAction printButton;
    private ToolbarAction historyButton;
    private ToolbarAction propertiesButton;
    private ToolbarAction editLayoutButton;
    private ToolbarAction validateButton;
    private ToolbarAction eventLogButton;
    private ToolbarAction runningBallotsButton;
    private ToolbarAction externalUrlButton;
    private ToolbarAction additionalInformationButton;
    private ToolbarAction hasAdditionalInformationButton;
    private ToolbarAction statesButton;
    private ToolbarAction flyerButton;
    private ToolbarAction hasFlyerButton;
    private ToolbarAction relatedDocumentsButton;
    private ToolbarAction hasRelatedDocumentsButton;
    private ToolbarAction addFlyerButton;
    private ToolbarAction mailButton;
    private ToolbarAction forumButton;

    private ToolbarAction deleteHistoryButton;
    /**
     * Null when no ViewTag was given; every action built then carries a null controller.
     */
    private ToolbarController controller;
    private MenuBar menubar;
    private VisualConfig visualConfig;
    private AccessControlList acl;
    private StateFlowManager stateFlowManager;

    /**
     * Taken from the browser info; passed to installButton as its js flag, where true also puts
     * quick buttons into their drop-down menu.
     */
    private boolean dropDownEnabled;

    /**
     * Lazy holder for the flyer folder, resolved on first getFolder call.
     */
    private SimpleObjectAdapter<Folder> folder;

    private Flyer flyer;

    private DirectoryService directoryService;

    /**
     * Overwritten by init; when false, init creates none of the standard buttons, so only user
     * actions and menus are built.
     */
    private boolean isGeneric = true;

    /**
     * Pulls every collaborator from the application and delegates to init; the application itself
     * is passed as the Translator, so user action captions are translated by it.
     */
    public ToolbarTag(Document document, WebBasedApplication application, String id, View view, ViewTag viewTag, Flyer flyer, boolean isGeneric, SimpleObjectAdapter<Folder> folder) {
        super(application, view);

        VisualConfig visualConfig = application.getComponentOfType(VisualConfig.class);
        ConditionManager conditionManager = application.getComponentOfType(ConditionManager.class);
        AccessControlList acl = application.getAcl();
        StateFlowManager stateFlowManager = StateFlowManager.getInstance();
        DocumentActionAccessManager documentActionAccessManager = application.getComponentOfType(DocumentActionAccessManager.class);
        CollectionManager collectionManager = application.getCollectionManager();
        boolean dropDownEnabled = application.getBrowserInfo().getDropDownEnabled();
        DirectoryService directoryService = application.getComponentOfType(DirectoryService.class);

        init(document, id, view, viewTag, flyer, isGeneric, visualConfig, conditionManager, acl, stateFlowManager, documentActionAccessManager, application, application.getClientId(), collectionManager, dropDownEnabled, folder, directoryService);
    }

    /**
     * Same as the other constructor but with each collaborator supplied by the caller; the
     * application field is set by the superclass before init runs.
     */
    public ToolbarTag(Document document, WebBasedApplication application, String id, View view, ViewTag viewTag, Flyer flyer, boolean isGeneric, VisualConfig visualConfig, ConditionManager conditionManager, AccessControlList acl, StateFlowManager stateFlowManager, DocumentActionAccessManager documentActionAccessManager, Translator translator, String clientId, CollectionManager collectionManager, boolean dropDownEnabled, SimpleObjectAdapter<Folder> folder, DirectoryService directoryService) {
        super(application, view);
        init(document, id, view, viewTag, flyer, isGeneric, visualConfig, conditionManager, acl, stateFlowManager, documentActionAccessManager, translator, clientId, collectionManager, dropDownEnabled, folder, directoryService);
    }

    /**
     * Scans the document for "Action_" properties and turns each permitted one into toolbar
     * actions, recording all listed names in the collection "ViewActions_<type>". When actions is
     * null, as in installActionsCollection, only that collection is written, so conditionManager,
     * controller and extraButtons are never touched and may be null. Per action, the properties
     * Condition_, Caption_, ShowCaptionInBar_, IconOnly_, Icon_, MenuIcon_, Group_ and ShowInList_
     * are read with the short name as suffix.
     */
    public static void installActions(
            Translator translator, String clientId,
            CollectionManager collectionManager,
            Document document,
            ConditionManager conditionManager,
            ToolbarController controller,
            SortedMap<String,ToolbarAction> actions,
            SortedMap<String,ToolbarAction> extraButtons,
            AccessControlList acl,
            DocumentActionAccessManager documentActionAccessManager) {

        String documentType = document.getType();
        ValueList registeredActions = new ValueList();

        for (String propertyName : document.getProperties().keySet()) {

            if (propertyName.startsWith("Action_")) {

                // For "Action_10__Export", actionName becomes "10__Export"; the split below then
                // gives sortKey "10" and shortName "Export".
                String actionName = StringUtils.after(propertyName, "Action_");
                String shortName = actionName;
                String sortKey = null;

                // An optional prefix before "__" is used as sort key,
                // otherwise the translated caption is used.

                int keySep = actionName.indexOf("__");

                // Without "__" the whole name is the short name and the key is its translated
                // caption, e.g. "Action_Export" sorts by the caption of "Export".
                if (keySep==-1) {
                    sortKey = translator.getCaption("Action", shortName);
                }
                else {
                    sortKey = actionName.substring(0,keySep);
                    shortName = actionName.substring(keySep+2);
                }

                // Hidden actions are skipped entirely: they are neither listed in the collection
                // nor placed in any menu.
                if (checkAccess(document, documentActionAccessManager, acl, documentType, shortName)) {

                    /**
                     * Wenn ShowInList nicht gesetzt ist ODER auf 1 gesetzt ist,
                     * wird die Funktion in dem Actionmenü angezeigt, ansonsten nicht!
                     */
                    Value showInList = document.getProperty("ShowInList_"+shortName);
                    // The expression reduces to showInList.booleanValue(), because the negation
                    // binds before the comparison; so an absent or true ShowInList_ lists the
                    // action and only an explicit false hides it.
                    if ((showInList== null) || !showInList.booleanValue()==false) {
                        registeredActions.add(new Value(shortName));
                    }

                    if (actions!=null) {

                        Value conditionName = document.getProperty("Condition_"+shortName);
                        Condition condition = null;

                        if (conditionName!=null) {
                            // The condition is only looked up here and evaluated later, when
                            // update or getExtraButtons decides visibility.
                            condition = conditionManager.get(clientId, conditionName.stringValue());
                        }

                        LocalizedString caption = new LocalizedString("Action", shortName);
                        Value captionProperty = document.getProperty("Caption_"+shortName);

                        // Caption_ replaces the short name as the lookup key, still in the
                        // "Action" caption group.
                        if (J.notNull(captionProperty)) {
                            caption = new LocalizedString("Action",captionProperty.stringValue());
                        }
                        Value showCaptionInBar = document.getProperty("ShowCaptionInBar_"+shortName);

                        Value iconOnly = document.getProperty("IconOnly_"+shortName);
                        // An IconOnly_ action becomes only a bar button named "UserAction_" plus
                        // the full action name, including any sort prefix, and never enters the
                        // Actions menu; its sort key is not padded, so a clash replaces an earlier
                        // extra button.
                        if (iconOnly!=null) {

                            ToolbarAction action = new ToolbarAction(
                                    caption,
                                    iconOnly.stringValue(),
                                    "UserAction_"+actionName,
                                    controller, StaticAccessKey.ALL_RIGHTS_KEY,
                                    condition,
                                    null);

                            if (showCaptionInBar!=null) {
                                action.setShowCaptionInBar(showCaptionInBar.booleanValue());
                            }

                            extraButtons.put(sortKey, action);
                        }
                        else {

                            String icon = null;

                            Value iconName = document.getProperty("Icon_"+shortName);
                            if (iconName!=null) {
                                icon = iconName.stringValue();
                            }

                            String menuIcon = null;

                            // MenuIcon_ overrides Icon_ for the icon, and that icon is also used
                            // by the extra bar button created below when Icon_ is set.
                            Value menuIconName = document.getProperty("MenuIcon_"+shortName);
                            if (menuIconName!=null) {
                                menuIcon = menuIconName.stringValue();
                                icon = menuIcon;
                            }

                            // A group's icon is stored in the static groupIcons map, not on the
                            // action, so update can attach it to the menu group.
                            String group = document.getPropertyString("Group_" + shortName, null);
                            if (group != null) {
                                String groupIcon = document.getPropertyString("GroupIcon_"+group, null);
                                if (groupIcon != null) {
                                    groupIcons.put(group, groupIcon);
                                }
                            }

                            ToolbarAction action = new ToolbarAction(
                                    caption,
                                    icon,
                                    actionName,
                                    controller, StaticAccessKey.ALL_RIGHTS_KEY,
                                    condition,
                                    group);

                            if (showCaptionInBar!=null) {
                                action.setShowCaptionInBar(showCaptionInBar.booleanValue());
                            }

                            // Keeps every action when keys collide: two actions whose captions
                            // both translate to "Export" get keys "Export" and "Export ", and the
                            // second sorts right after the first.
                            while (actions.containsKey(sortKey)) {
                                sortKey = sortKey + ' ';
                            }

                            actions.put(sortKey, action);

                            // Icon_ additionally puts the action on the bar as "UserAction_" plus
                            // the name, under the same padded key, so it appears both there and in
                            // the menu.
                            if (iconName!=null) {

                                action = new ToolbarAction(
                                        caption,
                                        icon,
                                        "UserAction_"+actionName,
                                        controller, StaticAccessKey.ALL_RIGHTS_KEY,
                                        condition,
                                        null);

                                extraButtons.put(sortKey, action);

                            }
                        }
                    }
                }
            }
        }
        // Runs even when no action was found, so the collection is replaced by an empty list in
        // that case.
        collectionManager.put("ViewActions_"+document.getType(), registeredActions);
    }

    /**
     * The access manager's per-type switch is checked first; only when it is on does an optional
     * Credentials_ property further restrict the action through the ACL, and without one the
     * action is allowed.
     */
    private static boolean checkAccess(Document document, DocumentActionAccessManager accessManager, AccessControlList acl, String documentType, String shortName) {

        if (accessManager.isEnabled(documentType, shortName)) {
            Value credential = document.getProperty("Credentials_"+shortName);
            if (credential!=null) {
                return acl.enabledOrNull(new Credential(credential.stringValue(), null), true);
            }
            else {
                return true;
            }
        }
        else return false;
    }

    /**
     * Registers the document type's action list without building any buttons, by passing null for
     * the condition manager, controller and target maps, which installActions then never uses.
     */
    public static void installActionsCollection(Document document) {
        Application application = document.getApplication();
        DocumentActionAccessManager documentActionAccessManager = application.getComponentOfType(DocumentActionAccessManager.class);
        installActions(application, application.getClientId(), application.getCollectionManager(), document, null, null, null, null, application.getAcl(), documentActionAccessManager);
    }

    /**
     * Fields are stored first because installVelocityTemplates and the menu code read the document
     * and controller fields rather than parameters. Each standard button is then created only when
     * isGeneric holds and its switches allow it. Most switches are properties that hide a button
     * only when explicitly false; ShowEventLog, ShowWorkflowLog, Forum and normally
     * AdditionalInformation must instead be present and true.
     */
    private void init(Document document, String id, View view, ViewTag viewTag, Flyer flyer, boolean isGeneric, VisualConfig visualConfig, ConditionManager conditionManager, AccessControlList acl, StateFlowManager stateFlowManager, DocumentActionAccessManager documentActionAccessManager, Translator translator, String clientId, CollectionManager collectionManager, boolean dropDownEnabled, SimpleObjectAdapter<Folder> folder, DirectoryService directoryService) {

        this.document           = document;
        this.isGeneric          = isGeneric;
        this.visualConfig       = visualConfig;
        this.acl                = acl;
        this.stateFlowManager   = stateFlowManager;
        this.dropDownEnabled    = dropDownEnabled;
        this.folder             = folder;
        this.flyer              = flyer;
        this.directoryService   = directoryService;

        // The controller must exist before createMenuBar and installVelocityTemplates, which embed
        // it in the actions they build.
        if (viewTag!=null) {
            controller = new ToolbarController(application, this, viewTag);
        }

        // Must precede the velocityProps entries, since the "menubar" entry reads the field this
        // call assigns.
        createMenuBar(visualConfig, viewTag, acl);

        velocityProps.put("tag", this);
        velocityProps.put("menubar", menubar);
        velocityProps.put("visualConfig", visualConfig);
        // The template's translator is the application, not the translator parameter.
        velocityProps.put("translator", application);
        velocityProps.put("htmlUtils", htmlUtils);
        velocityProps.put("controller", controller);
        velocityProps.put("dropTarget", controller);

        if (application!=null) {
            velocityProps.put("jsEnabled", application.isJavascriptEnabled());
            velocityProps.put("browser", application.getBrowserInfo());
        }

        // Help

        if (isGeneric && acl.enabled(SupportCredential.CREDENTIAL, false)) {

            helpButton =
                    new ToolbarAction(
                            "Explain the document",
                            "famfamfam/help.png",
                            "Help",
                            controller, SupportCredential.CREDENTIAL, null);
        }

        // New

        if (isGeneric && document.showNew()) {
            newButton =
                    new ToolbarAction(
                            "Create a new document from this template",
                            "duplicate",
                            "Duplicate",
                            controller,
                            new ShowNewKey(document.getType()),
                            null);
        }

        // Save & Close

        if (isGeneric && (document.getProperty("ShowSaveAndClose")==null || document.getProperty("ShowSaveAndClose").booleanValue())) {
            saveAndCloseButton =
                    new ToolbarAction(
                            "Save and close the document",
                            "saveAndBack",
                            "SaveAndClose", controller, StaticAccessKey.ALL_RIGHTS_KEY, null);
        }

        // Save

        if (isGeneric) {

            // A view's ShowSave setting takes full precedence; the document is consulted only when
            // there is no view.
            Value property = getProperty("ShowSave", view, document);
            if (Value.isNull(property) || property.booleanValue()) {
                saveButton =
                        new ToolbarAction(
                                "Save the document",
                                "save",
                                "Save", controller, StaticAccessKey.ALL_RIGHTS_KEY, null);
            }
        }

        // Copy

        if (isGeneric && (document.getProperty("ShowCopy")==null || document.getProperty("ShowCopy").booleanValue())) {
            copyButton =
                    new ToolbarAction(
                            "Copy the document",
                            "copy",
                            "Copy",
                            controller,
                            StaticAccessKey.ALL_RIGHTS_KEY,
                            null);
            // Only the copy button is flagged as ajax among the standard buttons.
            copyButton.setAjax(true);
        }

        // Delete

        if (isGeneric) {

            Value property = getProperty("ShowDelete", view, document);
            // Whether Delete is offered is decided by the document from the view or document
            // setting.
            if (document.showDelete(property)) {
                deleteButton =
                        new ToolbarAction(
                                "Delete the document",
                                "delete_document",
                                "Delete",
                                controller,
                                new ShowDeleteKey(document.getType()),
                                null);
            }
        }

        // Select In Navigator

        if (!application.gui5() &&
                isGeneric && (document.getProperty("ShowNavigator")==null || document.getProperty("ShowNavigator").booleanValue())) {
            navigatorButton =
                    new ToolbarAction(
                            "Show this document in the navigator",
                            "tree",
                            "Navigator",
                            controller,
                            StaticAccessKey.ALL_RIGHTS_KEY, null);
        }

        // Print

        if (application.gui5() &&
                isGeneric && (document.getProperty("ShowPrint")==null || document.getProperty("ShowPrint").booleanValue())) {

            String caption = "Print this document";
            String icon = "printer";

            printButton =
                    new ToolbarAction(
                            caption,
                            icon,
                            "Print",
                            controller,
                            StaticAccessKey.ALL_RIGHTS_KEY,
                            null);
        }

        // Copy to clipboard / dock

        if (!application.isMobile() &&
                isGeneric && (document.getProperty("ShowToClipboard") == null || document.getProperty("ShowToClipboard").booleanValue())) {

            // The same action name "ToClipboard" is kept in both modes; only the caption and icon
            // change, to refer to the dock in gui5.
            String caption = application.gui5()
                    ? "Copy this document to the dock"
                    : "Copy this document to the clipboard";

            String icon = application.gui5() ? "to_dock" : "to_clipboard";

            toClipboardButton =
                    new ToolbarAction(
                            caption,
                            icon,
                            "ToClipboard",
                            controller,
                            StaticAccessKey.ALL_RIGHTS_KEY,
                            null);
        }

        // Access rights

        if (isGeneric &&
            ( document.getProperty("ShowProperties")==null || document.getProperty("ShowProperties").booleanValue())) {
            propertiesButton =
                    new ToolbarAction(
                            "Access rights",
                            "lock",
                            "Properties",
                            controller, new ShowPropertiesKey(document.getType()), null);
        }

        // Edit Layout

        if (isGeneric && acl.enabled(FormLayouterCredential.CREDENTIAL, false)) {
            editLayoutButton = new ToolbarAction(
                    new LocalizedString("System","Edit form layout"),
                    "reportdesigner",
                    "EditLayout",
                    controller,
                    StaticAccessKey.ALL_RIGHTS_KEY,
                    null,
                    null);
        }

        // Validate

        if (!application.gui5() &&
                isGeneric && (document.getProperty("ShowValidate")==null || document.getProperty("ShowValidate").booleanValue())) {
            validateButton =
                    new ToolbarAction(
                            "Check Document",
                            "ok",
                            "Validate",
                            controller,
                            StaticAccessKey.ALL_RIGHTS_KEY, null);
        }

        // EventLog

        if (isGeneric && document.getProperty("ShowEventLog")!=null && document.getProperty("ShowEventLog").booleanValue()) {
            eventLogButton =
                    new ToolbarAction(
                            "Show event log",
                            "ballot",
                            "EventLog",
                            controller,
                            new ShowEventLogKey(document.getType()),
                            null);
        }

        // RunningBallots

        if (isGeneric && document.getProperty("ShowWorkflowLog")!=null && document.getProperty("ShowWorkflowLog").booleanValue()) {
            runningBallotsButton =
                    new ToolbarAction(
                            "Running ballots",
                            "workflow",
                            "RunningBallots",
                            controller,
                            new RunningBallotsKey( document.getType()),
                            null);
        }

        if (isGeneric && !application.gui5() &&
        ( document.getProperty("ShowExternalUrl")==null || document.getProperty("ShowExternalUrl").booleanValue())) {
            externalUrlButton =
                    new ToolbarAction(
                            "Show external url",
                            "url",
                            "ExternalUrl",
                            controller, StaticAccessKey.ALL_RIGHTS_KEY, null);
        }

        // Runs here because it needs the controller and document fields set above; it fills
        // velocityActions and extraButtons before installActions adds its own extra buttons.
        installVelocityTemplates(conditionManager);

        // Reload

        if (isGeneric &&
                ( document.getProperty("ShowReload")==null || document.getProperty("ShowReload").booleanValue())) {
            reloadButton =
                new ToolbarAction(
                        "Reload Document",
                        "reload",
                        "Reload",
                        controller,
                        StaticAccessKey.ALL_RIGHTS_KEY, null);
        }

        // Calculations

        if (isGeneric && document.hasFigures()) {

            String tooltip;

            // The tooltip only signals whether the recalculation reaches sub-figures; the action
            // name is the same either way.
            if ( document.hasSubFigures() ) {
                tooltip = "Recalculate figures deep";
            }
            else tooltip = "Recalculate figures";

            // Visibility is checked once here against RecalculateFiguresKey, while the button
            // itself carries the all-rights key, so update grants it without a further per-button
            // check.
            if (acl.visibleOrNull(new RecalculateFiguresKey(document.getType()),true)) {
                recalculateButton =
                    new ToolbarAction(
                            tooltip,
                            "recalculate",
                            "RecalculateFigures",
                            controller, StaticAccessKey.ALL_RIGHTS_KEY, null);
            }

            if (acl.visibleOrNull(new ShowFiguresKey( document.getType()),true)) {
                showFiguresButton =
                    new ToolbarAction(
                            Phrase.show(Loc.name("Figures")),
                            "find",
                            "ShowFigures",
                            controller,
                            new ShowFiguresKey( document.getType() ),
                            null,
                            null );
            }
        }

        // Changelog menu

        if (isGeneric &&
        ( document.getProperty("ShowHistory")==null || document.getProperty("ShowHistory").booleanValue())) {

            if (acl.visibleOrNull(new ShowHistoryKey(document.getType()), true)) {

                historyButton =
                        new ToolbarAction(
                                "Document History",
                                "history",
                                "History",
                                controller,
                                new ShowHistoryKey(document.getType()),
                                null);

                // Deleting history is offered only next to an existing History button and only
                // with the data protection credential.
                if (acl.enabled(DataProtectionCredential.CREDENTIAL, true)) {

                    deleteHistoryButton =
                            new ToolbarAction(
                                    Phrase.delete(Loc.name("History")),
                                    "delete_history",
                                    "DeleteHistory",
                                    controller,
                                    StaticAccessKey.ALL_RIGHTS_KEY, null,
                                    null);
                }
            }
        }

        Value additionalInformation = document.getProperty("AdditionalInformation");
        boolean showAdditionalInformation = isGeneric && additionalInformation!=null && additionalInformation.booleanValue();

        // This flag turns AdditionalInformation from opt-in into opt-out: absent then shows the
        // button, and only an explicit false hides it.
        if (EmergencyFlags.showAdditionalInformationByDefault) {
            showAdditionalInformation = isGeneric && (additionalInformation==null || additionalInformation.booleanValue());
        }

        if (showAdditionalInformation) {
            // Two variants share the action name; update picks the "hasdocuments" one when the
            // document has additional information, otherwise this plain one.
            additionalInformationButton =
                    new ToolbarAction(
                            "Additional Information",
                            "documents",
                            "AdditionalInformation",
                            controller, StaticAccessKey.ALL_RIGHTS_KEY,
                            null);

            hasAdditionalInformationButton =
                    new ToolbarAction(
                            "Additional Information",
                            "hasdocuments",
                            "AdditionalInformation",
                            controller, StaticAccessKey.ALL_RIGHTS_KEY,
                            null);

        }

        // State changes

        if (isGeneric && stateFlowManager.hasStateFlows(document)) {
            statesButton =
                    new ToolbarAction(
                            new LocalizedString("Menu", "Change state"),
                            "workflow",
                            "ShowAllStateChanges",
                            controller, StaticAccessKey.ALL_RIGHTS_KEY,
                            null,
                            null);
        }

        /*
        Flyer
         */
        if (isGeneric && flyer!=null &&
            document.getProperty("FlyerFolder")!=null &&
            acl.visibleOrNull(new ShowFlyerKey(document.getType()),true)) {

            // Requires a Flyer and a FlyerFolder property; the empty and filled folder icons are
            // chosen later by update from the folder's contents.
            flyerButton =
                    new ToolbarAction(
                            "DocFlyer",
                            "folder",
                            "Flyer",
                            controller,
                            new ShowFlyerKey(document.getType()),
                            null);

            hasFlyerButton =
                    new ToolbarAction(
                            "DocFlyer",
                            "folder_filled",
                            "Flyer",
                            controller, new ShowFlyerKey(document.getType()),
                            null);

            // Adding a sub-folder needs its own key; update also requires
            // EmergencyFlags.useSubFolderSelection before showing it.
            if (acl.visibleOrNull(new CreateFlyerFolderKey(document.getType()),true)) {

                addFlyerButton =
                        new ToolbarAction(
                                "SubFlyer",
                                "fff_folder_add",
                                "SubFlyer",
                                controller,
                                new CreateFlyerFolderKey(document.getType()),
                                null);
            }

        }

        Value mail = document.getProperty("Mailer");

        // Requires the mailer to be configured as a full mailer; a Mailer property can only switch
        // it off, and update additionally requires the directory service to allow mail for the
        // type.
        if (isGeneric && BsmMailer.getInstance().getConfig().isFullMailer() && (mail==null || mail.booleanValue())) {
            mailButton =
                    new ToolbarAction(
                            "Mail",
                            "mail",
                            "Mail", controller, StaticAccessKey.ALL_RIGHTS_KEY, null);
        }

        /*
        Forum
         */

        Value forum = document.getProperty("Forum");

        // Forum needs the module, gui5, and an explicit true Forum property, plus visibility of
        // the forum key.
        if (isGeneric && application.hasModule("Forum")  &&
                forum!=null && forum.booleanValue() && application.gui5()) {
            ShowForumKey showForumKey = new ShowForumKey(document.getType());
            if (acl.visibleOrNull(showForumKey,true)) {
                forumButton =
                        new ToolbarAction(
                                "Forum",
                                "forum",
                                "Forum", controller,
                                showForumKey,
                                null);
            }
        }

        // Controlled by a global setting that defaults to true; like flyers, two icon variants are
        // prepared for the with-documents and without-documents cases.
        if (isGeneric && BsmProperties.getBoolean("bsm.gui.toolbar.showRelatedDocumentsButton", true)) {
            ShowRelatedDocumentsKey showRelatedDocumentsKey = new ShowRelatedDocumentsKey(document.getType());
            if (acl.visibleOrNull(showRelatedDocumentsKey,true)) {
                relatedDocumentsButton =
                        new ToolbarAction(
                                "RelatedDocuments",
                                "fff_page",
                                "RelatedDocuments",
                                controller,
                                showRelatedDocumentsKey,
                                null);
                hasRelatedDocumentsButton =
                        new ToolbarAction(
                                "RelatedDocuments",
                                "fff_page_attach",
                                "RelatedDocuments",
                                controller,
                                showRelatedDocumentsKey,
                                null);

            }

        }

        // Runs last so user actions sharing a sort key with a template action replace it in
        // extraButtons.
        installActions(translator, clientId, collectionManager, document, conditionManager, controller, actions, extraButtons, acl, documentActionAccessManager);
    }

    /**
     * Returns null when the chosen source lacks the property; a present view is used even if only
     * the document defines the property.
     */
    private static Value getProperty(String property, View view, Document document) {

        Value result;
        if (view!=null) {
            result = view.getProperty(property);
        }
        else {
            result = document.getProperty(property);
        }
        return result;
    }

    /**
     * Works like installActions for "VelocityTemplate_" properties but with no access check,
     * ShowInList_, Group_ or "__" sort prefix, and it records no collection. Menu entries go to
     * velocityActions keyed by translated caption; Icon_ adds a bar button named "VelocityAction_"
     * plus the name, while IconOnly_ adds only a bar button named "UserAction_" plus the name.
     */
    private void installVelocityTemplates(ConditionManager conditionManager) {

        for (String propertyName : document.getProperties().keySet()) {

            if (propertyName.startsWith("VelocityTemplate_")) {

                String actionName = StringUtils.after(propertyName, "VelocityTemplate_");
                LocalizedString caption = new LocalizedString("VelocityTemplate", actionName);
                // Entries with the same translated caption share a key, so the later one replaces
                // the earlier one in both maps.
                String sortKey = caption.toString(application); // Sort by translated caption
                Value conditionName = document.getProperty("Condition_"+actionName);
                Condition condition = null;

                if (conditionName!=null) {
                    condition = conditionManager.get(application.getClientId(), conditionName.stringValue());
                }

                Value iconOnly = document.getProperty("IconOnly_"+actionName);
                if (iconOnly!=null) {

                    ToolbarAction action = new ToolbarAction(
                            caption,
                            iconOnly.stringValue(),
                            "UserAction_"+actionName,
                            controller, StaticAccessKey.ALL_RIGHTS_KEY,
                            condition,
                            null);

                    extraButtons.put(sortKey, action);
                }
                else {

                    String icon = null;

                    Value iconName = document.getProperty("Icon_"+actionName);
                    if (iconName!=null) {
                        icon = iconName.stringValue();
                    }

                    String menuIcon = null;

                    Value menuIconName = document.getProperty("MenuIcon_"+actionName);
                    if (menuIconName!=null) {
                        menuIcon = menuIconName.stringValue();
                        icon = menuIcon;
                    }

                    ToolbarAction action = new ToolbarAction(
                            caption,
                            icon,
                            actionName,
                            controller, StaticAccessKey.ALL_RIGHTS_KEY,
                            condition,
                            null);

                    velocityActions.put(sortKey, action);

                    if (iconName!=null) {

                        action = new ToolbarAction(
                                caption,
                                icon,
                                "VelocityAction_"+actionName,
                                controller,
                                StaticAccessKey.ALL_RIGHTS_KEY,
                                condition,
                                null);

                        extraButtons.put(sortKey, action);
                    }
                }
            }
        }
    }

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void handle(Request request) {

    }

    /**
     * The superclass show runs first, then update rebuilds buttons and menus from the document's
     * current access and change state, so every render reflects them. Any exception after that,
     * including a failed cast when the application is not a ServletApplication, is logged and
     * shown through the application instead of propagating.
     */
    @Override
    public void show(GuiRuntime guiRuntime, VelocityContext parentContext, String extra, boolean supportGui4) throws GuiRuntimeException {

        super.show(guiRuntime, parentContext, extra, supportGui4);

        try {

            update();

            velocityProps.put("runtime", guiRuntime);

            ServletApplication application = (ServletApplication)this.application;

            DirectRenderingIsolatedGuiEntity entity =
                    new DirectRenderingIsolatedGuiEntity(application, TEMPLATE_NAME, (byte) 1);

            // All prepared objects, including the "runtime" entry just added, become template
            // variables.
            entity.putAll(velocityProps);
            
            entity.renderDirect( guiRuntime, parentContext, supportGui4);
        }
        catch ( Exception ex ) {
            application.log(ex);
            application.show(ex);
        }
    }

    /**
     * Builds the root drop-down model with document, edit and view menus, an optional state menu,
     * an optional back-references menu and the actions menu. update and installButton find menus
     * by these names, and installButton checks access through DocumentMenuKey and
     * DocumentActionsMenuKey with the same names, so renaming one breaks both lookups and
     * permission keys.
     */
    private void createMenuBar(VisualConfig visualConfig, ViewTag viewTag, AccessControlList acl) {

        boolean dropDown = visualConfig.getStandardMenusDropDown();

        SimpleDropMenuModel menus =
            new SimpleDropMenuModel(null, null, null, null, StaticAccessKey.ALL_RIGHTS_KEY,
                    dropDown,
                    1, null);

        menus.addChild(new SimpleDropMenuModel("document",new LocalizedString("Menu", "Document"),null,null,"250px", StaticAccessKey.ALL_RIGHTS_KEY, dropDown, 3, null));
        menus.addChild(new SimpleDropMenuModel("edit",new LocalizedString("Menu", "Edit"),null,null,"250px", StaticAccessKey.ALL_RIGHTS_KEY, dropDown, 3, null));
        menus.addChild(new SimpleDropMenuModel("view",new LocalizedString("Menu", "View"),null,null,"250px", StaticAccessKey.ALL_RIGHTS_KEY, dropDown, 3, null));

        // The state menu holds the general state-change action plus one "StateChange_" entry per
        // target state of every possible change, each also recorded in states by id.
        if (statesButton!=null) {
            // Cleared so target states from a previous build do not linger.
            states.clear();
            DropMenuModel stateFlowMenu = new SimpleDropMenuModel("stateflow", new LocalizedString("Menu", "State"), null, null, "300px", StaticAccessKey.ALL_RIGHTS_KEY, dropDown, 2, null);
            stateFlowMenu.addChild(statesButton);

            // individual state changes
            for (StateChange stateChange : viewTag.getStateFlowManager().getPossibleStateChanges(document)) {
                for (State state : stateChange.getTargetStates()) {
                    stateFlowMenu.addChild(new ToolbarAction(state.getCaption(), null, "StateChange_"+state.getId(), controller, StaticAccessKey.ALL_RIGHTS_KEY, null, null));
                    states.put(state.getId(), state);
                }
            }

            menus.addChild(stateFlowMenu);
        }

        // Back references need the global switch, which defaults to "1", both menu keys, and
        // either a ViewTag or gui5.
        if (System.getProperty("bsm.gui.showBackReferencesInDocument", "1").equals("1")
                && acl.enabledOrNull(new DocumentMenuKey("reference"), true)
                && acl.enabledOrNull(new DocumentActionsMenuKey(document.getType(), "reference"), true)
                && ((viewTag != null) || (application.gui5()))) {

            SelectedAction selectedBackReferenceAction = null;
            if (viewTag!=null) {
                selectedBackReferenceAction = viewTag.getSelectedBackReferenceAction();
            }

            DropMenuModel referenceMenu = new SimpleDropMenuModel("reference", new LocalizedString("Menu", "Back references"), null, null, "300px", StaticAccessKey.ALL_RIGHTS_KEY, dropDown, 2, selectedBackReferenceAction);
            menus.addChild(referenceMenu);

            // A document with ChangeState.New gets the menu without entries; otherwise each
            // reference finder of the view's document is added if its own ACL entry is visible.
            if ( document.getChangeState() != ChangeState.New ) {

                List<Referrers.ReferenceFinder> referenceFinders = Referrers.getReferenceFinders(view.getDocument());
                for (Referrers.ReferenceFinder finder : referenceFinders) {
                    if (acl.visible(finder.getAcl(), true)) {
                        referenceMenu.addChild(new ToolbarAction(finder.getCaption(), finder.getIcon(), "Referrer_" + finder.getName(), controller, finder.getAcl(), null, null));
                    }
                }
            }

        }

        // The actions menu is always added, last, and takes the ViewTag's selected action when
        // there is one.
        SelectedAction selectedAction = null;
        if (viewTag!=null) {
            selectedAction = viewTag.getSelectedAction();
        }

        menus.addChild(new SimpleDropMenuModel("actions",new LocalizedString("Menu", "Actions"),null,null, "350px", StaticAccessKey.ALL_RIGHTS_KEY, dropDown, 2, selectedAction));

        menubar = new MenuBar(application, menus, "perform", 0, visualConfig, acl);
    }

    /**
     * Rebuilds the quick buttons and menus from scratch. Each standard button that applies to the
     * current access level and change state is collected in a map keyed by its button type name,
     * paired with the menu it belongs to; then buttons in the visual config's quick-button list
     * are installed first in that list's order and the rest in map order. User and template
     * actions are appended afterwards, and the document and edit menus may finally be emptied by
     * the ShowDocumentMenu or ShowEditMenu setting.
     */
    public void update() {

        // Entries may hold a null button, such as Navigator in gui5; installButton ignores those,
        // so the map only marks candidates.
        Map<String,ButtonContext> visibleButtons = new HashMap<>();

        // These casts rely on createMenuBar having created these four menus as SimpleDropMenuModel
        // instances.
        SimpleDropMenuModel documentMenu = (SimpleDropMenuModel) menubar.getMenu("document");
        SimpleDropMenuModel editMenu = (SimpleDropMenuModel) menubar.getMenu("edit");
        SimpleDropMenuModel viewMenu = (SimpleDropMenuModel) menubar.getMenu("view");
        SimpleDropMenuModel actionsMenu = (SimpleDropMenuModel) menubar.getMenu("actions");

        buttons.clear();

        documentMenu.clear();
        editMenu.clear();
        viewMenu.clear();
        actionsMenu.clear();

        // Access thresholds used below, e.g. with access 4: Save and Delete qualify, Properties
        // does not (needs exactly 5), and user actions need at least 2.
        byte access = document.getAccess();
        ChangeState changeState = document.getChangeState();

        // Help

        if (application.getAcl().enabled(SupportCredential.CREDENTIAL, false)) {
            visibleButtons.put(ToolbarButton.Type.Help.name(), new ButtonContext(ToolbarButton.Type.Help, helpButton, documentMenu));
        }

        // Duplicate

        if (changeState.isPersistent() &&
                AccessUtils.isCreatable(application, document.getDatastoreName(), document.getType()) &&
                application.getAcl().enabledOrNull(new ShowDuplicateKey(document.getType()),true)) {

            visibleButtons.put(ToolbarButton.Type.Duplicate.name(), new ButtonContext(ToolbarButton.Type.Duplicate, newButton, documentMenu));
        }

        // Save and Close

        if ((visualConfig.getToolbarQuickButtons().contains(new Value("SaveAndClose"))) && access>=3) {
            visibleButtons.put(ToolbarButton.Type.SaveAndClose.name(), new ButtonContext(ToolbarButton.Type.SaveAndClose, saveAndCloseButton, documentMenu));
        }

        // Save

        if (access>=3) {
            visibleButtons.put(ToolbarButton.Type.Save.name(), new ButtonContext(ToolbarButton.Type.Save, saveButton, documentMenu));
        }

        // Copy

        if (changeState.isPersistent()) {
            visibleButtons.put(ToolbarButton.Type.Copy.name(), new ButtonContext(ToolbarButton.Type.Copy, copyButton, documentMenu));
        }

        // Delete

        if (changeState.isPersistent() && access>=4 && deleteButton!=null && isVisible(deleteButton,true)) {
            visibleButtons.put(ToolbarButton.Type.Delete.name(), new ButtonContext(ToolbarButton.Type.Delete, deleteButton, documentMenu));
        }

        // Select in Navigator

        visibleButtons.put(ToolbarButton.Type.Navigator.name(), new ButtonContext(ToolbarButton.Type.Navigator, navigatorButton, viewMenu));

        // Print

        visibleButtons.put(ToolbarButton.Type.Print.name(), new ButtonContext(ToolbarButton.Type.Print, printButton, documentMenu));

        // ToClipboard

        if (changeState.isPersistent()) {
            visibleButtons.put(ToolbarButton.Type.ToClipboard.name(), new ButtonContext(ToolbarButton.Type.ToClipboard, toClipboardButton, documentMenu));
        }

        // Additional Information

        if (changeState.isPersistent() && document.getDatastore()!=null) {

            if (document.hasAdditionalInformation()) {
                visibleButtons.put(ToolbarButton.Type.AdditionalInformation.name(), new ButtonContext(ToolbarButton.Type.AdditionalInformation, hasAdditionalInformationButton, viewMenu));
            }
            else {
                visibleButtons.put(ToolbarButton.Type.AdditionalInformation.name(), new ButtonContext(ToolbarButton.Type.AdditionalInformation, additionalInformationButton, viewMenu));
            }
        }

        // Access rights

        if (access == 5 && propertiesButton!=null && isVisible(propertiesButton,true)) {
            visibleButtons.put(ToolbarButton.Type.Properties.name(), new ButtonContext(ToolbarButton.Type.Properties, propertiesButton, editMenu));
        }

        // Edit Form Layout

        visibleButtons.put(ToolbarButton.Type.EditLayout.name(), new ButtonContext(ToolbarButton.Type.EditLayout, editLayoutButton, editMenu));

        // History

        HistoryManager historyManager = HistoryManager.getInstance();

        if (changeState.isPersistent() && historyManager != null && historyManager.accept(document)) {
            visibleButtons.put(ToolbarButton.Type.History.name(), new ButtonContext(ToolbarButton.Type.History, historyButton, viewMenu));

            if (deleteHistoryButton != null) {
                visibleButtons.put(ToolbarButton.Type.DeleteHistory.name(), new ButtonContext(ToolbarButton.Type.DeleteHistory, deleteHistoryButton, editMenu));
            }
        }

        // External URL

        if (externalUrlButton!=null && isVisible(externalUrlButton)) {
            visibleButtons.put(ToolbarButton.Type.ExternalUrl.name(), new ButtonContext(ToolbarButton.Type.ExternalUrl, externalUrlButton, viewMenu));
        }

        // EventLog

        if (eventLogButton!=null && isVisible(eventLogButton)) {
            visibleButtons.put(ToolbarButton.Type.EventLog.name(), new ButtonContext(ToolbarButton.Type.EventLog, eventLogButton, viewMenu));
        }

        // RunningBallots

        if (runningBallotsButton!=null && isVisible(runningBallotsButton)) {
            visibleButtons.put(ToolbarButton.Type.WorkflowLog.name(), new ButtonContext(ToolbarButton.Type.WorkflowLog, runningBallotsButton, viewMenu));
        }

        // Validate

        visibleButtons.put(ToolbarButton.Type.Validate.name(), new ButtonContext(ToolbarButton.Type.Validate, validateButton, editMenu));

        // Reload

        if (changeState.isPersistent()) {
            // Both puts use the same key, so the second replaces the first and Reload is installed
            // only with the edit menu.
            visibleButtons.put(ToolbarButton.Type.Reload.name(), new ButtonContext(ToolbarButton.Type.Reload, reloadButton, documentMenu));
            visibleButtons.put(ToolbarButton.Type.Reload.name(), new ButtonContext(ToolbarButton.Type.Reload, reloadButton, editMenu));
        }

        // Figures

        if (changeState.isPersistent()) {
            visibleButtons.put(ToolbarButton.Type.RecalculateFigures.name(), new ButtonContext(ToolbarButton.Type.RecalculateFigures, recalculateButton, editMenu));
            visibleButtons.put(ToolbarButton.Type.ShowFigures.name(), new ButtonContext(ToolbarButton.Type.ShowFigures, showFiguresButton, viewMenu));
        }

        // StateChanges

        if (statesButton!=null && changeState.isPersistent()) {
            visibleButtons.put(ToolbarButton.Type.StateChanges.name(), new ButtonContext(ToolbarButton.Type.StateChanges, statesButton, editMenu));
        }

        if (flyerButton!=null && changeState.isPersistent()) {
            // Resolving the folder may query the flyer on first use; the filled icon is shown only
            // when the folder exists and reports files.
            Folder folder = getFolder();
            if (folder!=null && folder.hasFiles(true)) {
                visibleButtons.put(ToolbarButton.Type.Flyer.name(), new ButtonContext(ToolbarButton.Type.Flyer, hasFlyerButton, editMenu));
            }
            else {
                visibleButtons.put(ToolbarButton.Type.Flyer.name(), new ButtonContext(ToolbarButton.Type.Flyer, flyerButton, editMenu));
            }

            if (EmergencyFlags.useSubFolderSelection && addFlyerButton!=null) {
                visibleButtons.put(ToolbarButton.Type.SubFlyer.name(), new ButtonContext(ToolbarButton.Type.SubFlyer, addFlyerButton, editMenu));
            }

        }

        if (relatedDocumentsButton!=null && changeState.isPersistent()) {
            // Runs a DocumentRelation query on every update, and a failed query counts as zero,
            // giving the empty-state icon.
            int relatedDocumentsCount = getRelatedDocumentsCount();
            if (relatedDocumentsCount>0) {
                visibleButtons.put(ToolbarButton.Type.RelatedDocuments.name(), new ButtonContext(ToolbarButton.Type.RelatedDocuments, hasRelatedDocumentsButton, editMenu));
            }
            else {
                visibleButtons.put(ToolbarButton.Type.RelatedDocuments.name(), new ButtonContext(ToolbarButton.Type.RelatedDocuments, relatedDocumentsButton, editMenu));
            }
        }

        // Forum

        if (forumButton!=null && changeState.isPersistent()) {
            visibleButtons.put(ToolbarButton.Type.Forum.name(), new ButtonContext(ToolbarButton.Type.Forum, forumButton, viewMenu));
        }

        // Mail

        if ( changeState.isPersistent()
                && (directoryService.mayReceiveInternalMail(document.getType()) || directoryService.mayReceiveExternalMail(document.getType()))
        ) {
            visibleButtons.put(ToolbarButton.Type.Mail.name(), new ButtonContext(ToolbarButton.Type.Mail, mailButton, editMenu));
        }

        // Place buttons in the order defined in the visual config


        for (Value value : visualConfig.getToolbarQuickButtons() ) {
            if (visibleButtons.containsKey(value.stringValue())) {
                ButtonContext context = visibleButtons.get(value.stringValue());
                installButton(context.button, dropDownEnabled, context.id, context.menu);
                visibleButtons.remove(value.stringValue());
            }
        }

        // The remaining buttons follow in HashMap order, which is unspecified and may differ from
        // the creation order above.
        for (ButtonContext context : visibleButtons.values()) {
            installButton(context.button, dropDownEnabled, context.id, context.menu);
        }


        // Dokumentactions, actions
        if ( (document.getProperty("ShowActions")==null || document.getProperty("ShowActions").booleanValue()) ) {
            // User actions require a persistent document, access of at least 2 and the actions
            // menu key; ShowActions can only switch them off by being explicitly false.
            if (actions.size() > 0 && access >= 2 && changeState.isPersistent() && acl.enabledOrNull(new DocumentActionsMenuKey(document.getType(),"actions"),true)) {
                for (ToolbarAction action : actions.values()) {
                    boolean actionAvailable = true;

                    Condition condition = action.getCondition();
                    if (condition != null) {
                        // The condition is evaluated silently, and anything other than True,
                        // including an undetermined result, hides the action.
                        ConditionResult.Type result = condition.evaluate(document, ShowMessage.If.Never).getResult();
                        if (result != ConditionResult.Type.True) {
                            actionAvailable = false;
                        }
                    }

                    if (actionAvailable) {
                        String icon = action.getIcon();
                        if (icon == null) {
                            icon = "perform";
                        }
                        String groupName = action.getGroup();
                        // The group icon comes from the shared static map and may be null when the
                        // group never declared one.
                        if (groupName!=null) {
                            String groupIcon = groupIcons.get(groupName);
                            actionsMenu.setGroupIcon(groupName, groupIcon);
                        }
                        // A fresh action is added with "USERACTION" before the name, so the stored
                        // template in actions stays unchanged across updates.
                        actionsMenu.addChild(new ToolbarAction(action.getCaption(), icon, "USERACTION" + action.getName(), controller, action.getAccessControlKey(), action.getCondition(), action.getGroup()));
                    }
                }
            }
        }


        // view
        if (velocityActions.size()>0 && access>=2) {
            for (ToolbarAction action : velocityActions.values()) {
                boolean actionAvailable = true;
                Condition condition = action.getCondition();
                if (condition != null) {
                    ConditionResult.Type result = condition.evaluate(document, ShowMessage.If.Never).getResult();
                    if (result != ConditionResult.Type.True) {
                        actionAvailable = false;
                    }
                }

                if (actionAvailable) {

                    String icon = action.getIcon();
                    if (icon == null) {
                        icon = "printer";
                    }
                    viewMenu.addChild(new ToolbarAction(action.getCaption(), icon, "VELOCITYACTION" + action.getName(), controller, action.getAccessControlKey(), action.getCondition(), action.getGroup()));
                }
            }
        }


        Value property = getProperty("ShowDocumentMenu", view, document);

        // Only an explicit false clears the menu; it runs last so it also removes buttons placed
        // there above, while any quick buttons already collected stay on the bar.
        if (Value.notNull(property) && !Value.toBoolean(property)) {
            documentMenu.clear();
        }

        property = getProperty("ShowEditMenu", view, document);

        if (Value.notNull(property) && !Value.toBoolean(property)) {
            editMenu.clear();
        }

    }

    /**
     * Puts a button on the quick bar when the visual config marks its type as quick, and into its
     * menu when both menu keys allow it and either drop-downs are enabled or the button is not
     * quick. Example: a quick Save with js false appears only on the bar, with js true on the bar
     * and in the document menu.
     */
    private void installButton(ToolbarAction button, boolean js, ToolbarButton.Type buttonId, SimpleDropMenuModel dropMenu) {

        if (button!=null) {

            boolean showQuick = visualConfig.isQuickButton(buttonId);

            boolean allowMenu = acl.enabledOrNull(new DocumentMenuKey(dropMenu.getName()),true);
            boolean allowDocumentMenu = acl.enabledOrNull(new DocumentActionsMenuKey(document.getType(), dropMenu.getName()),true);

            // Compares instances, not names: a button already on the bar is not added again and is
            // placed in its menu instead when the menu keys allow it.
            for (ToolbarAction existing : buttons) {
                if (button==existing) {
                    showQuick = false;
                    break;
                }
            }

            if (showQuick) {
                buttons.add(button);
            }

            if (allowMenu && allowDocumentMenu) {

                if ( js || !showQuick ) {
                    dropMenu.addChild(button);
                }
            }
        }
    }

    @Override
    public Controller getController() {
        return controller;
    }

    /**
     * Checks the button's own access key with false as the second argument, where the two-argument
     * overload passes the caller's value.
     */
    public boolean isVisible(ToolbarAction button) {
        return acl.enabledOrNull(button.getAccessControlKey(), false);
    }

    public boolean isVisible(ToolbarAction button, boolean createACL) {
        return acl.enabledOrNull(button.getAccessControlKey(), createACL);
    }

    protected void referrer(String propertyName) {
        Migration.referrer(propertyName, application, document, menubar);
    }

    /**
     * Has no body, so calling it changes nothing.
     */
    public void stateChange(String stateId) {
    }

    public void showAllStateChanges() {
        Migration.showAllStateChanges(view, stateFlowManager);
    }

    /**
     * Filters the quick buttons at render time: a button without a condition is always kept, one
     * with a condition only when it evaluates to True.
     */
    public Collection<ToolbarAction> getButtons() {
        List<ToolbarAction> visibleButtons = new ArrayList<ToolbarAction>();
        for (ToolbarAction button : buttons) {
            Condition condition = button.getCondition();
            if (condition!=null) {
                ConditionResult.Type result = condition.evaluate(document, ShowMessage.If.Never).getResult();
                if (result==ConditionResult.Type.True) {
                    visibleButtons.add(button);
                }
            }
            else {
                visibleButtons.add(button);
            }
        }
        return visibleButtons;
    }

    /**
     * Same filtering as getButtons, over the bar buttons of user and template actions in sort key
     * order.
     */
    public Collection<ToolbarAction> getExtraButtons() {
        List<ToolbarAction> visibleButtons = new ArrayList<ToolbarAction>();
        for (ToolbarAction button : extraButtons.values()) {
            Condition condition = button.getCondition();
            if (condition!=null) {
                ConditionResult.Type result = condition.evaluate(document, ShowMessage.If.Never).getResult();
                if (result==ConditionResult.Type.True) {
                    visibleButtons.add(button);
                }
            }
            else {
                visibleButtons.add(button);
            }
        }
        return visibleButtons;
    }

    public boolean getIsGeneric() {
        return isGeneric;
    }

    /**
     * Resolves the flyer folder once, from the view document's FlyerFolder path, when it is not
     * yet resolved and a flyer exists. Any failure, such as a missing FlyerFolder property, is
     * logged and the adapter's current value returned; without a flyer no lookup happens.
     */
    public Folder getFolder() {

        if ( !folder.isResolved() && flyer != null ) {

            try {
                Document document = view.getDocument();
                final Path folderPath = new Path(document.getProperty("FlyerFolder").stringValue());
                folder.set(flyer.getFolder(folderPath, document,false));
            }
            catch (Exception ex) {
                application.log(ex);
            }
        }
        return folder.get();
    }

    /**
     * Counts DocumentRelation documents whose source or related document is the view's document;
     * the result is not cached, and on any failure the error is logged and 0 returned.
     */
    public int getRelatedDocumentsCount() {
        int relatedDocumentsCount = 0;
        try {
            Document document = view.getDocument();
            Query relationsQuery =
                    Query.create("DocumentRelation", false);
            relationsQuery.add(Query.or(
                    Query.exp("SourceDocument", "=", new Value(document)),
                    Query.exp("RelatedDocument", "=", new Value(document))));

            relatedDocumentsCount = application.perform(relationsQuery).getDocumentCount();
        }
        catch (Exception ex) {
            application.log(ex);
        }

        return relatedDocumentsCount;
    }

    public MenuBar getMenuBar() {
        return menubar;
    }

    /**
     * Pairs a button with its type, which installButton uses for the quick-button check, and the
     * menu it goes into; update keys these by type name, so a later put for the same type replaces
     * the earlier one.
     */
    private class ButtonContext {

        ToolbarButton.Type id;
        ToolbarAction button;
        SimpleDropMenuModel menu;

        public ButtonContext(ToolbarButton.Type id, ToolbarAction button, SimpleDropMenuModel menu) {
            this.id = id;
            this.button = button;
            this.menu = menu;
        }
    }
}
