/*
 * Builds and refreshes the ballot manager screen, which lists the user's own open ballots and the
 * ballots of every user who currently delegates to them, and opens the voting dialog for a chosen
 * ballot. The constructor loads the voting configuration template and the shared line template,
 * then setup builds the view and its layout file, and update fills one read-only list per ballot
 * owner with a line document per ballot, made by createLine. During update, delegatedBallots
 * records which delegator each listed ballot belongs to, and the confirm dialog later reads it to
 * vote on that user's behalf. Options such as column layout and how the information text is
 * formatted come from properties of the WorkflowConfig/WorkflowVoting template, read through
 * getConfig.
 */
package com.cyteto.v20.workflow.ballot.gui;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.access.delegation.DelegationManager;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.application.components.InstantiatingComponent;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.cgi.impl.MoneyField;
import com.cyteto.v20.gui.cgi.list.ListConfig;
import com.cyteto.v20.gui.gui5.GUI5;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.views.NewDocumentLink;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.gui.view.TableComponent;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.time.PureDate;
import com.cyteto.v20.workflow.ActionContext;
import com.cyteto.v20.workflow.Ballot;
import com.cyteto.v20.workflow.BallotStatus;
import com.cyteto.v20.workflow.ContextData;
import com.cyteto.v20.workflow.WorkflowClass;
import com.cyteto.v20.workflow.WorkflowConfig;
import com.cyteto.v20.workflow.WorkflowContainer;
import com.cyteto.v20.workflow.WorkflowException;
import com.cyteto.v20.workflow.WorkflowField;
import com.cyteto.v20.workflow.WorkflowStandards;
import com.cyteto.v20.workflow.WorkflowUser;
import com.cyteto.v20.workflow.ballot.BallotManager;
import com.cyteto.v20.workflow.osworkflow.util.OsWorkflowUtils;
import com.cyteto.v20.workflow.standard.BallotsAndMail;
import com.cyteto.v20.workflow.user.BsmWorkflowUser;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class BallotManagerView implements InstantiatingComponent, ApplicationComponent, WorkflowStandards {

    private static final String BALLOT_TABLE = "BallotTable";
    public final static Gui5Ref REF = new Gui5Ref("BallotManager");
    /**
     * Shared with the other workflow classes through the "bsm.workflow" logger name, so cleanup
     * and load failures appear in the workflow log.
     */
    private static Logger logger = Logger.getLogger("bsm.workflow");
    /**
     * Source of open ballots (own and per delegator) and of the Ballot objects behind each list
     * line; also used to delete ballots whose workflow has gone.
     */
    private BallotManager manager;
    private View view;
    private Application application;
    private BallotManagerController controller;
    private RapidView rapidView;
    private WorkflowContainer workflowContainer;
    private ActionContext actionContext;
    private Map<String, WorkflowUser> delegatedBallots = new HashMap<>(); // Ballot ID -> Delegator
    /**
     * Line template ("Temp"/"BallotLine") from which createLine builds one document per ballot
     * row.
     */
    private DocumentTemplate template;
    /**
     * WorkflowConfig/WorkflowVoting template whose properties getConfig reads; null when the
     * application has none, and then every option keeps its default.
     */
    private DocumentTemplate votingTemplate;
    private Boolean commentRequired = null; // false: no workflow needs a comment / true: any workflow needs a comment

    /**
     * Creates a ballot manager view and shows it.
     */
    public BallotManagerView(Application application, BallotManager manager, ActionContext actionContext, WorkflowContainer workflowContainer) {
        // Delegates to the full constructor with no current ballot, and only this overload shows
        // the view; the other one leaves showing it to the caller.
        this( application, manager, actionContext, null, workflowContainer);
        application.show(view);
    }

    public BallotManagerView(Application application, BallotManager manager, ActionContext actionContext, Ballot currentBallot, WorkflowContainer workflowContainer) {
        this.application = application;
        this.manager = manager;
        this.workflowContainer = workflowContainer;
        this.actionContext = actionContext;
        // Must be loaded before createTemplate, because createTemplate reads the day-only date
        // option through getConfig, which returns null until this is set.
        votingTemplate = application.getTemplate("WorkflowConfig", "WorkflowVoting");
        template = createTemplate();
        controller = new BallotManagerController(manager, this, actionContext, workflowContainer);
        // setup has to run before update, since update clears and fills the view and rapidView
        // that setup creates.
        setup();
        update();
    }

    private void setup() {
        view = new SingletonBallotManagerView(application, this);
        view.setActionListener(controller);
        Set<String> ravDefinitions = new HashSet<>();
        ravDefinitions.add("BALLOT_MANAGER_VOTING");
        try {
            // The layout file is installed into the view again on every update; the definition set
            // enables its BALLOT_MANAGER_VOTING section.
            rapidView = new RapidView(application, this, "BallotManagerView.rav", ravDefinitions);
        } catch(IOException ex) {
            application.log(ex);
            // A missing or unreadable layout file leaves the view unusable, so the IOException is
            // logged and turned into an unchecked exception that aborts construction.
            throw new RuntimeException("Cannot load view definition file 'BallotManagerView.rav'");
        }
    }

    public void update() {
        // Runs first so that commentRequired is known before the Comment field is built below; the
        // field reads that flag as a Boolean and would fail on null.
        checkVoting();
        view.clear();
        rapidView.install(view);

        boolean gui5 = application.gui5();
        if ( ! gui5 ) {
            ((TableComponent)view.getFromTab(null, "VotingTable")).setToggleCaption(application.getCaption("Workflow", "Vote"));
            ((TableComponent)view.getFromTab(null, BALLOT_TABLE)).setToggleCaption(application.getCaption("Workflow", "OpenBallots"));                
        }
        DirectoryService directoryService = application.getComponentOfType(DirectoryService.class);
        DelegationManager delegationManager = application.getComponentOfType(DelegationManager.class);
        Geometry g = new Geometry(1, 1, 0, 0);
        Document document = view.getDocument();
        // The document is rebuilt from scratch on each update, so fields for delegators who no
        // longer delegate do not linger.
        document.clear();

        // -----------------------------------------------------------------------------------------
        // Comment
        // -----------------------------------------------------------------------------------------
        Value comment = new Value(new LocalizedString("Workflow", "No comment").toString(application));
        // The prefilled "No comment" text is used only when no open ballot's workflow requires a
        // comment; otherwise the field starts from a Value built from a type code and holds no
        // prefilled text.
        if (commentRequired) {
            comment = new Value((byte) 0);
        }
        document.addValue("Comment", comment);
        document.setProperty("Comment", "Size", new Value(1000));
        document.setProperty("Comment", "TextRows", new Value(3));
        // -----------------------------------------------------------------------------------------
        // Own Ballots
        // -----------------------------------------------------------------------------------------
        document.addValue("OwnBallots", new Value((byte) 7));
        document.setProperty("OwnBallots", FieldProperty.Caption, "Ballot" );
        document.setProperty("OwnBallots", FieldProperty.FullWidth, true);
        document.setProperty("OwnBallots", FieldProperty.ForceReadOnlyList, true);
        document.setProperty("OwnBallots", FieldProperty.CaptionsCategory, "Workflow");
        document.setProperty("OwnBallots", FieldProperty.Caption, "SingleVote");
        // Sets the columns, allowed line type and open action on the document field;
        // generateColumnConfig then sets matching options on the grid component once the field is
        // in the view.
        setListProperties(document, "OwnBallots");
        LabelComponent label = view.addLabel(g, Loc.local("Workflow", "Vote (select and vote or open)"), BALLOT_TABLE);
        label.setBold(true);
        g = g.newLine();
        view.addField(g, "OwnBallots", BALLOT_TABLE);
        // Must follow view.addField, because it fetches the field component that addField created.
        generateColumnConfig("OwnBallots");

        g = g.newLine();
        ValueList list = document.collectionValue("OwnBallots");
        List<String> ownBallots = manager.getOpenBallots();
        if (ownBallots.size() > 0) {
            // The index counts only lines that were actually added, so rows skipped by createLine
            // leave no gaps in the NewDocumentLink positions.
            int index = 0;
            for (String id : ownBallots) {
                Document ballotDocument = createLine(id, directoryService);
                // null if the workflow is no longer valid or the ballot cannot be loaded
                if ( ballotDocument != null ) {
                    if ( gui5 ) {
                        // The GUI5 client gets a link that carries the field name, row index and
                        // view reference; the classic client gets a plain document link.
                        list.add( new NewDocumentLink("OwnBallots", index++, getView().getRef(), ballotDocument ));
                    } else {
                        list.add(new Value(new DocumentLink(ballotDocument)));
                    }
                    
                }
            }
        }
        // In GUI5 the collected rows are pushed to the grid explicitly, replacing its contents
        // with the new list.
        if(gui5)
            GUI5.updateGrid((Gui5Application) application, getView(), "OwnBallots", new ValueList(), list, false);

        // -----------------------------------------------------------------------------------------
        // Delegated Ballots
        // -----------------------------------------------------------------------------------------
        boolean redisplay = delegatedBallots.size() > 0;
        delegatedBallots.clear();
        // Delegators are looked up for today's date in the user's local time, so delegations that
        // start or end on a given day change the list on the next update.
        for (User delegator : delegationManager.getDelegators( application.getUser(), new PureDate( application.getLocalTime().today() ) ) ) {
            List<String> ballots = manager.getOpenBallots(delegator);
            // Delegators without open ballots get no label and no list.
            if ( ballots.size() > 0 ) {
                String delegatorName = directoryService.getProperty(delegator.getClientId(), delegator, "DisplayName");
                LocalizedString caption = new LocalizedString("Delegation", "Ballots on behalf of $0", delegatorName );
                label = view.addLabel(new Geometry(5, 1, g.getX(), g.getY()), caption.toString(application), BALLOT_TABLE);
                label.setBold(true);                
                g = g.newLine();
                // One list field per delegator, keyed by display name; the same name is rebuilt
                // below for each line link so that GUI5 rows point at this field.
                String fieldName = "DelegatedBallots_"+delegatorName;
                document.addValue(fieldName, new Value((byte) 7));
                document.setProperty(fieldName, FieldProperty.Caption, "Ballot");
                document.setProperty(fieldName, FieldProperty.FullWidth, true
                );
                document.setProperty(fieldName, FieldProperty.ForceReadOnlyList, true);
                document.setProperty(fieldName, FieldProperty.CaptionsCategory, "Workflow");
                document.setProperty(fieldName, FieldProperty.Caption, "SingleVote");
                setListProperties(document, fieldName);
                view.addField(g, fieldName, BALLOT_TABLE);
                
                generateColumnConfig(fieldName);
                
                list = document.collectionValue(fieldName);
                g = g.newLine();                
                int index = 0;
                for (String id : ballots) {
                    Document ballotDocument = createLine(id, directoryService);
                    if ( ballotDocument != null ) {
                        String field = "DelegatedBallots_"+delegatorName;
                        if ( gui5 ) {
                            list.add( new NewDocumentLink(field, index++, getView().getRef(), ballotDocument ));
                        } else {
                            list.add(new Value(new DocumentLink(ballotDocument)));
                        }
                        // Recorded only for lines that were created, so getDelegator and the
                        // confirm dialog see exactly the delegated ballots shown in this update.
                        delegatedBallots.put( id, new BsmWorkflowUser( delegator ) );
                    }
                }
            }
        }
        view.redisplay( false, redisplay );
    }

    /**
     * Sets the grid options for one ballot list: no paging, quick search, slim rows, and the
     * OpenBallot action event on open, which the controller receives as the view's action
     * listener.
     */
    private void generateColumnConfig(String fieldName) {
        FieldComponent gridField = view.getFieldComponentImpl( fieldName );        
        ListConfig listConfig = new ListConfig();
        listConfig.setShowPagingControls( false );
        listConfig.setShowQuicksearch( true );
        listConfig.setSlimDisplay( true );
        listConfig.setOpenAction( "actionEvent:OpenBallot" );
        gridField.setListConfig( listConfig );
    }
    
    private void setListProperties(Document document, String field) {
        // Default column order, with the initiation date first and marked DESC; each name matches
        // a field of the BallotLine template built in createTemplate.
        String columnConfig = "InitiationDate DESC, Initiator, WorkflowDescription, Information, InitComment, BallotDescription, BallotMode, BallotRound";
        Value config = getConfig("BallotManagerColumnConfig");
        // A BallotManagerColumnConfig property on the voting template replaces the whole default
        // string, not single columns.
        if (config != null) {
            columnConfig = config.stringValue();
        }
        document.setProperty(field, "ShowListTag", true);
        // Matches the "Temp" category and "BallotLine" type of the template registered in
        // createTemplate.
        document.setProperty(field, "AllowedDocumentType", "Temp.BallotLine");
        document.setProperty(field, "ColumnConfig", columnConfig );
        document.setProperty(field, "OpenAction", "actionEvent:OpenBallot" );
        document.setProperty(field, "Enabled", false); // read only
        document.setProperty(field, "ShowNew", false); // new is not allowed
        document.setProperty(field, "ShowReport", false);
    }

    /**
     * Builds one list line for a ballot, or returns null when its workflow is no longer valid
     * (logged as cleaned up) or when the ballot cannot be loaded (WorkflowException, logged as an
     * error); update skips null lines.
     */
    private Document createLine(String id, DirectoryService directoryService) {
        Document document = null;
        try {
            Ballot ballot = manager.getBallot(id);
            if ( ! OsWorkflowUtils.checkIsStillValid(application, ballot)) {
                logger.log(Level.INFO, "Cleaned up workflow for ballot: " + ballot.getId() + " " + ballot.getDescription());
            } else {
                document = template.createNew(application, null);
            }
            if (document != null) {
                BallotStatus ballotStatus = new BallotStatus(application, directoryService, ballot, workflowContainer);

                WorkflowConfig workflowConfig = null;
                // A failure to resolve the workflow name or config is swallowed on purpose; the
                // null config then selects the defaults below.
                try {
                    String workflowName = workflowContainer.getWorkflowName(ballot.getWorkflowId());
                    workflowConfig = workflowContainer.getWorkflowConfig(application.getClientId(), workflowName);
                } catch(Exception ex) {
                    // no workflow config available, defaults are used
                }
                // Without a config both descriptions are shown, no comment is required and there
                // is no voting hint.
                boolean useShortDescription = workflowConfig == null || workflowConfig.getWorkflowShortDescriptionInBallotManager();
                boolean useLongDescription = workflowConfig == null || workflowConfig.getWorkflowLongDescriptionInBallotManager();
                boolean commentRequired = workflowConfig != null && workflowConfig.getCommentRequired();
                String votingHint = workflowConfig != null ? workflowConfig.getVotingHint() : null;

                document.setValue("Id", ballot.getId());
                document.setValue("InitiationDate", new DateTime(ballot.getInitiationDate()));
                document.setValue("Initiator", directoryService.getUserNameForBallot(ballot.getInitiator()));
                // The short workflow description comes from the ballot status; when it is switched
                // off the ballot's own description is shown instead.
                if ( useShortDescription  ) {
                    document.setValue("WorkflowDescription", ballotStatus.getWorkflowDescription());
                } else {
                    document.setValue("WorkflowDescription", ballot.getDescription());
                }
                String initComment = null;
                String comments = null;
                StringBuilder information = new StringBuilder();
                try {
                    // Both workflow properties are read from the workflow's property set and
                    // passed through mapStringToObject; string concatenation turns the result into
                    // text.
                    initComment = "" + OsWorkflowUtils.mapStringToObject(workflowContainer.getPropertySet(ballot.getWorkflowId()).getString("init_comment"));
                    comments = "" + OsWorkflowUtils.mapStringToObject(workflowContainer.getPropertySet(ballot.getWorkflowId()).getString("comments"));
                    // Configurable: field captions, separator and units in the information text
                    boolean fieldName = true;
                    String separator = "\n";
                    boolean unit = false;
                    // Three options shape the information text, each read only if present: the
                    // field caption prefix (default on), the separator between entries (default a
                    // newline) and the unit suffix (default off).
                    Value config = getConfig("BallotManager_LongMessage_UseFieldName");
                    if (config != null) {
                        fieldName = config.booleanValue();
                    }
                    config = getConfig("BallotManager_LongMessage_Separator");
                    if (config != null && ! config.isNull()) {
                        separator = config.stringValue();
                    }
                    config = getConfig("BallotManager_LongMessage_UseUnit");
                    if (config != null && ! config.isNull()) {
                        unit = config.booleanValue();
                    }
                    ContextData contextData = new ContextData(application, ballot.getWorkflowId() );
                    if ( useLongDescription ) {
                        // The long message goes first, when enabled; every extra field marked for
                        // the ballot manager is appended after it.
                        information.append(BallotsAndMail.createLongMessage(contextData, false));
                    }
                    List<WorkflowField> wfFields = BallotsAndMail.getAdditionalFields( contextData );
                    for (WorkflowField wfField : wfFields) {
                        if (wfField.getShowInBallotManagerView()) {
                            DocumentField field = wfField.getDocumentField();
                            // The separator goes only between entries, so the first entry has
                            // none. Example with captions and units on: caption "Amount",
                            // formatted value "1,000.00", subtype MONEY and no Unit property give
                            // "Amount: 1,000.00" followed by a space and the currency of the
                            // field's document.
                            if (information.length() > 0) {
                                information.append(separator);
                            }
                            if (fieldName) {
                                information.append(field.getCaption().toString(application)).append(": ");
                            }
                            information.append(field.formatAndLocalize(application, wfField.getValue()));
                            if (unit) {
                                Value unitProperty = field.getProperty(FieldProperty.Unit);
                                Value subType = field.getProperty(FieldProperty.SubType);
                                boolean hasUnit = unitProperty != null && ! unitProperty.isNull();
                                // An explicit Unit property wins; only fields without one that
                                // have type code 2 and subtype MONEY get the currency looked up
                                // through the field's document link.
                                boolean isMoney = field.getType() == 2 && subType != null && subType.stringValue().equals("MONEY");
                                if (hasUnit) {
                                    information.append(" ").append(unitProperty.stringValue());
                                } else if (isMoney) {
                                    String currency = MoneyField.getCurrency(application, wfField.getDocumentLink());
                                    information.append(" ").append(currency);
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    // missing or unset workflow properties are ignored
                }
                // Null comments are stored as empty strings so that the line always has text
                // values.
                document.setValue("InitComment", initComment == null ? "" : initComment);
                document.setValue("Comments", comments == null ? "" : comments);
                document.setValue("Information", information.toString());
                document.setValue("BallotDescription", ballot.getDescription() );
                document.setValue("BallotMode", ballotStatus.getMode() );
                document.setValue("BallotRound", ballotStatus.getLevel());
                // Per-line properties, read from the line document: whether this ballot's workflow
                // requires a comment, whether only agreement is offered, the ballot name and an
                // optional voting hint, which may be null.
                document.setProperty("CommentRequired", commentRequired);
                document.setProperty("AgreeOnly", ballot.getShowAgreeOnly());
                document.setProperty("BallotName", ballotStatus.getWorkflowDescription());
                document.setProperty("VotingHint", votingHint);
            }
        } catch (WorkflowException ex) {
            logger.error("Cannot load ballot, id: " + id, ex);
        }
        return document;
    }

    /**
     * Returns the global "Temp"/"BallotLine" template, building and registering it only when no
     * global one exists, so every view after the first reuses that template.
     */
    private DocumentTemplate createTemplate() {
        DocumentTemplate template = Templates.getGlobalTemplate("Temp", "BallotLine");
        if (template == null) {
            Document document = new Document(application);
            document.setProperty("Icon", "ballot");
            document.setType("BallotLine");
            document.setProperty("CommentRequired", false);
            document.setProperty("AgreeOnly", false);
            // The true flag is passed only for Id, the key that ties a line back to its ballot.
            document.addValue("Id", new Value((byte) 0), true);
            // The BallotManager_InitDate_DayOnly option selects between two type codes for the
            // initiation date; it takes effect only when the template is first built here.
            Value config = getConfig("BallotManager_InitDate_DayOnly");
            if ( config != null && config.booleanValue() ) {
                document.addValue("InitiationDate", new Value( (byte) 4) );
            } else {
                document.addValue("InitiationDate", new Value( (byte) 5 ) );
            }
            document.addValue("Initiator", new Value( ( byte) 0 ) );
            document.addValue("WorkflowDescription", new Value((byte) 0));
            document.setProperty("WorkflowDescription", "Width", "350px");
            document.addValue("Information", new Value((byte) 0));
            document.addValue("InitComment", new Value((byte) 0));
            document.addValue("Comments", new Value((byte) 0));
            document.setProperty("Comments", "Size",  new Value(4000));
            document.addValue("BallotDescription", new Value((byte) 0));
            document.addValue("BallotMode", new Value((byte) 0));
            document.addValue("BallotRound", new Value((byte) 0));
            template = new DocumentBasedTemplate(document, "Temp", false);
            Templates.addGlobalTemplate("Temp", template);
        }
        return template;
    }

    public View getView() {
        return view;
    }

    /**
     * Starts up the confirmation dialog.
     *
     * @param ballotId
     */
    public void showConfirmDialog(String ballotId) {
        // Passes this view's delegatedBallots map, so a ballot listed under a delegator is voted
        // on that user's behalf.
        showConfirmDialog( ballotId, manager, workflowContainer, delegatedBallots, application, actionContext, this );
    }

    /**
     * Static so the dialog can be opened without a BallotManagerView, with the caller supplying
     * the delegation map and a possibly null view.
     */
    public static void showConfirmDialog(String ballotId, BallotManager manager, WorkflowContainer workflowContainer, Map<String, WorkflowUser> delegatedBallots, Application application, ActionContext actionContext, BallotManagerView view) {
        application.show(getConfirmDialog(ballotId, manager, workflowContainer, delegatedBallots, application, actionContext, view));
    }

    /**
     * Returns the voting view when the ballot and its workflow still exist, otherwise a message
     * view; returns null if loading throws, after logging the error.
     */
    public static View getConfirmDialog(String ballotId, BallotManager manager, WorkflowContainer workflowContainer, Map<String, WorkflowUser> delegatedBallots, Application application, ActionContext actionContext, BallotManagerView view) {
        View result = null;
        try {
            Ballot ballot = manager.getBallot(ballotId);
            if (ballot != null && workflowContainer.checkWorkflowStillExisting(ballot.getWorkflowId())) {
                WorkflowClass workflowClass = workflowContainer.getWorkflowClassById(ballot.getWorkflowId());
                // Null for the user's own ballots and for ballots not recorded by the last update,
                // in which case the vote is cast as the user.
                WorkflowUser delegator = delegatedBallots.get(ballotId);
                result = new VotingView(application, manager, actionContext, ballot, workflowContainer, view, workflowClass, delegator);
            } else {
                result = application.createMessageView(new LocalizedString("Workflow", "Workflow has ended in the meantime"));
                if (ballot != null) {
                    // The ballot still exists although its workflow is gone, so delete it
                    manager.delete(ballot); 
                }
                // Refreshes the list so the ended ballot disappears; skipped when no view was
                // given.
                if (view != null) {
                    view.update();
                }
            }
        } catch (Exception ex) {
            logger.error("Cannot load workflow data", ex);
        }
        return result;
    }

    public Application getApplication() {
        return application;
    }

    /**
     * Null when the ballot is the user's own or was not listed as delegated in the last update.
     */
    public WorkflowUser getDelegator(String ballotId) {
        return delegatedBallots.get(ballotId);
    }

    /**
     * Sets commentRequired to true if the workflow config of any open ballot, own or delegated,
     * requires a comment; it starts as false on each call.
     */
    private void checkVoting() {
        commentRequired = false;

        List<String> ballots = manager.getOpenBallots();
        DelegationManager delegationManager = application.getComponentOfType(DelegationManager.class);
        for (User delegator : delegationManager.getDelegators( application.getUser(), new PureDate( application.getLocalTime().today() ) ) ) {
            // Delegators are looked up for the same date as in update, so the ballots checked here
            // match the ones update lists.
            ballots.addAll(manager.getOpenBallots(delegator));
        }
                    
        for (String ballotId : ballots) {
            try {
                Ballot ballot = manager.getBallot(ballotId);
                if ( ballot != null ) {
                    String workflowName = workflowContainer.getWorkflowName(ballot.getWorkflowId());
                    WorkflowConfig workflowConfig = workflowContainer.getWorkflowConfig(application.getClientId(), workflowName);
                    if (workflowConfig.getCommentRequired()) {
                        commentRequired = true;
                    }
                }
            } catch(Exception ex) {
                application.log(ex);
            }
        }
    }
    
    /**
     * Reads a named option from the voting template; null means the template or property is
     * absent, and callers then keep their default.
     */
    private Value getConfig(String name) {
        if (votingTemplate != null) {
            Value property = votingTemplate.getProperty(name);
            return property;
        }
        return null;        
    }    
}
