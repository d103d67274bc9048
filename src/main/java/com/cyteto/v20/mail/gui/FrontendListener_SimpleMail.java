/*
 * Handles bulk actions on the simple mailer's mail list: marking the selected mails read or
 * unread, and deleting them after confirmation. Both entry points turn their input into a string
 * parameter map and pass it to execute, which reads the command from the cmd key, collects the ids
 * of the rows selected in the view's Mails collection, and dispatches on the command. After a
 * change the list is refreshed by sending a reloadMails action to the current view's listener, but
 * only when that view is a SimpleMailerView.
 */
package com.cyteto.v20.mail.gui;

import com.cyteto.v20.BSM;
import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.dialog.AnswerListener;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.mail.util.MailUtils;
import com.cyteto.v20.scripting.bsh.ContextParameters;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FrontendListener_SimpleMail implements ExtendedActionListener {

  @Override
  public void actionPerformed( java.awt.event.ActionEvent actionEvent ) throws Exception {
    
    View view = (View)actionEvent.getSource();
    Application application = view.getApplication();

    // The action command becomes the cmd parameter, the same key that execute reads in the
    // multi-action path.
    Map<String,String> params = new HashMap<>();
    params.put( "cmd", actionEvent.getActionCommand() );
    execute( application, view, params );
    
  }
  
  
  public void multiAction(
      List<Value> entries,
      ContextParameters parameters ) throws Exception {
    
    final View view = parameters.getView();
    Application application = view.getApplication();
    
    Map<String,String> params = new HashMap<>();
    // Every context parameter is copied, and each value is cast to String, so a value of another
    // type fails here with a ClassCastException.
    for ( String key : parameters ) {
      params.put( key, (String) parameters.get( key ) );
    }
    
    execute( application, view, params );    
    
  }
  
  
  /**
   * 
   * @param application
   * @param view
   * @param params
   * @throws Exception
   */
  private void execute(
      final Application application,
      final View view,
      Map<String,String> params ) throws Exception {
    
    String cmd = params.get( "cmd" );
    
    // Only commands with the MultiAction_ prefix do anything; a null or other command returns
    // without effect. The prefix is stripped, so MultiAction_Delete dispatches to Delete, and
    // unknown suffixes are ignored.
    if ( cmd != null && cmd.startsWith( "MultiAction_" ) ) {
        
      cmd = J.afterFirst( cmd, "MultiAction_" );

      List<String> mailIds = new ArrayList<>();
      // Each selected row is a document link whose first key is taken as the mail id. The ids are
      // collected before the command name is checked.
      ValueList selected = view.getDocument().collectionValue( "Mails" ).getSelected();
      for ( Value value : selected ) {
        mailIds.add( value.documentLinkValue().getKey( 0 ) );
      }
      
      if ( cmd.equals( "MarkUnread" ) ) {
        mark( mailIds, false, application );
      } else if ( cmd.equals( "MarkRead" ) ) {
        mark( mailIds, true, application );
      } else if ( cmd.equals( "Delete" ) ) {
        delete( mailIds, application );
      }

    }
    
  }
  

  private void mark( List<String> mailIds, boolean read, Application application ) throws Exception {

    MailUtils.markRead( application, mailIds, read );
    updateMessagesView( application );    
    
  }

  
  /**
   * 
   * @param mailIds
   * @param application
   * @throws Exception
   */
  private void delete( List<String> mailIds, final Application application ) throws Exception {

    // An empty selection only shows a prompt to pick a message and deletes nothing.
    if ( mailIds.size() == 0 ) {
      application.showMessage( Phrase.pleaseSelect( Loc.name( "Message" ) ) );
      return;
    }
    
    BSM.Answer[] yes_cancel = new BSM.Answer[] { BSM.Answer.YES, BSM.Answer.CANCEL };
    
    // The question is answered through a callback: mails are deleted and the list reloaded inside
    // it, and only on YES; CANCEL does nothing.
    BSM.answer(
        application,
        Phrase.reallyDelete( Loc.name( mailIds.size(), "Message" ).prepend( mailIds.size() ) ),
        new AnswerListener() {
          @Override
          public void afterAnswer( BSM.Answer answer ) {
            if ( answer == BSM.Answer.YES ) {
              MailUtils.delete( application, mailIds );
              updateMessagesView( application );
            }
          }
        },
        yes_cancel );
    
  }

  
  /**
   * 
   * @param application
   */
  private void updateMessagesView( Application application ) {
    
    View currentView = application.getCurrentView();

    // Any other current view is left as it is. Errors from the reload are shown instead of thrown.
    if ( currentView instanceof SimpleMailerView ) {
      SimpleMailerView view = (SimpleMailerView)currentView;
      try {
        view.getActionListener().actionPerformed( new ActionEvent( view, 0, "reloadMails" ) );
      } catch ( Exception ex ) {
        application.show( ex );
      }
    }
    
  }

}
