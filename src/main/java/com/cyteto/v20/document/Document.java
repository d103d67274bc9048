/*
 * Represents a stored or new record made of named, typed field values plus document-level and
 * field-level properties. The values live in a DocumentData object that starts as template-backed
 * SimpleDocumentData and is replaced by FlexibleDocumentData the first time fields or properties
 * are added, removed, moved or set. Reading a field that was not early-loaded calls loadFully,
 * which fetches the remaining values from the datastore and merges them into the early data. Every
 * setter goes through change, which marks the ChangeState and, when notifications are on, runs
 * per-field reactions such as OnChange actions, auto numbers, inherited values and initializers.
 * save and delete drive the datastore insert, update or delete, framed by Before/After actions
 * named in document properties, back-link maintenance, auto-number persistence and cascading
 * deletes of dependent documents.
 */
package com.cyteto.v20.document;

import com.cyteto.bsm.api.document.DocumentProperty;
import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.bsm.api.document.ValueType;
import com.cyteto.bsmcommons.StringList;
import com.cyteto.v20.BSM;
import com.cyteto.v20.J;
import com.cyteto.v20.TrackChanges;
import com.cyteto.v20.access.Access;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.AccessInfo;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.AccessOverwrite;
import com.cyteto.v20.access.constants.AccessContext;
import com.cyteto.v20.access.model.CreateAccessRights;
import com.cyteto.v20.access.model.GeneralAccessRights;
import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.ApplicationValues;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.impl.SystemProperties;
import com.cyteto.v20.application.mini.MiniServer;
import com.cyteto.v20.archive.ArchiveConfig;
import com.cyteto.v20.archive.ArchiveManager;
import com.cyteto.v20.archive.ArchiveManagerContainer;
import com.cyteto.v20.common.Comparator;
import com.cyteto.v20.condition.Condition;
import com.cyteto.v20.condition.ConditionContext;
import com.cyteto.v20.condition.EvaluationResult;
import com.cyteto.v20.condition.ShowMessage;
import com.cyteto.v20.condition.base.SimpleContext;
import com.cyteto.v20.condition.constants.ConditionResult;
import com.cyteto.v20.crypt.EncryptionException;
import com.cyteto.v20.crypt.impl.StandardEncryptionManager;
import com.cyteto.v20.datastore.ConstraintViolationException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.NoDatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.datastore.StopEvents;
import com.cyteto.v20.datastore.UpdateHints;
import com.cyteto.v20.document.base.SimpleDatedValue;
import com.cyteto.v20.document.flag.FlagType;
import com.cyteto.v20.document.flag.Flags;
import com.cyteto.v20.document.format.ValueBasedFormat;
import com.cyteto.v20.document.format.ValueBasedFormats;
import com.cyteto.v20.document.format.ValueFormatContainer;
import com.cyteto.v20.document.properties.FieldProperties;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.document.template.impl.DocumentBasedField;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;
import com.cyteto.v20.document.util.DocumentStructure;
import com.cyteto.v20.document.util.DocumentUtils;
import com.cyteto.v20.document.util.EarlyLoadLog;
import com.cyteto.v20.document.util.ValueUtils;
import com.cyteto.v20.event.sender.ChangeValueEvent;
import com.cyteto.v20.event.sender.ChangeValueEventManager;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.figures.FigureId;
import com.cyteto.v20.figures.FigureParam;
import com.cyteto.v20.figures.FiguresManager;
import com.cyteto.v20.figures.Result;
import com.cyteto.v20.figures.base.BasicParam;
import com.cyteto.v20.figures.base.ResultType;
import com.cyteto.v20.figures.constants.FigureAgeMode;
import com.cyteto.v20.figures.constants.FigureRange;
import com.cyteto.v20.figures.exceptions.InvalidIdException;
import com.cyteto.v20.flyer.FieldFlyerUtils;
import com.cyteto.v20.flyer.Flyer;
import com.cyteto.v20.flyer.Folder;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.velocity.util.VelocityUtils;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableChain;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.locale.SimpleLocalizeableChain;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.profiler.ProfilePoint;
import com.cyteto.v20.report.ReportUtils;
import com.cyteto.v20.scripting.bsh.BshUtils;
import com.cyteto.v20.scripting.bsh.ContextParameters;
import com.cyteto.v20.userpref.DocumentPreferences;
import com.cyteto.v20.userpref.UserPreferences;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.HtmlUtils;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.autonumber.AutoNumberException;
import com.cyteto.v20.util.autonumber.AutoNumbers;
import com.cyteto.v20.util.autonumber.NumberExceededException;
import com.cyteto.v20.util.exception.ExceptionFormatter;
import com.cyteto.v20.util.exception.ExceptionHandler;
import com.cyteto.v20.util.exception.ExceptionUtils;
import com.cyteto.v20.util.time.PureDate;
import com.cyteto.v20.util.time.Time;

import java.awt.Color;
import java.io.File;
import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * Implementing ConditionContext lets isEnabled, isVisible and isRequired pass the document itself
 * straight to Condition.evaluate. DataItem gives it the generic has/get/set/duplicate surface used
 * by code that handles data items without knowing they are documents.
 */
public class Document
    implements
    Access,
    DataItem,
    ConditionContext,
    Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Legacy byte states kept for callers that compare numbers. getState converts the ChangeState
     * with toLegacy and setState converts back with forLegacy, and several methods here, such as
     * save and autoNumber, still test getState() against NEW.
     */
    @Deprecated
    public static final byte NEW = 0;

    @Deprecated
    public static final byte SAVED = 1;

    @Deprecated
    public static final byte CHANGED = 2;

    public static final String TYPE_UNDEFINED = "undefined";

    /**
     * The two values getLoadStatus can return. It returns EARLY_LOADED while the data reports
     * isEarlyLoad and FULLY_LOADED once loadFully has expanded it.
     */
    public static final byte EARLY_LOADED = 0;

    public static final byte FULLY_LOADED = 1;

    public static final String STATE_FIELD_NAME = "StateField";

    public final static String CREATED_FIELD_NAME = "Created";

    public final static String LAST_MODIFIED_FIELD_NAME = "LastModified";

    public final static String TIMESTAMP_FIELD_NAME = "Timestamp";

    public final static String CREATED_BY_FIELD_NAME = "CreatedBy";

    public final static String LAST_MODIFIED_BY_FIELD_NAME =
        "LastModifiedBy";

    /**
     * A static logger under the "bsm" category. setProperty uses it because it must also work
     * before an application is attached, when application.log is not available.
     */
    private static Logger logger = Logger.getLogger( "bsm" );

    //~ Instance fields ........................................................

    protected transient Application application;

    /**
     * Holds values, names, key flags and properties. The object is replaced by cloneFrom, by the
     * upgrade to FlexibleDocumentData and, for the duration of loadFully, by a temporary copy, so
     * a reference taken before one of those calls can point to stale data afterwards.
     */
    private DocumentData data;

    /**
     * The document type name. It is TYPE_UNDEFINED for documents built without a template and
     * otherwise comes from the template or from cloneFrom.
     */
    private String type;

    /**
     * Only the name is stored. getDatastore resolves it through the application on every call, and
     * a null name means the document is not attached to any datastore, which several methods
     * (getAccess, actionsActivated, loadFully) treat specially.
     */
    private String datastoreName;

    /**
     * Gates the change reactions in change(). stopNotify, setNotifyOn, updateFrom,
     * unlinkDocumentLinks and setQuietly switch it off around bulk assignments and restore it
     * afterwards.
     */
    private boolean notify = true;

    /**
     * Outcome of the last validate run or of markError/markWarning calls. null means nothing has
     * been recorded, which isValid and save treat as valid.
     */
    private DocumentValidity validity;

    /**
     * Cached document-wide access level from getAccess. -1 means "not computed yet"; rightsChanged
     * sets it back to -1 so the next call asks the access manager again.
     */
    private byte currentAccess = -1;

    /**
     * Detail collected by the access manager while computing currentAccess. It is reused and
     * cleared on each recalculation rather than reallocated.
     */
    private AccessInfo currentAccessInfo;

    /**
     * When not null, notifyChange only appends field names here instead of running reactions.
     * bufferNotifications creates the list and releaseNotifications either replays the names or
     * drops them.
     */
    private List<String> notificationBuffer;

    /**
     * Re-entry guard for validate, so a ValidityChecking action that itself triggers validation
     * does not loop.
     */
    private boolean validating = false;

    /**
     * Cache for getEarlyLoadCount. -1 forces a recount; addValue and removeValue reset it because
     * the set of fields changes.
     */
    private int earlyLoadCount = -1;

    /**
     * The document as stored before the current update,
     * available while the AfterUpdate action runs.
     */
    private Document documentBeforeUpdate;

    /**
     * Every constructor ends with some state set, and setChangeState ignores null, so this field
     * is never null.
     */
    private ChangeState changeState = ChangeState.New;

    /**
     * Values refused by setAndCheckType because their type could not be assigned to the field,
     * kept per field name. clearWrongTypeValues, and therefore reload, discards them.
     */
    private Map<String, Value> wrongTypedValues;

    /**
     * Numeric datastore id. When it is set, createDocumentLink builds the link from it instead of
     * from key values, cloneFrom copies it, and toString appends it.
     */
    private Long primaryKey;


    /**
     * Read and written only through getOldLink and setOldLink; no other method in this class uses
     * it.
     */
    private DocumentLink oldLink;

    //~ Constructors ...........................................................

    public Document( Application application ) {
        // Delegates to the access-rights constructor with access rights off and no rights objects.
        // A null application makes the client id the string "0" instead of asking the application.
        this( false, null, null,
            application == null ? "0" : application.getClientAccess().getClientId()
            );
        // Set after delegation because the delegated constructor never assigns the application.
        setApplication( application );
    }


    /**
     * Full copy with notifications, equivalent to the three-argument constructor with
     * copyAllValues and notify both true, so AfterCreate and after-create auto numbering run for
     * the copy.
     */
    public Document( Document original ) {
        this( original, true, true );
    }


    public Document( Document original, boolean copyAllValues, boolean notify ) {
        // cloneFrom fills data, type, datastore, primary key and application from the original and
        // copies its state. The state is then forced to New because the copy itself has never been
        // stored, so a later save inserts it.
        cloneFrom( original, copyAllValues, notify );
        setChangeState( ChangeState.New );
        if( notify ) {
            // AfterCreate names a document action run against the fresh copy. Its failures are
            // reported through ExceptionFormatter and do not stop construction.
            Value afterCreate = getProperty( "AfterCreate" );
            if( afterCreate != null ) {
                try {
                    application.performDocumentAction( this, afterCreate.stringValue() );
                } catch( Exception ex ) {
                    ExceptionFormatter.handle( application, ex );
                }
            }
            // Auto numbering and field initializers assign values and so mark the document
            // changed. Resetting to New afterwards keeps the copy in the new state instead of a
            // changed one.
            autoNumbersAfterCreate();
            setChangeState( ChangeState.New );
        }
    }


    public Document(
        boolean useAccessRights, GeneralAccessRights generalAccessRights,
        CreateAccessRights createAccessRights, String clientId ) {
        // No template exists for this document, so FlexibleDocumentData is used from the start and
        // all fields must be added with addValue.
        type = TYPE_UNDEFINED;
        data = new FlexibleDocumentData(
            useAccessRights, null, generalAccessRights, createAccessRights, clientId );
        setChangeState( ChangeState.New );
    }


    public Document( DocumentTemplate template, Application application,
        Datastore datastore, boolean early, boolean quiet ) {
        this( template, application, datastore, early, quiet, application.getClientId() );
    }


    public Document(
        DocumentTemplate template, Application application,
        Datastore datastore, boolean early, boolean quiet, String clientId ) {
        // SimpleDocumentData is laid out from the template. The early flag is what
        // data.isEarlyLoad later reports; getValue reacts to the resulting EarlyLoadException by
        // calling loadFully.
        data = new SimpleDocumentData( template, early, clientId );
        setApplication( application );
        setDatastore( datastore );
        type = template.getType();

        // Default rights are created only when the template asks for access rights and an
        // application is present to compute them; otherwise the document starts with no individual
        // rights.
        if( getUseAccessRights() && application != null ) {
            setInitialAccessRights( AccessManager.createDefaultRights( this ) );
        }
        // With quiet set, no AfterCreate action, auto number or initial value is applied, so the
        // template defaults stay untouched and the state stays New from the field initializer.
        if (!quiet) {
            Value afterCreate = getProperty( "AfterCreate" );
            if( afterCreate != null ) {
                try {
                    application.performDocumentAction( this, afterCreate.stringValue() );
                } catch( Exception ex ) {
                    // Unlike the copy constructor, failures of AfterCreate here are only logged to
                    // the application.
                    application.log( ex );
                }
            }
            autoNumbersAfterCreate();
            setChangeState( ChangeState.New );
        }
    }

    //~ Methods ................................................................

    /**
     * @deprecated Use {@link #cloneFrom(Document, boolean, boolean, boolean)} instead
     */
    @Deprecated
    public void cloneFrom( Document original, boolean copyAllValues,
        boolean notify ) {
        // Keeps the old three-argument form working by copying persistent and non-persistent
        // values alike.
        cloneFrom( original, copyAllValues, notify, false );
    }


    /**
     * Clones the content of a document into this document, allocates new space for values
     * and overwrites changed values.
     *
     * @param notify unsupported
     */
    public void cloneFrom( Document original, boolean copyAllValues,
        boolean notify, boolean copyOnlyPersistent ) {
        // overwriteChangedValues true makes duplicate replace values that were already changed in
        // this document.
        cloneFrom( original, copyAllValues, notify, copyOnlyPersistent, true );
    }


    /**
     * Clones the content of a document into this document, allocates new space for values.
     * Changed values are only overwritten if <code>overwriteChangedValues</code> is true.
     *
     * @param notify unsupported
     */
    public void cloneFrom( Document original, boolean copyAllValues,
        boolean notify, boolean copyOnlyPersistent, boolean overwriteChangedValues ) {
        // TODO: Implement notify attribute

        if( this == original )
            return;

        // Remembered so that, when overwriteChangedValues is false, the caller's change state
        // survives; otherwise the state copied from the original by setState below is kept.
        ChangeState oldState = getChangeState();
        // An existing datastore name wins; only a detached document takes over the original's
        // datastore.
        if( datastoreName == null )
            setDatastore( original.getDatastoreName() );

        if( application == null )
            application = original.getApplication();

        // The primary key is copied so links created from the clone point to the same stored
        // record as the original.
        primaryKey = original.primaryKey;

        type = original.getType();
        setState( original.getState() );

        // An early-loaded original is loaded fully first, because duplicate copies only what is
        // held in memory. A NEW original has nothing stored to load. If the stored record has
        // disappeared meanwhile, the failure is logged and cloning continues with the values
        // already present.
        if( original.getLoadStatus() != FULLY_LOADED && original.getState() != NEW ) {
            try {
                original.loadFully();
            } catch( DataNotFoundException ex ) {
                application.log( ex, "While cloning a document the original document cannot be fully loaded because it may have been deleted in the meantime." );
            }
        }

        try {
            // Maps the two flags to the mode passed to duplicate: copyAllValues with
            // copyOnlyPersistent gives 4, copyAllValues alone 2, copyOnlyPersistent alone 5, and
            // neither 0.
            byte copyMode = 0;
            if( copyAllValues ) {
                if( copyOnlyPersistent ) {
                    copyMode = 4;
                } else {
                    copyMode = 2;
                }
            } else {
                if( copyOnlyPersistent ) {
                    copyMode = 5;
                } else {
                    copyMode = 0;
                }
            }

            // The current template is remembered because duplicate may return data without one; it
            // is linked again below so the clone keeps the template it had.
            DocumentTemplate template = data != null ? data.getTemplate() : null;

            // duplicate receives the existing data so values can be written into it;
            // overwriteChangedValues decides whether values already changed here are replaced.
            data = original.getData().duplicate( copyMode, data, overwriteChangedValues );

            if( data.getTemplate() == null )
                data.link( template );

        } catch( EarlyLoadException e ) {
            // cannot happen here
        }

        // Restores the state captured at the start when changed values were to be preserved,
        // undoing the state taken from the original above.
        if (!overwriteChangedValues)
            setChangeState( oldState );

        // Rights are copied into a new IndividualAccessRights object, so later edits on the
        // clone's rights do not go through the original's object. A document without rights gives
        // the clone null initial rights.
        IndividualAccessRights rights = null;
        if( original.getAccessRights() != null ) {
            rights = new IndividualAccessRights( original.getAccessRights() );
        }
        setInitialAccessRights( rights );
    }


    /**
     * Returns the application, cache the document belongs to.
     *
     * @return The application value
     */
    @Override
    public Application getApplication() {
        return application;
    }


    /**
     * Sets the reference to the application to which this document belongs to.
     *
     * @param application The new application value
     */
    public void setApplication( Application application ) {
        this.application = application;
    }


    /**
     * Get the document template, as associated with this document.
     *
     * @return The template value
     */
    public DocumentTemplate getTemplate() {
        return data.getTemplate();
    }


    /**
     * Sets the document template. Before setting the document template
     * you normally need to set the document type.
     *
     * @param template The document template.
     */
    public void setTemplate( DocumentTemplate template ) {
        // A DocumentBasedTemplate built from this very document is not installed as its own
        // template; any other template, or one based on a different document, is passed to the
        // data.
        if( ! ( template instanceof DocumentBasedTemplate ) || ( (DocumentBasedTemplate)template ).getDocument() != this ) {
            data.setTemplate( template );
        }
    }


    /**
     * Clears the cached document access so the next getAccess asks the access manager again; call
     * it whenever rights or the user change.
     */
    public void rightsChanged() {
        currentAccess = -1;
    }


    /**
     * Gets the access attribute for the entire(!) document for current user.
     * This method return the read/write/create rights for the entire document,
     * but not the user rights, the field rights and the rights as belonging in the field!
     */
    public byte getAccess() {
        // Computed once and cached in currentAccess until rightsChanged. The AccessInfo object is
        // created on first use and cleared before each recomputation, so getAccessInfo always
        // describes the current value.
        if( currentAccess == -1 ) {
            if( currentAccessInfo == null )
                currentAccessInfo = new AccessInfo();
            else
                currentAccessInfo.clear();

            // With no application, no access manager or no datastore name there is nothing to
            // check, and the level is 5, the same value handed to the access manager's getAccess
            // as its last numeric argument.
            if( application == null || application.getAccessManager() == null || datastoreName == null ) {
                currentAccess = 5;
            } else {
                currentAccess =
                    application.getAccessManager().getAccess(
                        application, application.getUser(), this,
                        AccessContext.DEFAULT,
                        (byte) 5, currentAccessInfo );
            }
        }
        return currentAccess;
    }


    /**
     * Forces a first getAccess when no info has been collected yet, so the returned info matches
     * the cached access level.
     */
    public AccessInfo getAccessInfo() {
        if( currentAccessInfo == null )
            getAccess();
        return currentAccessInfo;
    }


    /**
     * Returns true if the field can be edited by the current user.
     */
    public boolean isEnabled( String fieldName ) {
        // An unknown name gives index -1, which is passed on unchanged to the index variant.
        return isEnabled( getIndex( fieldName ), true, true );
    }


    public boolean isEnabled( int index ) {
        return isEnabled( index, true, true );
    }


    /**
     * The first rule that applies decides: an AccessOverwrite entry for this field, then field
     * access of 2 or less (not enabled), then an Enabled property of false, then an
     * EnabledCondition that evaluates True or False, and finally key fields are locked once the
     * document is persistent. The two flags skip the access and condition steps.
     */
    public boolean isEnabled( int index, boolean considerAccessRights,
        boolean considerConditions ) {
        if( application != null ) {
            // Overwrites apply only when globally enabled and when an instance exists for this
            // application. ENABLED and DISABLED decide immediately; any other FieldAccess value
            // falls through to the normal rules.
            if( AccessOverwrite.isEnabled() ) {
                AccessOverwrite overwrite = AccessOverwrite.getInstance( application );
                if( overwrite != null ) {
                    AccessOverwrite.Custom custom = overwrite.getCustomAccessOverwrite( this );

                    AccessOverwrite.FieldAccess access = AccessOverwrite.getFieldAccess( custom, index );
                    switch( access ) {
                    case ENABLED:
                        return true;
                    case DISABLED:
                        return false;
                    }
                }
            }
        }

        if( considerAccessRights ) {
            if( getAccess( index ) <= 2 ) {
                return false;
            }
        }
        Value enabled = getProperty( index, "Enabled" );
        if( enabled != null && enabled.booleanValue() == false ) {
            return false;
        }

        // A condition that is missing or evaluates to neither True nor False leaves the decision
        // to the key rule below. ShowMessage.If.Never keeps the evaluation from showing messages
        // to the user.
        if( considerConditions ) {
            Value enabledCondition =
                getProperty( index, "EnabledCondition" );
            if( enabledCondition != null ) {
                Condition condition =
                    application.getConditionManager().get(
                        application.getClientId(), enabledCondition.stringValue() );
                if( condition != null ) {
                    ConditionResult.Type result =
                        condition.evaluate( this,
                            ShowMessage.If.Never ).getResult();
                    if( result == ConditionResult.Type.True ) {
                        return true;
                    } else if( result == ConditionResult.Type.False ) {
                        return false;
                    }
                }
            }
        }

        // Keys are editable only while the change state is not persistent. Example: a key field of
        // a new document is enabled; the same field after the document has been saved is not,
        // while non-key fields stay enabled.
        if( getChangeState().notPersistent() )
            return true;
        else if( isKey( index ) )
            return false;
        else
            return true;
    }


    public boolean isVisible( int index ) {
        return isVisible( index, true, true );
    }


    public boolean isVisible( String fieldName ) {
        return isVisible( getIndex( fieldName ), true, true );
    }


    /**
     * Same order as isEnabled with a lower threshold: access below 2 hides the field, so a field
     * with access exactly 2 is visible but not enabled. There is no overwrite and no key rule
     * here; the default is visible.
     */
    public boolean isVisible( int index, boolean considerAccessRights,
        boolean considerConditions ) {
        if( considerAccessRights ) {
            if( getAccess( index ) < 2 ) {
                return false;
            }
        }
        Value visible = getProperty( index, "Visible" );
        if( visible != null && visible.booleanValue() == false ) {
            return false;
        }

        if( considerConditions ) {
            Value visibleCondition =
                getProperty( index, "VisibleCondition" );
            if( visibleCondition != null ) {
                Condition condition =
                    application.getConditionManager().get(
                        application.getClientId(), visibleCondition.stringValue() );
                if( condition != null ) {
                    ConditionResult.Type result =
                        condition.evaluate( this,
                            ShowMessage.If.Never ).getResult();
                    if( result == ConditionResult.Type.True ) {
                        return true;
                    } else if( result == ConditionResult.Type.False ) {
                        return false;
                    }
                }
            }
        }

        return true;
    }


    /**
     * An unknown name gives -1, passed as is to the field credentials.
     */
    public byte getAccess( String name ) {
        return getAccess( getIndex( name ) );
    }


    /**
     * Gets the access attribute for the field with the given index for the current user.
     * Different to getAccess(), this method return the user rights combined with
     * the field rights combined with the general access rights combined with the user related access rights!
     */
    public byte getAccess( int index ) {
        // Without an application every field gets 5, matching the document-level default of
        // getAccess().
        if( application == null ) {
            return 5;
        } else {
            return application.getFieldCredentials().getAccess( this, index );
        }
    }


    /**
     * Gets the document state, as an integer.
     */
    @Deprecated
    public byte getState() {
        // Legacy numeric view of the ChangeState, so callers comparing with NEW, SAVED or CHANGED
        // keep working.
        return getChangeState().toLegacy();
    }


    /**
     * Sets the document state, as integer. Attention: To set the
     * <code>componentState</code> to  <code>NEW</code>, use <code>setState(0)</code>.
     */
    @Deprecated
    public void setState( byte newState ) {
        // The byte is converted with ChangeState.forLegacy; a value that converts to null leaves
        // the state unchanged, because setChangeState ignores null.
        setChangeState( ChangeState.forLegacy( newState ) );
    }


    public ChangeState getChangeState() {
        return changeState;
    }


    /**
     * Ignoring null keeps changeState non-null, which touch and getChangeState callers rely on.
     */
    public void setChangeState( ChangeState changeState ) {
        if( changeState != null )
            this.changeState = changeState;
    }


    /**
     * Read from the data, so it switches to FULLY_LOADED as soon as loadFully has expanded the
     * early data.
     */
    public byte getLoadStatus() {
        return data.isEarlyLoad() ?
            EARLY_LOADED : FULLY_LOADED;
    }


    /**
     * The catch is never reached: with redirectLinks false the overload below only stores the name
     * and never loads the document.
     */
    public void setDatastore( Datastore datastore ) {
        try {
            setDatastore( datastore, false );
        } catch( DataNotFoundException cannotHappenException ) {
        }
    }


    public void setDatastore( String datastoreName ) {
        try {
            setDatastore( datastoreName, false );
        } catch( DataNotFoundException cannotHappenException ) {
        }
    }


    public void setDatastore( Datastore datastore, boolean redirectLinks )
        throws DataNotFoundException {
        setDatastore( datastore == null ? null : datastore.getName(), redirectLinks );
    }


    /**
     * With redirectLinks true, every link value, and every link inside a collection, that still
     * points to the old datastore is rewritten to the new one. The document is fully loaded first
     * so no link in an unloaded field is missed.
     */
    public void setDatastore( String datastoreName, boolean redirectLinks )
        throws DataNotFoundException {

        if( J.equal( this.datastoreName, datastoreName ) ) {
            return;
        }

        if( ! redirectLinks ) {
            this.datastoreName = datastoreName;
        } else {
            if( data.isEarlyLoad() ) {
                loadFully( "setDatastore: " + getType() + " > " + datastoreName );
            }
            // Captured before the name is overwritten, since redirectLink compares each link with
            // the previous datastore.
            String oldDatastoreName = this.datastoreName;

            this.datastoreName = datastoreName;
            for( int i = 0;i < size();i++ ) {
                if( ! getValue( i ).isNull() ) {
                    // Type 8 values are read as document links and type 7 values as collections,
                    // the same distinction used by the other link-handling loops in this class.
                    if( getType( i ) == 8 ) {
                        DocumentLink documentLink = documentLinkValue( i );
                        if( documentLink.isValid() ) {
                            if( redirectLink( documentLink, oldDatastoreName, datastoreName ) ) {
                                // A top-level link is written back through setValue, which marks
                                // the field changed and may run change reactions; collection
                                // entries are updated in place through value.setValue instead.
                                setValue( i, documentLink );
                            }
                        }
                    } else if( getType( i ) == 7 ) {
                        ValueList collection = collectionValue( i );
                        for( int c = 0;c < collection.size();c++ ) {
                            Value value = collection.get( c );
                            if( ! value.isNull() && value.getType() == 8 ) {
                                DocumentLink documentLink = value.documentLinkValue();
                                if( redirectLink( documentLink, oldDatastoreName, datastoreName ) ) {
                                    value.setValue( documentLink );
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * A link is rewritten only when it points at oldDatastore and not already at newDatastore; its
     * cached document is dropped because it was loaded from the old store. Each key of the link is
     * itself parsed as a link and redirected recursively; keys that are not links raise
     * MalformedDocumentLinkException and stay as they are. Returns true when the link or any key
     * changed.
     */
    private boolean redirectLink( DocumentLink documentLink, String oldDatastore, String newDatastore ) {
        boolean redirected = false;
        if( ! documentLink.getDatastore().equals( newDatastore ) ) {
            if( documentLink.getDatastore().equals( oldDatastore ) ) {
                documentLink.setDatastore( newDatastore );
                documentLink.setDocument( null );
                redirected = true;
            }
        }

        for( int i = 0;i < documentLink.getKeyCount();i++ ) {
            try {
                DocumentLink keyLink = new DocumentLink( documentLink.getKey( i ) );
                if( redirectLink( keyLink, oldDatastore, newDatastore ) ) {
                    documentLink.setKey( i, Value.create( keyLink ) );
                    redirected = true;
                }
            } catch( MalformedDocumentLinkException ex ) {
            }
        }

        return redirected;
    }


    /**
     * Returns the name of the datastore containing this document.
     * Returns <code>null</code>, is this document is not stored
     * in a datastore.
     */
    public String getDatastoreName() {
        return datastoreName;
    }


    /**
     * Returns the datastore as containing this document.
     * Returns <code>null</code>, is this document is not stored
     * in a datastore.
     * Calls getApplication().getDatastore( datastoreName ).
     */
    public Datastore getDatastore() {
        // Resolved on every call instead of cached, so a detached document, or one without a
        // datastore name, yields null.
        return application == null ? null : datastoreName == null ?
            null : application.getDatastore( datastoreName );
    }


    /**
     * Gets the name of the document type.
     */
    @Override
    public String getType() {
        return type;
    }


    /**
     * True when any given name equals the type. With no arguments, or when the type is null, the
     * result is false.
     */
    public boolean isType( String... type ) {
        if( this.type == null ) {
            return false;
        } else {
            for( String t : type ) {
                if( t.equals( this.type ) ) {
                    return true;
                }
            }
            return false;
        }
    }


    /**
     * Returns the number of collumns of this Document.
     */
    @Override
    public int size() {
        return data.size();
    }


    /**
     * Counted by scanning every field on each call; unlike getEarlyLoadCount the result is not
     * cached.
     */
    public int keyCount() {
        int result = 0;

        for( int i = 0;i < data.size();i++ )
            if( data.isIKey( i ) )
                result++;

        return result;
    }


    /**
     * Counts the fields isEarlyLoad accepts and caches the number until addValue or removeValue
     * resets it. Property changes that affect isEarlyLoad, such as EarlyLoad or LoadFully, do not
     * reset the cache.
     */
    public int getEarlyLoadCount() {
        if( earlyLoadCount == -1 ) {
            int earlyLoadCountLocal = 0;
            int size = size();
            for( int i = 0; i < size; i++ ) {
                if( isEarlyLoad( i ) ) {
                    earlyLoadCountLocal++;
                }
            }
            earlyLoadCount = earlyLoadCountLocal;
        }
        return earlyLoadCount;
    }


    /**
     * Gets a reference to a value, by it's name (the same as returned by  <code>getName( idx )</code>).
     * Throws a <code>RuntimeException</code>, if this document has not yet been
     * fully loaded from the datastore and loading it fails.
     *
     * @param name The name of a value in this document.
     * @return A reference to the value or <code>null</code>, if this value does not exists.
     * @see #isEarlyLoad(String)
     */
    public Value getValue( String name ) {
        // Asks the data first. An EarlyLoadException means the field has not been loaded yet, so
        // the whole document is loaded and the lookup repeated. A name that does not exist yields
        // null rather than an exception.
        Value value = null;
        try {
            value = data.getS( name );
        } catch( EarlyLoadException ex ) {
            try {
                String message = null;
                // Collections (type 7) are never early loaded by isEarlyLoad, so a load caused by
                // reading one passes no message and is not written to EarlyLoadLog; other fields
                // log "getValue: type.field".
                if( getType( name ) != 7 ) {
                    message = "getValue: " + getType() + "." + name;
                }
                loadFully( message );
            } catch( DataNotFoundException ex1 ) {
                // If the stored record has vanished, the failure surfaces as an unchecked
                // RuntimeException; the message text is localized when an application is
                // available.
                String message = "Cannot load document $0";
                if( application != null ) {
                    message = Loc.system( message ).toString( application );
                }
                throw new RuntimeException( message, ex );
            }
            // A second failure after the full load is only logged, and the method then returns
            // null.
            try {
                value = data.getS( name );
            } catch( Exception ex1 ) {
                application.log( ex1 );
            }
        }
        return value;
    }

    @Override
    public Value get( String name ) {
        // Unlike getValue, a missing field is an error here, reported as
        // ArrayIndexOutOfBoundsException that names the field and the document.
        Value value = getValue( name );
        if( value == null ) {
            throw new ArrayIndexOutOfBoundsException( "Field '" + name + "' does not exists in this document (" + this + ")" );
        } else {
            return value;
        }
    }


    /**
     * Index variant with the same load-on-demand and retry behaviour as getValue(String); the
     * not-found message is built with Phrase.notFound.
     */
    public Value getValue( int index ) {
        Value value = null;
        try {
            value = data.getI( index );
        } catch( EarlyLoadException ex ) {
            try {
                String message = null;
                if( getType( index ) != 7 ) {
                    message = "getValue: " + getType() + "." + getName( index );
                }
                loadFully( message );
            } catch( DataNotFoundException ex1 ) {
                String message = "DataNotFound";
                if( application != null ) {
                    message = Phrase.notFound( "Data" ).toString( application );
                }
                throw new RuntimeException( message, ex1 );
            }
            try {
                value = data.getI( index );
            } catch( Exception ex1 ) {
                application.log( ex1 );
            }
        }
        return value;
    }


    /**
     * With localized set, the name is compared with the translated field captions through
     * getIndex; otherwise it must match a raw field name.
     */
    public boolean hasValue( String name, boolean localized ) {
        if( localized )
            return getIndex( name, localized ) != - 1;
        else
            return data.has( name );
    }


    public boolean hasValue( String name ) {
        return data.has( name );
    }

    @Override
    public boolean has( String name ) {
        return hasValue( name );
    }


    public boolean hasValue( int index ) {
        return data.has( index );
    }


    /**
     * @deprecated Use {@link #getIndex(String, boolean, Translator)} instead.
     */
    @Deprecated
    public int getIndex( String name, boolean localized ) {
        return getIndex( name, localized, application );
    }


    /**
     * A localized lookup translates the caption of every field in turn and returns the first one
     * that ReportUtils.equalCaptions matches, so it costs one translation per field until a match.
     * A null name gives -1 in both modes.
     */
    public int getIndex( String name, boolean localized, Translator translator ) {
        if( name == null )
            return - 1;
        if( ! localized )
            return data.getIndex( name );
        else {
            int size = size();
            for( int i = 0; i < size; i++ ) {
                String caption = getCaption( i, translator );
                if( ReportUtils.equalCaptions( name, caption ) )
                    return i;
            }
            return - 1;
        }
    }


    public int getIndex( String name ) {
        return data.getIndex( name );
    }

    @Override
    public boolean isKey( String name ) {
        return data.isSKey( name );
    }


    public boolean isKey( int index ) {
        return data.isIKey( index );
    }


    public byte getType( int index ) {
        return data.getIType( index );
    }


    public byte getType( String name ) {
        return data.getSType( name );
    }


    /**
     * Decides which fields the early phase loads. Keys always are, collections (type 7) never, and
     * otherwise a true Descriptive, any non-null ShowInSearchResult, a true EarlyLoad, or a
     * document property LoadFully of true includes the field. Example: a non-key text field with
     * ShowInSearchResult set is early loaded even when its EarlyLoad property is false.
     */
    public boolean isEarlyLoad( int index ) {
        if( isKey( index ) ) {
            return true;
        }

        if( getType( index ) == 7 )
            return false;

        Value descriptive = getProperty( index, "Descriptive" );
        if( descriptive != null ) {
            if( descriptive.booleanValue() ) {
                return true;
            }
        }

        Value showInSearchResult = getProperty( index, "ShowInSearchResult" );
        if( showInSearchResult != null && ! showInSearchResult.isNull() )
            return true;

        Value earlyLoad = getProperty( index, "EarlyLoad" );
        if( earlyLoad != null ) {
            if( earlyLoad.booleanValue() ) {
                return true;
            }
        }

        // LoadFully is a document property, not a field property, so when it is true every
        // non-collection field counts as early loaded.
        Value loadFully = getProperty( "LoadFully" );
        if( loadFully != null ) {
            if( loadFully.booleanValue() )
                return true;
        }
        return false;
    }


    public boolean isEarlyLoad( String name ) {
        return isEarlyLoad( getIndex( name ) );
    }


    /**
     * A Descriptive property decides when present; without it only key fields are descriptive.
     */
    public boolean isDescriptive( int index ) {
        Value descriptive = getProperty( index, "Descriptive" );

        if( descriptive == null ) {
            if( isKey( index ) )
                return true;
            else
                return false;
        }

        return descriptive.booleanValue();
    }


    /**
     * Falls back to the default of the FieldProperty enum when the field carries no
     * ReadableWithExistence property.
     */
    public boolean isReadableWithExistence( int index ) {
        return getProperty( index, FieldProperty.ReadableWithExistence,
            FieldProperty.ReadableWithExistence.getDefaultValue() ).booleanValue();
    }


    public String getName( int index ) {
        return data.getName( index );
    }


    /**
     * Value.setValue reports whether the content really changed, and change only marks and
     * notifies in that case, so assigning the value a field already holds leaves the state
     * untouched. The same pattern is used by all typed setters below.
     */
    public void setValue( String name, Value value ) {
        change( name, getValue( name ).setValue( value ) );
    }


    public void setValue( int index, Value value ) {
        change( index, getValue( index ).setValue( value ) );
    }


    /**
     * Changing the type also resets the state to NEW, so the next save inserts a record instead of
     * updating one.
     */
    public void setType( String type ) {
        this.type = type;
        setState( Document.NEW );
    }


    public void addValue( String name, Value value, boolean isKey )
        throws DuplicateValueException {
        addValue( name, value, isKey, true );
    }


    public void addValue( String name, Value value, boolean isKey, boolean isPersistent )
        throws DuplicateValueException {
        // Duplicate names are rejected before any conversion of the data takes place.
        if( hasValue( name ) ) {
            throw new DuplicateValueException( name + " already exists in document." );
        }

        // SimpleDocumentData is laid out by its template, so before a field is added it is
        // converted to FlexibleDocumentData. A stored document that is only early loaded is loaded
        // fully first, so the conversion carries every value; a new document has nothing stored to
        // load. If the record was deleted meanwhile, the failure is logged and the conversion
        // proceeds with what is loaded.
        if( data instanceof SimpleDocumentData ) {
            try {
                if( getLoadStatus() == FULLY_LOADED || ! getChangeState().isPersistent() ) {
                    // nothing to do, has been checked
                } else {
                    try {
                        loadFully( "addValue: " + getType() + "." + name );
                    } catch( DataNotFoundException ex ) {
                    // This can only occur when the entry has been delete in the mean while.
                    // Probably we have an old reference. So do nothing gracefully.
                    application.log( ex, "Cannot insert values, because document has been deleted in the meantime." );
                    }
                }
                data = new FlexibleDocumentData( data, (byte) 2 );
                application.logDebug( "Upgrade to FlexibleDocumentData" );
            } catch( EarlyLoadException ex ) {
                // This cannot happen, because we have SimpleDocumentData
            }
        }

        data.add( name, value, isKey, isPersistent );
        // The document counts as changed after a field is added, and the early-load count is
        // recomputed on next use because the field set differs.
        touch();
        earlyLoadCount = - 1;
    }

    /**
     * Marks the document as changed.
     */
    public void touch() {
        // Asks the current state for its changed successor, so the rules for each state live in
        // ChangeState.wasChanged.
        setChangeState( changeState.wasChanged() );
    }

    public void addValue( String name, Value value, boolean isKey, Map<String, Value> properties )
        throws DuplicateValueException {
        addValue( name, value, isKey, true, properties );
    }


    public void addValue( String name, Value value, boolean isKey, boolean isPersistent, Map<String, Value> properties )
        throws DuplicateValueException {
        // A null Value is refused outright; a field without content must be given a Value that
        // holds null.
        if( value == null ) {
            throw new NullPointerException( "Assertion failed: null values are not allowed. Use a value holding null." );
        }

        if( hasValue( name ) ) {
            throw new DuplicateValueException( name + " already exists in document." );
        }

        // This variant adds directly without converting SimpleDocumentData first. The properties
        // are attached to index size minus one, that is, the field data.add has just appended.
        data.add( name, value, isKey, isPersistent );
        if( properties != null ) {
            int index = data.size() - 1;
            for( Map.Entry<String, Value> entry : properties.entrySet() ) {
                data.setIProperty( index, entry.getKey(), entry.getValue() );
            }
        }
        touch();
        earlyLoadCount = - 1;
    }


    public void addValue( String name, Value value )
        throws DuplicateValueException {
        addValue( name, value, false );
    }


    /**
     * Creates an empty Value of the given type code for the new field.
     */
    public void addValue( String name, byte type )
        throws DuplicateValueException {
        addValue( name, new Value( type ), false );
    }


    public void addValue( String name, byte type, boolean isKey )
        throws DuplicateValueException {
        addValue( name, new Value( type ), isKey );
    }


    public void removeValue( String name ) {
        removeValue( getIndex( name ) );
    }

    @Override
    public void removeField(String name) {
        removeValue(name);
    }


    /**
     * Uses the same conversion to FlexibleDocumentData as addValue before removing the field, then
     * marks the document changed and resets the early-load count.
     */
    public void removeValue( int index ) {
        if( data instanceof SimpleDocumentData ) {
            try {
                if( getLoadStatus() == FULLY_LOADED || ! getChangeState().isPersistent() ) {
                // nothing to do, has been checked
                } else {
                    try {
                        loadFully( "removeValue: " + getType() + "." + getName( index ) );
                    } catch( DataNotFoundException ex ) {
                    // This can only occur when the entry has been delete in the mean while.
                    // Probably we have an old reference. So do nothing gracefully.
                    application.log( ex, "Cannot remove values, because document has been deleted in the meantime." );
                    }
                }
                data = new FlexibleDocumentData( data, (byte) 2 );
                application.logDebug( "Upgrade to FlexibleDocumentData" );
            } catch( EarlyLoadException ex ) {
                // This cannot happen, because we have SimpleDocumentData
            }
        }

        data.remove( index );
        touch();
        earlyLoadCount = - 1;
    }


    public void setValue( int index, String value ) {
        change( index, getValue( index ).setValue( value ) );
    }


    public void setValue( int index, int value ) {
        change( index, getValue( index ).setValue( value ) );
    }


    public void setValue( int index, long value ) {
        change( index, getValue( index ).setValue( value ) );
    }


    public void setValue( int index, double value ) {
        change( index, getValue( index ).setValue( value ) );
    }


    public void setValue( int index, float value ) {
        change( index, getValue( index ).setValue( value ) );
    }


    public void setValue( int index, boolean value ) {
        change( index, getValue( index ).setValue( value ) );
    }


    public void setValue( int index, DateTime value ) {
        change( index, getValue( index ).setValue( value ) );
    }


    public void setValue( int index, DocumentLink value ) {
        change( index, getValue( index ).setValue( value ) );
    }


    public void setValue( int index, Collection<Value> value ) {
        change( index, getValue( index ).setValue( value ) );
    }


    public void setValue( int index, ValueList value ) {
        change( index, getValue( index ).setValue( value ) );
    }


    public void setValue( String name, String value ) {
        change( name, getValue( name ).setValue( value ) );
    }


    public void setValue( String name, int value ) {
        change( name, getValue( name ).setValue( value ) );
    }


    public void setValue( String name, long value ) {
        change( name, getValue( name ).setValue( value ) );
    }


    public void setValue( String name, double value ) {
        change( name, getValue( name ).setValue( value ) );
    }


    public void setValue( String name, float value ) {
        change( name, getValue( name ).setValue( value ) );
    }


    public void setValue( String name, boolean value ) {
        change( name, getValue( name ).setValue( value ) );
    }


    public void setValue( String name, DateTime value ) {
        change( name, getValue( name ).setValue( value ) );
    }

    /**
     * Time values go through Value.setValue like the other typed setters, while the PureDate and
     * Document variants below wrap the argument in a new Value first.
     */
    public void setValue(String name, Time value) {
        change(name, getValue( name ).setValue(value));
    }

    public void setValue(String name, PureDate value) {
        setValue( name, new Value (value));
    }

    public void setValue(String name, Document value) {
        setValue(name, new Value(value));
    }

    public void setValue( String name, DocumentLink value ) {
        change( name, getValue( name ).setValue( value ) );
    }


    public void setValue( String name, ValueList value ) {
        change( name, getValue( name ).setValue( value ) );
    }


    public void setValue( String name, Collection<Value> value ) {
        change( name, getValue( name ).setValue( value ) );
    }


    /**
     * Resolves the index to a name, because tracking and notifications are keyed by field name.
     */
    protected void change( int index, boolean changed ) {
        change( getName( index ), changed );
    }


    /**
     * Does nothing unless the value really changed. Otherwise the state is marked changed,
     * reactions run only while notify is on and the datastore has actions activated, and a log
     * line is written when TrackChanges tracks this type and field.
     */
    protected void change( String field, boolean changed ) {
        if( !changed )
            return;

        touch();
        if( notify ) {
            if( actionsActivated() ) {
                notifyChange( field );
            }
        }

        // The tracking message contains the application's logging name, the field path and the new
        // value read back through get, followed by the document's display text.
        if (TrackChanges.isTracked(getType(), field)) {
            StringBuilder sb = new StringBuilder(application.getLoggingName());
            sb.append(" Field ").append(getType()).append(".").append(field).append(" was changed to '").append(get(field)).append("' in: ").append(this);
            TrackChanges.log(sb.toString());
        }
    }

    /**
     * Registers a document type and field with TrackChanges; from then on change logs every
     * effective assignment to that field.
     */
    public static void trackChanges(String documentType, String field) {
        TrackChanges.track(documentType, field);
    }

    public static void stopTrackChanges()  {
        TrackChanges.stopTrack();
    }


    /**
     * AccessRights is not stored as a plain property: its text is parsed into
     * IndividualAccessRights on the data, with a warning and stack trace pointing to
     * setAccessRights; unparsable text is logged and ignored. Other names convert
     * SimpleDocumentData to FlexibleDocumentData, store the property, and for the three
     * rights-related names also update the typed rights on the data.
     */
    public void setProperty( String name, Value value ) {
        if( name.equals( "AccessRights" ) ) {
            try {
                logger.warn( "Please use setAccessRights(...)", new RuntimeException() );
                data.setAccessRights( new IndividualAccessRights( value.stringValue() ) );
            } catch( ParseException ex ) {
                logger.error( ex.getMessage(), ex );
            }
        } else {
            // The conversion here logs through the static logger instead of the application, so
            // setting a document property also works while no application is attached.
            if( data instanceof SimpleDocumentData ) {
                try {
                    if( getLoadStatus() == FULLY_LOADED || ! getChangeState().isPersistent() ) {
                    // nothing to do, has been checked
                    } else {
                        try {
                            loadFully( "setProperty: " + getType() + " - " + name + "=" + value );
                        } catch( DataNotFoundException ex ) {
                        // This can only occur when the entry has been delete in the mean while.
                        // Probably we have an old reference. So do nothing gracefully.
                        logger.fatal( "Cannot set property for unloaded field, because document has been deleted in the meantime.", ex );
                        }
                    }
                    data = new FlexibleDocumentData( data, (byte) 2 );
                    logger.debug( "Upgrade to FlexibleDocumentData" );
                } catch( EarlyLoadException ex ) {
                    // This cannot happen, because we have SimpleDocumentData
                }
            }

            data.setProperty( name, value );
            // The casts assume the data is FlexibleDocumentData at this point, which holds after
            // the conversion above when the data started as SimpleDocumentData.
            if( name.equals( "UseAccessRights" ) ) {
                ( (FlexibleDocumentData)data ).setUseAccessRights( value.booleanValue() );
            }
            if( name.equals( "CreateAccessRights" ) ) {
                try {
                    ( (FlexibleDocumentData)data ).setCreateAccessRights( new CreateAccessRights( value.stringValue() ) );
                } catch( ParseException ex ) {
                    logger.error( ex.getMessage(), ex );
                }
            }
            if( name.equals( "GeneralAccessRights" ) ) {
                try {
                    ( (FlexibleDocumentData)data ).setGeneralAccessRights( new GeneralAccessRights( value.stringValue() ) );
                } catch( ParseException ex ) {
                    logger.error( ex.getMessage(), ex );
                }
            }
        }
    }


    /**
     * Names ending in AccessRights that match one of the four rights names are served from the
     * typed rights on the data, formatted back to text, mirroring setProperty; absent rights give
     * null, and UseAccessRights always yields a boolean Value. Any other name, including other
     * ...AccessRights endings, is looked up in the plain property map.
     */
    public Value getProperty( String name ) {
        if( name.endsWith( "AccessRights" ) ) {
            if( name.equals( "AccessRights" ) ) {
                IndividualAccessRights accessRights = data.getAccessRights();
                if( accessRights != null ) {
                    return new Value( accessRights.format() );
                } else {
                    return null;
                }
            }
            if( name.equals( "UseAccessRights" ) ) {
                return new Value( data.getUseAccessRights() );
            }
            if( name.equals( "GeneralAccessRights" ) ) {
                GeneralAccessRights accessRights = data.getGeneralAccessRights();
                if( accessRights != null ) {
                    return new Value( accessRights.format() );
                } else {
                    return null;
                }
            }
            if( name.equals( "CreateAccessRights" ) ) {
                CreateAccessRights accessRights = data.getCreateAccessRights();
                if( accessRights != null ) {
                    return new Value( accessRights.format() );
                } else {
                    return null;
                }
            }
        }

        Value value = data.getProperty( name );
        return value;
    }


    /**
     * Same load-and-convert step as setProperty before the property is removed from the data.
     */
    public void removeProperty( String property ) {
        if( data instanceof SimpleDocumentData ) {
            try {
                if( getLoadStatus() == FULLY_LOADED || ! getChangeState().isPersistent() ) {
                // nothing to do, has been checked
                } else {
                    try {
                        loadFully( "removeProperty: " + getType() + " - " + property );
                    } catch( DataNotFoundException ex ) {
                    // This can only occur when the entry has been delete in the mean while.
                    // Probably we have an old reference. So do nothing gracefully.
                    application.log( ex, "Cannot remove property of unloaded values, because document has been deleted in the meantime." );
                    }
                }
                data = new FlexibleDocumentData( data, (byte) 2 );
                application.logDebug( "Upgrade to FlexibleDocumentData" );
            } catch( EarlyLoadException ex ) {
                // This cannot happen, because we have SimpleDocumentData
            }
        }

        data.removeProperty( property );
    }


    /**
     * Field-level property set by field name. The conversion logs only when an application is
     * attached, so this variant also works on a detached document.
     */
    public void setProperty( String field, String property, Value value ) {
        if( data instanceof SimpleDocumentData ) {

            try {
                if( getLoadStatus() == FULLY_LOADED || ! getChangeState().isPersistent() ) {
                // nothing to do, has been checked
                } else {
                    try {
                        loadFully( "setProperty: " + getType() + "." + field + " - " + property + "=" + value );
                    } catch( DataNotFoundException ex ) {
                    // This can only occur when the entry has been delete in the mean while.
                    // Probably we have an old reference. So do nothing gracefully.
                    application.log( ex, "Cannot set property of unloaded values, because document has been deleted in the meantime." );
                    }
                }

                data = new FlexibleDocumentData( data, (byte) 2 );
                if( application != null ) {
                    application.logDebug( "Upgrade to FlexibleDocumentData" );
                }
            } catch( EarlyLoadException ex ) {
                // This cannot happen, because we have SimpleDocumentData
            }
        }
        data.setSProperty( field, property, value );
    }


    /**
     * Index variant of the field-level setter with the same conversion before writing.
     */
    public void setProperty( int index, String property, Value value ) {
        if( data instanceof SimpleDocumentData ) {
            try {
                if( getLoadStatus() == FULLY_LOADED || ! getChangeState().isPersistent() ) {
                // nothing to do, has been checked
                } else {
                    try {
                        loadFully( "setProperty: " + getType() + "." + getName( index ) + " - " + property + "=" + value );
                    } catch( DataNotFoundException ex ) {
                    // This can only occur when the entry has been delete in the mean while.
                    // Probably we have an old reference. So do nothing gracefully.
                    application.log( ex, "Cannot set property of unloaded values, because document has been deleted in the meantime." );
                    }
                }
                data = new FlexibleDocumentData( data, (byte) 2 );
                application.logDebug( "Upgrade to FlexibleDocumentData" );
            } catch( EarlyLoadException ex ) {
                // This cannot happen, because we have SimpleDocumentData
            }
        }

        data.setIProperty( index, property, value );
    }


    /**
     * Returns null when the field has no such property; use the variants with a default value to
     * avoid null checks.
     */
    public Value getProperty( String name, String property ) {
        Value value = data.getProperty( name, property );

        return value;
    }


    public Value getProperty( String name, FieldProperty property ) {
        Value value = data.getProperty( name, property.name() );
        return value;
    }


    public Value getProperty( int index, FieldProperty property ) {
        return getProperty( index, property.name() );
    }


    public Value getProperty( int index, String propertyName ) {
        Value value = data.getProperty( index, propertyName );
        return value;
    }

    /**
     * Reads a document property by the enum's name and converts it with Value.get to the requested
     * class; a null property argument gives null without any lookup.
     */
    @SuppressWarnings("unchecked")
    public <T> T getProperty(Class<T> cls, DocumentProperty property) {
        T result = null;
        if(property != null) {
            result = getProperty(cls, property.name());
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    public <T> T getProperty(Class<T> cls, String property) {
        // Reads through the whole property map from getProperties and lets Value.get convert the
        // entry, which may be null when the property is absent.
        Map<String, Value> properties = getProperties();
        Value value = properties.get(property);
        return Value.get(cls, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T getProperty(Class<T> cls, String field, FieldProperty property) {
        T result = null;
        if(property != null) {
            result = getProperty(cls, field, property.name());
        }
        return result;
    }

    /**
     * A field without a property map yields null instead of an exception.
     */
    @SuppressWarnings("unchecked")
    public <T> T getProperty(Class<T> cls, String field, String property) {
        Map<String, Value> properties = getProperties(field);
        T result = null;
        if(properties != null) {
            Value value = properties.get(property);
            result = (T) Value.get(cls, value);
        }
        return result;
    }

    /**
     * The default is returned only when the property is absent, not when it is present but holds a
     * null value.
     */
    public Value getProperty( String name, String property, Value defaultValue ) {
        Value result = data.getProperty( name, property );
        if( result == null ) {
            return defaultValue;
        } else {
            return result;
        }
    }

    public Value getProperty( String name, FieldProperty property,
        Value defaultValue ) {
        Value result = data.getProperty( name, property.name() );
        if( result == null ) {
            return defaultValue;
        } else {
            return result;
        }
    }

    public Value getProperty( int index, FieldProperty property, Value defaultValue ) {
        return getProperty( index, property.name(), defaultValue );
    }


    public Value getProperty( int index, String propertyName, Value defaultValue ) {
        Value result = (Value)data.getProperty( index, propertyName );
        if( result == null ) {
            return defaultValue;
        } else {
            return result;
        }
    }


    /**
     * Same load-and-convert step as the other property mutators before removing a field property
     * by index.
     */
    public void removeProperty( int index, String property ) {
        if( data instanceof SimpleDocumentData ) {
            try {
                if( getLoadStatus() == FULLY_LOADED || ! getChangeState().isPersistent() ) {
                // nothing to do, has been checked
                } else {
                    try {
                        loadFully( "removeProperty: " + getType() + "." + getName( index ) + " - " + property );
                    } catch( DataNotFoundException ex ) {
                    // This can only occur when the entry has been delete in the mean while.
                    // Probably we have an old reference. So do nothing gracefully.
                    application.log( ex, "Cannot remove properties of unloaded values, because document has been deleted in the meantime." );
                    }
                }
                data = new FlexibleDocumentData( data, (byte) 2 );
                application.logDebug( "Upgrade to FlexibleDocumentData" );
            } catch( EarlyLoadException ex ) {
                // This cannot happen, because we have SimpleDocumentData
            }
        }

        data.removeProperty( index, property );
    }


    public Map<String, Value> getProperties() {
        Map<String, Value> properties = data.getProperties();
        return properties;
    }


    /**
     * The map is handed to the data after the usual conversion; whether existing properties are
     * replaced or merged is decided by the data.
     */
    public void setProperties( Map<String, Value> properties ) {
        if( data instanceof SimpleDocumentData ) {
            try {
                if( getLoadStatus() == FULLY_LOADED || ! getChangeState().isPersistent() ) {
                // nothing to do, has been checked
                } else {
                    try {
                        loadFully( "setProperties: " + getType() );
                    } catch( DataNotFoundException ex ) {
                    // This can only occur when the entry has been delete in the mean while.
                    // Probably we have an old reference. So do nothing gracefully.
                    application.log( ex, "Cannot set properties of unloaded values, because document has been deleted in the meantime." );
                    }
                }
                data = new FlexibleDocumentData( data, (byte) 2 );
                application.logDebug( "Upgrade to FlexibleDocumentData" );
            } catch( EarlyLoadException ex ) {
                // This cannot happen, because we have SimpleDocumentData
            }
        }

        data.setProperties( properties );
    }


    public Map<String, Value> getProperties( int index ) {
        return data.getIProperties( index );
    }


    public Map<String, Value> getProperties( String field ) {
        return data.getSProperties( field );
    }


    /** @deprecated use  <code>isNotifyOn()</code> and  <code>stopNotify()</code> instead.
     */
    @Deprecated
    public void setNotifyOn( boolean on ) {
        notify = on;
    }


    public boolean isNotifyOn() {
        return notify;
    }


    /**
     * Returns a token built from the current notify flag and switches notifications off.
     * restartNotify turns notify back on only when the token reports it was active, so a nested
     * stop does not re-enable notifications that an outer caller switched off.
     */
    public StopNotify stopNotify() {
        StopNotify stopNotify = new StopNotify( this, notify );
        notify = false;
        return stopNotify;
    }


    /**
     * Returns the resulting flag, which stays false when the token was taken while notifications
     * were already off.
     */
    public boolean restartNotify( StopNotify stopNotify ) {
        if( stopNotify.wasActive() ) {
            notify = true;
        }
        return notify;
    }


    /**
     * Runs the reactions to a changed field in order: the OnChange action, AutoNumberOnChange
     * numbering, copying inherited values from the document linked by this field, and
     * InitializeOnChange initializers with this document in the evaluation context. While
     * buffering is active, only the field name is queued. The first three reactions catch their
     * own failures so one does not stop the next.
     */
    public void notifyChange( String field ) {
        // Without an application no action can run, so the notification is dropped, not buffered.
        if( application == null ) {
            return;
        }

        if( notificationBuffer == null ) {
            Value onChange = getProperty( field, "OnChange" );
            if( onChange != null ) {
                // An empty OnChange string is treated like an absent property.
                if( onChange.stringValue() != null &&
                    onChange.stringValue().length() > 0 ) {
                    try {
                        application.performDocumentAction( this,
                            onChange.stringValue() );
                    } catch( Exception ex ) {
                        ExceptionFormatter.handle( application, ex );
                    }
                }
            }

            Value autoNumberOnChange = getProperty( field, "AutoNumberOnChange" );
            if( autoNumberOnChange != null ) {
                try {
                    autoNumber( autoNumberOnChange.stringValue() );
                } catch( Exception ex ) {
                    ExceptionFormatter.handle( application, ex );
                }
            }

            // Maps each target field to the path read from the linked source document. Each
            // setValue on a target can itself notify and cascade further reactions.
            Map<String, String> inheritedFields = findInheritedFiels( field );

            if( inheritedFields != null && inheritedFields.size() > 0 ) {
                try {
                    Document sourceDocument = followLink( field, false );
                    for( Map.Entry<String, String> entry : inheritedFields.entrySet() ) {
                        String targetField = entry.getKey();
                        String inheritance = entry.getValue();
                        try {
                            // Access control is off here, so inherited values are copied even when
                            // the current user could not read the source field.
                            DatedValue inheritedValue = getLinkedValue( sourceDocument, inheritance, false, false, null, null, false );
                            if( inheritedValue != null ) {
                                setValue( targetField, inheritedValue.getValue() );
                            }
                        } catch( DataNotFoundException | AccessException e ) {
                            // TODO Log
                        }
                    }
                } catch( Exception e ) {
                    // TODO Log
                }
            }

            Value initializeOnChange = getProperty( field, "InitializeOnChange" );
            if( initializeOnChange != null ) {
                // The context holds this document so initializer expressions can refer to it.
                EvaluationContext context = new EvaluationContext();
                context.addDocument( this );

                initialize( initializeOnChange.stringValue(), context );
            }

        } else {
            notificationBuffer.add( field );
        }
    }


    /**
     * The template supplies the inheritance rules when present; otherwise
     * DocumentUtils.findInheritedFields is asked with this document.
     */
    private Map<String, String> findInheritedFiels( String field ) {
        DocumentTemplate template = getTemplate();
        if( template != null ) {
            return template.findInheritedFields( field );
        } else {
            return DocumentUtils.findInheritedFields( this, field );
        }
    }


    /**
     * Any names queued by a previous buffer are discarded, not sent, before the fresh buffer is
     * started.
     */
    public void bufferNotifications() {
        releaseNotifications( false );
        notificationBuffer = new ArrayList<String>();
    }


    /**
     * The buffer is detached before replay so notifyChange runs the reactions instead of queueing
     * again. A field changed twice while buffering is queued twice and therefore notified twice.
     */
    public void releaseNotifications( boolean send ) {
        if( send ) {
            List<String> bufferedEvents = notificationBuffer;
            notificationBuffer = null;
            for( int i = 0;bufferedEvents != null && i < bufferedEvents.size();i++ )
                notifyChange( bufferedEvents.get( i ) );
        } else {
            notificationBuffer = null;
        }
    }


    /**
     * Localized through Loc.name when an application is attached; otherwise the raw type name is
     * used.
     */
    public String getTypeCaption() {
        String typeName = null;
        if( application != null ) {
            typeName = Loc.name( getType() ).toString( application );
        } else {
            typeName = getType();
        }
        return typeName;
    }


    public String getCaption() {
        return getDisplayName( true );
    }


    public String getCaption( boolean withType ) {
        return getDisplayName( withType );
    }


    public String getDisplayName() {
        return getDisplayName( true );
    }


    public String getEscapedDisplayName() {
        return getEscapedDisplayName( true );
    }


    public String getEscapedDisplayName( boolean withType ) {
        return HtmlUtils.escapeXss( getDisplayName( withType ) );
    }


    /**
     * Starts with the type caption when withType is set, then either the bsmdisplayname field,
     * which replaces the caption entirely, or the values of the descriptive fields, falling back
     * to the key values when those give nothing. Flag and delete markers are appended and the
     * result trimmed. Example: type caption "Order", descriptive values "A1" and "Smith" and no
     * flags give "Order A1 Smith".
     */
    public String getDisplayName( boolean withType ) {
        String displayName = null;
        if( withType ) {
            if( application != null ) {
                displayName = Loc.name( getType() ).toString( application );
            } else {
                displayName = getType();
            }
        } else {
            displayName = "";
        }

        if( hasValue( "bsmdisplayname" ) ) {
            // A null display-name value becomes the empty string, so the flag markers below still
            // have a string to append to.
            displayName = stringValue( "bsmdisplayname" );
            if( displayName == null ) {
                displayName = "";
            }
        } else {
            List<Integer> descriptiveFields = new ArrayList<>();

            List<String> descriptiveNames = new ArrayList<>();

            DocumentTemplate template = getTemplate();
            if( template != null ) {
                descriptiveNames = template.getDescriptiveNames( false );
            } else {
                descriptiveNames = DocumentUtils.getDescriptiveNames( this, false );
            }

            // Names not present in this document map to -1 and are skipped by
            // getDescriptiveFieldValues.
            for( String name : descriptiveNames ) {
                descriptiveFields.add( getIndex( name ) );
            }


            String description = getDescriptiveFieldValues( descriptiveFields );

            // When no descriptive field has a value, the key fields are used, so a display name
            // never consists of the type alone while keys have values.
            if( description == null || description.isEmpty() ) {
                descriptiveFields = getKeyIndexes();
                description = getDescriptiveFieldValues( descriptiveFields );
            }

            displayName += description;
        }

        // A flag other than NOFLAG adds its character in parentheses, and any delete flag adds "
        // (D)" after it.
        FlagType flag = Flags.getFlag(this);
        if (flag != null && flag != FlagType.NOFLAG) {

            displayName += " (" + flag.getChar() + ")";
        }

        String deleteFlag = Flags.getDeleteFlag(this);
        if (deleteFlag != null) {
            displayName += " (D)";
        }

        displayName = displayName.trim();

        return displayName;
    }


    /**
     * Each value with a string form adds a leading space, so a non-empty result starts with a
     * space; getDisplayName relies on its final trim. Links are captioned by the application, or
     * printed raw when none is attached, and other values are formatted and localized per field.
     */
    private String getDescriptiveFieldValues( List<Integer> descriptiveFields ) {
        String description = "";
        for( int index : descriptiveFields ) {
            if( index != - 1 ) {
                Value value = getValue( index );
                if( value.stringValue() != null ) {
                    if( value.getType() == 8 ) {
                        DocumentLink link = value.documentLinkValue();
                        if( link != null ) {
                            description += " " + ( application != null ?
                                application.getCaption( this.getClientId(), link, false ) : link.toString() );
                        } else {
                            description += " ";
                        }
                    } else if( application == null ) {
                        // should no happen, but must NOT brake.
                        description += " " + value;
                    } else {
                        description += " " + getLocalizedValue( index, value );
                    }
                }
            }
        }

        return description;
    }


    /**
     * The primary key is appended as " bsmid:" plus the key when known, so documents with equal
     * display names can be told apart in logs.
     */
    @Override
    public String toString() {
        String string = getDisplayName();

        if( primaryKey != null ) {
            string += " bsmid:" + primaryKey;
        }

        return string;
    }


    /**
     * Object's default representation, class name and identity hash, useful to tell two in-memory
     * copies of the same record apart.
     */
    public String toAdressString() {
        return super.toString();
    }


    /**
     * Prints the complete document (all fields and values) for debug reasons.
     */
    @Override
    public String debug() {
        return debug( 0 );
    }


    /**
     * Calls setNonPersistentValues(true) first, so figures and other calculated values are
     * recalculated before the dump.
     */
    public String debug( boolean figures ) {
        setNonPersistentValues( true );
        return debug( 0 );
    }


    /**
     * Prints the complete document (all fields and values) for debug reasons.
     */
    public String debug( int style ) {
        // A style above 0 also lists document and field properties. Values of type 0 are quoted,
        // types 3, 1 and 2 go through booleanValue, longValue and floatValue, everything else
        // through stringValue, and link fields append the application's caption of the target.
        String result = toString() + "\n" + toAdressString() + " (" + hashCode() + ")\n";
        result += "state=" + getChangeState() + "\n";
        result += "loadStatus=" + getLoadStatus() + "\n";
        result += "accessRights=" + getAccessRights() + "\n";
        result += "datastore=" + datastoreName + "\n";
        result += "client=" + getClientId() + "\n";

        if( style > 0 ) {
            Map<String, Value> properties = data.getProperties();
            if( properties != null ) {
                for( String key : properties.keySet() ) {
                    result += "    " + key + "=" + properties.get( key ).stringValue() + "\n";
                }
            }
        }

        for( int i = 0;i < size();i++ ) {
            result += "  " + i + " " + getName( i ) + "=";
            if( getValue( i ).getType() == 0 ) {
                result += "\"" + getValue( i ).stringValue() + "\"";
            } else if( getValue( i ).getType() == 3 ) {
                result += booleanValue( i );
            } else if( getValue( i ).getType() == 1 ) {
                result += longValue( i );
            } else if( getValue( i ).getType() == 2 ) {
                result += floatValue( i );
            } else {
                result += stringValue( i );
            }
            if( getValue( i ).getType() == 8 &&
                getValue( i ).documentLinkValue() != null ) {
                result += "  (" + application.getCaption( getValue( i ).documentLinkValue() ) + ")";
            }
            result += "\n";
            if( style > 0 ) {
                Map<String, Value> properties = data.getIProperties( i );
                if( properties != null ) {
                    for( String key : properties.keySet() ) {
                        result += "    " + key + "=" + properties.get( key ).stringValue() + "\n";
                    }
                }
            }
        }
        return result;
    }


    /**
     * Only SimpleDocumentData has a debug form; other data yields null.
     */
    public String debugData() {
        if( data instanceof SimpleDocumentData ) {
            return ( (SimpleDocumentData)data ).debug();
        } else
            return null;
    }


    /**
     * Lists every field whose value reports hasChanged, together with the value from a freshly
     * loaded stored copy. All texts are HTML-escaped and joined with newlines, and the arrows are
     * HTML entities, so the result is meant for an HTML view.
     */
    public String debugChanged() {
        StringList result = new StringList( "\n" );
        result.add( HtmlUtils.escapeXss( getDisplayName( true ) ) );
        result.add( getChangeState().name() );

        result.add( "changed fields:" );
        Document oldDocument = application.loadSilent( new DocumentLink( this ) );
        for( int i = 0;i < size();i++ ) {
            Value newValue = getValue( i );
            if( newValue.hasChanged() ) {
                newValue = new Value( HtmlUtils.escapeXss( newValue.toString() ) );
                Value oldValue = null;
                if( oldDocument != null ) {
                    String oldContent = oldDocument.stringValue( i );
                    oldValue = new Value( HtmlUtils.escapeXss( oldContent ) );
                }
                result.add( i + " " + getName( i ) + " old &rarr; new: '" + ( J.isNull(
                    oldValue ) ? "" : oldValue ) + "' &rarr; '" + newValue + "'" );
            }
        }
        return result.toString();
    }


    /**
     * Loads all values of this document from the datastore.
     * The document state is kept.
     */
    public void loadFully()
        throws DataNotFoundException {
        loadFully( null );
    }


    /**
     * Builds a fresh non-early SimpleDocumentData for the same template, copies the key values
     * into it so the datastore can find the record, and lets the datastore load into this document
     * while data points to that copy. The early data is then expanded with the loaded values and
     * put back, fields that were not early loaded are marked unchanged, and the previous state is
     * restored. On DataNotFoundException the early data is restored before rethrowing.
     */
    public void loadFully( String message )
        throws DataNotFoundException {
        // A detached document has no datastore to load from, so it is rejected immediately.
        if( datastoreName == null )
            throw new NullPointerException( "Assertion failed: document has no datastore" );

        // The profiler level entered here is always left in the finally block, even when loading
        // fails.
        int profilerLevel = application.profilerEnter( ProfilePoint.LOAD_FULLY, 0, message );
        if( message != null ) {
            EarlyLoadLog.getInstance().log( message );
        }
        Datastore datastore = getDatastore();
        DocumentData earlyData = data;

        byte state = getState();
        data = new SimpleDocumentData( earlyData.getTemplate(), false, getClientId() );
        try {
            for( int i = 0;i < data.size();i++ ) {
                if( data.isIKey( i ) )
                    try {
                        data.getI( i ).setValue( earlyData.getI( i ) );
                    } catch( EarlyLoadException ex ) {
                        // This must not happen
                        application.log( ex, "Assertion failed: EarlyLoadException should not occur when accessing keys" );
                    }
            }
            // datastore.load writes into this.data, which at this point is the fresh copy, not the
            // early data.
            datastore.load( this );
            earlyData.expand( data );
            data = earlyData;
            // Only fields outside the early set are marked unchanged, so changes already made to
            // early-loaded fields keep their changed flag.
            setUnchangedNotEarlyLoaded();
            setState( state );
        } catch( DataNotFoundException ex ) {
            data = earlyData;
            throw ex;
        } finally {
            application.profilerLeave( profilerLevel );
        }
    }


    /**
     * Returns true if this Document contains the given text.
     */
    public boolean containsFreetext( String freetext,
        boolean caseSensitive ) {
        return DocumentUtils.containsFreetext( this, freetext, caseSensitive );
    }


    /**
     * Returns the number of matchings that this Document has
     * regarding field name <code>fieldname</code>, value <code>value</code> and
     * comparison operator <code>comparator</code>
     * <p>
     * If fieldname is <code>null</code> or the empty String
     * <code>""</code>, all fields of this Document are compared
     * <code>comparator</code> to the value <code>value</code>. The
     * return value then represents the number of document fields that
     * match the value criteria.
     * </p>
     */
    public int matchCondition( String fieldname, byte comparator,
        Value value, boolean caseSensitive ) {
        // Comparator 10 yields 1 without looking at any field. A named field that does not exist
        // gives 0, a known field gives 1 or 0, and a null or empty name counts matching fields
        // across the whole document. Example: an empty name with three fields, two of which match,
        // gives 2.
        if( comparator == 10 )
            return 1;
        int index = getIndex( fieldname );

        if( fieldname != null && fieldname.length() > 0 && index == - 1 )
            return 0;

        if( fieldname != null && index != - 1 )
            return matchCondition( index, comparator, value, caseSensitive ) ? 1
                : 0;

        int result = 0;
        for( int i = 0; i < size(); i++ ) {
            if( matchCondition( i, comparator, value, caseSensitive ) )
                result++;
        }
        return result;
    }


    public boolean matchCondition( int index, byte comparator, Value value,
        boolean caseSensitive ) {
        return ValueUtils
            .matchCondition( getValue( index ), comparator, value, caseSensitive );
    }


    /**
     * Clears the validity, then runs the ValidityChecking action, which records problems through
     * markError and markWarning. A failing action is reported and recorded as a document validity
     * of level 1 with a localized failure message. The validating flag makes nested calls return
     * immediately.
     */
    public void validate() {
        if( validating )
            return ;

        validating = true;

        setValidity( null );

        Value validityChecking = getProperty( "ValidityChecking" );

        if( validityChecking != null ) {
            if( ! validityChecking.isNull() && validityChecking.stringValue() != null ) {
                try {
                    application.performDocumentAction( this, validityChecking.stringValue() );
                } catch( Exception ex ) {
                    ExceptionFormatter.handle( application, ex );
                    setValidity( new DocumentValidity( this, (byte) 1,
                        Loc.error( "ValidityCheck - Failure" ).toString( application ) ) );
                }
            }
        }

        validating = false;
    }


    public boolean save( boolean force )
        throws DatastoreException, ApplicationException {
        return save( force, true );
    }


    public boolean save( boolean force, UpdateHints updateHints )
        throws DatastoreException, ApplicationException {

        return save( force, true, updateHints );

    }


    /**
     * The default update hint is UpdateHints.CHANGED_ONLY.
     */
    public boolean save( boolean force, boolean checkValidity )
        throws DatastoreException, ApplicationException {

        return save( force, checkValidity, UpdateHints.CHANGED_ONLY );

    }


    /**
     * Datastore and application failures are logged and reported as false instead of being thrown;
     * other runtime failures still propagate.
     */
    public boolean saveCaught( boolean force, boolean checkValidity ) {
        boolean result;
        try {
            result = save( force, checkValidity );
        } catch( DatastoreException | ApplicationException ex ) {
            application.log( ex );
            result = false;
        }
        return result;
    }


    /**
     * Saves this document into the datastore it is attached to.
     * If force is <code>true</code>, the document is saved even if it is not valid.
     * It must be employed with care.
     * @return True, if document has been stored...
     */
    public boolean save( boolean force, boolean checkValidity, UpdateHints updateHints )
        throws DatastoreException, ApplicationException {

        // No ExceptionHandler is passed, so a failing Before or After action aborts the save.
        return save( force, checkValidity, updateHints, null );

    }


    /**
     * A document already being saved returns true at once and one being deleted returns false.
     * Otherwise the save optionally validates, then inserts (BeforeInsert, figure initialization,
     * insert, back links) or updates (stored copy, BeforeUpdate, back-link diff, update, back-link
     * changes), saves auto numbers, clears the saving mark and runs AfterInsert or AfterUpdate.
     * Returns true only when the datastore reported an insert or an update.
     */
    public boolean save( boolean force, boolean checkValidity, UpdateHints updateHints, ExceptionHandler actionListenerExceptions )
        throws DatastoreException, ApplicationException {
        DocumentLink link2this = new DocumentLink( this );
        // Re-entry check keyed by a link to this document, so an action that saves the document
        // while it is already being saved returns true without doing anything.
        if( application.isSaving( link2this ) ) {
            return true;
        }
        if( application.isDeleting( this ) ) {
            return false;
        }
        application.saving( link2this );

        char saved = ' ';
        try {
            ChangeValueEvent changeValueEvent = null;
            ChangeValueEventManager changeValueEventManager = Server.getChangeValueEventManager();
            if( changeValueEventManager != null ) {
                // Change events are prepared only for documents that already exist in storage.
                if( getState() != NEW ) {
                    changeValueEvent = changeValueEventManager.beforeUpdate( this );
                }
            }

            Value afterUpdate = getProperty( "AfterUpdate" );
            Document documentBeforeUpdate = null;

            if( application.debug() >= 3 ) {
                application.log( 2, "check validity for " + this );
            }

            if( checkValidity )
                validate();

            // Saves when validation is off, when forced, or when the validity is absent or at
            // level 0 or 1. Level 2, as set by markError, skips the storage step, and the method
            // then returns false.
            if( ! checkValidity || force ||
                ! force && ( getValidity() == null ||
                getValidity().getValidity() == 0 ||
                getValidity().getValidity() == 1 ) ) {
                if( getDatastore() == null )
                    throw new NoDatastoreException();

                if( getState() == NEW ) {
                    if( application.debug() >= 3 ) {
                        application.log( "insert( \"" + this + "\" );" );
                    }
                    if( application.debug() >= 4 ) {
                        application.log( debug( 0 ) );
                    }

                    Value beforeInsert = getProperty( "BeforeInsert" );
                    if( beforeInsert != null ) {
                        try {
                            application.performDocumentAction( this, beforeInsert.stringValue() );
                        } catch( Throwable ex ) {
                            // handle rethrows the failure unless an ExceptionHandler was supplied,
                            // so by default a failing BeforeInsert ends the save through the outer
                            // catch.
                            handle( actionListenerExceptions, ex );
                        }
                    }

                    // Total figures are initialized before the insert, so the insert sees them.
                    initializeFigures();

                    if( getDatastore().insert( this ) ) {
                        saved = 'i';
                    }

                    // Add the BackLinks
                    for( BackLink backLink : BackLink.getBackLinks( this ) ) {
                        backLink.add( application, false, null );
                    }

                } else
                {
                    // Update
                    if( application.debug() >= 3 ) {
                        application.log( "update( \"" + this + "\" );" );
                    }
                    if( application.debug() >= 4 ) {
                        application.log( debug( 0 ) );
                    }

                    // The stored version is loaded before BeforeUpdate runs and bypassing access
                    // control, so AfterUpdate can compare old and new values through
                    // getDocumentBeforeUpdate.
                    if( afterUpdate != null ) {
                        try {
                            DocumentLink link = new DocumentLink( this );
                            link.setDocument( null );
                            link.setAccessControl( false );
                            documentBeforeUpdate = application.getDocument( getClientId(), link, false );
                        } catch( Exception ex ) {
                            application.log( ex );
                        }
                    }

                    Value beforeUpdate = getProperty( "BeforeUpdate" );
                    if( beforeUpdate != null ) {
                        try {
                            application.performDocumentAction( this, beforeUpdate.stringValue() );
                        } catch( Throwable ex ) {
                            handle( actionListenerExceptions, ex );
                        }
                    }

                    // Determine changes of linked values
                    List<BackLink> removedBackLinks = null;
                    List<BackLink> addedBackLinks = null;
                    // Back links are compared between the stored copy and the current values; only
                    // links whose link field has changed are collected, and they are removed or
                    // added after the update succeeds.
                    if( anyBackLinksDefined() ) {
                        List<BackLink> oldLinks = null;
                        if( getChangeState().isPersistent() ) {
                            // The stored values are read into a silent clone, which is cloned with
                            // notify false and then reloaded, so this document and its pending
                            // changes stay untouched.
                            Document document = new Document( this, true, false );
                            document.setNotifyOn( false );
                            document.reload();
                            oldLinks = BackLink.getBackLinks( document );
                        } else {
                            oldLinks = Collections.emptyList();
                        }
                        List<BackLink> newLinks = BackLink.getBackLinks( this );

                        for( BackLink backLink : BackLink.getRemovedLinks( oldLinks, newLinks ) ) {
                            if( getValue( backLink.getLinkField() ).hasChanged() ) {
                                if( removedBackLinks == null ) {
                                    removedBackLinks = new ArrayList<>();
                                }
                                removedBackLinks.add( backLink );
                            }
                        }

                        for( BackLink backLink : BackLink.getAddedLinks( oldLinks, newLinks ) ) {
                            if( getValue( backLink.getLinkField() ).hasChanged() ) {
                                if( addedBackLinks == null ) {
                                    addedBackLinks = new ArrayList<>();
                                }
                                addedBackLinks.add( backLink );
                            }
                        }
                    }

                    // AfterUpdate is read again after BeforeUpdate has run, so a property changed
                    // by that action takes effect.
                    afterUpdate = getProperty( "AfterUpdate" );

                    if( getDatastore().update( this, updateHints ) ) {
                        saved = 'u';
                    }

                    if( removedBackLinks != null ) {
                        for( BackLink backLink : removedBackLinks ) {
                            backLink.remove( application );
                        }
                    }

                    if( addedBackLinks != null ) {
                        for( BackLink backLink : addedBackLinks ) {
                            backLink.add( application, false, null );
                        }
                    }
                }
            }

            // Auto numbers are persisted only when something was actually stored.
            if( saved != ' ' )
                autoNumberSave();

            // The saving mark is cleared before the After actions run, so those actions can save
            // this document again as a normal save.
            application.doneSaving( link2this );

            if( saved == 'i' ) {
                Value afterInsert = getProperty( "AfterInsert" );
                if( afterInsert != null ) {
                    try {
                        application.performDocumentAction( this, afterInsert.stringValue() );
                    } catch( Throwable ex ) {
                        handle( actionListenerExceptions, ex );
                    }
                }
            } else if( saved == 'u' ) {
                if( afterUpdate != null ) {
                    // The stored copy is placed in the field read by getDocumentBeforeUpdate
                    // before the AfterUpdate action runs.
                    this.documentBeforeUpdate = documentBeforeUpdate;
                    try {
                        application.performDocumentAction( this, afterUpdate.stringValue() );
                    } catch( Throwable ex ) {
                        handle( actionListenerExceptions, ex );
                    }
                    documentBeforeUpdate = null;
                }
            }

            // The change event prepared before saving is dispatched last, after all actions.
            if( changeValueEvent != null ) {
                Server.getChangeValueEventManager().getDispatcher().dispatch( changeValueEvent );
            }

        } catch( DatastoreException ex ) {
            // Each failure path clears the before-update copy and the saving mark, so a later save
            // is not mistaken for re-entry. Unexpected throwables are reported and wrapped in
            // ApplicationException.
            this.documentBeforeUpdate = null;
            application.doneSaving( link2this );
            throw ex;
        } catch( ApplicationException ex ) {
            this.documentBeforeUpdate = null;
            application.doneSaving( link2this );
            throw ex;
        } catch( Throwable ex ) {
            this.documentBeforeUpdate = null;
            application.doneSaving( link2this );

            ExceptionFormatter.handle( application, ex );
            throw new ApplicationException( ex );
        }

        return saved != ' ';
    }


    /**
     * Rethrows the failure when no handler is given; otherwise the handler decides, and anything
     * it throws propagates to the caller.
     */
    private void handle( ExceptionHandler actionListenerExceptions, Throwable ex )
        throws Throwable {
        try {
            if( actionListenerExceptions == null ) {
                throw ex;
            } else {
                actionListenerExceptions.catchException( ex );
            }
        } catch( Throwable ex1 ) {
            throw ex1;
        }
    }


    /**
     * Returns all document links stored in the link and collection fields
     * of this document, as defined by the document structure.
     */
    public ValueList getLinksInThisDocument() {
        // Which fields hold links comes from DocumentStructure for this datastore and type. Link
        // fields (type 8) contribute their link and collection fields (type 7) all their entries;
        // null values are skipped.
        ValueList linked = new ValueList();
        Value value;

        DocumentStructure.StructureObject templateFields =
            DocumentStructure.getInstance().getLinksInThisDocument(
                this.datastoreName, this.type );
        if( templateFields == null ) {
            return linked;
        }
        for( DocumentStructure.StructureTarget target : templateFields.getTargets() ) {
            List<DocumentStructure.StructureField> fields = target.getFields();
            for( DocumentStructure.StructureField field : fields ) {
                value = getValue( field.getName() );
                if( ! value.isNull() ) {
                    if( field.getType() == 8 ) {
                        linked.add( value );
                    } else if( field.getType() == 7 ) {
                        linked.addAll( value.collectionValue() );
                    }
                }
            }
        }

        return linked;
    }


    /**
     * Returns links to all other documents that reference this document
     * in a link or collection field, as defined by the document structure.
     */
    public ValueList getLinksInOtherDocuments() {
        // For each target type in the structure, one query combines with OR an Equal test per link
        // field and a ContainsElement test per collection field against a link to this document.
        // Example: a target with an owner link and a members collection produces "owner = this OR
        // members contains this".
        ValueList linked = new ValueList();
        Value linkToThis = new Value( this );
        DocumentStructure.StructureObject templateFields =
            DocumentStructure.getInstance().getLinksInOtherDocuments(
                this.datastoreName, this.type );
        if( templateFields == null ) {
            return linked;
        }
        for( DocumentStructure.StructureTarget target : templateFields.getTargets() ) {

            List<DocumentStructure.StructureField> fields = target.getFields();
            Query query = Query.create( false, target.getDocumentType() );
            query.setDatastore( target.getDatastore() );
            QueryExpression[] exps = new QueryExpression[fields.size()];
            for( int i = 0;i < fields.size();i ++ ) {
                DocumentStructure.StructureField field = fields.get( i );
                if( field.getType() == 8 ) {
                    exps[i] = Query.exp( field.getName(), Comparator.Type.Equal, linkToThis );
                } else if( field.getType() == 7 ) {
                    exps[i] = Query.exp( field.getName(), Comparator.Type.ContainsElement, linkToThis );
                }
            }
            query.add( Query.or( exps ) );
            linked.addAll( application.perform( query ).getCollection() );
        }

        return linked;
    }


    /**
     * Returns links to all other documents that reference this document or one of
     * the given documents to be deleted, without the documents to be deleted.
     */
    public ValueList getLinkedDocuments( ValueList forwardDeleteDocuments ) {
        // Adds documents that refer to any forward-delete document, except references to this
        // document and duplicates, then removes the documents that will be deleted anyway. What is
        // left are documents whose links would break.
        ValueList linked = getLinksInOtherDocuments();

        if( forwardDeleteDocuments == null ) {
            return linked;
        } else {
            Value linkToThis = new Value( this );
            Document subDocument;
            for( Value forwardDelete : forwardDeleteDocuments ) {
                subDocument = forwardDelete.documentLinkValue().checkDocument();
                if( subDocument != null ) {
                    ValueList forwardLinked = subDocument.getLinksInOtherDocuments();
                    // these are documents that have a link to subDocument, that must be deleted
                    for( Value subLinked : forwardLinked ) {
                        if( ! subLinked.equals( linkToThis ) ) {
                            if( ! linked.contains( subLinked ) ) {
                                linked.add( subLinked );
                            }
                        }
                    }
                }
            }

            // remove those documents that are going to be deleted either
            for( Value forwardDelete : forwardDeleteDocuments ) {
                linked.remove( forwardDelete );
            }
            return linked;
        }
    }


    public boolean warnBrokenLinksInLinkedDocuments() {
        // Only the exact text Warning counts here; Error is checked by
        // denyBrokenLinksInLinkedDocuments, and any other value means neither.
        Value property = getProperty( "DeleteWithBrokenLinksInLinkedDocuments" );
        return property != null && property.stringValue().equals( "Warning" );
    }


    public boolean denyBrokenLinksInLinkedDocuments() {
        Value property = getProperty( "DeleteWithBrokenLinksInLinkedDocuments" );
        return property != null && property.stringValue().equals( "Error" );
    }


    /**
     * Returns the documents to be deleted together with this document
     * (fields with ForwardDelete or DeleteDocuments, and RI_ queries).
     * Index 0 holds all documents found recursively (may be <code>null</code>),
     * index 1 only the direct ones.
     */
    public ValueList[] getForwardDeleteDocuments() {
        return getForwardDeleteDocuments( null );
    }


    /**
     * Walks link and collection fields marked ForwardDelete or DeleteDocuments, plus documents
     * returned by queries named in RI_ properties, and loads each target. result accumulates
     * across the recursion; addRecursive is computed before the entry is added, so a target
     * already reached is not walked again, which ends cycles. direct holds only what this document
     * contributes itself.
     */
    public ValueList[] getForwardDeleteDocuments( ValueList result ) {
        ValueList direct = new ValueList( application );
        for( int i = 0;i < size();i ++ ) {
            byte type = getType( i );
            if( type == 8 || type == 7 ) {
                Value forwardDelete = getProperty( i, "ForwardDelete" );
                Value deleteDocuments = getProperty( i, "DeleteDocuments" );
                if( forwardDelete != null && forwardDelete.booleanValue() == true ||
                    deleteDocuments != null && deleteDocuments.booleanValue() == true ) {
                    Document document;
                    Value value = getValue( i );
                    if( type == 8 ) {
                        if( value.documentLinkValue() != null ) {
                            if( result == null ) {
                                result = new ValueList( application );
                            }
                            document = application.loadSilent( value.documentLinkValue() );
                            if( document != null ) {
                                boolean addRecursive = ! result.contains( value );
                                result.add( value, (byte)1 );
                                direct.add( value, (byte)1 );
                                if( addRecursive ) {
                                    // The entry is replaced by a link holding the loaded document,
                                    // so delete can later reach it through checkDocument without
                                    // loading again.
                                    value.setValue( new DocumentLink( document ) );
                                    document.getForwardDeleteDocuments( result );
                                }
                            }
                        }
                    } else
                    if( type == 7 ) {
                        if( value.collectionValue() != null ) {
                            ValueList collection = value.collectionValue();
                            for( int j = 0;j < collection.size();j ++ ) {
                                Value currentValue = collection.get( j );
                                if( currentValue.getType() == 8 &&
                                    currentValue.documentLinkValue() != null ) {
                                    if( result == null ) {
                                        result = new ValueList( application );
                                    }

                                    document = application.loadSilent( currentValue.documentLinkValue() );

                                    if( document != null ) {
                                        boolean addRecursive = ! result.contains( currentValue );
                                        result.add( currentValue, (byte)1 );
                                        direct.add( currentValue, (byte)1 );
                                        if( addRecursive ) {
                                            // make sure the entry is a document link
                                            currentValue.setValue( 8 );
                                            // replace the entry by a link to the loaded document
                                            currentValue.setValue( new DocumentLink( document ) );
                                            document.getForwardDeleteDocuments( result );
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }


        // Queries named by RI_ properties run with this document as context, loading all data,
        // including marked and deleted documents and without access control, so dependents hidden
        // by those filters or rights are included too.
        Map<String, Value> properties = this.getProperties();
        if( properties != null ) {
            Query query;
            for( String propertyName: properties.keySet() ) {
                if( ! propertyName.startsWith( "RI_" ) ) {
                    continue;
                }
                String queryName = this.getProperty( propertyName ).stringValue();
                query = application.getQueryManager().getQuery( application.getClientId(), queryName );

                // An undefined query is logged as an assertion failure and skipped; the other
                // properties are still processed.
                if( query == null ) {
                    application.log( new RuntimeException( "Assertion failed: query '" + queryName + "' as defined in '" + this.getType() + "' is undefined" ) );
                } else {
                    query.setContext( this );

                    query.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
                    query.setShowMarkedDocuments( true );
                    query.setShowDeletedDocuments( true );
                    query.setAccessControl( false );
                    CollectionDocument documents = application.performQuery( query );
                    for( int i = 0;i < documents.getDocumentCount();i ++ ) {
                        if( result == null ) {
                            result = new ValueList( application );
                        }

                        Document document = documents.getDocument( i );

                        boolean addRecursive = ! result.contains( Value.create( new DocumentLink( document ) ) );
                        result.add( Value.create( new DocumentLink( document ) ), (byte) 1 );
                        direct.add( Value.create( new DocumentLink( document ) ), (byte) 1 );

                        if( addRecursive ) {
                            document.getForwardDeleteDocuments( result );
                        }
                    }
                }
            }
        }

        // Index 0 is null when nothing was found anywhere in the walk; index 1 is always a list,
        // possibly empty.
        ValueList[] returnValue = new ValueList[2];
        returnValue[0] = result;
        returnValue[1] = direct;
        return returnValue;
    }


    public CollectionDocument getRIwarn() {
        return getRI( "RIwarn" );
    }


    public CollectionDocument getRIerror() {
        return getRI( "RIerror" );
    }


    /**
     * Collects the results of every query named by a property starting with type plus an
     * underscore, for example RIwarn_ or RIerror_, run with this document as context, loading all
     * data and without access control.
     */
    public CollectionDocument getRI( String type ) {
        CollectionDocument result = new CollectionDocument( application, false );
        Map<String, Value> properties = this.getProperties();
        if( properties != null ) {
            Query query;
            for( String propertyName: properties.keySet() ) {
                if( ! propertyName.startsWith( type + "_" ) ) {
                    continue;
                }
                String queryName = this.getProperty( propertyName ).stringValue();
                query = application.getQueryManager().getQuery( application.getClientId(), queryName );

                query.setContext( this );
                query.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
                query.setAccessControl( false );

                result.add( application.performQuery( query ), false );
            }
        }
        return result;
    }


    /**
     * Removes this document from the datastore it currently is contained in.
     */
    public boolean delete( String archiveName )
        throws DatastoreException, AccessException, ApplicationException {
        return delete( true, archiveName );
    }


    /**
     * Removes this document from the datastore it currently is contained in.
     */
    @Deprecated
    public boolean remove()
        throws DatastoreException, AccessException, ApplicationException {
        return delete( ArchiveManagerContainer.DEFAULT );
    }


    public boolean remove( String archiveName )
        throws DatastoreException, AccessException, ApplicationException {
        return delete( archiveName );
    }


    /**
     * Removes this document from the datastore it currently is contained in.
     */
    @Deprecated
    public boolean remove( boolean topLevel )
        throws DatastoreException, AccessException, ApplicationException {
        return delete( topLevel, ArchiveManagerContainer.DEFAULT );
    }


    public boolean remove( boolean topLevel, String archiveName )
        throws DatastoreException, AccessException, ApplicationException {
        return delete( topLevel, archiveName );
    }


    /**
     * Removes this document from the datastore it currently is contained in.
     *
     * @param force if true, rights are not evaluated (admin mode)
     */
    @Deprecated
    public boolean remove( boolean topLevel, boolean force )
        throws DatastoreException, AccessException, ApplicationException {
        return delete( topLevel, force, ArchiveManagerContainer.DEFAULT );
    }


    public boolean remove( boolean topLevel, boolean force, String archiveName )
        throws DatastoreException, AccessException, ApplicationException {
        return delete( topLevel, force, archiveName );
    }


    /**
     * Removes this document from the datastore it currently is contained in.
     * If topLevel is <code>true</code>, then recursivly the
     * deleteable linked documents will be deleted as well.
     */
    public boolean delete( boolean bTopLevel, String archiveName )
        throws DatastoreException, AccessException, ApplicationException {
        return delete( bTopLevel, false, archiveName );
    }


    public boolean delete( boolean bTopLevel, boolean force, String archiveName )
        throws DatastoreException, AccessException, ApplicationException {
        return delete( bTopLevel, force, archiveName, null );
    }


    /**
     * Returns true at once on re-entry and false for a document never persisted. Access is checked
     * in a context chosen from the top-level flag and archive settings, then BeforeDelete,
     * cascading deletion of forward-delete documents, flyer folders, the record itself, its
     * additional information, preferences, back links and AfterDelete follow. Failures are
     * rethrown as ApplicationException or AccessException found at the root cause.
     */
    public boolean delete( boolean bTopLevel, boolean force, String archiveName,
        ExceptionHandler actionListenerExceptions )
        throws DatastoreException, AccessException,
        ApplicationException {

        // Marks the current transaction as not stoppable before anything is deleted.
        application.currentTransaction().setStoppable( false );

        if( application.isDeleting( this ) ) {
            return true;
        }

        try {
            application.deleting( this );

            // Registered with the archive manager under the chosen archive; the finally block
            // unregisters it again on every path.
            ArchiveManager.registerAsDeleting( this, archiveName );

            // A document that was never stored has nothing to delete, so false is returned; the
            // finally block still clears the marks.
            if( getChangeState().notPersistent() ) {
                application.doneDeleting( this );
                return false;
            }

            // A dependent delete uses DEPENDENT_DELETE and a top-level one DEFAULT. An archive
            // with delete override switches them to ARCHIVE or DEPENDENT_ARCHIVE, and delete force
            // in its config skips the access check.
            AccessContext context = AccessContext.DEPENDENT_DELETE;
            if( bTopLevel )
                context = AccessContext.DEFAULT;

            ArchiveManagerContainer archives = null;
            Server server = Server.getServer();
            // Archives are looked up only on a full server; a MiniServer or no server means no
            // archive handling.
            if( server != null && ! ( server instanceof MiniServer ) )
                archives = Server.getServer().getComponentOfType( ArchiveManagerContainer.class );

            if( archives != null ) {
                ArchiveManager archiveManager = archives.get( archiveName );
                if( archiveManager != null ) {
                    ArchiveConfig config = archiveManager.getConfig();
                    if( config != null ) {
                        if( config.getDeleteOverride() ) {
                            if( context == AccessContext.DEFAULT )
                                context = AccessContext.ARCHIVE;
                            else
                                context = AccessContext.DEPENDENT_ARCHIVE;
                        }

                        if( config.getDeleteForce() ) {
                            force = true;
                        }
                    }
                }
            }

            // Access below 4 in the chosen context refuses the deletion with AccessException,
            // unless forced or no access manager exists.
            if( ! force && application.getAccessManager() != null &&
                application.getAccessManager().getAccess( application,
                    application.getUser(), this, context, (byte) 5, null ) < 4 ) {
                application.doneDeleting( this );
                throw new AccessException( this );
            }

            DocumentLink thisDocumentLink = new DocumentLink( this );

            Value beforeDelete = getProperty( "BeforeDelete" );
            Value afterDelete = getProperty( "AfterDelete" );

            if( beforeDelete != null ) {
                try {
                    application.performDocumentAction( this, beforeDelete.stringValue() );
                } catch( Throwable ex ) {
                    handle( actionListenerExceptions, ex );
                }
            }

            // Without a datastore nothing can be deleted, and false is returned after BeforeDelete
            // has already run.
            if( getDatastore() == null ) {
                application.doneDeleting( this );
                return false;
            }

            // delete the forward delete documents first
            if( bTopLevel ) {
                // Dependent deletions run inside a new sub transaction of the current transaction.
                if( application.currentTransaction() != null )
                    application.currentTransaction().newSubTransaction();

                // Index 0 is the full recursive list of documents to delete together with this
                // one.
                ValueList deletableSubs = getForwardDeleteDocuments()[0];

                if( deletableSubs != null && deletableSubs.size() > 0 ) {

                    // load all documents to be deleted
                    for( int s = 0;s < deletableSubs.size();s ++ ) {
                        // Documents not yet in memory are loaded without access control; ones
                        // already gone raise DataNotFoundException and are skipped.
                        DocumentLink link = deletableSubs.get( s ).documentLinkValue();
                        link.setAccessControl( false );
                        if( link.checkDocument() == null ) {
                            try {
                                application.getDocument( this.getClientId(), link, false );
                            } catch( DataNotFoundException ex ) {
                            // Can occur, it is intended
                            }
                        }
                    }

                    // The archive is prepared with every document to delete, this one included,
                    // before anything is removed.
                    if( archives != null ) {
                        ValueList preparable = new ValueList( deletableSubs );
                        preparable.add( new Value( new DocumentLink( this ) ) );

                        archives.prepareForDelete( archiveName, application,
                            this, preparable );

                    }

                    // All subs are registered as deleting before any is deleted, so nested delete
                    // calls see the whole set; the finally block unregisters them.
                    try {
                        for( Value s: deletableSubs ) {
                            Document sub = s.documentLinkValue().checkDocument();
                            if( sub != null ) {
                                ArchiveManager.registerAsDeleting( sub, archiveName );
                            }
                        }

                        // reverse order
                        for( int s = deletableSubs.size() - 1;s >= 0;s -- ) {
                            // Each document is added to the list before its own dependents, so
                            // walking from the end deletes dependents before the documents that
                            // led to them.
                            Document sub = deletableSubs.get( s ).documentLinkValue().checkDocument();
                            if( sub != null ) {
                                if( deletableSubs.get( s ).documentLinkValue().equals( thisDocumentLink ) ) {
                                // skip this document
                                } else {
                                    // the sub might not be available, because it was already deleted
                                    try {
                                        // Each sub is reloaded to work on stored values and
                                        // deleted as non-top-level, so it does not start its own
                                        // cascade; subs already deleted meanwhile are skipped.
                                        sub.reload();
                                        sub.delete( false, force, archiveName );
                                    } catch( DataNotFoundException ex ) {
                                    // Can occur, it is intended
                                    }
                                }
                            }
                        }
                    } finally {
                        for( Value s: deletableSubs ) {
                            Document sub = s.documentLinkValue().checkDocument();
                            if( sub != null ) {
                                ArchiveManager.unregisterAsDeleting( sub );
                            }
                        }
                    }
                }
            }

            if( application.debug() >= 3 ) {
                application.log( 2, "delete( \"" + this + "\" );" );
            }
            if( application.debug() >= 4 ) {
                application.log( 3, debug( 0 ) );
            }

            // Looked up before the record is deleted, because it is found through a link to this
            // document.
            Document additionalInformation = getAdditionalInformation();

            // A FlyerFolder property means a flyer folder may exist. Its subfolders and the folder
            // itself are deleted, with access control unless the delete is forced.
            if( getProperty( "FlyerFolder" ) != null ) {
                Flyer flyer = Flyer.getInstance( application );
                if( flyer != null ) {
                    boolean useAccessControl = ! force;
                    Folder folder =
                        flyer.getFolder( this, false, useAccessControl );

                    if( folder != null ) {
                        for( Folder subFolder : folder.getFolders( useAccessControl ) )
                            subFolder.delete();

                        folder.delete();
                    }
                }
            }

            // Back links are computed while the record still exists and removed after it is gone.
            List<BackLink> backlinks = BackLink.getBackLinks( this );

            getDatastore().delete( this, archiveName );

            if( additionalInformation != null ) {
                additionalInformation.getDatastore().delete( additionalInformation, archiveName );
            }

            // Preferences that refer to this document are removed through the UserPreferences and
            // DocumentPreferences components.
            UserPreferences userPreferences = application.getComponentOfType( UserPreferences.class );
            userPreferences.removeAll( new DocumentLink( this ) );

            DocumentPreferences documentPreferences =
                application.getComponentOfType( DocumentPreferences.class );
            documentPreferences.removeAll( this );

            // Remove the BackLinks
            for( BackLink backLink : backlinks ) {
                backLink.remove( application );
            }

            if( afterDelete != null ) {
                try {
                    application.performDocumentAction( this, afterDelete.stringValue() );
                } catch( Throwable ex ) {
                    handle( actionListenerExceptions, ex );
                }
            }

        } catch( Throwable ex ) {
            // Constraint violations become ApplicationException. Otherwise the root cause decides:
            // an ApplicationException or AccessException is rethrown as is, anything else is
            // reported and wrapped.
            if( ex instanceof ConstraintViolationException ) {
                throw new ApplicationException( ex );
            } else {
                Throwable rootCause = ExceptionUtils.findRootCause( ex );
                if( rootCause instanceof ApplicationException ) {
                    throw (ApplicationException) rootCause;
                } else if( rootCause instanceof AccessException ) {
                    throw (AccessException) rootCause;
                } else {
                    ExceptionFormatter.handle( application, ex );
                    throw new ApplicationException( ex );
                }
            }
        } finally {
            // Clears both deleting marks on every path, including the early returns above.
            application.doneDeleting( this );
            ArchiveManager.unregisterAsDeleting( this );
        }
        return true;
    }


    public void setValidity( DocumentValidity validity ) {
        this.validity = validity;
    }


    public DocumentValidity getValidity() {
        return getValidity( false );
    }


    /**
     * With create set, an empty DocumentValidity is built on demand; markError and markWarning
     * rely on this.
     */
    public DocumentValidity getValidity( boolean create ) {
        if( validity == null && create )
            validity = new DocumentValidity( this );
        return validity;
    }


    /**
     * Discards any recorded validity before running the AcceptChange action; failures of that
     * action are reported, not thrown.
     */
    public void acceptChange() {
        setValidity( null );

        Value acceptChange = getProperty( "AcceptChange" );
        if( acceptChange != null ) {
            try {
                application.performDocumentAction( this, acceptChange.stringValue() );
            } catch( Exception ex ) {
                ExceptionFormatter.handle( application, ex );
            }
        }
    }


    /**
     * Only loaded fields are marked; the isLoaded check avoids touching unloaded fields, and an
     * EarlyLoadException would be ignored anyway.
     */
    public void setChanged()
    {
        for( int i = 0; i < data.size(); i++ )
        {
            if( isLoaded( i ) )
            {
                try
                {
                    data.getI( i ).setChanged();
                }
                catch( EarlyLoadException e )
                {
                }
            }
        }
    }


    /**
     * Also resets the changed flag of the access rights on the data, so a following save does not
     * see pending rights changes.
     */
    public void setUnchanged() {
        for( int i = 0;i < data.size();i ++ ) {
            if( isLoaded( i ) ) {
                try {
                    data.getI( i ).setUnchanged();
                } catch( EarlyLoadException e ) {
                }
            }
        }
        data.setAccessRightsUnchanged();
    }


    /**
     * Used by loadFully: freshly loaded fields become unchanged, while early-loaded fields keep
     * whatever changed flag they had.
     */
    private void setUnchangedNotEarlyLoaded() {
        for( int i = 0;i < data.size();i ++ ) {
            if( isLoaded( i ) && ! data.isEarlyLoad( i ) ) {
                try {
                    data.getI( i ).setUnchanged();
                } catch( EarlyLoadException e ) {
                }
            }
        }
        data.setAccessRightsUnchanged();
    }


    /**
     * Returns the String value of the field at the given index,
     * or <code>null</code>, if it's value was <code>null</code>.
     */
    public String stringValue( int index ) {
        // The typed accessors read through getValue, so they share its load-on-demand behaviour.
        return getValue( index ).stringValue();
    }


    /**
     * Returns the long value of the field at the given index.
     */
    public long longValue( int index ) {
        return getValue( index ).longValue();
    }


    /**
     * Returns the int value of the field at the given index.
     */
    public int intValue( int index ) {
        return getValue( index ).intValue();
    }


    /**
     * Returns the double value of the field at the given index.
     */
    public double doubleValue( int index ) {
        return getValue( index ).doubleValue();
    }


    /**
     * Returns the float value of the field at the given index.
     */
    public double floatValue( int index ) {
        // The float value is returned widened to double.
        return getValue( index ).floatValue();
    }


    /**
     * Returns the Color value of the field at the given index.
     */
    public Color colorValue( int index ) {
        return getValue( index ).colorValue();
    }


    /**
     * Returns the boolean value of the field at the given index.
     */
    public boolean booleanValue( int index ) {
        return getValue( index ).booleanValue();
    }


    /**
     * Returns the date and time value of the field at the given index.
     */
    public DateTime dateTimeValue( int index ) {
        return getValue( index ).dateTimeValue();
    }


    /**
     * Returns the date value of the field at the given index.
     */
    public DateTime dateValue( int index ) {
        return getValue( index ).dateValue();
    }


    /**
     * Returns the time value of the field at the given index.
     */
    public DateTime timeValue( int index ) {
        return getValue( index ).timeValue();
    }


    /**
     * Returns the content of a Basic (single) Collection value.
     * @return A list of values.
     */
    public ValueList collectionValue( int index ) {
        return getValue( index ).collectionValue();
    }


    /**
     * Returns the content of a Basic (single) Collection value as
     * (alternative implementation) of java.util.List.
     * @return A list of values.
     */
    public List<Value> listValue( int index ) {
        return getValue( index ).listValue();
    }


    /**
     * Returns the DocumentLink value of the field at the given index.
     */
    public DocumentLink documentLinkValue( int index ) {
        return getValue( index ).documentLinkValue();
    }


    /**
     * Returns the String value of the given field,
     * or <code>null</code>, if it's value was <code>null</code>.
     */
    public String stringValue( String field ) {
        // For an unknown field name getValue returns null, so the name-based accessors need an
        // existing field.
        return getValue( field ).stringValue();
    }


    /**
     * Returns the long value of the given field.
     */
    public long longValue( String field ) {
        return getValue( field ).longValue();
    }


    /**
     * Returns the int value of the given field.
     */
    public int intValue( String field ) {
        return getValue( field ).intValue();
    }


    /**
     * Returns the double value of the given field.
     */
    public double doubleValue( String field ) {
        return getValue( field ).doubleValue();
    }


    /**
     * Returns the float value of the given field.
     */
    public double floatValue( String field ) {
        return getValue( field ).floatValue();
    }


    /**
     * Returns the Color value of the given field.
     */
    public Color colorValue( String field ) {
        return getValue( field ).colorValue();
    }


    /**
     * Returns the boolean value of the given field.
     */
    public boolean booleanValue( String field ) {
        return getValue( field ).booleanValue();
    }


    /**
     * Returns the date and time value of the given field.
     */
    public DateTime dateTimeValue( String field ) {
        return getValue( field ).dateTimeValue();
    }


    /**
     * Returns the date value of the given field.
     */
    public DateTime dateValue( String field ) {
        return getValue( field ).dateValue();
    }


    /**
     * Returns the time value of the given field.
     */
    public DateTime timeValue( String field ) {
        return getValue( field ).timeValue();
    }


    /**
     * Returns the content of a Basic (single) Collection value.
     * @return A list of values.
     */
    public ValueList collectionValue( String field ) {
        return getValue( field ).collectionValue();
    }


    /**
     * Returns the content of a Basic (single) Collection value as
     * (alternative implementation) of java.util.List.
     * @return A list of values.
     */
    public List<Value> listValue( String field ) {
        return getValue( field ).listValue();
    }


    /**
     * Returns the DocumentLink value of the given field.
     */
    public DocumentLink documentLinkValue( String field ) {
        return getValue( field ).documentLinkValue();
    }


    /**
     * Only non-empty text of a field carrying an Encrypted property is decrypted; if decryption
     * fails, the stored text is returned unchanged.
     */
    public String decryptedValue( String field ) {
        String text = stringValue( field );
        if( text != null && text.length() > 0 ) {
            if( null != getProperty( field, "Encrypted" ) ) {
                try {
                    return StandardEncryptionManager.getInstance().decrypt( text );
                } catch( EncryptionException e ) {
                    return text;
                }
            }
        }
        return text;
    }


    /**
     * Compares the value of this document to the given one.
     * The <code>key</code> status of fields is considered as well.
     */
    public boolean equalValues( Document doc ) {
        // Fields are matched by name, not by position: sizes must agree, and for every field of
        // doc this document needs a field of that name with the same key status and a value
        // compareTo accepts with comparator 0.
        if( size() != doc.size() )
            return false;

        for( int i = 0;i < doc.size();i ++ ) {
            if( isKey( i ) != doc.isKey( getName( i ) ) )
                return false;

            if( getValue( doc.getName( i ) ) == null ) {
                return false;
            }

            if( ! ( getValue( doc.getName( i ) ).compareTo( (byte) 0, doc.getValue( i ) ) ) )
                return false;
        }

        return true;
    }


    /**
     * @deprecated
     */
    @Deprecated
    public boolean contains( Document doc ) {
        // Every field of doc must exist here by name with a matching value; extra fields in this
        // document are allowed.
        for( int i = 0;i < doc.size();i ++ ) {
            if( getIndex( doc.getName( i ) ) == - 1 )
                return false; // conservative
            if( getValue( doc.getName( i ) ) == null ) {
                if( getValue( i ) != null )
                    return false; // conservative
            } else
            if( ! ( getValue( doc.getName( i ) ).compareTo( (byte) 0, doc.getValue( i ) ) ) )
                return false;
        }
        return true;
    }


    /**
     * Keys are checked in both directions, so a key present on only one side, or a name that is a
     * key on one side but not the other, makes the keys unequal.
     */
    public boolean equalKeys( Document document ) {
        for( int i = 0;i < size();i ++ ) {
            if( isKey( i ) ) {
                String name = getName( i );
                if( ! document.hasValue( name ) )
                    return false;

                if( ! document.isKey( name ) )
                    return false;

                if( ! document.getValue( name ).compareTo( (byte) 0, getValue( i ) ) )
                    return false;
            }
        }
        for( int i = 0;i < document.size();i ++ ) {
            if( document.isKey( i ) ) {
                String name = document.getName( i );
                if( ! hasValue( name ) )
                    return false;

                if( ! isKey( name ) )
                    return false;

                if( ! getValue( name ).compareTo( (byte) 0, document.getValue( i ) ) )
                    return false;
            }
        }
        return true;
    }


    /**
     * For collections this returns the entry type: the DefaultType property parsed by Value.type,
     * or 8 when AllowedDocumentType is set, otherwise 0. Example: a collection with
     * AllowedDocumentType and no DefaultType gives 8; an unparsable DefaultType (-1) gives 0.
     * Other fields return their own type.
     */
    public byte getDefaultType( int index ) {
        Value value = getValue( index );
        if( value.getType() == 7 ) {
            byte type = - 1;
            // Is basic collection?
            Value defaultType = getProperty( index, "DefaultType" );
            if( defaultType != null ) {
                type = Value.type( defaultType.stringValue() );
            } else {
                Value allowedDocumentType = getProperty( index, "AllowedDocumentType" );
                if( allowedDocumentType != null && allowedDocumentType.stringValue() != null ) {
                    return 8;
                }
            }

            if( type == - 1 )
                type = 0;

            return type;
        }

        return value.getType();
    }


    /**
     * Returns true if the field can be navigated to. The field property "Navigation"
     * decides first, then the document property "Navigation" (ALL or NONE),
     * otherwise link and collection fields are navigatable.
     */
    public boolean isNavigatable( int index ) {
        // Example: a document property Navigation of NONE makes even link fields non-navigatable,
        // unless the field's own Navigation property says true.
        Value navigation = getProperty( index, "Navigation" );
        if( navigation != null ) {
            return navigation.booleanValue();
        }
        navigation = getProperty( "Navigation" );
        if( navigation != null ) {
            if( navigation.stringValue().equals( "ALL" ) )
                return true;
            else if( navigation.stringValue().equals( "NONE" ) )
                return false;
        }

        if( getValue( index ).getType() == 8 ||
            getValue( index ).getType() == 7 ) {
            return true;
        } else
            return false;
    }


    public int getNavigatableCount() {
        int result = 0;

        for( int i = 0;i < size();i ++ ) {
            if( isNavigatable( i ) )
                result ++;
        }

        return result;
    }


    /**
     * Returns the index of the n-th navigatable field counting from 0, or -1 when fewer exist.
     * Example: navigatable fields at indexes 2 and 5 give getNavigatable(0) = 2 and
     * getNavigatable(1) = 5.
     */
    public int getNavigatable( int n ) {
        int counter = 0;

        for( int i = 0;i < size();i ++ ) {
            if( isNavigatable( i ) ) {
                if( counter == n ) {
                    return i;
                }
                counter ++;
            }
        }
        return - 1;
    }


    public Value getNavigatableValue( int n ) {
        // A -1 from getNavigatable is passed unchanged to getValue.
        return getValue( getNavigatable( n ) );
    }


    /**
     * Reloads the values from the datastore and sets the state to saved.
     *
     * @exception DatastoreException An error has occured during loading
     *   data from database.
     */
    public void reload() throws DatastoreException {
        // Wrong-typed values are discarded first. Early-loaded data is completed through
        // loadFully, which keeps the state; fully loaded data is reloaded by the datastore and
        // marked Saved and unchanged. In both cases a Gui5Application's commit buffer is told
        // about the reload and AfterReload runs.
        clearWrongTypeValues();

        if( data.isEarlyLoad() ) {
            loadFully( "reload: "+getType() );
        } else {
            // A missing datastore name fails with NoDatastoreException, while a name that no
            // longer resolves is skipped without reloading.
            if( datastoreName == null )
                throw new NoDatastoreException();

            Datastore datastore = getDatastore();

            if( datastore != null ) {
                datastore.reload( this );
            }
            setChangeState( ChangeState.Saved );
            setUnchanged();
        }

        if (application instanceof Gui5Application) {
            ((Gui5Application) application).getCommitBuffer().wasReloaded(this);
        }

        Value afterReload = getProperty( "AfterReload" );
        if( afterReload != null && application != null ) {
            try {
                application.performDocumentAction( this, afterReload.stringValue() );
            } catch( Exception ex ) {
                application.log( ex );
            }
        }
    }


    /**
     * With force, all figures are recalculated with age limit 0 and outdated ones too; otherwise
     * only visible figures within the view age. The maximum figure age and flyer folder info are
     * then set, and non-persistent AutoFillCollection collections are filled from the field's
     * available values. Each step logs its own failure and the next step still runs.
     */
    public void setNonPersistentValues( boolean force ) {
        try {
            if( force ) {
                recalculateFigures( new FigureAgeDefinition( 0.0 ), false, true );
            } else {
                recalculateFigures( new FigureAgeDefinition( FigureAgeMode.VIEW_DISPLAY ), true, false );
            }
        } catch( Exception ex ) {
            application.log( ex );
        }

        FigureInfo.setMaxFigureAge( this );

        try {
            FieldFlyerUtils.setFlyerFolderInfo( this );
        } catch( Exception ex ) {
            application.log( ex );
        }

        try {
            for( int i = 0; i < size(); i++ ) {
                Value property = getProperty( i, "AutoFillCollection" );
                boolean autoFillCollection =
                    property != null && property.booleanValue() &&
                    getType( i ) == 7 && !isPersistent( i );
                if( autoFillCollection ) {
                    ValueList collection = getField( i ).getAvailableValues( application );
                    // The state and the field's changed flag are restored, so filling a collection
                    // does not make the document look edited.
                    ChangeState state = getChangeState();
                    setValue( i, collection );
                    getValue( i ).setUnchanged();
                    setChangeState( state );
                }
            }
        } catch( Exception ex ) {
            application.log( ex );
        }
    }


    @Override
    public String getLocalizedValue( String fieldname )  {
        return getLocalizedValue( getIndex( fieldname ) );
    }


    public String getLocalizedValue( int index ) {
        return getLocalizedValue( index , getValue( index ) );
    }


    public String getLocalizedValue( String fieldname, Value value )  {

        return getLocalizedValue( getIndex( fieldname ) , value );
    }


    public String getLocalizedValue( int index, Value value ) {
        return getLocalizedValue( index , value, application );
    }

    /**
     * Formatting and localization are done by DocumentUtils with a DocumentBasedField view of this
     * field, so the field's properties drive the output.
     */
    public String getLocalizedValue( int index, Value value, Translator translator ) {
        return DocumentUtils.formatAndLocalize( translator, value,
            new DocumentBasedField( this, index ) );
    }

    public String getLocalizedValue( int index, Value value, String language ) {
        return DocumentUtils.formatAndLocalize( language, value,
            new DocumentBasedField( this, index ) );
    }

    /**
     * Passes the localized text and a field view to DocumentUtils.delocalizeValue to obtain the
     * stored form.
     */
    public String getValueForLocalization( int index, String localization,
        Application application ) {
        return DocumentUtils.delocalizeValue( localization,
            new DocumentBasedField( this, index ), application );
    }


    /**
     * Returns the caption for a field.
     * If the field has no special caption,
     * the value returned by <code>getName( idx )</code>is returned.
     */
    public String getCaption( String fieldName ) {
        return getCaption( getIndex( fieldName ) );
    }


    public String getCaption( int index ) {
        return getCaption( index, application );
    }


    /**
     * A Caption property overrides the field name, and the result is translated in the Document
     * category when a translator is given.
     */
    public String getCaption( int index, Translator translator ) {
        String caption = null;
        Value altCaption = getProperty( index, "Caption" );
        if( altCaption != null )
            caption = altCaption.stringValue();
        else
            caption = getName( index );
        return translator == null ? caption : translator.getCaption( "Document", caption );
    }


    public LocalizedString getCaptionObject( String name ) {
        return getCaptionObject( getIndex( name ) );
    }


    /**
     * Returns an untranslated LocalizedString, leaving translation to whoever renders it.
     */
    public LocalizedString getCaptionObject( int index ) {
        String caption = null;
        Value altCaption = getProperty( index, "Caption" );
        if( altCaption != null ) {
            caption = altCaption.stringValue();
        } else {
            caption = getName( index );
        }
        return Loc.name( caption );
    }


    /**
     * Gets the caption for field name <code>field</code>.
     * If it does not contain a dot, getCaption( getIndex( fieldname ) )
     * is returned. Otherwise, field contains a path to a
     * field in a linked document, i.e. <code>linkField.fieldname</code>:
     * it follows the document link and gets the caption from the linked document.
     * <p>
     * If the linked document cannot be found, <code>null</code> is returned.
     * </p>
     */
    public String getCaption( String fieldname, boolean isTemplate, boolean localized ) {
        // For a path such as customer.name, every link but the last part is followed and the last
        // part is then looked up in the reached document; unreadable or missing targets give null.
        if( fieldname.indexOf( "." ) == - 1 ) {
            int index = getIndex( fieldname, localized );
            return index == - 1 ? null : getCaption( index );
        } else {
            try {
                Document document = followLinks( fieldname, isTemplate, localized, false, false );
                if( document == null ) {
                    return null;
                } else {
                    return document.getCaption( fieldname.substring( fieldname.lastIndexOf( "." ) + 1 ), isTemplate, localized );
                }
            } catch( DataNotFoundException | AccessException e ) {
                return null;
            }
        }
    }


    public Value getLinkedValue( Document document, String fieldName, boolean isTemplate )
        throws AccessException, DataNotFoundException {
        return getLinkedValue( document, fieldName, isTemplate, false );
    }


    public Value getLinkedValue( Document document, String fieldName, boolean isTemplate, boolean localized )
        throws AccessException, DataNotFoundException {
        DatedValue value = getLinkedValue( document, fieldName, isTemplate, localized, null, null, true );
        return value == null ? null : value.getValue();
    }


    /**
     * Without a document, the path is followed from this document up to the last part. With access
     * control, the target field needs access of at least 2, or exactly 1 on a descriptive or
     * ReadableWithExistence field, else AccessException. Example: access 1 on a descriptive name
     * field is readable, on a plain field it is not. The value comes from getValue with figure
     * parameters.
     */
    public DatedValue getLinkedValue( Document document, String fieldName, boolean isTemplate, boolean localized, FigureParam figureParam, FigureAgeDefinition maxAge, boolean useAccessControl )
        throws AccessException, DataNotFoundException {
        if( document == null ) {
            document = followLinks( fieldName, isTemplate, localized, figureParam, false, useAccessControl );
        }
        if( document == null ) {
            return null;
        } else {
            int fieldIndex = document.getIndex( fieldName.substring( fieldName.lastIndexOf( "." ) + 1 ), localized );
            // A missing target field is logged and gives null rather than an exception.
            if( fieldIndex == - 1 ) {
                application.log( 2, "Cannot get linked value. Document '"
                    + document + "' does not have a '"
                    + fieldName.substring(
                        fieldName.lastIndexOf( "." ) + 1 ) + "' field." );
                return null;
            } else {
                if( useAccessControl ) {
                    int access = document.getAccess( fieldIndex );
                    // The field of the linked document must be readable
                    boolean hasAccess =
                        access >= 2 ||
                        ( access == 1 && ( document.isDescriptive( fieldIndex ) || document.isReadableWithExistence( fieldIndex ) ) );
                    if( ! hasAccess ) {
                        throw new AccessException( new LocalizedString
                            ( "Access",
                                "Access denied to field '$0' of document '$1'",
                                document.getName( fieldIndex ),
                                document ) );
                    }
                }

                return document.getValue( fieldIndex, figureParam, maxAge );
            }
        }
    }


    public DatedValue getValue( int fieldIndex, FigureParam figureParam, FigureAgeDefinition maxAge ) {
        return getValue( fieldIndex, figureParam, maxAge, true );
    }


    /**
     * A plain value unless a figure parameter is given and the field has a Figure property. A
     * field with CalculateTotalFigure false that is asked for a total keeps its stored value,
     * except in REPORT_DISPLAY mode. An invalid figure result yields the localized text Error as
     * value, and no result falls back to the stored value.
     */
    public DatedValue getValue( int fieldIndex, FigureParam figureParam, FigureAgeDefinition maxAge, boolean recalculateOutdated ) {
        if( figureParam == null || ! J.notNull( getProperty( fieldIndex, "Figure" ) ) ) {
            return new SimpleDatedValue( getValue( fieldIndex ), null );
        } else {
            if( getProperty( fieldIndex, "CalculateTotalFigure", new Value( true ) ).booleanValue() == false &&
                figureParam.isTotal() &&
                ( maxAge.getAgeMode() == null || ! maxAge.getAgeMode().equals( FigureAgeMode.REPORT_DISPLAY ) ) ) {
                return new SimpleDatedValue( getValue( fieldIndex ), null );
            }

            Result figure = getFigure( application.getFiguresManager(), fieldIndex, figureParam.forDocument( this ), maxAge, recalculateOutdated );
            if( figure != null ) {
                if( figure.getType().isValid() ) {
                    return figure.getValue();
                } else {
                    return new SimpleDatedValue( new Value( Loc.system( "Error" ).toString( application ) ), null );
                }
            } else {
                return new SimpleDatedValue( getValue( fieldIndex ), null );
            }
        }
    }


    /**
     * Corresponding to getLinkedValue( currentDocument, fieldName, used in report query, localized )
     * without obtaining the value
     */
    public int getLinkedIndex( Document document, String fieldName, boolean isTemplate, boolean localized )
        throws AccessException, DataNotFoundException {
        // Same path handling as getLinkedValue with access control on, returning only the index in
        // the reached document, or -1 when the path cannot be followed.
        if( document == null ) {
            document = followLinks( fieldName, isTemplate, localized, false, true );
        }
        if( document == null ) {
            return - 1;
        } else {
            return document.getIndex( fieldName.substring( fieldName.lastIndexOf( "." ) + 1 ), localized );
        }
    }


    /**
     * For each key field with an AutoNumber property that is not
     * numbered after create, a new number is generated.
     */
    public void autoNumberKeys() {
        // Numbers key fields with an AutoNumber property that are not flagged
        // AutoNumberAfterCreate; those are numbered by autoNumbersAfterCreate instead. Failures
        // are reported per field.
        for( Integer integer : getKeyIndexes() ) {
            int index = integer.intValue();

            DocumentField field = getField( index );
            Value autoNumber = field.getProperty( FieldProperty.AutoNumber );
            Value autoNumberAfterCreate = field.getProperty( FieldProperty.AutoNumberAfterCreate );

            if( autoNumber != null &&
                ( autoNumberAfterCreate == null ||
                    autoNumberAfterCreate.booleanValue() == false ) ) {
                try {
                    autoNumber( index );
                } catch( Exception ex ) {
                    ExceptionFormatter.handle( application, ex );
                }
            }
        }
    }


    public void autoNumbersAfterCreate() {
        autoNumbersAfterCreate( true );
    }


    /**
     * For each field, a true AutoNumberAfterCreate numbers it, and independently, when
     * initializeFields is set, the field is initialized; within a field numbering runs before
     * initialization.
     */
    public void autoNumbersAfterCreate( boolean initializeFields ) {
        for( int i = 0;i < size();i ++ ) {
            Value autoNumberAfterCreate =
                getProperty( i, "AutoNumberAfterCreate" );
            if( autoNumberAfterCreate != null ) {
                if( autoNumberAfterCreate.booleanValue() == true ) {
                    try {
                        autoNumber( i );
                    } catch( Exception ex ) {
                        ExceptionFormatter.handle( application, ex );
                    }
                }
            }

            // must not be in the if( autoNumberAfterCreate != null ) above.

            if( initializeFields )
                initialize( i, null );
        }
    }


    public void initialize( String name ) {
        initialize( name, null );
    }


    /**
     * Accepts one name or several separated by spaces or commas; each may be a dotted path into
     * linked documents.
     */
    public void initialize( String name, EvaluationContext context ) {
        if( name.indexOf( ' ' ) == - 1 && name.indexOf( ',' ) == - 1 ) {
            initializeField( name, context );
        } else {
            StringTokenizer tokenizer = new StringTokenizer( name, " ," );
            while( tokenizer.hasMoreTokens() ) {
                String nextName = tokenizer.nextToken();
                initializeField( nextName, context );
            }
        }
    }


    /**
     * A plain name initializes that field here. For link.field the linked document, or each
     * document of a linked collection, is loaded, initialized for the rest of the path and saved
     * at once without force. Only the first dot splits, so the rest may contain further dots and
     * recurses. Unknown fields are logged.
     */
    private void initializeField( String fieldName, EvaluationContext context ) {
        int index = fieldName.indexOf( '.' );
        if( index == - 1 ) {
            int fieldIndex = getIndex( fieldName );
            if( fieldIndex != - 1 ) {
                initialize( fieldIndex, context );
            } else {
                application.log( "Field '"
                    + fieldName
                    + "' not found in document "
                    + this
                    + " (template property: InitializeOnChange=\""
                    + fieldName + "\")" );
            }
        } else {
            String linkedFieldName = fieldName.substring( 0, index );
            String fieldToInitialize = fieldName.substring( index + 1 );
            int fieldIndex = getIndex( linkedFieldName );
            if( fieldIndex != - 1 ) {
                Value value = getValue( fieldIndex );
                if( ! value.isNull() ) {
                    if( value.getType() == 8 ) {
                        Document doc;
                        try {
                            doc =
                                application.load( value.documentLinkValue() );
                            if( doc != null ) {
                                doc.initialize( fieldToInitialize, context );
                                doc.save( false );
                            }
                        } catch( Exception ex ) {
                            BSM
                                .fatal( ex,
                                    "Error creating InitialValue=\""
                                    + fieldName
                                    + "\"' of template '"
                                    + getType()
                                    + "'" );
                        }
                    } else
                    if( value.getType() == 7 ) {
                        Document doc;
                        for( Value link : value.collectionValue() ) {
                            try {
                                doc = application.load( link.documentLinkValue() );
                                if( doc != null ) {
                                    doc.initialize( fieldToInitialize, context );
                                    doc.save( false );
                                }
                            } catch( Exception ex ) {
                                BSM
                                    .fatal( ex,
                                        "Error creating InitialValue=\""
                                        + fieldName
                                        + "\"' of template '"
                                        + getType()
                                        + "'" );
                            }
                        }
                    }
                }
            } else {
                application.log( "Field '"
                    + linkedFieldName
                    + "' not found in document "
                    + this
                    + " (template property: InitializeOnChange=\""
                    + fieldName + "\")" );
            }
        }
    }


    /**
     * InitialValue may be overridden per client by InitialValue_ plus the client id. When
     * InitialValueOverwrite is false and the field already has a value, nothing happens. Otherwise
     * the text selects the source: bshclass:, velocity:, velocityFile:, a direct link starting
     * with ^.|, or an expression. Without any InitialValue, a Figure field of a persistent
     * document is recalculated instead.
     */
    private void initialize( int index, EvaluationContext context ) {
        Value initialValueProperty = getProperty( index, "InitialValue" );
        if( application != null ) {
            Value initalValuePropertyClient = getProperty( index, "InitialValue_" + application.getClientId() );
            if( J.notNull( initalValuePropertyClient ) ) {
                initialValueProperty = initalValuePropertyClient;
            }
        }

        Value initialValueOverwriteProperty = getProperty( index, "InitialValueOverwrite" );

        if( J.notNull( initialValueOverwriteProperty ) && ! initialValueOverwriteProperty.booleanValue() && ! getValue( index ).isNull() ) {
            // Do nothing, prevent from overwriting existing values.
        } else if( J.notNull( initialValueProperty ) ) {
            String text = initialValueProperty.stringValue();

            // The script file is looked up under scripts/ and receives this document, the field
            // name as source and source field, and the evaluation context; its result value is
            // assigned to the field.
            if( text.startsWith( "bshclass:" ) ) {
                text = StringUtils.after( text, "bshclass:" ).trim();
                ContextParameters param = new ContextParameters( this );
                String fieldName = getName( index );
                param.setSource( fieldName );
                param.setSourceField( fieldName );
                param.setEvaluationContext( context );

                String fileName = Fullname.fullname( "scripts/" + text );

                try {
                    BshUtils.runAsClass( new File( fileName ), param );
                    setValue( index, param.getResultValue() );
                } catch( Exception ex ) {
                    BSM.fatal( ex, "Error calculating initial value for field '" + getName( index ) + "' in document: " + this );
                }
            } else if (text.startsWith("velocity:") ) {

                // Both template variants expose this document as "context" and assign the merged
                // text to the field.
                String code = StringUtils.after(text, "velocity:");
                Map<String, Object> data = new HashMap<>();
                data.put("context", this);

                String value = VelocityUtils.mergeString(application, code, data);
                setValue(index, value);

            } else if (text.startsWith("velocityFile:")) {
                String name = StringUtils.after(text, "velocityFile:");

                Map<String, Object> data = new HashMap<>();
                data.put("context", this);

                String value = VelocityUtils.mergeTemplate(application, name, data);
                setValue(index, value);

            } else {
                // Expressions are evaluated with total figures for this document, the view display
                // age and the application values, or empty values when detached.
                FigureAgeDefinition maxAge = new FigureAgeDefinition( FigureAgeMode.VIEW_DISPLAY );
                FigureParam param = BasicParam.total( this, false );

                ApplicationValues variables =
                    application == null ? new ApplicationValues() : application.getApplicationValues();

                if( ! text.startsWith( "^.|" ) ) {
                    // expression
                    try {
                        Expression expression = Expression.parse( text );
                        DatedValue initialValue = expression.eval( context, param, false, maxAge, variables );
                        if( initialValue == null ) {
                            return ;
                        }

                        Value value = initialValue.getValue();
                        // A null result is not assigned to a field that is already null, so an
                        // empty initializer does not mark the document changed.
                        if( value.isNull() && getValue( index ).isNull() ) {
                        // do not set null
                        } else {
                            // A collection field receives a new list: a collection result is
                            // copied entry by entry, and a single non-null value becomes a
                            // one-entry list.
                            if( getType( index ) != 7 ) {
                                setValue( index, value );
                            } else {
                                ValueList initialCollection = new ValueList();
                                if( value.getType() == 7 ) {
                                    for( Value collectionEntrie : value.collectionValue() ) {
                                        initialCollection.add( collectionEntrie, (byte)1 );
                                    }
                                } else {
                                    if( J.notNull( value ) ) {
                                        initialCollection.add( value, (byte)1 );
                                    }
                                }
                                setValue( index, initialCollection );
                            }
                        }
                    } catch( com.cyteto.v20.parser.report.ParseException ex ) {
                        BSM
                            .fatal( ex,
                                "Error in InitialValue=\""
                                + text
                                + "\" of field '"
                                + getName( index )
                                + "' of template '"
                                + getType() + "'" );
                    } catch( AccessException ex ) {
                        BSM
                            .fatal( ex,
                                "Error creating InitialValue=\""
                                + text
                                + "\" of field '"
                                + getName( index )
                                + "' of template '"
                                + getType()
                                + "'" );
                    } catch( DataNotFoundException ex ) {
                        BSM
                            .fatal( ex,
                                "Error creating InitialValue=\""
                                + text
                                + "\" of field '"
                                + getName( index )
                                + "' of template '"
                                + getType()
                                + "'" );
                    }
                } else {
                    // direct link
                    try {
                        // Text starting with ^.| is parsed as a document link and assigned;
                        // malformed text is reported and the field is left unchanged.
                        setValue( index, new DocumentLink( text ) );
                    } catch( MalformedDocumentLinkException ex ) {
                        BSM
                            .fatal( ex,
                                "Invalid document link '"
                                + text
                                + "' in InitialValue of field '"
                                + getName( index )
                                + "' of template '"
                                + getType()
                                + "'" );
                    }
                }
            }
        } else {
            // Without an initial value, figure fields of persistent documents are recalculated
            // with age 0 in CURRENT mode; new documents skip this.
            if( ! J.isNull( getProperty( index, "Figure" ) ) ) {
                if( getChangeState().isPersistent() ) {
                    FigureAgeDefinition maxAge = new FigureAgeDefinition( 0.0, FigureAgeMode.CURRENT );
                    recalculateFigure( getName( index ), maxAge, false, true, false );
                }
            }
        }
    }


    /**
     * Generates a new number for the given field, if it is defined as AutoNumber
     * in the template. Several fields may be given, separated by commas.
     * Key fields of stored documents are not renumbered.
     *
     * @param fieldname the name of the field
     * @throws NumberExceededException if the number exceeded the allowed range
     * @throws AutoNumberException if there is a definition error for the autonumber function
     */
    public void autoNumber( String fieldname ) throws NumberExceededException, AutoNumberException,
        DatastoreException {
        autoNumber( fieldname, false, null );
    }


    /**
     * Generates a new number for the given field, if it is defined as AutoNumber
     * in the template. Several fields may be given, separated by commas.
     *
     * @param fieldname the name of the field
     * @param generateNext passed on to the number generation
     * @throws NumberExceededException if the number exceeded the allowed range
     * @throws AutoNumberException if there is a definition error for the autonumber function
     */
    public void autoNumber( String fieldname,
        boolean generateNext ) throws NumberExceededException, AutoNumberException,
        DatastoreException {
        autoNumber( fieldname, generateNext, null );
    }


    /**
     * Generates a new number for the given field, if it is defined as AutoNumber
     * in the template. Several fields may be given, separated by commas.
     *
     * @param fieldname the name of the field
     * @param generateNext passed on to the number generation
     * @throws NumberExceededException if the number exceeded the allowed range
     * @throws AutoNumberException if there is a definition error for the autonumber function
     */
    public void autoNumber( String fieldname, boolean generateNext, String lastNumber ) throws NumberExceededException,
        AutoNumberException, DatastoreException {
        // Comma-separated names are numbered one by one after trimming. Unknown fields are
        // ignored. Keys are numbered only while the document is NEW, other fields whenever called.
        // The AutoNumber property supplies the type passed to AutoNumbers, or null when absent.
        if( fieldname.indexOf( "," ) != - 1 ) {
            for( String name : fieldname.split( "," ) ) {
                autoNumber( name.trim(), generateNext, lastNumber );
            }
        } else {
            if( ! hasValue( fieldname ) )
                return ;

            int index = getIndex( fieldname );
            if( getState() == Document.NEW || ! isKey( index ) ) {
                Value property = getProperty( index, "AutoNumber" );
                String type = null;

                if( property != null )
                    type = property.stringValue();

                AutoNumbers autoNumbers = application.getComponentOfType( AutoNumbers.class );

                autoNumbers.generateNumber( this, type, fieldname, generateNext, lastNumber );
            }
        }
    }


    /**
     * If the field is defined to be AutoNumber in template
     * then a new number is generated.
     *
     * @param index The index of the field which need to be autonumbered.
     * @throws NumberExceededException if the number exceeded the allowed range
     * @throws AutoNumberException if there is a definition error for the autonumber function
     */
    public void autoNumber( int index ) throws NumberExceededException, AutoNumberException,
        DatastoreException {
        autoNumber( getName( index ) );
    }


    public boolean hasAutoNumber( int index ) {
        return getProperty( index, "AutoNumber" ) != null;
    }


    /**
     * Saves the numbers of all AutoNumber fields.
     */
    protected void autoNumberSave() throws DatastoreException, ApplicationException {
        // Persists the generated number of every field with an AutoNumber property; nothing
        // happens when the application has no AutoNumbers component.
        AutoNumbers autoNumbers = application.getAutoNumbers();

        for( int i = 0;autoNumbers != null && i < size();i ++ )
            if( getProperty( i, "AutoNumber" ) != null ) {
                autoNumbers.saveNumber( this, getProperty( i, "AutoNumber" ).stringValue(), getName( i ) );
            }
    }


    /**
     * Removes fields one at a time from the front until none remain, then marks the document
     * changed.
     */
    public void clear() {
        while( data.size() > 0 )
            data.remove( 0 );
        touch();
    }


    /**
     * Returns the additional information for this document, either the existing one,
     * or, if <code>create</code> is true, a new one:
     * creates a Document of type "AdditionalInformation"
     * (must be defined in the "Default" Datastore).
     * The document's "Document" value is set with the current document
     * Deletion of the document must also remove the additional information
     * document.
     */
    public Document getAdditionalInformation( boolean create ) {
        // Returns the existing document or, when create is set and the Default datastore has the
        // template, a new unsaved one given this document's access rights and linked back through
        // its Document field. The caller must save it.
        Document additionalInformation = getAdditionalInformation();

        if( additionalInformation == null && create ) {

            if( additionalInformation == null ) {
                if( ! application.hasTemplate( "Default", "AdditionalInformation" ) ) {
                    return null;
                }
                additionalInformation = application.createDocument( "Default", "AdditionalInformation" );
                additionalInformation.setAccessRights( this.getAccessRights() );
            }

            additionalInformation.setValue( "Document", new DocumentLink( this ) );

            return additionalInformation;
        } else {
            return additionalInformation;
        }
    }


    public boolean hasAdditionalInformation() {
        return getAdditionalInformation() != null;
    }


    /**
     * Looks up the record whose only key is a link to this document, without access control. The
     * loaded document is read back through checkDocument, so null means none exists.
     */
    protected Document getAdditionalInformation() {
        DocumentLink link2additionalInformation = new DocumentLink();

        link2additionalInformation.setDatastore( "Default" );
        link2additionalInformation.setDocumentType( "AdditionalInformation" );
        link2additionalInformation.addKey( new Value( new DocumentLink( this ) ) );
        link2additionalInformation.setAccessControl( false );
        try {
            application.getDocument( getClientId(), link2additionalInformation, false );
        } catch( AccessException ex ) {
            ExceptionFormatter.handle( ex );
        } catch( DataNotFoundException ex ) {
            // no additional information available
        }

        return link2additionalInformation.checkDocument();
    }


    /**
     * Documents are equal when compare finds no difference in field names or values; type,
     * datastore and primary key are not compared.
     */
    @Override
    public boolean equals( Object object ) {
        if( object == null ) {
            return false;
        } else if( object instanceof Document ) {
            return compare( this, (Document)object ) == null;
        } else {
            throw new NullPointerException( "Cannot compare Document with " + object.getClass() );
        }
    }

    /**
     * Returns null, if documents are equal.
     * The retuned DocumentDifference must not be user for getting the difference values! May be outdated.
     */
    public static DocumentDifference compare( Document left, Document right ) {
        // Differences are recorded with code 2 for names missing on the right, 3 for differing
        // values and 1 for names present only on the right; null means equal. Example: left {a=1,
        // b=2} and right {a=1, c=3} give b with 2 and c with 1.
        if( left == null || right == null ) {
            throw new NullPointerException( "Cannot compare a document to <null>" );
        } else {
            DocumentDifference result = null;

            for( int i = 0;i < left.size();i ++ ) {
                String name = left.getName( i );

                if( ! right.hasValue( name ) ) {
                    if( result == null )
                        result = new DocumentDifference();

                    result.addDifference( (byte) 2, name );
                } else if( ! left.getValue( i ).compareTo( (byte) 0, right.getValue( name ) ) ) {
                    if( result == null )
                        result = new DocumentDifference();

                    result.addDifference( (byte) 3, name );
                }
            }

            for( int i = 0;i < right.size();i ++ ) {
                String name = right.getName( i );

                if( ! left.hasValue( name ) ) {
                    if( result == null )
                        result = new DocumentDifference();

                    result.addDifference( (byte) 1, name );
                }
            }

            return result;
        }
    }


    /**
     * Two nulls are equal and one null is not; otherwise the types must match and every field of a
     * not listed in fields must equal the same-named field of b. Fields present only in b are not
     * checked, and a field of a missing in b makes get throw.
     */
    public static boolean excludedEquals( Document a, Document b, String... fields ) {
        if( a == null && b == null ) {
            return true;
        } else if( a == null || b == null ) {
            return false;
        } else if( ! a.getType().equals( b.getType() ) ) {
            return false;
        } else {
            Set<String> excluded = new HashSet<String>( fields.length );
            Collections.addAll( excluded, fields );

            for( String field: a.getFieldNames() ) {
                if( excluded.contains( field ) ) {
                    // exclude
                } else {
                    Value aValue = a.get( field );
                    Value bValue = b.get( field );

                    if( ! Value.equals( aValue, bValue ) ) {
                        return false;
                    }
                }
            }
            return true;
        }
    }


    /**
     * A detached document always allows actions, while a datastore name that no longer resolves
     * disallows them.
     */
    public boolean actionsActivated() {
        if( datastoreName == null ) {
            return true;
        } else {
            Datastore datastore = getDatastore();

            if( datastore == null ) {
                return false;
            } else {
                return datastore.actionsActivated();
            }
        }
    }


    /**
     * Same load-and-convert step as the other structural mutators, then the field is moved
     * relative to target, as checkStructure does with the template's preceding field name.
     */
    public void moveField( String field, String target ) {
        if( data instanceof SimpleDocumentData ) {
            try {
                if( getLoadStatus() == FULLY_LOADED || ! getChangeState().isPersistent() ) {
                // nothing to do, has been checked
                } else {
                    try {
                        loadFully( "moveField: " + getType() + "." + field );
                    } catch( DataNotFoundException ex ) {
                    // This can only occur when the entry has been delete in the mean while.
                    // Probably we have an old reference. So do nothing gracefully.
                    application.log( ex, "Cannot move unloaded values, because document has been deleted in the meantime." );
                    }
                }
                data = new FlexibleDocumentData( data, (byte) 2 );
                application.logDebug( "Upgrade to FlexibleDocumentData" );
            } catch( EarlyLoadException ex ) {
                // This cannot happen, because we have SimpleDocumentData
            }
        }

        data.move( field, target );
    }


    /**
     * With notify off, drops the cached documents from loaded link fields and collections so no
     * reactions run; the link values themselves stay.
     */
    public void unlinkDocumentLinks() {
        boolean savedNotify = notify;
        notify = false;
        for( int i = 0; i < size(); i++ ) {
            if( isLoaded( i ) ) {
                if( getValue( i ).getType() == 8 ) {
                    DocumentLink currentLink = documentLinkValue( i );
                    if( currentLink != null && currentLink.checkDocument() != null ) {
                        currentLink.setDocument( null );
                        setValue( i, currentLink );
                    }
                } else if( getValue( i ).getType() == 7 ) {
                    ValueList collection = collectionValue( i );
                    if( collection != null ) {
                        collection.unlink();
                    }
                }
            }
        }
        notify = savedNotify;
    }


    /**
     * Detaches the document from its application: links, data and validity are cleared. relink or
     * link must follow before the document is used with an application again.
     */
    public void unlink() {
        unlinkDocumentLinks();
        data.unlink();
        application = null;
        this.validity = null;
    }


    /**
     * Re-attaches to another application, resolving the datastore there by name and linking the
     * matching template. If none is found but the old template was built from a document, that
     * document is copied, relinked to the new application and wrapped as a new
     * DocumentBasedTemplate.
     */
    public void relink( Application newApplication ) {
        Datastore newDatastore = null;
        if( datastoreName != null )
            newDatastore = newApplication.getDatastore( datastoreName );

        DocumentTemplate oldTemplate = getTemplate();
        unlink();
        if( newDatastore != null )
            link( newDatastore );
        else
            link( newApplication );

        if( getTemplate() == null && oldTemplate != null ) {
            DocumentTemplate newOldTemplate = oldTemplate;
            if( newOldTemplate instanceof DocumentBasedTemplate ) {
                Document oldDocument = ( (DocumentBasedTemplate)newOldTemplate ).getDocument();
                Document newOldDocument = new Document( oldDocument );
                newOldDocument.relink( newApplication );
                newOldTemplate = new DocumentBasedTemplate( newOldDocument, oldTemplate.getDatastore(), oldTemplate.isPersistent() );
            }
            data.link( newOldTemplate );
        }
    }


    public void link( Datastore datastore ) {
        datastoreName = ( datastore == null ? null : datastore.getName() );
        link( datastore.getApplication() );
    }


    /**
     * For flexible data a UseTemplate property of false keeps the document without template;
     * SimpleDocumentData is always relinked. No datastore name links a null template.
     */
    private void link( Application application ) {
        this.application = application;
        Value useTemplateProperty = null;
        if( ! ( data instanceof SimpleDocumentData ) )
            useTemplateProperty = getProperty( "UseTemplate" );
        if( useTemplateProperty == null || useTemplateProperty.booleanValue() ) {
            DocumentTemplate template = null;
            if( datastoreName != null )
                template = Templates.getTemplate( application, datastoreName, getType() );
            data.link( template );
        }
    }


    public Document followLinks( String fieldName, boolean isTemplate,
        boolean localized, boolean followLast, boolean useAccessControl )
        throws DataNotFoundException, AccessException {
        return followLinks( fieldName, isTemplate, localized, null, followLast, useAccessControl );
    }


    /**
     * Walks a dotted path one part at a time, reading each part as a link, figure values included,
     * and loading the target. followLast false stops before the last part and returns the document
     * owning that field; true follows the last part too. A null link, a non-link value or an
     * unknown field ends the walk with null. Example: customer.name with followLast false returns
     * the customer document.
     */
    public Document followLinks( String fieldName, boolean isTemplate,
        boolean localized, FigureParam figureParam,
        boolean followLast, boolean useAccessControl ) throws DataNotFoundException, AccessException {
        Document currentDocument = this;

        if( fieldName.indexOf( '.' ) != - 1 ) {
            StringTokenizer parts = new StringTokenizer( fieldName, "." );
            int partCount = parts.countTokens();
            int i = 0;
            while( parts.hasMoreTokens() ) {
                if( ! followLast ) {
                    // Checked before the next token is read, so with two parts one link is
                    // followed and with three parts two are.
                    if( i == partCount - 1 ) {
                        return currentDocument;
                    }
                }
                String part = parts.nextToken();

                int fieldIndex =
                    currentDocument.getIndex( part, localized, application );
                DatedValue datedValue = null;
                if( fieldIndex != - 1 ) {
                    // The figure parameter is rebased onto each document reached, or a total
                    // parameter is created for it.
                    if( figureParam != null ) {
                        figureParam = figureParam.forDocument( currentDocument );
                    } else {
                        figureParam = BasicParam.total( currentDocument, false );
                    }

                    // The widest age limit is passed, so any cached figure value is acceptable
                    // while following links.
                    datedValue = currentDocument.getValue( fieldIndex, figureParam, new FigureAgeDefinition( Double.MAX_VALUE ) );
                }

                Value value = datedValue == null ? null : datedValue.getValue();

                if( value != null ) {
                    if( value.getType() == 8 ) {
                        if( value.isNull() ) {
                            return null;
                        } else {
                            DocumentLink link = value.documentLinkValue();
                            link.setAccessControl( useAccessControl );
                            Document nextDocument =
                                application.getDocument( getClientId(), link, false );
                            if( nextDocument == null ) {
                                if( isTemplate ) {
                                    application.log( 1, "Cannot follow path '"
                                        + fieldName
                                        + "' from source document '"
                                        + this + "'. In the document "
                                        + currentDocument
                                        + " the field '" + part
                                        + "' does not have a AllowedDocumentType property." );
                                }
                                return null;
                            } else {
                                currentDocument = nextDocument;
                            }
                        }
                    } else {
                        if( ! value.isNull() ) {
                            application.log( 1, "Cannot follow path '"
                                + fieldName
                                + "' from source document '"
                                + this + "'. Value "
                                + part
                                + " is not a document link." );
                        }
                        return null;
                    }
                } else {
                    application.log( 1, "Cannot follow path '"
                        + fieldName
                        + "' from source document '"
                        + this
                        + "'. Field "
                        + part
                        + " is not available." );
                    return null;
                }
                i ++;
            }
            if( followLast ) {
                return currentDocument;
            } else {
                return null;
            }
        } else {
            // Without a dot, followLast true loads the document linked by the field, and false
            // returns this document.
            if( followLast ) {
                return followLink( fieldName, isTemplate, localized, useAccessControl );
            } else {
                return currentDocument;
            }
        }
    }


    /**
     * Any failure, access denial included, yields null; access control is off for this lookup.
     */
    public Document followLinkSilent( String fieldName ) {
        try {
            return followLink( fieldName, false, false, false );
        } catch( Exception ex ) {
            return null;
        }
    }


    public Optional<Document> followLinkOptional( String fieldName ) {
        return followLinkOptional( fieldName, false );
    }


    /**
     * DataNotFoundException and AccessException become an empty Optional, and so does an empty
     * link.
     */
    public Optional<Document> followLinkOptional( String fieldName, boolean useAccessControl ) {
        Optional<Document> result;
        try {
            Document document = followLink( fieldName, useAccessControl );
            result = Optional.ofNullable( document );
        } catch( DataNotFoundException | AccessException e ) {
            result = Optional.empty();
        }
        return result;
    }


    public Document followLink( String fieldName ) throws DataNotFoundException,
        AccessException {
        return followLink( fieldName, false, false, true );
    }


    public Document followLink( String fieldName, boolean useAccessControl ) throws DataNotFoundException,
        AccessException {
        return followLink( getIndex( fieldName ), useAccessControl );
    }


    /**
     * An unknown name gives index -1 and hasValue then decides; without that field the result is
     * null.
     */
    public Document followLink( String fieldName, boolean isTemplate,
        boolean localized, boolean useAccessControl )
        throws DataNotFoundException, AccessException {
        int index = getIndex( fieldName, localized, application );
        if( hasValue( index ) ) {
            return followLink( index, useAccessControl );
        } else {
            return null;
        }
    }


    public Document followLink( int fieldIndex ) throws DataNotFoundException,
        AccessException {
        return followLink( fieldIndex, true );
    }


    /**
     * The access flag is set on the link object held in the field before loading, so later uses of
     * that link see the same setting.
     */
    public Document followLink( int fieldIndex, boolean useAccessControl )
        throws DataNotFoundException, AccessException {
        if( ! getValue( fieldIndex ).isNull() ) {
            DocumentLink link = documentLinkValue( fieldIndex );

            link.setAccessControl( useAccessControl );

            return  application.getDocument( this.getClientId(), link, false );
        } else {
            return null;
        }
    }


    /**
     * Fully loaded documents have every field in memory; otherwise only those isEarlyLoad selects.
     */
    private boolean isLoaded( int index ) {
        if( getLoadStatus() == FULLY_LOADED )
            return true;
        else {
            return isEarlyLoad( index );
        }
    }


    public boolean checkStructure( boolean addMissingFields,
        boolean removeSurplusFields ) {

        return checkStructure( addMissingFields, removeSurplusFields, false );
    }


    /**
     * Aligns fields with the template: adds missing ones with default and Size, removes fields not
     * in the template unless DynamicFieldCount is true, reorders when both flags are set, and
     * optionally copies differing template document and field properties. Returns whether anything
     * changed, false without template.
     */
    public boolean checkStructure( boolean addMissingFields,
        boolean removeSurplusFields, boolean inheritProperties ) {

        DocumentTemplate template = data.getTemplate();
        if( template == null ) {
            return false;
        } else {
            if( this.getProperty( "DynamicFieldCount" ) != null &&
                this.getProperty( "DynamicFieldCount" ).booleanValue() ) {
                removeSurplusFields = false;
            }

            boolean changes = false;

            if( addMissingFields ) {
                for( int i = 0;i < template.size();i ++ ) {

                    DocumentField field = template.getField( i );
                    if( hasValue( field.getName() ) == false ) {
                        try {

                            addValue( field.getName(),
                                new Value( field.getDefaultValue() ),
                                template.isKey( i ) );

                            Integer size = field.getSize();
                            if( size != null )
                                setProperty( field.getName(), "Size", new Value( size.intValue() ) );

                            changes = true;
                        } catch( DuplicateValueException e ) {
                        }
                    }
                }
            }

            if( removeSurplusFields ) {
                Set<String> removeables = new HashSet<String>();

                for( int i = 0;i < size();i ++ ) {
                    if( template.hasValue( getName( i ) ) == false )
                        removeables.add( getName( i ) );
                }

                for( String removeable : removeables ) {
                    removeValue( removeable );
                    changes = true;
                }
            }

            if( addMissingFields && removeSurplusFields ) {
                boolean finished = false;
                // Repeatedly finds the first field whose predecessor differs from its predecessor
                // in the template, moves it with that name as target and restarts. Example: fields
                // b, a against template a, b: b has no predecessor but a in the template, so b is
                // moved with target a; the next pass finds no mismatch.
                while( finished == false ) {
                    boolean anyMove = false;

                    for( int i = 0;i < size();i ++ ) {
                        String prevName = null;
                        if( i > 0 )
                            prevName = getName( i - 1 );

                        int templatePrevIndex = template.getIndex( getName( i ) ) - 1;
                        String templatePrevName = null;
                        if( templatePrevIndex >= 0 )
                            templatePrevName = template.getName( templatePrevIndex );

                        if( ! StringUtils.equal( prevName, templatePrevName, true, true, false ) ) {
                            moveField( getName( i ), templatePrevName );
                            changes = true;
                            anyMove = true;

                            break;
                        }
                    }

                    if( anyMove == false )
                        finished = true;
                }
            }

            if( inheritProperties ) {
                for( Map.Entry<String, Value> entry : template.getProperties().entrySet() ) {
                    String name = entry.getKey();
                    Value value = entry.getValue();

                    // Only properties that are missing or differ are written, so the changes flag
                    // reports real differences.
                    Value existing = getProperty( name );
                    if( existing != null && value.equals( existing ) == true )
                        continue;

                    setProperty( name, value );
                    changes = true;
                }

                for( int f = 0;f < size();f ++ ) {
                    String field = getName( f );

                    if( template.hasValue( field ) == false )
                        continue;

                    Map<String, Value> properties = template.getField( field ).getPropertiesMap();
                    if( properties == null )
                        continue;

                    for( Map.Entry<String, Value> entry : properties.entrySet() ) {
                        String name = entry.getKey();
                        Value value = entry.getValue();

                        Value existing = getProperty( field, name );
                        if( existing != null && value.equals( existing ) == true )
                            continue;

                        setProperty( field, name, value );
                        changes = true;
                    }
                }
            }

            return changes;
        }
    }


    /**
     * Copies same-named values from original with notify off, so no reactions run; fields only in
     * original are ignored. Values that differ still mark the document changed.
     */
    public void updateFrom( Document original ) {
        boolean notifyWasOn = notify;
        notify = false;

        for( int i = 0;i < original.size();i ++ )
            if( hasValue( original.getName( i ) ) )
                setValue( original.getName( i ), original.getValue( i ) );

        notify = notifyWasOn;
    }


    /**
     * Returns true if any field has a BackLink property.
     */
    public boolean anyBackLinksDefined() {
        for( int i = 0;i < size();i ++ ) {
            Value backLink = getProperty( i, "BackLink" );

            if( backLink != null )
                return true;
        }
        return false;
    }


    public Document createNew( String name ) {
        return createNew( getIndex( name ) );
    }


    public Document createNew( int index ) {
        return createNew( index, true );
    }


    /**
     * AllowedDocumentType may be given as datastore.type; without a dot the new document goes to
     * this document's datastore. With setBacklink, BackLink or else ParentLink names the field in
     * the new document that gets a link back, set for link fields or appended for collections, and
     * its state is reset to New.
     */
    public Document createNew( int index, boolean setBacklink ) {
        Value allowedDocumentType = getProperty( index, "AllowedDocumentType" );
        if( allowedDocumentType == null ) {
            throw new NullPointerException( "Assertion failed: To create a linked document in "
                + getType()
                + " the 'AllowedDocumentType' must be defined in field "
                + getName( index ) );
        } else {
            String datastoreName = this.datastoreName;
            String documentType = allowedDocumentType.stringValue();

            int sep = documentType.indexOf( '.' );
            if( sep != - 1 ) {
                datastoreName = documentType.substring( 0, sep );
                documentType = documentType.substring( sep + 1 );
            }

            Document document =
                application.createDocument( datastoreName, documentType );

            if( setBacklink ) {
                Value backLink = getProperty( index, "BackLink" );
                if(backLink == null)
                    backLink = getProperty( index, "ParentLink" );
                if( backLink != null ) {
                    if( document.hasValue( backLink.stringValue() ) ) {

                        Value value = document.getValue( backLink.stringValue() );
                        if( value.getType() == 8 )
                            document.setValue( backLink.stringValue(), new DocumentLink( this ) );
                        else
                            document.collectionValue( backLink.stringValue() ).add( new Value( new DocumentLink( this ) ) );

                        document.setChangeState( ChangeState.New );
                    }
                }
            }

            return document;
        }
    }


    public void dispose() {
    }


    public Document getDocumentBeforeUpdate(){
        return documentBeforeUpdate;
    }

    /**
     * The primary key is preferred; without one the link is built from the key values. In both
     * cases the link holds this document.
     */
    public DocumentLink createDocumentLink(){
        DocumentLink result = null;
        Long primaryKey = getPrimaryKey();
        if( primaryKey != null ){
            result = new DocumentLink( datastoreName, type, primaryKey.longValue() );
            result.setDocument( this );
        } else {
            result = createNonStandardLink();
        }
        return result;
    }


    public boolean isPersistent( int index ) {
        return data.isPersistent( index );
    }


    public boolean isPersistent() {
        return getChangeState().isPersistent();
    }


    public DocumentData getData() {
        return data;
    }


    public FieldProperties getFieldProperties( int index ) {
        return data.getFieldProperties( index );
    }


    public IndividualAccessRights getAccessRights() {
        return data.getAccessRights();
    }


    public void setAccessRights( IndividualAccessRights accessRights ) {
        data.setAccessRights( accessRights );
    }


    public void setInitialAccessRights( IndividualAccessRights accessRights ) {
        data.setInitialAccessRights( accessRights );
    }


    public GeneralAccessRights getGeneralAccessRights() {
        return data.getGeneralAccessRights();
    }


    public CreateAccessRights getCreateAccessRights() {
        return data.getCreateAccessRights();
    }


    public boolean getUseAccessRights() {
        return data.getUseAccessRights();
    }


    public List<Integer> getKeyIndexes() {
        return data.getKeyIndexes();
    }


    public boolean rightsHaveChanged() {
        return data.rightsHaveChanged();
    }


    /**
     * A null value becomes an empty value of the field's type, and all of the field's properties
     * are then copied onto the new field.
     */
    public void add(DocumentField field, Value value) {
        if( value == null ) {
            value = new Value( field.getType() );
        }
        addValue( field.getName(), value, field.isKey() );
        int index = getIndex( field.getName() );
        for( Map.Entry<String, Value> entry : field.getPropertiesMap().entrySet() ){
            setProperty( index, entry.getKey(), entry.getValue() );
        }
    }


    public DocumentId getId(){
        return createDocumentLink().getId();
    }


    @Override
    public Iterator<String> getNames(){
        return data.getNames();
    }


    @Override
    public boolean isFreetextSearchable( String name ){
        // A true NoFreetextSearch excludes the field; no property or false includes it.
        Value noFreetextSearch = getProperty( name, "NoFreetextSearch" );
        if( noFreetextSearch != null ){
            if( noFreetextSearch.booleanValue() ){
                return false;
            }
        }
        return true;
    }


    @Override
    public boolean searchDisplayedFieldsOnly(){
        Value searchDisplayedFieldsOnly = getProperty( "SearchDisplayedFieldsOnly" );
        if( searchDisplayedFieldsOnly != null && searchDisplayedFieldsOnly.booleanValue() ) {
            return true;
        } else {
            return false;
        }
    }


    @Override
    public boolean isInSearchResult( String name ){
        return getTemplate().getShowInSearchResult().contains( name );
    }


    @Override
    public void set( String name, Value value ){
        set( name, value, false );
    }


    /**
     * Updates an existing field, or adds a missing one with the given key flag.
     */
    @Override
    public void set( String name, Value value, boolean isKey ){
        if( has( name ) ){
            setValue( name, value );
        } else {
            addValue( name, value, isKey );
        }
    }


    @Override
    public DataItem duplicate(){
        // Copies all values without running AfterCreate or other creation steps.
        return new Document( this, true, false );
    }


    @Override
    public String getDescription(){
        return getDisplayName();
    }


    @Override
    public DataItem getItem() {
        return this;
    }

    @Override
    public Value getValue(){
        return null;
    }

    public Document getDocument( Application application ) throws DataNotFoundException {
        return this;
    }

    public String getDocumentType() {
        return getType();
    }

    /**
     * Reads the Figure name, and IsPersistent and CacheFigure defaulting to true. The age
     * definition is adjusted on maxAge.copy(): caching follows CacheFigure, outdated values are
     * recalculated when asked or when caching is off, and empty values for non-persistent fields.
     * Unknown figure ids are logged and give null, as does a missing Figure property.
     */
    public Result getFigure( FiguresManager figures, int fieldIndex, FigureParam figureParam, FigureAgeDefinition maxAge, boolean recalculateOutdated ) {
        Value figureName = getProperty( fieldIndex, "Figure" );
        boolean persistent = getProperty( fieldIndex, "IsPersistent", new Value( true ) ).booleanValue();
        boolean cacheFigure = getProperty( fieldIndex, "CacheFigure", new Value( true ) ).booleanValue();

        maxAge = maxAge.copy();
        maxAge.setCache( cacheFigure );

        maxAge.setRecalculateOutdated( recalculateOutdated || ! cacheFigure );
        maxAge.setRecalculateEmpty( ! persistent );

        if ( figureName != null && ! figureName.isNull() )
        {
            try
            {
                FigureId figureId = figures.getId( figureName.stringValue() );
                return figures.getFigure( getClientId(), figureId, figureParam, maxAge );
            }
            catch (InvalidIdException ex)
            {
                application.log( ex );
                return null;
            }
        }
        else {
            return null;
        }
    }


    @Override
    public String getClientId() {
        return data.getClientId();
    }


    @Override
    public void setClientId( String clientId ) {
        data.setClientId( clientId );
    }


    public void setProperty( String fieldName, String property,
        String value ) {
        setProperty( fieldName, property, new Value( value ) );
    }


    public void setProperty( String fieldName, String property,
        boolean value ) {
        setProperty( fieldName, property, new Value( value ) );
    }


    public void setProperty(String fieldName, String property, int value) {
        setProperty(fieldName, property, new Value( value ) );
    }


    public void setProperty( String property, String value ) {
        setProperty( property, new Value( value ) );
    }


    public void setProperty( String property, boolean value ) {
        setProperty( property, new Value( value ) );
    }


    public void setProperty(String property, int value) {
        setProperty( property, new Value( value ) );
    }


    public void addValue( String fieldName, String initialValue ) {
        addValue( fieldName, new Value( initialValue ), false );
    }


    public void addValue( String fieldName, String initialValue, boolean isKey ) {
        addValue( fieldName, new Value( initialValue ), isKey );
    }


    public DocumentField getField( int index ){
        return new DocumentBasedField( this, index );
    }


    public DocumentField getField( String name ){
        int index = getIndex( name );
        if( index == -1 ){
            throw new RuntimeException( "Field '" + name + "' not found in document " + this );
        }
        return new DocumentBasedField( this, index );
    }


    public boolean getUntouched(){
        return !needSave();
    }


    public boolean needSave(){
        return getChangeState().needSave();
    }


    public void setUntouched(){
        setChangeState( getChangeState().setUntouched() );
    }


    /**
     * Follows the path without access control up to the last part and checks that field exists
     * there; any failure counts as false.
     */
    @Override
    public boolean hasLinked( String fieldName ){
        try {
            Document linkedDocument =
                followLinks( fieldName, false, false, false, false );
            if( linkedDocument == null ) {
                return false;
            } else {
                int dot = fieldName.lastIndexOf( '.' );
                if( dot != - 1 ) {
                    fieldName = fieldName.substring( dot + 1 );
                }
                return linkedDocument.has( fieldName );
            }
        } catch( Exception e ) {
            return false;
        }
    }


    @Override
    public Value getLinked( String fieldName ){
        return getLinked( fieldName, true );
    }


    /**
     * Failures of any kind are swallowed and yield null, indistinguishable from an absent value.
     */
    public Value getLinked(String fieldName, boolean useAccessControl) {
        DatedValue datedValue = null;
        try {
            datedValue = getLinkedValue( null, fieldName, false, false, null, null, useAccessControl );
        } catch( Exception e ) {
        }
        return datedValue != null ? datedValue.getValue() : null;
    }


    /**
     * Uses the state field named by DocumentUtils. A visual format matching its value supplies the
     * text, localized in the field's caption category; otherwise the localized field value is
     * used. null when there is no state field or no text.
     */
    public LocalizedString getStateValue() {
        String stateField = DocumentUtils.getStateField( this );
        if( stateField != null ) {
            ValueFormatContainer valueFormatContainer =
                application.getComponentOfType( ValueFormatContainer.class );
            ValueBasedFormats formats = valueFormatContainer.getVisualFormat( application, getTemplate(), stateField );
            if( formats != null ) {
                ValueBasedFormat format = formats.evaluate( getValue( stateField ), application.getApplicationValues() );
                if( format != null && format.getText() != null ) {
                    return new LocalizedString( getField( stateField ).getCaptionsCategory(), format.getText() );
                }
            }
            String state = getLocalizedValue( stateField );
            if( state != null ) {
                return new LocalizedString( (String)null, state );
            }
        }
        return null;
    }


    /**
     * Background colour of the visual format matching the state value, or null when no format
     * applies.
     */
    public Color getStateColor() {
        String stateField = DocumentUtils.getStateField( this );
        if( stateField != null ) {
            ValueFormatContainer valueFormatContainer =
                application.getComponentOfType( ValueFormatContainer.class );
            ValueBasedFormats formats = valueFormatContainer.getVisualFormat( application, getTemplate(), stateField );
            if( formats != null ) {
                ValueBasedFormat format = formats.evaluate( getValue( stateField ), application.getApplicationValues() );
                if( format != null ) {
                    return format.getBackgroundColor();
                }
            }
        }
        return null;
    }


    /**
     * Before the server has started nothing is calculated and true is returned. Each field goes
     * through recalculateFigureImpl with one shared total-range parameter, and the result is false
     * if any figure was outdated. The old state is restored because assigning figure values would
     * mark the document changed.
     */
    public boolean recalculateFigures( FigureAgeDefinition age,
        boolean onlyVisible, boolean recalculateOutdated, boolean recalculateForReport ) {

        if( ! Server.hasStarted() )
            return true;

        boolean allFiguresUptodate = true;

        byte oldState = getState();

        FiguresManager figuresManager = application.getFiguresManager();

        // The usage logger is only used while the application debug level is above 0.
        org.apache.log4j.Logger logger = null;
        if( application.debug() > 0 ) {
            logger = org.apache.log4j.Logger.getLogger( "usage" );
        }

        int size = this.size();

        FigureParam figureParam = new BasicParam( this,
            FigureRange.TOTAL, null, null, false );

        for( int i = 0;i < size;i ++ ) {
            if( ! recalculateFigureImpl( i, age, onlyVisible,
                recalculateOutdated, recalculateForReport, figuresManager, logger, figureParam ) ) {
                allFiguresUptodate = false;
            }
        }

        // restore the state changed by setting the figure values
        setState( oldState );

        return allFiguresUptodate;
    }


    @Override
    public boolean recalculateFigures( FigureAgeDefinition age,
        boolean onlyVisible, boolean recalculateOutdated ) {
        return recalculateFigures( age, onlyVisible, recalculateOutdated, false );
    }


    @Override
    public boolean recalculateFigure( String fieldName,
        FigureAgeDefinition age,
        boolean onlyVisible,
        boolean recalculateOutdated, boolean recalculateForReport ) {
        if( ! Server.hasStarted() )
            return true;

        FiguresManager figuresManager = application.getFiguresManager();

        org.apache.log4j.Logger logger = null;
        if( application.debug() > 0 ) {
            logger = org.apache.log4j.Logger.getLogger( "usage" );
        }

        FigureParam figureParam = new BasicParam( this,
            FigureRange.TOTAL, null, null, false );

        // An unknown field name is passed as index -1; the template's hasValue check in
        // recalculateFigureImpl then decides whether anything is calculated.
        return recalculateFigureImpl( getIndex( fieldName ), age, onlyVisible,
            recalculateOutdated, recalculateForReport, figuresManager, logger, figureParam );
    }


    /**
     * Calculates only where the template's showFigure reports the figure as shown for the given
     * visibility and report mode. Invalid names and errors are logged; outdated results make the
     * return false and are logged when not recalculating. Otherwise, unless CalculateTotalFigure
     * is false, the value is stored, and non-persistent fields are marked unchanged so calculated
     * values do not look like edits.
     */
    private boolean recalculateFigureImpl( int fieldIndex,
        FigureAgeDefinition maxAge,
        boolean onlyVisible,
        boolean recalculateOutdated, boolean recalculateForReport,
        FiguresManager figuresManager,
        Logger logger,
        FigureParam figureParam ) {

        boolean allFiguresUptodate = true;

        byte oldState = getState();

        boolean showFigure = false;
        if( getTemplate() != null && getTemplate().hasValue( fieldIndex ) )
            showFigure = getTemplate().showFigure( fieldIndex, onlyVisible, true, recalculateForReport );

        if( showFigure ) {
            Result result =
                getFigure( figuresManager, fieldIndex, figureParam, maxAge, recalculateOutdated );
            if( result != null ) {
                if( result.getType() == ResultType.InvalidFigureName ) {
                    application.log( "Figure "
                        + getProperty( fieldIndex, "Figure" )
                        + " does not exist" );
                } else if( result.getType() == ResultType.Error ) {
                    application.log( "Figure "
                        + getProperty( fieldIndex, "Figure" )
                        + " could not be calculated" );
                } else if( result.getType() == ResultType.Outdated ) {
                    allFiguresUptodate = false;
                    if( ! recalculateOutdated && logger != null ) {
                        logger.fatal( "Outdated figure in field " + this + "." + getName( fieldIndex ) );
                    }
                } else {
                    if( result != null && result.getType() != ResultType.Outdated ) {
                        Value calculateTotalFigure =
                            getProperty( fieldIndex, "CalculateTotalFigure" );
                        if( calculateTotalFigure == null ||
                            calculateTotalFigure.booleanValue() == true ) {
                            setValue ( fieldIndex, result.getValue().getValue() );

                            if( ! isPersistent( fieldIndex ) ) {
                                getValue( fieldIndex ).setUnchanged();
                            }

                            if( result.getOutdated() ) {
                                allFiguresUptodate = false;

                                if( ! recalculateOutdated && logger != null ) {
                                    logger.fatal( "Outdated figure in field " + this + "." + getName( fieldIndex ) );
                                }
                            }
                        }
                    }
                }
            }
        }

        setState( oldState );

        return allFiguresUptodate;
    }


    @Override
    public boolean hasFigures() {
        // Without a template no figures are known, so false is returned.
        DocumentTemplate template = getTemplate();
        if( getTemplate() != null ) {
            return template.hasFigures();
        } else {
            return false;
        }
    }


    public boolean hasSubFigures() {
        DocumentTemplate template = getTemplate();
        if( getTemplate() != null ) {
            return template.hasSubFigures();
        } else {
            return false;
        }
    }


    /**
     * Builds a localizeable chain: the type as a Document-category string when withType is set,
     * then each descriptive field with a string form, links as $0 placeholders and other values
     * through getDisplayValue.
     */
    public LocalizeableObject getDescription( boolean withType ) {
        LocalizeableChain result;
        if( withType ) {
            result = new LocalizedString( "Document", getType() );
        } else {
            result = SimpleLocalizeableChain.empty();
        }
        for( int i = 0; i < size(); i++ ) {
            if( isDescriptive( i ) && getValue( i ).stringValue() != null ) {
                if( getValue( i ).getType() == 8 ) {
                    DocumentLink link = getValue( i ).documentLinkValue();
                    if( link != null ) {
                        result.append( new LocalizedString( null, "$0", link ));
                    }
                } else {
                    result.append( getDisplayValue( i ) );
                }
            }
        }
        return result;
    }


    /**
     * Dotted names follow links with access control up to the last part; failures and missing
     * targets give an empty chain.
     */
    public LocalizeableObject getLinkedDisplayValue( String fieldName ) {
        try {
            Document target = this;
            if( fieldName.contains( "." ) ) {
                target = followLinks( fieldName, false, false, false, true );
            }
            fieldName = fieldName.substring( fieldName.lastIndexOf( "." ) + 1 );
            if( target != null ) {
                return target.getDisplayValue( fieldName );
            }
        } catch( DataNotFoundException | AccessException e ) {
        }
        return SimpleLocalizeableChain.empty();
    }


    public LocalizeableObject getDisplayValue( String fieldName ) {
        int index = getIndex( fieldName );
        if( index >= 0 ) {
            return getDisplayValue( index );
        } else {
            return SimpleLocalizeableChain.empty();
        }
    }



    public LocalizeableObject getDisplayValue( int index, boolean figure ) {

        // With figure set, the value used is the one calculated for the view instead of the stored
        // one.
        Value value = figure ? getValueForView( index ) : getValue( index );
        return getDisplayValue( index, value );
    }


    public LocalizeableObject getDisplayValue( int index ) {
        return getDisplayValue( index, false );
    }


    /**
     * Type 2 values use SubType: MONEY formats in the default currency, DURATION with two
     * decimals, otherwise Precision decimals or plain text. For other types, AutoTranslate false
     * or link fields are shown untranslated, links as $0 with or without type per field.
     * Collections list entries separated by commas up to a configured maximum. Remaining values
     * are localized in the field's caption category.
     */
    public LocalizeableObject getDisplayValue( int index, Value value )
    {
        if( value != null && ! value.isNull() ) {
            DocumentField field = getField( index );
            if( value.getType() == 2 )
            {
                Value subType = field.getProperty( "SubType" );
                if( subType != null && subType.stringValue().equals( "MONEY" ) )
                {
                    return new LocalizedString( (String)null, getApplication().formatInDefaultCurrency( value.doubleValue() ) );
                }
                else if( subType != null && subType.stringValue().equals( "DURATION" ) )
                {
                    return new LocalizedString( (String)null, StringUtils.printPrecision( value.doubleValue(), 2 ) );
                }
                else
                {
                    // specified precision in document's field to be displayed in GUI
                    Value precision = field.getProperty( "Precision" );
                    if (precision != null) {
                        return new LocalizedString( (String)null,
                            StringUtils.printPrecision( value.doubleValue(), precision.intValue()) );
                    }

                    return new LocalizedString( (String)null, value.stringValue() );
                }
            }
            else
            {
                Value autoTranslate = field.getProperty( "AutoTranslate" );
                if( autoTranslate != null && ! autoTranslate.booleanValue()
                    || field.getType() == 8 || value.getType() == 8 )
                {
                    if( value.getType() == 8 )
                    {
                        DocumentLink documentLink = value.documentLinkValue();
                        if( documentLink != null ) {
                            boolean showDocumentType = DocumentUtils.showDocumentTypes( field );
                            if( showDocumentType ) {
                                return new LocalizedString( (String)null, "$0", value.documentLinkValue() );
                            } else {
                                return new LocalizedString( (String)null, "$0", value.documentLinkValue().noType() );
                            }
                        } else {
                            return new LocalizedString( (String)null, value.stringValue() );
                        }
                    }
                    else
                    {
                        return new LocalizedString( (String)null, value.stringValue() );
                    }
                }
                if (value.getType() == 7) {
                    LocalizeableChain result = SimpleLocalizeableChain.empty();
                    int limit = SystemProperties.getInstance()
                        .getMaxNumberOfCollectionEntriesInDisplayValue();
                    ValueList collection = value.collectionValue();
                    for( int i = 0; i < collection.size(); i++ ) {
                        // Example: with a limit of 3 and 5 entries, three entries are shown,
                        // followed by "... (2", the localized "more Entries" text and a closing
                        // parenthesis.
                        if( i >= limit ) {
                            result.append( "... ("
                                + ( collection.size() - limit ));
                            result.append( Loc.system( "more Entries" ) );
                            result.append( ")" );
                            break;
                        }
                        result.append( ", ", getDisplayValue( index, collection.get( i ) ) );
                    }
                    return result;
                }
                else
                {
                    return new LocalizedString( field.getCaptionsCategory(), value.stringValue() );
                }
            }
        } else {
            return SimpleLocalizeableChain.empty();
        }
    }


    /**
     * Evaluates the
     * <code>ShowNew</code> and the
     * <code>ShowNewCondition</code> Document properties
     */
    public boolean showNew() {
        // ShowNew false hides the action. Otherwise a ShowNewCondition that resolves must evaluate
        // True; an unresolvable condition or none means shown.
        Value showNewProperty = getProperty( "ShowNew" );
        if( showNewProperty != null && showNewProperty.booleanValue() == false )
            return false;

        Value showNewConditionProperty = getProperty( "ShowNewCondition" );
        if( showNewConditionProperty != null ) {
            Condition condition =
                application.getConditionManager().get( getClientId(), showNewConditionProperty.stringValue() );
            if( condition != null ) {
                return ( condition.evaluate( new SimpleContext( application, this, null ),
                    ShowMessage.If.Never ).getResult() == ConditionResult.Type.True );
            }
        }
        return true;
    }


    /**
     * Same rules as showNew for delete, with the ShowDelete property supplied by the caller.
     */
    public boolean showDelete( Value showDeleteProperty ) {
        if( showDeleteProperty != null && showDeleteProperty.booleanValue() == false )
            return false;

        Value showDeleteConditionProperty = getProperty( "ShowDeleteCondition" );
        if( showDeleteConditionProperty != null ) {
            Condition condition =
                application.getConditionManager().get( getClientId(), showDeleteConditionProperty.stringValue() );
            if( condition != null ) {
                return ( condition.evaluate( new SimpleContext( application, this, null ),
                    ShowMessage.If.Never ).getResult() == ConditionResult.Type.True );
            }
        }
        return true;
    }


    public boolean showDelete() {
        Value showDeleteProperty = getProperty( "ShowDelete" );
        return showDelete( showDeleteProperty );
    }


    /**
     * For templates with figures, initializes the total of each Figure field that is visible by
     * properties alone, ignoring access rights and conditions, then restores the state changed by
     * those assignments.
     */
    private void initializeFigures() {
        DocumentTemplate template = data.getTemplate();
        if( template != null && template.hasFigures() ) {
            FiguresManager figures = application.getFiguresManager();

            byte oldState = getState();

            String clientId = getClientId();
            int size = size();

            for( int i = 0;i < size;i ++ ) {
                if( isVisible( i, false, false ) ) {
                    Value figureName = getProperty( i, "Figure" );
                    if( figureName != null && ! figureName.isNull() ) {
                        try {
                            FigureId figureId = figures.getId( figureName.stringValue() );
                            figures.initializeTotal( clientId, this, figureId );
                        } catch( InvalidIdException ex ) {
                            application.log( ex );
                        }
                    }
                }
            }
            setState( oldState );
        }
    }


    /**
     * Follows the links of the given path recursively, for link fields as well
     * as for collections of links, and returns all documents reached at the end
     * of the path. Documents that cannot be loaded are skipped.
     */
    public List<Document> followAllLinks( String fieldName ) {
        // Only the first path part is followed here and the rest recurses, fanning out over
        // collections. Example: items.product on an order with three item links loads three items
        // and returns their products. Links that cannot be loaded are dropped, and a first part
        // that is neither link nor collection gives an empty list.
        String localFieldName = StringUtils.beforeFirst( fieldName, '.' );

        List<Document> nextSteps = new ArrayList<Document>();

        if( getType( localFieldName ) == 7 ) {
            for( Value value : collectionValue( localFieldName ) ) {
                if( value.getType() == 8 ) {
                    DocumentLink link = value.documentLinkValue();
                    if( link != null ) {
                        try {
                            nextSteps.add( application.load( link ) );
                        } catch( DataNotFoundException e ) {
                            // TODO: Log
                        }
                    }
                }
            }
        } else if( getType( localFieldName ) == 8 ) {
            DocumentLink link = documentLinkValue( localFieldName );
            if( link != null ) {
                try {
                    nextSteps.add( application.load( link ) );
                } catch( DataNotFoundException e ) {
                    // TODO: Log
                }
            }
        }

        List<Document> result = new ArrayList<Document>();
        if( fieldName.indexOf( '.' ) != - 1 ) {
            String furtherFieldName = StringUtils.afterFirst( fieldName, '.' );
            for( Document nextStep: nextSteps ) {
                result.addAll( nextStep.followAllLinks( furtherFieldName ) );
            }
        } else {
            result.addAll( nextSteps );
        }
        return result;
    }


    /**
     * The default is used only when the property is absent, not when it is present with a null
     * value.
     */
    public String getPropertyString( String property, String defaultValue ) {
        Value value = getProperty( property );
        if( value != null ) {
            return value.stringValue();
        } else {
            return defaultValue;
        }
    }


    public Iterable<DocumentField> getFields() {
        return new DocumentFieldIterable( this );
    }


    /**
     * Copies without creation steps, relinks the copy to the other application and gives it this
     * document's change state, which the copy constructor had set to New.
     */
    public Document cloneTo( Application newApplication ) {
        Document clone = new Document( this, true, false );
        clone.relink( newApplication );
        clone.setChangeState( getChangeState() );
        return clone;
    }


    public void setRightsHaveChanged( boolean rightsHaveChanged ) {
        data.setRightsHaveChanged( rightsHaveChanged );
    }


    /**
     * Iterates over DocumentBasedField views, one per index, created on demand.
     */
    private class DocumentFieldIterable
        implements Iterable<DocumentField> {

        private Document document;
        public DocumentFieldIterable( Document document ) {
            this.document = document;
        }

        @Override
        public Iterator<DocumentField> iterator() {
            return new DocumentFieldIterator( document );
        }
    }

    private class DocumentFieldIterator
        implements Iterator<DocumentField> {
        private Document document;
        int size;
        int index = 0;

        /**
         * The size is fixed when the iterator is created; fields added or removed during iteration
         * are not reflected.
         */
        public DocumentFieldIterator( Document document ) {
            this.document = document;
            size = document.size();
        }

        @Override
        public boolean hasNext() {
            return index < size;
        }

        @Override
        public DocumentField next() {
            DocumentField field = document.getField( index );
            index++;
            return field;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }


    public boolean isRequired( int index ) {
        return isRequired( getName( index ) );
    }


    public boolean isRequired( String fieldName ) {
        return isRequired( this, fieldName );
    }
    
    /**
     * Keys are always required. Otherwise a Null property of false makes the field required, and
     * without Null a MinLength above 0 does; example: MinLength 3 and no Null property means
     * required. A field not yet required may be made so by a MandatoryCondition evaluating True,
     * evaluated with ShowMessage.If.True.
     */
    public static boolean isRequired( Document document, String name ) {
        Value nullProperty = document.getProperty( name, "Null" );
        int minLength = document.getProperty( name, "MinLength", Value.create( 0 ) ).intValue();
        boolean required = false;
        if( document.isKey( name ) ) {
            required = true;
        } else if( nullProperty != null ) {
            required = ! nullProperty.booleanValue();
        } else {
            required = minLength > 0;
        }

        if( ! required && document.getApplication() != null ) {
            DocumentField field = document.getField( name );
            // If the field has a condition for mandatory, check the condition:
            String mandatoryCondition = field.getMandatoryCondition();
            if( mandatoryCondition != null ) {
                Condition condition =
                    document.getApplication().getConditionManager().get( document.getApplication().getClientId(), mandatoryCondition );
                if( condition != null ) {
                    EvaluationResult result = condition.evaluate( document, ShowMessage.If.True );
                    if( result.getResult() == ConditionResult.Type.True ) {
                        required = true;
                    }
                }
            }
        }
        return required;
    }


    /**
     * Level 2 marks an error, which makes save skip the storage step and isValid return false; the
     * warning variants below use level 1, which both still accept.
     */
    public DocumentValidity markError( String field, LocalizeableObject message ) {
        getValidity( true );
        validity.invalidateField( field, (byte) 2, message );
        return validity;
    }


    public DocumentValidity markWarning( String field, LocalizeableObject message ) {
        getValidity( true );
        validity.invalidateField( field, (byte) 1, message );
        return validity;
    }


    public DocumentValidity markWarning( LocalizeableObject message ) {
        getValidity( true );
        validity.invalidateDocument( (byte) 1, message );
        return validity;
    }


    public DocumentValidity markError( LocalizeableObject message ) {
        getValidity( true );
        validity.invalidateDocument( (byte) 2, message );
        return validity;
    }


    /**
     * No recorded validity, or level 0 or 1, counts as valid, the same levels save accepts.
     */
    public boolean isValid() {
        if( validity != null ) {
            byte level = validity.getValidity();
            return level == 0 || level == 1;
        }
        return true;
    }


    public boolean hasWarnings() {
        if( validity != null ) {
            return validity.hasWarnings();
        } else {
            return false;
        }
    }


    public void set( String field, String value ) {
        setValue( field, value );
    }


    public void set( String field, boolean value ) {
        setValue( field, value );
    }


    public void set( String field, long value ) {
        setValue( field, value );
    }


    public void set( String field, int value ) {
        setValue( field, value );
    }


    public void set( String field, float value ) {
        setValue( field, value );
    }


    public void set( String field, double value ) {
        setValue( field, value );
    }


    public void set( String field, DateTime value ) {
        setValue( field, value );
    }

    public void set(String field, Time value) {
        setValue(field, value);
    }

    public void set( String field, ValueList value ) {
        setValue( field, value );
    }


    public void set( String field, DocumentLink value ) {
        setValue( field, value );
    }


    /**
     * Follows the link without access control; an AccessException is wrapped in RuntimeException.
     */
    public Document load( String field ) throws DataNotFoundException {
        try {
            return followLink( field, false );
        } catch( AccessException ex ) {
            throw new RuntimeException( ex );
        }
    }


    /**
     * Swaps the application and links the template it knows for this datastore and type, without
     * unlinking values as relink does.
     */
    public void resetApplication( Application application ) {
        this.application = application;
        DocumentTemplate template = application.getTemplate( getDatastoreName(), getType() );
        this.data.link( template );
    }


    /**
     * Returns the figure value for the view.
     */
    public Value getValueForView( int index ) {
        return getValueFor( index, FigureAgeMode.VIEW_DISPLAY, false );
    }


    public Value getValueForView( int index, boolean recalculateOutdated ) {
        return getValueFor( index, FigureAgeMode.VIEW_DISPLAY, recalculateOutdated );
    }


    public Value getValueForReport( int index ) {
        return getValueFor( index, FigureAgeMode.REPORT_DISPLAY, false );
    }


    public Value getValueForReport( int index, boolean recalculateOutdated ) {
        return getValueFor( index, FigureAgeMode.REPORT_DISPLAY, recalculateOutdated );
    }


    /**
     * Returns the field value, calculated as a total figure when the field has one, coerced to the
     * field's declared type: a null result becomes an empty value of that type, and a value of
     * another type is converted with new Value(value, type).
     */
    public Value getValueFor( int index, FigureAgeMode forWhat, boolean recalculateOutdated ) {
        FigureAgeDefinition maxAge = new FigureAgeDefinition( forWhat );
        FigureParam figureParam = BasicParam.total( this, false );
        DatedValue datedValue = getValue( index, figureParam, maxAge, recalculateOutdated );

        if( datedValue == null ) {
            return getValue( index );
        } else {
            Value value = datedValue.getValue();
            byte type = getType( index );
            if( value == null ) {
                return new Value( type );
            } else if( type != value.getType() ) {
                value = new Value( value, type );
            }
            return value;
        }
    }


    public Iterable<String> names(){
        return data;
    }


    /**
     * A value whose type cannot be assigned to the field's type is not set; an unlinked copy is
     * kept for getWrongTypeValue, replacing any earlier one for that field. Assignable values go
     * through set.
     */
    public void setAndCheckType( String fieldName, Value value ) {
            ValueType expectedType = ValueType.forLegacy( getType( fieldName ) );
            ValueType foundType = ValueType.forLegacy( value.getType() );
            if( ! expectedType.isAssignableFrom( foundType ) ) {
                Value wrongTypedValue = new Value( value );
                wrongTypedValue.unlink();
                if( wrongTypedValues == null ) {
                    wrongTypedValues = new HashMap<String, Value>();
                }
                wrongTypedValues.put( fieldName, wrongTypedValue );
            } else {
                set( fieldName, value );
            }
    }


    public Value getWrongTypeValue( String fieldName ) {
        if( wrongTypedValues != null )
            return wrongTypedValues.get( fieldName );
        else
            return null;
    }


    public void clearWrongTypeValues() {
        wrongTypedValues = null;
    }



    public void setProperty( String fieldName, FieldProperty property, Value propertyValue ){
        setProperty( fieldName, property.name(), propertyValue );
    }


    public void setProperty( String fieldName, FieldProperty property, int propertyValue ){
        setProperty( fieldName, property.name(), propertyValue );
    }


    public void setProperty( String fieldName, FieldProperty property, String propertyValue ){
        setProperty( fieldName, property.name(), propertyValue );
    }

    public void setProperty(DocumentProperty property, Value propertyValue) {
        setProperty(property.name(), propertyValue);
    }

    public void setProperty(DocumentProperty property, String propertyValue) {
        setProperty(property.name(), propertyValue);
    }

    public void setProperty( String fieldName, FieldProperty fieldProperty, boolean value ){
        setProperty( fieldName, fieldProperty, new Value( value ) );
    }

    public Long getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey( Long primaryKey ){
        this.primaryKey = primaryKey;
    }

    public DocumentLink getOldLink() {
        return oldLink;
    }

    public void setOldLink( DocumentLink oldLink ) {
        this.oldLink = oldLink;
    }

    public Value getProperty( DocumentProperty property ) {
        return getProperty( property.name() );
    }

    /**
     * One key gives a single-value link; otherwise all key values are passed as an array in key
     * order, an empty array when there are no keys. The link holds this document.
     */
    public DocumentLink createNonStandardLink() {
        List<Integer> keyIndexes = data.getKeyIndexes();
        DocumentLink result;
        if( keyIndexes.size() == 1 ) {
            result = new DocumentLink( datastoreName, type, getValue( keyIndexes.get( 0 ).intValue() ) );
        } else {
            Value[] keyValues = new Value[keyIndexes.size()];
            for( int i = 0; i < keyIndexes.size(); i++ ) {
                keyValues[i] = getValue( keyIndexes.get( i ).intValue() );
            }
            result = new DocumentLink( datastoreName, type, keyValues );
        }
        result.setDocument( this );
        return result;
    }

    /**
     * Reading every value loads the document fully if it was early loaded.
     */
    public Set<String> getChangedFields() {
        Set<String> changedFields = new HashSet<String>();
        for( int i = 0; i < size(); i ++ ) {
            if( getValue( i ).hasChanged() ) {
                changedFields.add( getName( i ) );
            }
        }
        return changedFields;
    }

    /**
     * Assigns with notify off and restores the document's change state, and the field's unchanged
     * flag when it was unchanged before, so neither save nor change reactions see the assignment.
     * The field must exist, because get throws otherwise.
     */
    public void setQuietly( String name, Value value ) {
        boolean oldNotifyOn = isNotifyOn();
        setNotifyOn( false );

        ChangeState oldChangeState = getChangeState();

        boolean oldChanged = get( name ).hasChanged();
        set( name, value );
        if( ! oldChanged ) {
            get( name ).setUnchanged();
        }

        setChangeState( oldChangeState );

        setNotifyOn( oldNotifyOn );
    }

    /**
     * Map variant of setQuietly; each entry is handled the same way and the state and notify flag
     * are restored once at the end.
     */
    public void setQuietly( Map<String, Value> values ) {
        boolean oldNotifyOn = isNotifyOn();
        setNotifyOn( false );

        ChangeState oldChangeState = getChangeState();

        for( Map.Entry<String, Value> entry: values.entrySet() ) {
            String name = entry.getKey();
            Value value = entry.getValue();
            boolean oldChanged = get( name ).hasChanged();
            set( name, value );
            if( ! oldChanged ) {
                get( name ).setUnchanged();
            }
        }

        setChangeState( oldChangeState );

        setNotifyOn( oldNotifyOn );
    }

    public Iterable<String> getFieldNames() {
        return data;
    }

    /**
     * Saves forced and without validation while datastore events are stopped; events restart even
     * when the save fails.
     */
    public boolean saveQuietly() throws DatastoreException, ApplicationException {
        StopEvents events = getDatastore().stopEvents();
        try {
            return save( true, false );
        } finally {
            events.restart();
        }
    }

    /**
     * With history false, datastore history is switched off only for this save and the previous
     * setting is restored in the finally block.
     */
    public boolean saveQuietly( boolean history ) throws DatastoreException, ApplicationException {
        Datastore datastore = getDatastore();
        boolean historyOn = datastore.getHistoryOn();
        boolean saved = false;
        if( ! history ) {
            datastore.setHistoryOn( false );
        }
        try {
            saved = saveQuietly();
        } finally {
            if( ! history ) {
                datastore.setHistoryOn( historyOn );
            }
        }
        return saved;
    }

    /**
     * Forced top-level delete with datastore events stopped for the duration.
     */
    public boolean deleteQuietly( String archive ) throws DatastoreException, ApplicationException, AccessException {
        StopEvents events = getDatastore().stopEvents();
        try {
            return delete( true, true, archive );
        } finally {
            events.restart();
        }
    }

    public boolean isNull( String field ) {
        return isNull( getIndex( field ) );
    }

    public boolean areNull( String... fields ) {
        for( String field: fields ) {
            if( ! isNull( field ) ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Non-persistent fields are judged by their view value, so a calculated field counts as set
     * when its figure is not null even though nothing is stored.
     */
    public boolean isNull( int index ) {
        Value value;
        if( isPersistent( index ) ) {
            value = getValue( index );
        } else {
            value = getValueForView( index );
        }
        return value == null || value.isNull();
    }

    public boolean areNull( int... fields ) {
        for( int field: fields ) {
            if( ! isNull( field ) ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Available means the field exists and is not null by isNull's rules; a null name is never
     * available.
     */
    public boolean isAvailable( String field ) {
        if( field == null ) {
            return false;
        } else if( hasValue( field ) ) {
            return ! isNull( field );
        } else {
            return false;
        }
    }

    public boolean areAvailable( String... fields ) {
        if( fields == null ) {
            return false;
        } else {
            for( String field: fields ) {
                if( ! isAvailable( field ) ) {
                    return false;
                }
            }
            return true;
        }
    }

    public boolean isAvailable( int index ) {
        if( hasValue( index ) ) {
            return ! isNull( index );
        } else {
            return false;
        }
    }

    public boolean areAvailable( int... indices ) {
        for( int index: indices ) {
            if( ! isAvailable( index ) ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Two nulls count as the same and one null does not; otherwise the links each document would
     * produce are compared with false as the second argument to equals.
     */
    public static boolean isSameDocumentLink( Document a, Document b ) {
        if( a == null && b == null ) {
            return true;
        } else if( a == null || b == null ) {
            return false;
        } else {
            return a.createDocumentLink().equals( b.createDocumentLink(), false );
        }
    }


    /**
     * Converts with Value.get; an index without a field gives null without reading.
     */
    @SuppressWarnings("unchecked")
    public <T> T get( Class<T> cls, int index ) {
        T result = null;
        if( hasValue( index ) ) {
            Value value = getValue( index );
            result = Value.get( cls, value );
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    public <T> T get( Class<T> cls, String field ) {
        T result = null;
        if( hasValue( field ) ) {
            int index = getIndex( field );
            result = get( cls, index );
        }
        return result;
    }

}
