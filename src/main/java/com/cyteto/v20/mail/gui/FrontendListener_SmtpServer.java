/*
 * Sends a test mail so that a configured SMTP connection can be checked from the view. The user is
 * asked for a target address. The mail goes from the current user to that address with Test as
 * both subject and text, and the messages gathered in a memory log during sending are shown
 * afterwards.
 */
package com.cyteto.v20.mail.gui;

import com.cyteto.v20.BSM;
import com.cyteto.v20.action.listener.DefaultViewActionListener;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.dialog.Dialogs;
import com.cyteto.v20.gui.dialog.InputListener;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.mail.mail2.recipient.InternalMailRecipient;

import java.awt.event.ActionEvent;

public class FrontendListener_SmtpServer extends DefaultViewActionListener {


  /**
   * 
   * @param actionEvent
   * @param view
   * @throws Exception
   */
  public void sendMailToTestConnection( ActionEvent actionEvent, View view ) throws Exception {

    final Application application = view.getApplication();

    LocalizedString dialogMessage = new LocalizedString( "Document", "Email" );

    Dialogs.input(
        application,
        dialogMessage,
        new InputListener() {
          @Override
          public void afterInput( Value input ) {
            // A missing or empty input only shows a message that the address must not be empty,
            // and nothing is sent.
            if ( input == null || input.isNull() ) {
              application.showMessage( Phrase.mustNotBeEmpty( Loc.name( "Email" ) ) );
            } else {
              
              MailRecipient sender = new InternalMailRecipient( application.getUser() );
              String recipient = input.stringValue();
              String subject = "Test";
              String message = "Test";
              
              MemoryLog log = new MemoryLog( application );
              
              // The memory log is passed into the send call so that its contents can be shown in
              // the current view once the call returns.
              BSM.sendExternalMail(
                  application,
                  sender,
                  null,
                  recipient,
                  null,
                  null,
                  subject,
                  message,
                  null,
                  null,
                  log );
              
              application.getCurrentView().showLog( log );
              
            }
          }
        }
    );

  }
  
}
