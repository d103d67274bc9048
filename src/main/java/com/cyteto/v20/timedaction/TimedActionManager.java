/*
 * Finds due timed and event actions, queues them as tasks and runs them per user and per source,
 * collecting their mails. checkForWork, guarded by a static one-permit semaphore, reloads the
 * actions from data, asks isDue for each one, and either queues a TimedActionTask in the
 * TaskManager or discards it as overdue. A task later calls performIfDue, which checks due again,
 * advances the schedule, and for each user runs the plugin in a TimeServerWorker thread that the
 * caller joins. Due codes are 1 (due), 2 (overdue) and 3 (the code's isForceDue), and no other
 * value is acted on. The mails of a run are sent once, after all users.
 */
package com.cyteto.v20.timedaction;

import com.cyteto.v20.J;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.SymbolicNames;
import com.cyteto.v20.application.SystemConfig;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.application.components.impl.ApplicationFactory;
import com.cyteto.v20.application.health.SystemHealthTimedActionState;
import com.cyteto.v20.application.mini.MiniApplication;
import com.cyteto.v20.background.async.Response;
import com.cyteto.v20.background.async.State;
import com.cyteto.v20.background.async.Task;
import com.cyteto.v20.background.async.TaskManager;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.common.constants.NotificationType;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.license.LicenseManager;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.Log;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.mail.util.MailUtils;
import com.cyteto.v20.mail.util.Mailing;
import com.cyteto.v20.profiler.CodeBlock;
import com.cyteto.v20.profiler.MilliTimeProvider;
import com.cyteto.v20.profiler.Profiler;
import com.cyteto.v20.profiler.ProgressLogger;
import com.cyteto.v20.timedaction.impl.CollectedMailsImpl;
import com.cyteto.v20.timedaction.impl.EventActionDocument;
import com.cyteto.v20.timedaction.impl.TimedActionData;
import com.cyteto.v20.timedaction.impl.TimedActionDocument;
import com.cyteto.v20.timedaction.impl.TimedActionThread;
import com.cyteto.v20.util.TimedActionPlugins;
import com.cyteto.v20.util.thread.ThreadInfo;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Schedules and performs timed and event based actions.
 */
public class TimedActionManager implements ServerComponent {


  /**
   * A single logger shared by all instances, used for both scheduling messages and action errors.
   */
  private static final Logger logger = Logger.getLogger("bsm.timeserver");
  
  private final ApplicationFactory applicationFactory;
  private final MilliTimeProvider timeProvider;
  
  /**
   * Storage for timed actions.
   */
  private TimedActionData data;
  
  private SystemConfig systemConfig;
  private SymbolicNames symbolicNames;
  private DirectoryService directoryService;
  
  private TimedActionThread thread;

  /**
   * When false, performEvent does nothing; the system property TimedActionEvents can set it, and
   * it is read only once, in the constructor.
   */
  private boolean timedActionEvents = true;
  
  public TimedActionManager( 
    TimedActionData data,
    SystemConfig systemConfig,
    SymbolicNames symbolicNames,
    DirectoryService directoryService,
    ApplicationFactory applicationFactory,
    MilliTimeProvider timeProvider ) {
    
    this.data = data;
    this.systemConfig = systemConfig;
    this.symbolicNames = symbolicNames;
    this.directoryService = directoryService;
    this.applicationFactory = applicationFactory;
    this.timeProvider = timeProvider;
    
    String timedActionEventsProperty = System.getProperty( "TimedActionEvents" );
    if( timedActionEventsProperty != null ) {
      timedActionEvents = Value.toBoolean( timedActionEventsProperty );
    }
    
    // The thread is created here but does not run until start is called.
    thread = new TimedActionThread( this, systemConfig );
  }
  
  public void setTimedActions( TimedActionPlugins plugins ) {
    data.setPlugins( plugins );
  }
  
  public TimedActionPlugins getTimedActions() {
    return data.getPlugins();
  }
  
  /**
   * Called by the application. Queues the event based actions registered
   * for the given event with the given source and wakes up the time server.
   */
  public void performEvent( Document source, ApplicationEvent event ) {
    // checkForWork runs on the caller's thread before the event actions are queued; if another
    // check holds the semaphore for more than 100 ms it just returns.
    if( timedActionEvents ) {
      checkForWork( );
      // Locks data so that the lookup and the additions happen as one step with respect to any
      // other code that synchronizes on the same object.
      synchronized( data ) {
        for( PlannedAction action : data.getActionsForEvent( event ) ) {
          data.addTransientAction( action, source );
        }
      }
      // Wakes the time server thread so that the new transient actions are picked up without
      // waiting for its next regular pass.
      thread.wakeup();
    }
  }


  
  /**
   * Runs one named event action at once on the caller's thread, bypassing the TaskManager queue
   * and its duplicate checks.
   */
  public void performEventAction( String actionName ) {
    
    PlannedAction action = data.getEventAction( actionName );
    
    // The action must be an EventActionDocument; its document becomes the source that performIfDue
    // receives.
    Document source = ((EventActionDocument) action).getDocument();
    try {
      MemoryLog log = new MemoryLog( Server.getServer() );
      // The header is the first entry, so a size above one means the action itself logged
      // something.
      log.log( LogLevel.INFO, new LocalizedString( null, "Messages during execution of action '"+action+"'" ) );
      performIfDue( action, source, log );
      // Only logs that hold more than the header are forwarded to the server log.
      if( log.size() > 1 ) {
        Server.getServer().log( log.toString( Server.getServer() ) );
      }
    }
    catch( Exception ex ) {
      logger.fatal( "TimeServer: Error while performing action: " + getDescription( action ), ex );
    }
  }
  
  

  
  
  
  /**
   * Runs one action for one source document in its own daemon thread; performAction starts it and
   * then joins it.
   */
  class TimeServerWorker extends Thread {
    
    private Application application;
    private PlannedAction action;
    private Document source;
    private CollectedMails mails;
    private boolean internalMail;
    private boolean externalMail;
    
    public TimeServerWorker(
      Application application, 
      PlannedAction action, 
      Document source, 
      CollectedMails mails,
      boolean internalMail,
      boolean externalMail ) {
      
      this.application = application;
      this.action = action;
      this.source = source;
      this.mails = mails;
      this.internalMail = internalMail;
      this.externalMail = externalMail;
      
      setDaemon( true );
      setName( "bsm.TimeServerWorker" );
    }
    
    @Override
    public void run() {
      
      // Recipients are chosen for this application, action and source, filtered by the internal
      // and external mail flags.
      MailRecipient[] recipients = data.getRecipients( 
        application, 
        action, 
        source,
        internalMail,
        externalMail );
      
      // Remove duplicate recipients
      recipients = Arrays.stream( recipients ).distinct().toArray( MailRecipient[]::new );
      
      // Every path overwrites this value, and the finally block records it on the action.
      TimedActionState state = TimedActionState.Running;
      try {
        application.startTransaction( "timed action "+action.getName() );
        // With no plugin handling the action, nothing runs and the state becomes Failure.
        if( data.getPlugins().doesHandle( action ) ) {

          // With splitByUser, the plugin is called once per recipient, e.g. three recipients give
          // three calls; otherwise it is called once with the whole array.
          boolean splitByUser = getSplitByUser( action );
          if( splitByUser ) {
            for( MailRecipient recipient : recipients ) {
              data.getPlugins().performAction( application, action, source, recipient, mails );
            }
          }
          else {
            data.getPlugins().performAction( application, action, source, recipients, mails );
          }
          state = TimedActionState.Success; 
        }
        else {
          state = TimedActionState.Failure;
        }
      }
      catch( Exception ex ) {
        // The exception goes to both the logger and the application log and is not rethrown, so
        // the join in performAction returns normally.
        state = TimedActionState.Exception;
        logger.error( "Timed action encountered an error during execution", ex );
        application.log( ex );
      }
      finally {

        // Records the final state and ends the transaction whatever happened in the try block.
        action.addState( state );
        
        application.endTransaction();
      }
      
    }
    
  }
  
  
  
  /**
   * The TaskManager unit of work for one action and source; the action's user and worker are
   * passed to the superclass.
   */
  public class TimedActionTask extends Task {
    
    private PlannedAction action;
    private Document source;
    private Log log;

    public TimedActionTask( PlannedAction action, Document source, Log log ) {
      super( action.getUser(), action.getWorker() );
      this.action = action;
      this.source = source;
      this.log = log;
    }
    
    @Override
    public Response perform( Application application ) {
      // performIfDue asks isDue again when the task runs, so queuing the task does not by itself
      // decide whether the action executes.
      performIfDue( action, source, log );
      return new Response();
    }

    public PlannedAction getAction() {
      return action;
    }
    
  }
  
  
  
  /**
   * Runs the action in a worker thread and waits for it. Reports a long
   * running action to the system health if it is enabled for the action.
   */
  private void performAction( 
    Application application, 
    PlannedAction action, 
    Document source, 
    CollectedMails mails,
    boolean internalMail,
    boolean externalMail ) {
    
    // A new Timer for each call; cancelling it in finally ends its thread whether or not the
    // long-running alarm fired.
    Timer timer = new Timer();
    try {
      TimeServerWorker worker = new TimeServerWorker( application, action, source, mails, internalMail, externalMail );
      
      // The alarm is set only when long-running reporting is enabled for this action.
      if( SystemHealthTimedActionState.LONG_RUNNING.isEnabled( action ) ) {

        TimerTask task = new TimerTask() { 
          
          @Override
          public void run() { SystemHealthTimedActionState.LONG_RUNNING.log( application, action ); }
          
        };
        // getLongRunning is in minutes, e.g. 5 gives 5 * 1000 * 60 = 300000 ms.
        timer.schedule( task, action.getLongRunning() * 1000 * 60);
      }

      // The caller blocks until the worker ends, so users and sources run one after another, while
      // the separate thread lets the timer fire during a long run.
      worker.start();
      worker.join();
    }
    catch( InterruptedException ex ) {
      // If the wait is interrupted, a failure is reported to system health and the method returns;
      // no state is recorded on the action here.
      SystemHealthTimedActionState.FAILURE.log(application, action );
      return;
    }
    finally {
      timer.cancel();
    }
  }
  
  
  
  /**
   * Returns false when no plugin is registered for the action.
   */
  private boolean getSplitByUser( PlannedAction action ) {
    TimedActionPlugin plugin = data.getPlugins().getPlugin( action );
    if( plugin != null ) {
      return plugin.getSplitByUser();
    }
    else {
      return false;
    }
  }


  /**
   * Static, so one permit is shared by every manager instance, and at most one check for work runs
   * at a time.
   */
  public static Semaphore checking = new Semaphore( 1, false );
  
  @SuppressWarnings("unchecked")
  public void checkForWork() {
    try {
      // Waits at most 100 ms; if the permit is not obtained, the call does nothing because another
      // check is running.
      if( checking.tryAcquire( 1, 100, TimeUnit.MILLISECONDS ) ) {
        try {
          logger.debug( "TimeServer: Now performing timed actions" );
          
          try {
            // Reloads the actions on every pass, so changes to them are seen on the next check.
            data.loadActions();
            
            // Each entry pairs an action with its source document, as returned by
            // getNonEventActions.
            Map<PlannedAction, Document> eventActions = data.getNonEventActions();
            for( Map.Entry<PlannedAction, Document> entry : eventActions.entrySet() ) {
  
              PlannedAction action = entry.getKey();
              Document source = entry.getValue();
              // Errors are caught per action, so one failing action does not stop the others in
              // this pass.
              try {
                byte due = data.isDue( action );
                // addTask runs before discardTask: for an overdue action, addTask only checks for
                // an existing task and queues nothing, and discardTask then removes any queued
                // ones.
                addTask( action, due, source );
                discardTask( action, due );
              }
              catch( Exception ex ) {
                logger.fatal( "TimeServer: Error while performing action: " + getDescription( action ), ex );
              }
            }
          }
          catch( Exception ex ) {
            logger.fatal( "TimeServer: Error while checking for work (will continue)", ex );
          }
          
          // Runs after every pass, even when loading or checking failed.
          TaskManager.getInstance().cleanupCache();
          logger.debug( "TimeServer: Finished performing timed actions" );
        }
        finally {
          // Released in finally so a failure cannot leave the semaphore held and block all later
          // checks.
          checking.release( 1 );
        }
      }
    }
    catch( InterruptedException ex ) {
      // Should not happen, just continue
    }
  }
  

  /**
   * Takes into account the result of <code>isDue</code>. Adds an instance of 
   * type {@link TimedActionTask} to the {@link TaskManager} if the action
   * is due and no task for it is already running or queued.
   */
  @SuppressWarnings("unchecked")
  private void addTask( PlannedAction action, byte due, Document source ) {

    // Codes 1 and 3 count as due and 2 as overdue; any other value matches neither and this method
    // does nothing.
    boolean isDue = ( due == 1 || due == 3 );
    boolean isOverdue = ( due == 2 );
    
    // A running or queued task for an equal action stops a second one; because getAction has the
    // static type PlannedAction, the equals(PlannedAction) overload is the one called.
    if( isDue || isOverdue ) {
      
      List<Task> runningTasks = TaskManager.getInstance().getTasks( State.Running );
      for( Task task : runningTasks ) {
        if( task instanceof TimedActionTask ) {
          if( ((TimedActionTask) task).getAction().equals( action )) {
            return;
          }
        }
      }
      List<Task> queuedTasks = TaskManager.getInstance().getTasks( State.New );
      for( Task task : queuedTasks ) {
        if( task instanceof TimedActionTask ) {
          if( ((TimedActionTask) task).getAction().equals( action )) {
            return;
          }
        }
      }
    }
    
    // Only due actions are queued; overdue ones reach this point only to run the duplicate check.
    if( isDue ) {
      // The header entry is logged first, so size above one means more was logged.
      MemoryLog log = new MemoryLog( Server.getServer() );
      log.log( LogLevel.INFO, new LocalizedString( null, "Messages during execution of action '"+action+"'" ) );
      TaskManager.getInstance().add( new TimedActionTask( action, source, log ) );
      if( log.size() > 1 ) {
        Server.getServer().log( log.toString( Server.getServer() ) );
      }
    }
  }
  

  
  /**
   * Removes queued tasks of an overdue action and discards the action.
   */
  @SuppressWarnings("unchecked")
  private void discardTask( PlannedAction action, byte due ) {
  
    // Only overdue actions (code 2) are removed here.
    boolean isOverdue = ( due == 2 );
    if( isOverdue ) {
    
      List<Task> queuedTasks = TaskManager.getInstance().getTasks( State.New );
      for( Task task : queuedTasks ) {
        if( task instanceof TimedActionTask ) {
          if( ((TimedActionTask) task).getAction().equals( action )) {
            // Only queued (New) tasks are removed; a task already running is left alone.
            TaskManager.getInstance().remove( task );
          }
        }
      }

      // Discarding uses the manager's time provider, the same one used to advance schedules.
      action.discard( timeProvider );
    }
  }
  
  
  /**
   * Performs the action for all its users if it is due and sets up the
   * next occurrence of timed actions.
   */
  private void performIfDue( PlannedAction action, Document source, Log log ) {
    
    // Stays null unless due is 1, 2 or 3; later code uses it only in the branch for codes 1 and 3.
    Application application = null;
    // Due is computed again at run time, because time may have passed since the task was queued.
    byte due = data.isDue( action );
    
    // The transient entry is removed before due is checked, so a transient action that is not due
    // is dropped as well.
    data.removeTransientAction( action );
    
    if( due == 1 
        || due == 2
        || due == 3 ) {
      User user = action.getUser();
      // An action without a user is logged as fatal but still runs, in an application created for
      // the id "0".
      if( user == null ) {
        BsmLogger.logger.fatal( new RuntimeException( "There should be no action without a user. Please check application code." ) );
        application = applicationFactory.create( "0" );
      }
      else {
        application = applicationFactory.create( user );
      }
    }
    
    try {

      // Read on every call, with a default of true: the schedule moves before execution; when
      // false it moves after.
      boolean moveActionBeforeExecution = Value.toBoolean( System.getProperty( "bsm.timedaction.moveActionBeforeExecution", "true" ) );
      if( moveActionBeforeExecution ) {
        
        if( action instanceof TimedAction ) {
          // Code 1 sets both last and next, 2 sets only next, and 3 sets only last; with code 3 a
          // failed update does not skip execution.
          boolean isForceDue = ( due == 3 );
          boolean setLast = ( due == 1 || due == 3 );
          boolean setNext = ( due == 1 || due == 2 );
          boolean nextOccurrenceWasUpdated = ((TimedAction) action).setupNextOccurrence( setLast, setNext, timeProvider );
          // If the schedule could not be advanced and the action was not forced, it returns before
          // running, which keeps the action from running again on the same occurrence.
          if( ! nextOccurrenceWasUpdated && ! isForceDue ) {
            logger.fatal( "Cannot set next occurrence for timed action " + getDescription( action ) );
            logger.fatal( "Will skip execution." );
            return;
          }
        }
      }

      // Code 2 runs nothing; it only advances the schedule.
      if( due == 1 || due == 3 ) {

        logger.info( "TimeServer: Performing action: " + getDescription( action ) );
        
        MailRecipient sender = null;
        // The sender comes from the linked mailing list only when the application has a
        // MailingList template, the action is a TimedActionDocument and MailingListUsage equals
        // "MailingList"; otherwise MailUtils supplies it.
        if( application.hasTemplate( "MailingList" ) && action instanceof TimedActionDocument ) {
          TimedActionDocument timedAction = (TimedActionDocument) action;
          Document timedActionDocument = timedAction.getDocument();
          boolean useSenderOfMailingList = "MailingList".equals( timedActionDocument.stringValue("MailingListUsage") );
          if( useSenderOfMailingList ) {
            Document mailingList = timedActionDocument.followLinkSilent("MailingList");
            if( mailingList != null ) {
              sender = Mailing.getSender( application, mailingList );
            }
          }
        }
        if( sender == null ) {
          sender = MailUtils.getRecipient( application );
        }
        
        // One collector serves all users and sources of this run, so all their mails go out
        // together after the loop.
        CollectedMailsImpl mails = new CollectedMailsImpl( application, sender );
        
        Set<User> users = new HashSet<>();
        // A null execution type counts as User and gives a one-user set; Recipients uses the
        // action's recipient users; any other type leaves the set empty, so no user runs but
        // before, after and send still happen.
        if( action.getExecutionType() == null || action.getExecutionType() == TimedActionExecutionType.User ) {
          users.add( action.getUser() );
        }
        else if( action.getExecutionType() == TimedActionExecutionType.Recipients ) {
          users = action.getRecipientUsers();
        }
        
        boolean externalMail = ( action instanceof BackgroundAction) ? 
          systemConfig.getBackgroundActionAsEmail() : 
          systemConfig.getTimedActionAsEmail();
        boolean internalMail = ( action instanceof BackgroundAction ) ?
          systemConfig.getBackgroundActionAsInternalMail() :
          systemConfig.getTimedActionAsInternalMail();

        NotificationType notification = action.getRecipientNotificationType();

        // A notification type set on the action overrides both configuration flags.
        if( notification != null ) {
          externalMail = NotificationType.isExternal( notification );
          internalMail = NotificationType.isInternal( notification );
        }
        
        // Started with the user count; each user counts one step after its work, and stop follows
        // the loop.
        ThreadInfo.start( users.size() );
        
        action.before( users );
        
        TimedActionPlugin plugin = data.getPlugins().getPlugin( action );
        
        if( plugin != null ) {
          // Without a plugin, the prepared flag is left as it was.
          action.setPrepared( plugin.prepareAction( action, users, application ) );
        }

        // Progress is logged in a develop license outside a MiniApplication, or when the system
        // property bsm.timedaction.logProgress is true.
        boolean logProgress = 
            ( ! ( application instanceof MiniApplication ) && LicenseManager.isDevelop() ) ||
            Value.toBoolean( System.getProperty( "bsm.timedaction.logProgress", "0" ) );

        ProgressLogger progressLogger = null;

        if( logProgress ) {
          Profiler.reset();
          progressLogger = new ProgressLogger( users.size() );
        }
        
        int userCounter = 0;

        for( User user : users ) {

          // A null user in the set runs under the base application; any other user gets a fresh
          // application created for that user.
          Application userApplication = application;

          if( user != null) {
            userApplication = applicationFactory.create( user );
          }

          action.start();
          
          CodeBlock PROFILER = null;
          
          if( logProgress ) {
            PROFILER = Profiler.start( "timed-action" );
          }

          // The counter is reported before it is increased, so with three users the first reports
          // step 0 of 3.
          action.logProgress( userCounter, users.size() );
          userCounter ++;

          // With a given source there is one run; otherwise the plugin's sources decide: null
          // gives one run with a null source, and an empty collection gives none.
          if( source != null ) {
            performAction(
              userApplication, 
              action, 
              source, 
              mails, 
              internalMail,
              externalMail );
            
          }
          else {
            
            Collection<Document> sources = null;

            if( plugin != null ) {
              sources = plugin.getSources( userApplication, action );
            }
            
            if( sources == null ) {
              performAction( 
                userApplication, 
                action, 
                null, 
                mails, 
                internalMail, 
                externalMail );
            }
            else {
              for( Document sourceDocument : sources ) {
              
                performAction( 
                  userApplication, 
                  action, 
                  sourceDocument, 
                  mails, 
                  internalMail,
                  externalMail );
              }
            }
          }

          if( PROFILER != null ) {
            PROFILER.stop();
          }
          // start and end bracket the work of each user.
          action.end();

          ThreadInfo.count();

          if( logProgress ) {
            application.log( "Recipient progress: " + progressLogger.step() );
            application.log( Profiler.report() );
          }
        }


        // Called once after all users, matching the single before call.
        action.after( users );       

        ThreadInfo.stop();

        // Mails are sent once per run, into the log passed to performIfDue.
        mails.send( 
          systemConfig,
          directoryService, 
          symbolicNames, 
          log );
          
        logger.info( "TimeServer: Finished performing action: " + getDescription( action ) );
        
        if( logProgress ) {
          application.log( "" );
          try {
            // The cache flag is read by reflection; any failure, such as a missing class or field,
            // is logged to the application and not thrown.
            Class mainCacheClass = Class.forName( "de.projectile.cache.main.MainCache" );
            Field field = mainCacheClass.getField( "ACTIVE" );
            boolean active = field.getBoolean( null );
            application.log( "MainCache.ACTIVE: " + active );
          }
          catch( Exception ex ) {
            application.log( ex );
          }
          application.log( "\n" + Profiler.report() );
        }

      }
 
      // In this mode the schedule moves after execution and the result is ignored, so a failed
      // update skips nothing.
      if( ! moveActionBeforeExecution && action instanceof TimedAction ) {
        boolean setLast = ( due == 1 || due == 3 );
        boolean setNext = ( due == 1 || due == 2 );
        ((TimedAction) action).setupNextOccurrence( setLast, setNext, timeProvider );
      }

    }
    catch( Throwable ex ) {
      // Any Throwable is logged and not rethrown, so the calling task or performEventAction goes
      // on normally.
      logger.fatal( "TimeServer: Error while performing action: " + action.getName(), ex );
    }
  }


  /**
   * Queues the action with no source and wakes the thread so that it is handled on the next pass.
   */
  public void addTransientAction( PlannedAction timedAction ) {
    data.addTransientAction( timedAction, null );
    thread.wakeup();
  }
  
  
  @Override
  public void reload() {
  }

  

  public void start() {
    thread.start();
  }
  
  public void shutDown() {
    thread.shutDown();
  }
  
  /**
   * Falls back to the name when J.isNull(desc) is true, and returns an empty string for a null
   * action.
   */
  String getDescription( PlannedAction action ) {
    String desc = "";
    if( action != null ) {
      desc = action.getDescription();
      if( J.isNull( desc ) ) {
        desc = action.getName();
      }
    }
    return desc;
  }


  /**
   * Sets the thread's stopped flag, then wakes the thread so that it can see the flag without
   * waiting.
   */
  public void stop() {
    thread.stopped = true;
    thread.wakeup();
  }



  

}
