package com.cyteto.v20.timedaction;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.mail.mail2.MailRecipient;

import java.util.Collection;
import java.util.Set;

/**
 * Interface for plugins that perform timed actions.
 */
public interface TimedActionPlugin {


  /**
   * Tells whether the plugin handles the action.
   */
  public boolean doesHandle( PlannedAction action );
  
  
  /**
   * When true, the manager calls the single-recipient performAction once per recipient instead of
   * the array form.
   */
  public boolean getSplitByUser();

  public MailRecipient[] getRecipients( 
    Application application, 
    PlannedAction action, 
    Document source, 
    boolean internalMail,
    boolean externalMail );


  /**
   * The result is stored on the action through setPrepared before any user is processed.
   */
  public boolean prepareAction( PlannedAction action, Set<User> users, Application application );
  
  /**
   * Performs the action for the given recipients, collecting the mails
   * to be sent.
   */
  public void performAction( 
    Application application,
    PlannedAction action, 
    Document source, 
    MailRecipient[] recipients, 
    CollectedMails mails );

  
  

  public void performAction( 
    Application application,
    PlannedAction action, 
    Document source, 
    MailRecipient recipient, 
    CollectedMails mails );




  /**
   * Null means one run without a source. An empty collection means no run for that user.
   */
  public Collection<Document> getSources( Application application, PlannedAction action );







  public String getPluginName();






}
