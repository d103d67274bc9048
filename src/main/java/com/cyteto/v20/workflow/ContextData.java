/*
 * Gives workflow functions one view of a running workflow instance: the engine's transient
 * variables, the function args and the persistent property set. Values are persisted as strings
 * through OsWorkflowUtils, and unpersist maps them back to Value. The three constructors cover an
 * engine call, loading an existing instance by id through the WorkflowContainer, and copying
 * another context. Most getters resolve lazily and cache: the action context comes from the
 * transient vars or the application, the application from the context, and the container,
 * directory, access manager and workflow class from the application.
 */
package com.cyteto.v20.workflow;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.workflow.osworkflow.BsmActionContext;
import com.cyteto.v20.workflow.osworkflow.util.OsWorkflowUtils;
import com.cyteto.v20.workflow.user.BsmWorkflowUser;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.StoreException;
import com.opensymphony.workflow.spi.WorkflowEntry;

import java.util.HashMap;
import java.util.Map;

public class ContextData implements WorkflowStandards, ExecutionContext {

    /**
     * Cached after the first getContext call.
     */
    private BsmActionContext context;

    private WorkflowContainer workflowContainer;

    private WorkflowClass workflowClass;

    private WorkflowConfig workflowConfig;

    private DirectoryService directoryService;

    private Application application;

    private String workflowId;

    private String workflowName;

    private String clientId;

    private Document fixedRelatedDocument;

    private Map transientVars;

    private Map args;

    private PropertySet propertySet;

    private AccessManager accessManager;



    /**
     * The transient vars must contain a WorkflowEntry under "entry". The property set is stored
     * before the client id lookup because unpersist reads from it. The client id comes from the
     * "client_id" transient var, else from the persisted "client_id", else stays "0".
     */
    public ContextData( Map transientVars, Map args, PropertySet propertySet ) {
        setTransientVars( transientVars );
        setArgs( args );
        setPropertySet( propertySet );
        WorkflowEntry entry = (WorkflowEntry) transientVars.get( "entry" );
        workflowId = "" + entry.getId();
        workflowName = entry.getWorkflowName();
        clientId = "0";
        if (transientVars.containsKey( "client_id" )) {
            clientId = (String) transientVars.get( "client_id" );
        }
        else {
            // Any failure while reading the persisted client id leaves it at "0".
            try {
                Value clientIdValue = unpersist( "client_id" );
                if (clientIdValue != null) {
                    clientId = clientIdValue.stringValue();
                }
            }
            catch (Exception e) {
                // do nothing
            }
        }
    }



    /**
     * The application is set first because getWorkflowContainer resolves through getApplication.
     * With empty maps, no context is available from the transient vars.
     */
    public ContextData(
            Application application,
            String workflowInstanceId )
        throws NumberFormatException,
        StoreException
    {
        this.application = application;
        workflowId = workflowInstanceId;
        clientId = application.getClientId();

        transientVars = new HashMap();
        args = new HashMap();

        // The property set is loaded from the container by instance id and must be set before
        // anything calls unpersist on this object.
        setPropertySet(
                getWorkflowContainer().getPropertySet( workflowInstanceId ) );
        workflowName = getWorkflowContainer()
                .getWorkflowName( workflowInstanceId );
    }



    /**
     * Vars and args are copied into new maps, so putting entries into the copy's maps does not
     * change the original's maps; the property set is shared, so persisted values are shared. The
     * original's transient vars must hold "entry". Application and client id are copied afterwards
     * and replace whatever the delegated constructor derived.
     */
    public ContextData( ContextData original ) {
        this(
                new HashMap(original.getTransientVars() ),
                new HashMap(original.getArgs() ),
                original.getPropertySet() );
        application = original.getApplication();
        clientId = original.getClientId();
    }



    /**
     * Prefers the context passed by the engine in the transient vars and falls back to the
     * application's component. Either the transient vars must hold a context or the application
     * must already be set.
     */
    public BsmActionContext getContext() {
        if (context == null) {
            context = (BsmActionContext) transientVars
                    .get( "context" );
            if (context == null) {
                context = getApplication().getComponentOfType(
                        BsmActionContext.class );
            }
        }
        return context;
    }



    /**
     * The arg must be a String (or null); it is wrapped in a Value and stored under the same name.
     */
    public void persistArg( String name ) {
        persist( name, new Value( (String) args.get( name ) ) );
    }



    /**
     * Stores the string form of the transient var and returns it parsed back into a Value. If
     * parsing fails, it logs the error and returns a Value built from byte 0, while the string
     * stays stored.
     */
    public Value persistVar( String name ) {
        String persistentValue = OsWorkflowUtils
                .mapObjectToString( transientVars.get( name ) );
        propertySet.setString( name, persistentValue );
        try {
            return OsWorkflowUtils.mapStringToValue( persistentValue );
        }
        catch (com.opensymphony.workflow.WorkflowException ex) {
            BsmLogger.logger.error(
                    "Error while parsing persistent value '"
                    + persistentValue
                    + "'",
                    ex );
            return new Value( (byte) 0 );
        }
    }



    public void persist( String name, Value value ) {
        propertySet
                .setString( name, OsWorkflowUtils.mapObjectToString( value ) );
    }



    /**
     * Returns null when nothing is persisted under the name; otherwise parse errors propagate.
     */
    public Value unpersist( String name ) throws com.opensymphony.workflow.WorkflowException {
        String value = propertySet.getString( name );
        if (value == null) {
            return null;
        }
        return OsWorkflowUtils.mapStringToValue( value );
    }



    /**
     * Looked up by workflow name once and then cached.
     */
    public WorkflowClass getWorkflowClass() {
        if (workflowClass == null) {
            workflowClass = getWorkflowContainer()
                    .getWorkflowClassByName( getWorkflowName() );
        }
        return workflowClass;
    }



    public WorkflowContainer getWorkflowContainer() {
        if (workflowContainer == null) {
            workflowContainer = getApplication()
                    .getComponentOfType( WorkflowContainer.class );
        }
        return workflowContainer;
    }



    public Application getApplication() {
        if (application == null) {
            application = getContext().getApplication();
        }
        return application;
    }



    public Application getDialogApplication() {
        return getContext().getDialogApplication();
    }



    /**
     * Cached from the first call, keyed by this context's client id and workflow name.
     */
    public WorkflowConfig getWorkflowConfig() throws com.opensymphony.workflow.WorkflowException {
        if (workflowConfig == null) {
            workflowConfig = getWorkflowContainer()
                    .getWorkflowConfig( clientId, getWorkflowName() );
        }
        return workflowConfig;
    }



    public String getWorkflowName() {
        return workflowName;
    }



    public DirectoryService getDirectoryService() {
        if (directoryService == null) {
            directoryService = getApplication()
                    .getComponentOfType( DirectoryService.class );
        }
        return directoryService;
    }



    @SuppressWarnings("unchecked")
    public Map getTransientVars() {
        return transientVars;
    }



    @SuppressWarnings("unchecked")
    public void setTransientVars( Map transientVars ) {
        this.transientVars = transientVars;
    }



    @SuppressWarnings("unchecked")
    public Map getArgs() {
        return args;
    }



    @SuppressWarnings("unchecked")
    public void setArgs( Map args ) {
        this.args = args;
    }



    public PropertySet getPropertySet() {
        return propertySet;
    }



    public void setPropertySet( PropertySet propertySet ) {
        this.propertySet = propertySet;
    }



    /**
     * Expects an int user id persisted under "initiator" and throws if it is absent. The user is
     * loaded with the application's client id, not this context's clientId field. Errors of the
     * local WorkflowException type are rethrown as the OSWorkflow exception.
     */
    public WorkflowUser getInitiator() throws com.opensymphony.workflow.WorkflowException {
        Value userId = unpersist( "initiator" );

        if (userId == null) {
            throw new com.opensymphony.workflow.WorkflowException( "Cannot load initiator for workflow "
                    + workflowName + "(" + workflowId
                    + "): " + userId );
        }

        try {
            BsmActionContext context = getContext();
            UserManager userManager = context.getUserManager();
            UserAndGroupId userAndGroupId = new UserAndGroupId( userId.intValue() );
            WorkflowUser workflowUser = userManager.getUser(getApplication().getClientId(), userAndGroupId );
            return workflowUser;
        }
        catch (WorkflowException ex) {
            throw new com.opensymphony.workflow.WorkflowException( "Cannot load initiator for workflow "
                    + workflowName + "(" + workflowId
                    + "): ", ex );
        }
    }



    /**
     * Null when no initiation date was persisted.
     */
    public DateTime getInitiationDate() throws com.opensymphony.workflow.WorkflowException {
        Value date = unpersist( "initiation_date" );
        if (date != null) {
            return date.dateTimeValue();
        }
        return null;
    }



    /**
     * The "voter" transient var must be a BsmWorkflowUser or absent; if it is absent, the result
     * is null.
     */
    public User getVoter() throws com.opensymphony.workflow.WorkflowException {
        User user = null;
        BsmWorkflowUser voter = (BsmWorkflowUser) transientVars
                .get( "voter" );
        if (voter != null) {
            user = (User) voter.getRealUser();
        }
        return user;
    }



    public AccessManager getAccessManager() {
        if (accessManager == null) {
            accessManager = getApplication()
                    .getComponentOfType( AccessManager.class );
        }
        return accessManager;
    }



    public String getWorkflowId() {
        return workflowId;
    }



    public String getArg( String name ) {
        return(String) args.get( name );
    }



    /**
     * Loads the related document through the workflow class. On failure it logs and returns null,
     * so callers must handle a null item.
     */
    @Override
    public DataItem getContextItem() {
        try {
            return getWorkflowClass().loadRelatedDocument( this );
        }
        catch (com.opensymphony.workflow.WorkflowException ex) {
            BsmLogger.logger.error("could not load context document");
            return null;
        }
    }



    /**
     * Null unless setFixedRelatedDocument was called.
     */
    @Override
    public DataItem getFixedRelatedDocument() {
        return fixedRelatedDocument;
    }

    /**
     * Defaults to true, so the standard approval and rejection mails go out unless a caller turns
     * them off.
     */
    private boolean standardApprovalRejectionNotifications = true;



    /**
     * Should the standard approval and rejection mails be sent or not? Yes by
     * default
     */
    public boolean getStandardApprovalRejectionNotifications() {
        return standardApprovalRejectionNotifications;
    }



    public void setStandardApprovalRejectionNotifications(
            boolean standardApprovalRejectionNotifications )
    {
        this.standardApprovalRejectionNotifications = standardApprovalRejectionNotifications;

    }



    /**
     * Set by the constructors: "0", a transient or persisted value, the application's id, or the
     * original's id when copied.
     */
    public String getClientId() {
        return clientId;
    }



    public void setFixedRelatedDocument( Document fixedRelatedDocument ) {
        this.fixedRelatedDocument = fixedRelatedDocument;
    }
}
