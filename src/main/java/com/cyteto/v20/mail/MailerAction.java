/*
 * Defines the "Mailer" action with the icon "mail" and a tooltip. Its command string opens the
 * MailerView reference, and the ToolEntryKey decides who may use it.
 */
package com.cyteto.v20.mail;

import com.cyteto.v20.action.impl.SimpleAction;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.gui.access.ToolEntryKey;
import com.cyteto.v20.gui.gui5.action.ActionString;
import com.cyteto.v20.locale.Loc;

/**
 * The action that opens the mail program; granted by the tool entry "Mail".
 */
public class MailerAction extends SimpleAction implements ApplicationComponent {

  public MailerAction( Application application ) {
    super( "Mailer", "mail", Loc.local( "Tooltip", "Mail program" ), new ToolEntryKey( "Mail" ),
        ActionString.open( com.cyteto.v20.gui.gui5.views.MailerView.REF ).toString() );
  }

}
