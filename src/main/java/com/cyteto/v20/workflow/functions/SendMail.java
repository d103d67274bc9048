/*
 * Builds and sends one mail to a mixed collection of workflow users and groups. Each user, and
 * each member of each group, is remapped by the DirectoryService to a directory Document. The
 * notification type decides whether each gets an internal recipient, an external recipient or
 * both, all in one shared envelope whose sender is the application's current user. Attachments
 * become mail parts before the body, and the mail goes through the application's BsmMailer. Errors
 * collected in a MemoryLog are written to the "bsm.workflow" logger rather than thrown.
 */
package com.cyteto.v20.workflow.functions;

import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.common.constants.NotificationType;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.mail.BsmMailer;
import com.cyteto.v20.mail.mail2.Mail;
import com.cyteto.v20.mail.mail2.MailEnvelope;
import com.cyteto.v20.mail.mail2.MailPart;
import com.cyteto.v20.mail.mail2.base.SimpleMail;
import com.cyteto.v20.mail.mail2.base.SimpleMailEnvelope;
import com.cyteto.v20.mail.mail2.recipient.EntityBasedExternalRecipient;
import com.cyteto.v20.mail.mail2.recipient.EntityBasedInternalRecipient;
import com.cyteto.v20.mail.mail2.recipient.InternalMailRecipient;
import com.cyteto.v20.workflow.WorkflowUserGroup;
import com.cyteto.v20.workflow.user.BsmWorkflowUser;

import java.util.Collection;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class SendMail {


  /**
   * Shared workflow logger; here it receives only the send errors.
   */
  private static Logger logger = Logger.getLogger( "bsm.workflow" );


  public static void sendMail( Application application,
                               Collection userOrGroups,
                               Collection attachments,
                               String subject,
                               String content,
                               NotificationType notificationType ) {

    BsmMailer bsmMailer =
      application.getComponentOfType( BsmMailer.class );

    DirectoryService directoryService = application.getComponentOfType( DirectoryService.class );

    String clientId = application.getClientId();

    // One envelope collects every recipient, so a single mail is sent however many users or groups
    // are given.
    MailEnvelope envelope = new SimpleMailEnvelope(
      new InternalMailRecipient( application.getUser() ) );


    Iterator i = userOrGroups.iterator();
    while( i.hasNext() ) {

      Object object = i.next();

      // Entries that are neither a BsmWorkflowUser nor a WorkflowUserGroup match neither branch
      // and are skipped.
      if( object instanceof BsmWorkflowUser ) {
        BsmWorkflowUser wurUser = (BsmWorkflowUser) object;
        // The real user is cast to the access-layer User because remapUser takes that type.
        User bsmUser = (User) wurUser.getRealUser();

        Document externalUser =
          directoryService.remapUser(bsmUser);

        // The two checks are independent: with ALL both hold, so the same person gets both an
        // internal and an external recipient.
        if (isInternal(notificationType)) {
          envelope.addRecipient(
            new EntityBasedInternalRecipient(
              clientId,
              directoryService,
              application.getAccessManager(),
              new DocumentLink( externalUser ) ) );
        }
        if (isExternal(notificationType)) {
          envelope.addRecipient(
            new EntityBasedExternalRecipient(
              directoryService,
              clientId,
              new DocumentLink( externalUser ) ) );
        }

      } else {
        if( object instanceof WorkflowUserGroup ) {

          WorkflowUserGroup workflowUserGroup = (WorkflowUserGroup) object;
          // Each member is cast to BsmWorkflowUser below, so a group must contain only that type
          // or the cast throws ClassCastException.
          Collection users = workflowUserGroup.getUsers();

          Iterator j = users.iterator();

          while( j.hasNext() ) {
            BsmWorkflowUser wurUser = (BsmWorkflowUser) j.next();
            User bsmUser = (User) wurUser.getRealUser();

            Document externalUser =
              directoryService.remapUser(bsmUser);

            if (isInternal(notificationType)) {
              envelope.addRecipient(
                new EntityBasedInternalRecipient(
                  clientId,
                  directoryService,
                  application.getAccessManager(),
                  new DocumentLink(externalUser)));
            }
            if (isExternal(notificationType)) {
              envelope.addRecipient(
                new EntityBasedExternalRecipient(
                  directoryService,
                  clientId,
                  new DocumentLink(externalUser))
              );
            }
          }
        }
      }
    }

    Mail mail = new SimpleMail( application,
                                envelope,
                                subject,
                                (byte) 1 );

    // A null attachments collection means no attachments; each element must be a Value.
    if( attachments != null ) {
      Iterator j = attachments.iterator();

      while( j.hasNext() ) {
        Value value = (Value) j.next();
        mail.addPart(new MailPart( value ) );
      }
    }

    // The text content is added after all attachments, so it is always the last part.
    mail.addPart( new MailPart( content ) );

    MemoryLog log = new MemoryLog( application );
    // Problems are reported into the log passed here, which is why the log is checked afterwards.
    bsmMailer.send( mail, log );


    if( log.hasErrors() ) {
      logger.error( log.toString( application ) );
    }
  }


  /**
   * True for INTERNAL_MAIL and ALL; any other value, including null, gives false.
   */
  public static boolean isInternal(NotificationType notificationType) {

    return (notificationType == NotificationType.INTERNAL_MAIL) ||
        (notificationType == NotificationType.ALL);
  }


  /**
   * True for EXTERNAL_MAIL and ALL; for example, INTERNAL_MAIL gives false here but true in
   * isInternal.
   */
  public static boolean isExternal(NotificationType notificationType) {

    return (notificationType == NotificationType.EXTERNAL_MAIL) ||
        (notificationType == NotificationType.ALL);
  }
}
