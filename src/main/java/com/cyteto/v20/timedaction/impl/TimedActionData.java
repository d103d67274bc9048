/*
 * Holds the active TimedAction documents loaded from the datastore, sorted by
 * DocumentBasedPlannedAction into event-triggered actions grouped by event name, named event
 * actions, and all remaining actions. Transient actions added at runtime are forced due at once
 * and are folded into the remaining-actions map on the next loadActions. isDue decides for each
 * action whether it should run now, lies in the future, or is past its discard window. The plugins
 * must be set before getRecipients is used. getEventAction and the plugin accessors are not
 * synchronized.
 */
package com.cyteto.v20.timedaction.impl;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.Reloadable;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.application.components.impl.ApplicationFactory;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.multiclient.impl.AllClients;
import com.cyteto.v20.profiler.MilliTimeProvider;
import com.cyteto.v20.timedaction.ApplicationEvent;
import com.cyteto.v20.timedaction.PlannedAction;
import com.cyteto.v20.timedaction.TimedAction;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.TimedActionPlugins;

import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TimedActionData implements ServerComponent, Reloadable {
    
    
    /**
     * These are the values isDue returns. FORCE_DUE marks a transient action that was added and
     * not yet removed.
     */
    public static final byte NOT_DUE = 0;
    public static final byte DUE = 1;
    public static final byte OVERDUE = 2;
    public static final byte FORCE_DUE = 3;
    
  
    private final MilliTimeProvider timeProvider;
    
    
    private ApplicationFactory applicationFactory;

    
    /**
     * The map value is null for actions loaded from the datastore and holds the source document
     * for transient actions.
     */
    private Map<PlannedAction,Document> nonEventActions = new HashMap<>();
    private Map<PlannedAction,Document> transientActions = new HashMap<>();
    /**
     * Event name maps to a set of actions, so the same action object is kept only once per event.
     */
    private Map<String,Collection<PlannedAction>> actionsForEvents = new HashMap<>();
    /**
     * Event actions are keyed by name, so a later document with the same name replaces an earlier
     * one.
     */
    private Map<String,PlannedAction> eventActions = new HashMap<>();
    
    
    private TimedActionPlugins plugins;
    
    
    /**
     * This set is not touched by loadActions, so a transient action stays forced due until
     * removeTransientAction is called.
     */
    private Set<PlannedAction> dueActions = new HashSet<>();
    
    
    private Application application;
    
    
    
    public TimedActionData( ApplicationFactory applicationAdapter,
            MilliTimeProvider timeProvider ) {
        
        // A single application, created once here, is used both for the query and for relinking
        // transient actions.
        application = applicationAdapter.create( "0" );
        
        this.applicationFactory = applicationAdapter;
        this.timeProvider = timeProvider;
        
    }
    
    
    public synchronized Collection<PlannedAction> getActionsForEvent( ApplicationEvent event ) {
        
        // Returns the live stored set, or an immutable empty list when no action listens for this
        // event.
        Collection<PlannedAction> events = actionsForEvents.get( event.getEvent() );
        if ( events == null ) {
            return Collections.emptyList();
        } else {
            return events;
        }
        
    }
    
    
    public synchronized void loadActions() {
        
        // The query selects active TimedAction documents across all clients without access
        // control, with the Event and EventAction fields named for early loading because loadFrom
        // reads both.
        Query q = new Query();
        SQLDatastore.earlyLoad( q, "Event" );
        SQLDatastore.earlyLoad( q, "EventAction" );
        q.setClientAccess( AllClients.ALL_CLIENTS );
        q.setDocumentType( "TimedAction" );
        q.setAccessControl( false );
        q.add( Query.exp( "Active", "=", new Value( true ) ) );
        
            CollectionDocument documents = application.perform( q, "Default" );
            
            // The maps are rebuilt from scratch, so deleted or deactivated documents drop out on
            // each load.
            nonEventActions.clear();
            actionsForEvents.clear();
            eventActions.clear();
            for ( int i = 0; i < documents.getDocumentCount(); i++ ) {
                PlannedAction action = DocumentBasedPlannedAction.loadFrom(
                        documents.getDocument( i ) );
                if ( action instanceof ApplicationEventDocument ) {
                    String name = ( (ApplicationEventDocument)action ).getEvent();
                    Collection<PlannedAction> actionsForEvent = actionsForEvents.get( name );
                    if ( actionsForEvent == null ) {
                        actionsForEvent = new HashSet<>();
                        actionsForEvents.put( name, actionsForEvent );
                    }
                    actionsForEvent.add( action );
                }
                else if ( action instanceof EventActionDocument ) {
                    eventActions.put( action.getName(), action );
                }
                else {
                    nonEventActions.put( action, null );
                }

            }
            
            // A transient action survives exactly one load. For example, it is added, the next
            // load moves it into nonEventActions, and the load after that clears it because
            // transientActions is by then empty.
            for ( Map.Entry<PlannedAction,Document> entry : transientActions.entrySet() ) {
            	nonEventActions.put( entry.getKey(), entry.getValue() );
            }
            transientActions.clear();

    }
    
    
    public PlannedAction getEventAction( String name ) {
    	
    	return eventActions.get( name );
    	
    }
    
    
    public synchronized Map<PlannedAction,Document> getNonEventActions() {
    	
        return nonEventActions;
        
    }
    
    
    public synchronized void addTransientAction( PlannedAction action, Document source ) {
    	
    	// The action is relinked to this component's application before it is stored.
    	action.relink( application );
    	transientActions.put( action, source );
    	dueActions.add( action );
    	
    }
    
    
    public synchronized void removeTransientAction( PlannedAction action ) {
    	
    	// This only ends the forced due state; the action stays in transientActions or
    	// nonEventActions until later loads drop it.
    	dueActions.remove( action );
    	
    }
    
    
    public void setPlugins( TimedActionPlugins plugins ) {
        
        this.plugins = plugins;
        
    }
    
    
    public TimedActionPlugins getPlugins() {
        
        return plugins;
        
    }

    
    public synchronized MailRecipient[] getRecipients( Application application,
            PlannedAction action, Document source, boolean internalMail, boolean externalMail ) {
        
        // Throws NullPointerException if setPlugins was never called.
        return getPlugins().getRecipients( application, action, source, internalMail, externalMail );

    }


    /**
     * Example: the next occurrence is 10:00 with discardAfter 30. At 9:59 the result is NOT_DUE,
     * at 10:20 DUE, at exactly 10:30 still DUE, and at 10:31 OVERDUE. Actions that are not
     * TimedActions are always DUE.
     */
    public synchronized byte isDue( PlannedAction action ) {
    	
    	if ( dueActions.contains( action ) ) {
    		return FORCE_DUE;
    	}
        
    	Date now = new Date( timeProvider.time() );
    	
        if ( action instanceof TimedAction ) {
            
            TimedAction timedAction = (TimedAction)action;
            Date scheduled = timedAction.getNextOccurrence();
            // Falls back to the first occurrence when there is no next one. A null first
            // occurrence would throw at the comparison below.
            if ( scheduled == null ) scheduled = timedAction.getFirstOccurrence();
            if ( scheduled.after( now ) ) {
                // future
                return NOT_DUE;
            } else {
                // overdue
                int minutesDiscard = timedAction.getDiscardAfter();
                DateTime discardAt = new DateTime( scheduled );
                discardAt.add( Calendar.MINUTE, minutesDiscard );
                if ( discardAt.getTime().before( now ) ) {
                    // finally discard
                    return OVERDUE;
                } else {
                    // still active
                    return DUE;
                }
            }
            
        } else {
            
            return DUE;
            
        }
    	
    }
    
    
    /**
     * Does nothing; actions are only refreshed through loadActions.
     */
    @Override
    public void reload() {
    }

    
}
