/*
 * Workflow configuration entity whose settings all live in the named-data store `data` inherited
 * from AbstractEntityImpl, with each accessor reading or writing one string key. The constructors
 * differ only in where that store comes from: a given store, a wrapped Document, a fresh empty
 * store, another entity's store, or a master/child pair. The Name key doubles as the entity id
 * through getId and setId. Many accessors first check data.has, so a store without the key yields
 * a fixed default (null, false, true or Criterion.None), and guarded setters then do nothing. Enum
 * settings are stored as constant-name strings, parsed with valueOf, and parse failures are
 * reported through BSM.fatal.
 */
package com.cyteto.v20.workflow;

import com.cyteto.v20.BSM;
import com.cyteto.v20.condition.ConditionConfig;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.entity.EntityRealm;
import com.cyteto.v20.entity.base.AbstractEntityImpl;
import com.cyteto.v20.entity.base.AbstractEntityRealm;
import com.cyteto.v20.entity.base.DocumentNamedDataSupport;
import com.cyteto.v20.entity.base.NamedDataSupport;
import com.cyteto.v20.entity.base.SimpleNamedDataSupport;

import java.util.Collection;

/**
 * Every constructor except the master/child one passes "Name" to the superclass as the key that
 * identifies the entity.
 */
public class WorkflowConfig
    extends AbstractEntityImpl {


    private static final long serialVersionUID = 1L;


    /**
     * The given store is handed to the superclass unchanged; the realm type is fixed to
     * WORKFLOW_CONFIG.
     */
    public WorkflowConfig(
        EntityRealm realm,
        NamedDataSupport data ) {
        super( realm, WorkflowConfigRealmType.WORKFLOW_CONFIG, data, "Name" );
    }


    /**
     * The realm is cast to AbstractEntityRealm for DocumentNamedDataSupport, so a realm of any
     * other class throws ClassCastException here.
     */
    public WorkflowConfig(
        EntityRealm realm,
        Document document ) {
        super( realm, WorkflowConfigRealmType.WORKFLOW_CONFIG,
            new DocumentNamedDataSupport( (AbstractEntityRealm) realm, document ),
            "Name" );
    }


    /**
     * Starts with an empty SimpleNamedDataSupport, so every guarded getter returns its default
     * until keys are added to the store.
     */
    public WorkflowConfig(
        EntityRealm realm ) {
        super( realm, WorkflowConfigRealmType.WORKFLOW_CONFIG,
            new SimpleNamedDataSupport(),
            "Name" );
    }


    /**
     * Takes its store from entity.getData(), so entity must not be null; the other entity's realm
     * type is not carried over.
     */
    public WorkflowConfig(
        EntityRealm realm,
        AbstractEntityImpl entity ) {
        super( realm, WorkflowConfigRealmType.WORKFLOW_CONFIG,
            entity.getData(),
            "Name" );
    }


    /**
     * The two-entity superclass constructor receives no identity key argument here.
     */
    public WorkflowConfig(
        WorkflowConfig master,
        WorkflowConfig child ) {
        super( master, child );
    }


    public String getName() {
        return data.stringValue( "Name" );
    }


    /**
     * Because getId returns the name, this also changes the entity's id.
     */
    public void setName( String value ) {
        data.setValue( "Name", value );
    }


    /**
     * The name of the workflow, after the word "Workflow" if withType is set.
     */
    public String getCaption( boolean withType ) {
        // For example, the name "Review" gives "Workflow Review" with withType set and "Review"
        // without it; a null name becomes "Workflow null" by Java string concatenation.
        return withType ? "Workflow " + getName() : getName();
    }


    /**
     * Reports whether the key holds null, which is separate from what stringValue returns for it;
     * the same getNull_/setNull_ pairing repeats for the other unguarded keys.
     */
    public boolean getNull_Name() {
        return data.getNull( "Name" );
    }


    public void setNull_Name() {
        data.setNull( "Name" );
    }


    public String getDescription() {
        return data.stringValue( "Description" );
    }


    public void setDescription( String value ) {
        data.setValue( "Description", value );
    }


    public boolean getNull_Description() {
        return data.getNull( "Description" );
    }


    public void setNull_Description() {
        data.setNull( "Description" );
    }

    /**
     * Returns null when the store has no such key, so a missing key and a null value look the same
     * to the caller.
     */
    public String getAlternativeWorkflowClassName() {
    	if (data.has( "AlternativeWorkflowClassName" )) {
    		return data.stringValue( "AlternativeWorkflowClassName" );
    	} 
		return null;
    }

    /**
     * If the store lacks the key, the call has no effect and raises no error, so a new value is
     * kept only in stores that already define this key.
     */
    public void setAlternativeWorkflowClassName(String className) {
    	if (data.has( "AlternativeWorkflowClassName" )) {
    		data.setValue( "AlternativeWorkflowClassName", className );
    	}
    }

    /**
     * A missing key counts as null, so the result is true.
     */
    public boolean getNull_AlternativeWorkflowClassName() {
    	if (data.has( "AlternativeWorkflowClassName" )) {
    		return data.getNull( "AlternativeWorkflowClassName" );
    	} 
		return true;
    }


    /**
     * Like the setter, this does nothing on a store without the key.
     */
    public void setNull_AlternativeWorkflowClassName() {
    	if (data.has( "AlternativeWorkflowClassName" )) {
    		data.setNull( "AlternativeWorkflowClassName" );
    	}
    }


    /**
     * Unguarded: the outcome for a store without CommentOnInit depends on booleanValue, not on a
     * default chosen here.
     */
    public boolean getCommentOnInit() {
        return data.booleanValue( "CommentOnInit" );
    }


    public void setCommentOnInit( boolean value ) {
        data.setValue( "CommentOnInit", value );
    }


    public boolean getNull_CommentOnInit() {
        return data.getNull( "CommentOnInit" );
    }


    public void setNull_CommentOnInit() {
        data.setNull( "CommentOnInit" );
    }


    /**
     * The cast is unchecked because of generic erasure, so an element that is not a BallotConfig
     * only fails with ClassCastException when it is used.
     */
    @SuppressWarnings("unchecked")
    public Collection<BallotConfig> getBallots1() {
        return (Collection<BallotConfig>) data.collectionValue( "Ballots1" );
    }


    /**
     * Accepts a collection of any element type, while getBallots1 assumes BallotConfig elements.
     */
    public void setBallots1( Collection<?> value ) {
        data.setValue( "Ballots1", value );
    }


    public boolean getNull_Ballots1() {
        return data.getNull( "Ballots1" );
    }


    public void setNull_Ballots1() {
        data.setNull( "Ballots1" );
    }


    /**
     * The keys with suffixes 1, 2 and 3 form three parallel sets of ballot, agreement,
     * disagreement, action and notification settings.
     */
    public String getAgreements1Combined() {
        return data.stringValue( "Agreements1Combined" );
    }


    public void setAgreements1Combined( String value ) {
        data.setValue( "Agreements1Combined", value );
    }


    public boolean getNull_Agreements1Combined() {
        return data.getNull( "Agreements1Combined" );
    }


    public void setNull_Agreements1Combined() {
        data.setNull( "Agreements1Combined" );
    }


    public String getDisagreements1Combined() {
        return data.stringValue( "Disagreements1Combined" );
    }


    public void setDisagreements1Combined( String value ) {
        data.setValue( "Disagreements1Combined", value );
    }


    public boolean getNull_Disagreements1Combined() {
        return data.getNull( "Disagreements1Combined" );
    }


    public void setNull_Disagreements1Combined() {
        data.setNull( "Disagreements1Combined" );
    }


    @SuppressWarnings("unchecked")
    public Collection<BallotConfig> getBallots2() {
        return (Collection<BallotConfig>) data.collectionValue( "Ballots2" );
    }


    public void setBallots2( Collection<?> value ) {
        data.setValue( "Ballots2", value );
    }


    public boolean getNull_Ballots2() {
        return data.getNull( "Ballots2" );
    }


    public void setNull_Ballots2() {
        data.setNull( "Ballots2" );
    }


    public String getAgreements2Combined() {
        return data.stringValue( "Agreements2Combined" );
    }


    public void setAgreements2Combined( String value ) {
        data.setValue( "Agreements2Combined", value );
    }


    public boolean getNull_Agreements2Combined() {
        return data.getNull( "Agreements2Combined" );
    }


    public void setNull_Agreements2Combined() {
        data.setNull( "Agreements2Combined" );
    }


    public String getDisagreements2Combined() {
        return data.stringValue( "Disagreements2Combined" );
    }


    public void setDisagreements2Combined( String value ) {
        data.setValue( "Disagreements2Combined", value );
    }


    public boolean getNull_Disagreements2Combined() {
        return data.getNull( "Disagreements2Combined" );
    }


    public void setNull_Disagreements2Combined() {
        data.setNull( "Disagreements2Combined" );
    }


    @SuppressWarnings("unchecked")
    public Collection<BallotConfig> getBallots3() {
        return (Collection<BallotConfig>) data.collectionValue( "Ballots3" );
    }


    /**
     * Unlike setBallots1 and setBallots2, this setter requires BallotConfig elements at compile
     * time.
     */
    public void setBallots3( Collection<BallotConfig> value ) {
        data.setValue( "Ballots3", value );
    }


    public boolean getNull_Ballots3() {
        return data.getNull( "Ballots3" );
    }


    public void setNull_Ballots3() {
        data.setNull( "Ballots3" );
    }


    public String getAgreements3Combined() {
        return data.stringValue( "Agreements3Combined" );
    }


    public void setAgreements3Combined( String value ) {
        data.setValue( "Agreements3Combined", value );
    }


    public boolean getNull_Agreements3Combined() {
        return data.getNull( "Agreements3Combined" );
    }


    public void setNull_Agreements3Combined() {
        data.setNull( "Agreements3Combined" );
    }


    public String getDisagreements3Combined() {
        return data.stringValue( "Disagreements3Combined" );
    }


    public void setDisagreements3Combined( String value ) {
        data.setValue( "Disagreements3Combined", value );
    }


    public boolean getNull_Disagreements3Combined() {
        return data.getNull( "Disagreements3Combined" );
    }


    public void setNull_Disagreements3Combined() {
        data.setNull( "Disagreements3Combined" );
    }


    /**
     * Unguarded, unlike the NotificationsOnInit2 and NotificationsOnInit3 accessors below.
     */
    @SuppressWarnings("unchecked")
    public Collection<WorkflowGroup> getNotificationsOnInit() {
        return (Collection<WorkflowGroup>) data
            .collectionValue( "NotificationsOnInit" );
    }


    public void setNotificationsOnInit( Collection<WorkflowGroup> value ) {
        data.setValue( "NotificationsOnInit", value );
    }


    public boolean getNull_NotificationsOnInit() {
        return data.getNull( "NotificationsOnInit" );
    }


    public void setNull_NotificationsOnInit() {
        data.setNull( "NotificationsOnInit" );
    }


    /**
     * Returns null when the key is absent; this key and NotificationsOnInit3 have no getNull_ or
     * setNull_ accessors.
     */
    @SuppressWarnings("unchecked")
    public Collection<WorkflowGroup> getNotificationsOnInit2() {
    	if (data.has( "NotificationsOnInit2" )) {
    		return (Collection<WorkflowGroup>) data
            		.collectionValue( "NotificationsOnInit2" );
    	} 
		return null;
    }


    /**
     * Silently ignored on a store without the key.
     */
    public void setNotificationsOnInit2( Collection<WorkflowGroup> value ) {
    	if (data.has( "NotificationsOnInit2" )) {
    		data.setValue( "NotificationsOnInit2", value );
    	}
    }


    @SuppressWarnings("unchecked")
    public Collection<WorkflowGroup> getNotificationsOnInit3() {
    	if (data.has( "NotificationsOnInit3" )) {
    		return (Collection<WorkflowGroup>) data
            		.collectionValue( "NotificationsOnInit3" );
    	} 
		return null;
    }


    /**
     * Silently ignored on a store without the key.
     */
    public void setNotificationsOnInit3( Collection<WorkflowGroup> value ) {
    	if (data.has( "NotificationsOnInit3" )) {
    		data.setValue( "NotificationsOnInit3", value );
    	}
    }

    public boolean getLogOnInit() {
        return data.booleanValue( "LogOnInit" );
    }


    public void setLogOnInit( boolean value ) {
        data.setValue( "LogOnInit", value );
    }


    public boolean getNull_LogOnInit() {
        return data.getNull( "LogOnInit" );
    }


    public void setNull_LogOnInit() {
        data.setNull( "LogOnInit" );
    }


    @SuppressWarnings("unchecked")
    public Collection<WorkflowGroup> getNotificationsOnApproval() {
        return (Collection<WorkflowGroup>) data
            .collectionValue( "NotificationsOnApproval" );
    }


    public void setNotificationsOnApproval( Collection<WorkflowGroup> value ) {
        data.setValue( "NotificationsOnApproval", value );
    }


    public boolean getNull_NotificationsOnApproval() {
        return data.getNull( "NotificationsOnApproval" );
    }


    public void setNull_NotificationsOnApproval() {
        data.setNull( "NotificationsOnApproval" );
    }

    public boolean getLogOnApproval() {
        return data.booleanValue( "LogOnApproval" );
    }


    public void setLogOnApproval( boolean value ) {
        data.setValue( "LogOnApproval", value );
    }


    public boolean getNull_LogOnApproval() {
        return data.getNull( "LogOnApproval" );
    }


    public void setNull_LogOnApproval() {
        data.setNull( "LogOnApproval" );
    }


    @SuppressWarnings("unchecked")
    public Collection<WorkflowGroup> getNotificationsOnRejection() {
        return (Collection<WorkflowGroup>) data
            .collectionValue( "NotificationsOnRejection" );
    }


    public void setNotificationsOnRejection( Collection<WorkflowGroup> value ) {
        data.setValue( "NotificationsOnRejection", value );
    }


    public boolean getNull_NotificationsOnRejection() {
        return data.getNull( "NotificationsOnRejection" );
    }


    public void setNull_NotificationsOnRejection() {
        data.setNull( "NotificationsOnRejection" );
    }

    public boolean getLogOnRejection() {
        return data.booleanValue( "LogOnRejection" );
    }


    public void setLogOnRejection( boolean value ) {
        data.setValue( "LogOnRejection", value );
    }


    public boolean getNull_LogOnRejection() {
        return data.getNull( "LogOnRejection" );
    }


    public void setNull_LogOnRejection() {
        data.setNull( "LogOnRejection" );
    }


    /**
     * The id is the Name value, so renaming the config changes its identity.
     */
    @Override
    public String getId() {
        return getName();
    }

    @Override
    public void setId( String value ) {
        setName( value );
    }

    /**
     * The stored string must match a constant name exactly, including case; for example, "X" with
     * no such constant makes valueOf throw IllegalArgumentException, which goes to BSM.fatal, and
     * if fatal returns, the method falls through to null. An absent key or a null string also
     * gives null.
     */
    public ActionOnNoVoters.Action getActionOnNoVoters1() {
    	if (data.has( "ActionOnNoVoters1" )) {
    		String actionName = data.stringValue( "ActionOnNoVoters1" );
    		if (actionName != null) {
    			try {
    				return ActionOnNoVoters.Action.valueOf( actionName );
    			} catch (Exception ex) {
    				// The message embeds this entity through its toString.
    				BSM.fatal( ex, "Error parsing ActionOnNoVoters1 of "+this);
    			}
    		}
    	} 
    	return null;
    }
    /**
     * Same parsing and fallback as getActionOnNoVoters1, for the stage-2 key.
     */
    public ActionOnNoVoters.Action getActionOnNoVoters2() {
    	if (data.has( "ActionOnNoVoters2" )) {
    		String actionName = data.stringValue( "ActionOnNoVoters2" );
    		if (actionName != null) {
    			try {
    				return ActionOnNoVoters.Action.valueOf( actionName );
    			} catch (Exception ex) {
    				BSM.fatal( ex, "Error parsing ActionOnNoVoters2 of "+this);
    			}
    		}
    	} 
    	return null;
    }
    /**
     * Same parsing and fallback as getActionOnNoVoters1, for the stage-3 key.
     */
    public ActionOnNoVoters.Action getActionOnNoVoters3() {
    	if (data.has( "ActionOnNoVoters3" )) {
    		String actionName = data.stringValue( "ActionOnNoVoters3" );
    		if (actionName != null) {
    			try {
    				return ActionOnNoVoters.Action.valueOf( actionName );
    			} catch (Exception ex) {
    				BSM.fatal( ex, "Error parsing ActionOnNoVoters3 of "+this);
    			}
    		}
    	} 
    	return null;
    }
    
    /**
     * A DataNotFoundException from entityValue propagates to the caller, and a value that is not a
     * ConditionConfig throws ClassCastException; an absent key gives null.
     */
    public ConditionConfig getCondition2() throws DataNotFoundException {
    	if (data.has( "Condition2" )) {
    		return (ConditionConfig) data.entityValue( "Condition2" );
    	} 
    	return null;
    }
    /**
     * Same behaviour as getCondition2, for the Condition3 key.
     */
    public ConditionConfig getCondition3() throws DataNotFoundException {
    	if (data.has( "Condition3" )) {
    		return (ConditionConfig) data.entityValue( "Condition3" );
    	} 
    	return null;
    }
    
    /**
     * Defaults to false when the key is absent.
     */
    public boolean getShowStartingMessage() {
    	boolean showMessage = false;
    	if (data.has( "ShowStartingMessage" )) {
    		showMessage = data.booleanValue( "ShowStartingMessage" );
    	} 
    	return showMessage;
    }
  
    /**
     * Parses like getActionOnNoVoters1 but against ActionOnRejection constants; an absent key, a
     * null string or a failed parse after a returning BSM.fatal all yield null.
     */
    public ActionOnRejection.Action getActionOnRejection1() {
    	if (data.has( "ActionOnRejection1" )) {
    		String actionName = data.stringValue( "ActionOnRejection1" );
    		if (actionName != null) {
    			try {
    				return ActionOnRejection.Action.valueOf( actionName );
    			} catch (Exception ex) {
    				BSM.fatal( ex, "Error parsing ActionOnRejection1 of "+this);
    			}
    		}
    	} 
    	return null;
    }
       
    /**
     * Same parsing and fallback as getActionOnRejection1, for the stage-2 key.
     */
    public ActionOnRejection.Action getActionOnRejection2() {
    	if (data.has( "ActionOnRejection2" )) {
    		String actionName = data.stringValue( "ActionOnRejection2" );
    		if (actionName != null) {
    			try {
    				return ActionOnRejection.Action.valueOf( actionName );
    			} catch (Exception ex) {
    				BSM.fatal( ex, "Error parsing ActionOnRejection2 of "+this);
    			}
    		}
    	} 
    	return null;    	
    }

       
    /**
     * Same parsing and fallback as getActionOnRejection1, for the stage-3 key.
     */
    public ActionOnRejection.Action getActionOnRejection3() {
    	if (data.has( "ActionOnRejection3" )) {
    		String actionName = data.stringValue( "ActionOnRejection3" );
    		if (actionName != null) {
    			try {
    				return ActionOnRejection.Action.valueOf( actionName );
    			} catch (Exception ex) {
    				BSM.fatal( ex, "Error parsing ActionOnRejection3 of "+this);
    			}
    		}
    	} 
    	return null;    	
    }
    
    /**
     * Reads the key AgreeOnly1, without the Show prefix of the method name; it is false when the
     * key is absent.
     */
    public boolean getShowAgreeOnly1() {
   		if (data.has( "AgreeOnly1" )) {
    		return data.booleanValue( "AgreeOnly1" );
    	} 
    	return false;
    }
    
    public boolean getShowAgreeOnly2() {
   		if (data.has( "AgreeOnly2" )) {
    		return data.booleanValue( "AgreeOnly2" );
    	} 
    	return false;
    }
    public boolean getShowAgreeOnly3() {
   		if (data.has( "AgreeOnly3" )) {
    		return data.booleanValue( "AgreeOnly3" );
    	} 
    	return false;
    }
    
    /**
     * Unguarded, unlike InternalVotingLink, so a missing key is left to booleanValue.
     */
    public boolean getCreateVotingLinks() {
    	return data.booleanValue( "CreateVotingLinks" );
    }
   
    public boolean getInternalVotingLink() {
    	if (data.has( "InternalVotingLink" )) {
    		return data.booleanValue( "InternalVotingLink" );
    	} 
    	return false;
    }

    /**
     * Falls back to Criterion.None rather than null in three cases: when the key is absent, when
     * it holds null, and when parsing fails and BSM.fatal returns. For example, a stored "None"
     * and a missing key give the same result.
     */
    public IsWorkflowConfigApplicable.Criterion getIsWorkflowConfigApplicable() {
    	if (data.has( "IsWorkflowConfigApplicable" )) {
    		String actionName = data.stringValue( "IsWorkflowConfigApplicable" );
    		if (actionName != null) {
    			try {
    				return IsWorkflowConfigApplicable.Criterion.valueOf( actionName );
    			} catch (Exception ex) {
    				BSM.fatal( ex, "Error parsing IsWorkflowConfigApplicable of "+this);
    			}
    		}
    	} 
    	return IsWorkflowConfigApplicable.Criterion.None;
    }
    
    
    public boolean getStateFlow() {
    	if (data.has( "StateFlow" )) {
    		return data.booleanValue( "StateFlow" );
    	} 
    	return false;
    }
    
    /**
     * Returns null when the key is absent; the cast to Value elements is unchecked.
     */
    @SuppressWarnings("unchecked")
    public Collection<Value> getAdditionalFields() {
    	if (data.has( "AdditionalFields" )) {
    		return (Collection<Value>) data.collectionValue( "AdditionalFields" );
    	} 
		return null;
    }
    
    /**
     * Returns null when the key is absent; the cast to Value elements is unchecked.
     */
    @SuppressWarnings("unchecked")
    public Collection<Value> getLinkedAdditionalFields() {
    	if (data.has( "LinkedAdditionalFields" )) {
    		return (Collection<Value>) data.collectionValue( "LinkedAdditionalFields" );
    	} 
		return null;
    }
    
    /**
     * Returns null when the key is absent; the cast to Value elements is unchecked.
     */
    @SuppressWarnings("unchecked")
    public Collection<Value> getWorkflowFields() {
    	if (data.has( "WorkflowFields" )) {
    		return (Collection<Value>) data.collectionValue( "WorkflowFields" );
    	} 
		return null;
    }
    
    /**
     * Returns null when the key is absent; the cast to Value elements is unchecked.
     */
    @SuppressWarnings("unchecked")
    public Collection<Value> getWorkflowActions() {
    	if (data.has( "WorkflowActions" )) {
    		return (Collection<Value>) data.collectionValue( "WorkflowActions" );
    	} 
		return null;
    }
    
    public boolean getWorkflowShortDescriptionInBallotManager() {
    	if (data.has( "WorkflowShortDescriptionInBallotManager" )) {
    		return data.booleanValue( "WorkflowShortDescriptionInBallotManager" );
    	} 
    	return false;
    }
    
    public boolean getWorkflowLongDescriptionInBallotManager() {
    	if (data.has( "WorkflowLongDescriptionInBallotManager" )) {
    		return data.booleanValue( "WorkflowLongDescriptionInBallotManager" );
    	} 
    	return false;
    }
    
    public boolean getWorkflowActionsHorizontal() {
    	if (data.has( "WorkflowActionsHorizontal" )) {
    		return data.booleanValue( "WorkflowActionsHorizontal" );
    	} 
    	return false;
    }
    
    /**
     * This and the other subject and message getters below return null when their key is absent.
     */
    public String getApprovalNotificationSubject() {
    	if (data.has( "ApprovalNotificationSubject" )) {
    		return data.stringValue( "ApprovalNotificationSubject" );
    	} 
		return null;
    }

    public String getApprovalNotificationMessage() {
    	if (data.has( "ApprovalNotificationMessage" )) {
    		return data.stringValue( "ApprovalNotificationMessage" );
    	} 
		return null;
    }
 
    public String getRejectionNotificationSubject() {
    	if (data.has( "RejectionNotificationSubject" )) {
    		return data.stringValue( "RejectionNotificationSubject" );
    	} 
		return null;
    }
  
    public String getRejectionNotificationMessage() {
    	if (data.has( "RejectionNotificationMessage" )) {
    		return data.stringValue( "RejectionNotificationMessage" );
    	} 
		return null;
    }
  
    public String getInitNotificationSubject() {
    	if (data.has( "InitNotificationSubject" )) {
    		return data.stringValue( "InitNotificationSubject" );
    	} 
		return null;
    }
   
    public String getInitNotificationMessage() {
    	if (data.has( "InitNotificationMessage" )) {
    		return data.stringValue( "InitNotificationMessage" );
    	} 
		return null;
    }

    public String getNotificationSubject() {
    	if (data.has( "NotificationSubject" )) {
    		return data.stringValue( "NotificationSubject" );
    	} 
		return null;
    }
   
    public String getNotificationMessage() {
    	if (data.has( "NotificationMessage" )) {
    		return data.stringValue( "NotificationMessage" );
    	} 
		return null;
    }
    
    public String getNotificationSubject2() {
    	if (data.has( "NotificationSubject2" )) {
    		return data.stringValue( "NotificationSubject2" );
    	} 
		return null;
    }
   
    public String getNotificationMessage2() {
    	if (data.has( "NotificationMessage2" )) {
    		return data.stringValue( "NotificationMessage2" );
    	} 
		return null;
    }

    public String getNotificationSubject3() {
    	if (data.has( "NotificationSubject3" )) {
    		return data.stringValue( "NotificationSubject3" );
    	} 
		return null;
    }
   
    public String getNotificationMessage3() {
    	if (data.has( "NotificationMessage3" )) {
    		return data.stringValue( "NotificationMessage3" );
    	} 
		return null;
    }

    public boolean getPerformChartInBallot() {
    	if (data.has( "PerformChartInBallot" )) {
    		return data.booleanValue( "PerformChartInBallot" );
    	} 
    	return false;
    }
    
    public boolean getPerformChartInApprovalNotification() {
    	if (data.has( "PerformChartInApprovalNotification" )) {
    		return data.booleanValue( "PerformChartInApprovalNotification" );
    	} 
    	return false;
    }
    
    public boolean getPerformChartInRejectionNotification() {
    	if (data.has( "PerformChartInRejectionNotification" )) {
    		return data.booleanValue( "PerformChartInRejectionNotification" );
    	} 
    	return false;
    }
    
    public boolean getCommentRequired() {
    	if (data.has( "CommentRequired" )) {
    		return data.booleanValue( "CommentRequired" );
    	} 
    	return false;
    }   
    
    public boolean getCommentRequiredApproval() {
    	if (data.has( "CommentRequiredApproval" )) {
    		return data.booleanValue( "CommentRequiredApproval" );
    	} 
    	return false;
    }
     
    public boolean getCommentRequiredRejection() {
    	if (data.has( "CommentRequiredRejection" )) {
    		return data.booleanValue( "CommentRequiredRejection" );
    	} 
    	return false;
    }
    
    /**
     * Defaults to true when the key is absent, unlike most flags here, which default to false.
     */
    public boolean getShowComments() {
    	if (data.has( "ShowComments" )) {
    		return data.booleanValue( "ShowComments" );
    	} 
    	return true;
    }
    
    public String getVotingHint() {
    	if (data.has( "VotingHint" )) {
    		return data.stringValue( "VotingHint" );
    	} 
		return null;
    }
    
    /**
     * Reads the key AllowDuplicateWorkflows, spelled differently from the method, and defaults to
     * true when it is absent.
     */
    public boolean allowDuplicatWorkflows() {
    	if (data.has( "AllowDuplicateWorkflows" )) {
    		return data.booleanValue( "AllowDuplicateWorkflows" );
    	} 
    	return true;
    }
    
    public boolean getAddRelatedDocumentLink() {
    	if (data.has( "AddRelatedDocumentLink" )) {
    		return data.booleanValue( "AddRelatedDocumentLink" );
    	} 
    	return false;
    }

    /**
     * Defaults to true when the key is absent.
     */
    public boolean getShowWorkflowName() {
    	if (data.has( "ShowWorkflowName" )) {
    		return data.booleanValue( "ShowWorkflowName" );
    	} 
    	return true;
    }

    /**
     * Defaults to true when the key is absent.
     */
    public boolean getShowWorkflowGroup() {
    	if (data.has( "ShowWorkflowGroup" )) {
    		return data.booleanValue( "ShowWorkflowGroup" );
    	} 
    	return true;
    }
    
    public boolean getConfirmAgree() {
    	if (data.has( "ConfirmAgree" )) {
    		return data.booleanValue( "ConfirmAgree" );
    	} 
    	return false;
    }
    
    public String getConfirmAgreeMsg() {
    	if (data.has( "ConfirmAgreeMsg" )) {
    		return data.stringValue( "ConfirmAgreeMsg" );
    	} 
		return null;
    }
    
    public boolean getConfirmDisagree() {
    	if (data.has( "ConfirmDisagree" )) {
    		return data.booleanValue( "ConfirmDisagree" );
    	} 
    	return false;
    }
    
    public String getConfirmDisagreeMsg() {
    	if (data.has( "ConfirmDisagreeMsg" )) {
    		return data.stringValue( "ConfirmDisagreeMsg" );
    	} 
		return null;
    }
    
	/**
	 * Requires the key to be present and non-null before reading it, so intValue is never reached
	 * for a null value; for example, a present key holding null returns null. Otherwise the int is
	 * boxed to Integer.
	 */
	public Integer getOpenReminderAfterDays() {
		if (data.has( "OpenReminderAfterDays" )
		      && !data.getNull( "OpenReminderAfterDays" )) {
			return data.intValue( "OpenReminderAfterDays" );
		}
		return null;
	}
	
	public boolean getSendReminderToOpenVoters() {
		if (data.has( "SendReminderToOpenVoters" )) {
			return data.booleanValue( "SendReminderToOpenVoters" );
		}
		return false;
	}
	
	/**
	 * Unguarded; the element cast to WorkflowGroup is unchecked.
	 */
	@SuppressWarnings("unchecked")
	public Collection<WorkflowGroup> getSendReminderToOthers() {
		return (Collection<WorkflowGroup>) data
		   .collectionValue( "SendReminderToOthers" );
	}
	
	/**
	 * Unguarded; the result for a missing key comes from stringValue.
	 */
	public String getRemindOpenVotersWith() {
		return data.stringValue( "RemindOpenVotersWith" );
	}
}
