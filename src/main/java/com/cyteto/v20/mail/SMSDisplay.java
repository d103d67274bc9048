package com.cyteto.v20.mail;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.bsm.webgui.runtime.GuiRuntimeException;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.cgi.html.Pane;
import com.cyteto.v20.gui.cgi.html.PaneImpl;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.mail.impl.Inbox;
import com.cyteto.v20.mail.mail2.MailReference;
import com.cyteto.v20.mail.mail2.persistency.PersistentMail;
import com.cyteto.v20.util.HtmlUtils;

import java.io.PrintWriter;

import org.apache.velocity.VelocityContext;

/**
 * The box of the mailer menu that shows the number of unread mails in the inbox and, if wanted,
 * the subjects of the newest of them.
 */
public class SMSDisplay {

  /** Number of subjects shown at most */
  private static final int MAX_SUBJECTS = 5;

  private ServletApplication application;

  private boolean showSubjects;

  private Inbox inbox;

  private Pane pane = new DisplayPane();


  /**
   * @param application
   * @param showSubjects true to list the subjects of the newest unread mails
   * @param inbox
   */
  public SMSDisplay( ServletApplication application, boolean showSubjects, Inbox inbox ) {
    this.application = application;
    this.showSubjects = showSubjects;
    this.inbox = inbox;
  }


  public Pane getPane() {
    return pane;
  }


  private class DisplayPane extends PaneImpl {

    @Override
    public void show( GuiRuntime guiRuntime, VelocityContext parentContext, String extra, boolean supportGui4 )
        throws GuiRuntimeException {

      PrintWriter out = guiRuntime.getOut();
      int unread = inbox.getUnreadCount( application );
      out.print( "<div class=\"bsm-sms-display\">" );
      out.print( HtmlUtils.escapeXssWhitelisted(
          Loc.local( "Mail", "$0 new messages", unread ).toString( application ) ) );
      if ( showSubjects && unread > 0 ) {
        out.print( "<ul>" );
        int count = 0;
        for ( MailReference reference : inbox.getUnreadMails( application, MailFolder.MailSorting.NEWEST_FIRST ) ) {
          if ( count++ >= MAX_SUBJECTS ) {
            break;
          }
          PersistentMail mail = PersistentMail.load( application, reference );
          if ( mail != null ) {
            String subject = mail.getSubject() == null ? "" : mail.getSubject();
            out.print( "<li>" + HtmlUtils.escapeXssWhitelisted( subject ) + "</li>" );
          }
        }
        out.print( "</ul>" );
      }
      out.print( "</div>" );
      super.show( guiRuntime, parentContext, extra, supportGui4 );

    }

  }

}
