package com.cyteto.v20.timedaction;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.common.constants.NotificationType;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.profiler.MilliTimeProvider;

import java.util.Set;

/**
 * An action planned for execution by the time server. Contains the name,
 * the owning user and the worker in the distributed system.
 */
public interface PlannedAction {

  public String getName();

  /**
   * This overloads Object.equals rather than overriding it. The manager compares queued and
   * running tasks through this method to avoid queuing an action twice.
   */
  public boolean equals( PlannedAction timedActionInfo );
  
  public User getUser();

  public Set<User> getRecipientUsers();

  public TimedActionExecutionType getExecutionType();

  public String getPluginName();

  public MailRecipient[] getRecipients( 
    Application application, 
    boolean internalMail, 
    boolean externalMail );

  public String getMailSubject();
  
  public String getMailMessage();
  
  public DocumentLink getAdditionalInformation();

  public String getDocumentType();

  public DocumentLink getConfiguration();
  
  public String getAdditionalChartResultDirectory();

  public String getAdditionalChartResultFileName();

  public String getText();

  public String getProfiquery();

  public boolean getIgnoreEmptyResult();


  public String getDescription();

  /**
   * Passed with the user to the task when the action is queued.
   */
  public String getWorker();
  

  public void log( 
    TimedActionState timedActionState, 
    String worker, 
    Exception ex );

  public void logDelay( long delay );
  
  public void logDuration( long duration );

  /**
   * The worker calls this once per run with the final state, also when the run threw.
   */
  public void addState( TimedActionState timedActionState );
  
  /**
   * Checks the notification document and sends a mail if neccessary.
   */
  public void before( Set<User> users );

  /**
   * The step is zero-based. For three users the calls are 0, 1 and 2, each with total 3.
   */
  public void logProgress( int step, int total );
  
  /**
   * Checks the notification document and sends a mail if neccessary.
   */
  public void after( Set<User> users );
  
  
  public boolean getPrepared();
  
  /**
   * Holds the result of the plugin's prepareAction, set before any user is processed.
   */
  public void setPrepared( boolean prepared );
  
  /**
   * Called before each user's runs, paired with end after them.
   */
  public void start();
  
  public void end();
  
  
  /**
   * Called for an overdue action after its queued tasks were removed. A running task is left
   * alone.
   */
  public void discard( MilliTimeProvider timeProvider );
  
  public NotificationType getRecipientNotificationType();
    
  /**
   * Determines whether the recipient should be notified when
   * the timed action was executed successfully.
   */
  public boolean getNotificationOnSuccess();

  /**
   * Determines whether the recipient should be notified when
   * the timed action failed.
   */
  public boolean getNotificationOnFailure();

  /**
   * Determines whether the recipient should be notified when
   * the timed action timed out.
   */
  public boolean getNotificationOnTimeout();

  /**
   * Determines whether the recipient should be notified when the
   * timed action is currently running on the server for a number
   * of minutes.
   */
  public boolean getNotificationOnLong();
  
  /**
   * In minutes. The manager turns 5 into 5 * 1000 * 60 = 300000 ms. It is unboxed, so it must not
   * be null when long-running reporting is enabled.
   */
  public Integer getLongRunning();
  
  public void relink( Application application );
}
