package com.cyteto.v20.mail;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.gui5.views.MailerView;
import com.cyteto.v20.mail.mail2.persistency.PersistentMail;

import java.awt.event.ActionEvent;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Dialog that moves a mail into another folder of its owner: INBOX or one of the user's own
 * folders, or a new folder whose name is typed in. Choosing the folder moves the mail.
 */
public class MailMove extends View {

  private PersistentMail mail;

  private MailerView mailerView;


  public MailMove( Application application, PersistentMail mail, MailerView mailerView ) {
    super( application );
    this.mail = mail;
    this.mailerView = mailerView;
    setCaption( application.getCaption( "Mail", "Move mail to folder" ) );

    Document document = getDocument();
    document.addValue( "Folder", new Value( "" ), false );
    ValueList folders = new ValueList();
    for ( String folder : getFolders( application ) ) {
      folders.add( new Value( folder ) );
    }
    document.setProperty( "Folder", "Options", new Value( folders ) );
    document.setProperty( "Folder", "OnChange", new Value( "actionEvent:Move" ) );
  }


  /**
   * INBOX and the folders of the user's stored mails, except the system folders.
   */
  private static SortedSet<String> getFolders( Application application ) {
    final SortedSet<String> names = new TreeSet<>();
    Query query = new Query();
    query.setType( "Mail" );
    query.setAccessControl( false );
    query.add( Query.exp( "CurrentOwner", "=", new Value( application.getUser().getName() ) ) );
    application.getDatastore( "Mail" ).query( query, ( document, useAccessControl ) -> {
      names.add( document.stringValue( "Folder" ) );
      return true;
    } );
    names.remove( "DRAFTS" );
    names.remove( "SCHEDULED" );
    names.remove( "SENT" );
    names.remove( "FAILED" );
    names.add( "INBOX" );
    return names;
  }


  /**
   * Moves the mail into the folder chosen and shows the folder it came from again.
   */
  public void move( ActionEvent event, View view ) throws Exception {
    String folder = getDocument().stringValue( "Folder" );
    if ( folder == null || folder.trim().isEmpty() ) {
      return;
    }
    mail.setFolder( folder.trim() );
    mail.save();
    application.getComponentOfType( BsmMailer.class ).wasSaved( application, mail );
    application.close( this );
    mailerView.showCurrentList( true );
  }

}
