package com.cyteto.v20.mail;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.DefaultViewCreator;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.gui5.views.MailerView;
import com.cyteto.v20.mail.mail2.persistency.PersistentMail;

/**
 * Default view of "Mail" documents: the mailer showing that mail.
 */
public class MailViewCreator implements DefaultViewCreator {

  @Override
  public View createView( Application application, Document document ) {
    return new MailerView( document );
  }


  /**
   * The mailer with a new draft.
   */
  public static View createMailView( Application application ) {
    return new MailerView( new Document( application ) );
  }


  /**
   * The mailer showing the given mail.
   */
  public static View createMailView( Application application, PersistentMail mail ) {
    return new MailerView( mail.getDocument() );
  }

}
