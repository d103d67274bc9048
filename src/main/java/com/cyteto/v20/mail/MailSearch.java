/*
 * find builds a query limited to the current user's mails. It adds a condition only for each field
 * that was filled in, closes the dialog, and shows the mails found. If all fields are blank, it
 * lists every mail of the user.
 */
package com.cyteto.v20.mail;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;

import java.awt.event.ActionEvent;
import java.util.regex.Pattern;

/**
 * Dialog that finds the user's mails by subject, sender and text; the text given is searched
 * case-insensitively within those fields. The mails found are shown as a list.
 */
public class MailSearch extends View {

  public MailSearch( Application application ) {
    super( application );
    setCaption( application.getCaption( "Mail", "Find Mail" ) );
    Document document = getDocument();
    document.addValue( "Subject", new Value( "" ), false );
    document.addValue( "Sender", new Value( "" ), false );
    document.addValue( "Text", new Value( "" ), false );
    // Changing the text field starts the search at once.
    document.setProperty( "Text", "OnChange", new Value( "actionEvent:Find" ) );
  }


  public void find( ActionEvent event, View view ) throws Exception {
    Document document = getDocument();
    Query query = new Query();
    query.setType( "Mail" );
    query.setAccessControl( false );
    query.add( Query.exp( "CurrentOwner", "=", new Value( application.getUser().getName() ) ) );
    addCondition( query, "Subject", document.stringValue( "Subject" ) );
    addCondition( query, "SenderName", document.stringValue( "Sender" ) );
    // The Text field is searched only in Text0.
    addCondition( query, "Text0", document.stringValue( "Text" ) );
    // The dialog is closed before the result list is shown.
    application.close( this );
    application.show( application.perform( query, "Mail" ) );
  }


  private static void addCondition( Query query, String field, String text ) {
    if ( text != null && !text.trim().isEmpty() ) {
      // Pattern.quote makes the typed text match literally, so "a.b" finds only "a.b" and not
      // "axb"; the text is trimmed first.
      query.add( Query.exp( field, "~*", new Value( Pattern.quote( text.trim() ) ) ) );
    }
  }

}
