/*
 * Validates a client document through its template's validity check. It runs the generic document
 * validator, checks that the ClientId can be normalized and, when a licence limit is set, checks
 * that letting this client log in does not push the number of login-enabled clients over that
 * limit. Problems are gathered in one DocumentValidity that is created on first need. If any
 * problem was recorded, that validity is set on the document and the check returns false.
 */
package com.cyteto.v20.multiclient.actions;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentValidator;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.multiclient.ClientManager;
import com.cyteto.v20.multiclient.ClientManagerConfig;
import com.cyteto.v20.multiclient.InvalidMultiClientIdException;
import com.cyteto.v20.multiclient.util.ClientUtils;

import java.awt.event.ActionEvent;

public class ClientTemplateActions extends DefaultTemplateActionListener {

  @Override
  public boolean validityChecking( ActionEvent actionEvent, Document document ) {

    DocumentValidator validator = new DocumentValidator();
    DocumentValidity validity = validator.validate( document );

    String clientId = document.stringValue( "ClientId" );

    try {
      // An id that fails normalization marks the ClientId field invalid, using the message object
      // carried by the exception.
      clientId = ClientUtils.normalizeId( clientId );
    }
    catch( InvalidMultiClientIdException ex ) {
      // The validator may hand back null when it records nothing, so the validity object is
      // created only when the first field error needs it.
      if( validity == null ) {
        validity = new DocumentValidity( document );
      }
      validity.invalidateField( "ClientId", (byte) 2, ex.getMessageObject() );
    }


    Application application = document.getApplication();

    ClientManager clientManager = ClientManager.getInstance();
    ClientManagerConfig clientManagerConfig = clientManager.getConfig();

    String allowLoginField = clientManagerConfig.getAllowLoginField();
    int maxClients = clientManager.getLicenses();
    // A licence count of zero or less turns the limit check off entirely.
    if( maxClients > 0 ) {
      boolean active = document.booleanValue( "AllowLogin" );
      if( active ) {
        Query query = Query.create( false, clientManagerConfig.getClientDocumentType() );
        query.add( Query.exp( allowLoginField, "=", new Value( true ) ) );

        CollectionDocument documents = application.performQuery( query );

        ValueList clients = documents.collectionValue( "Entries" );

        Value currentClient = new Value( new DocumentLink( document ) );

        // This counts the stored clients that allow login and removes this document if it is among
        // them. It then adds the document back only if its current value allows login, so its
        // edited state counts exactly once. Example: with a limit of 5 and five stored active
        // clients including this one, 5 - 1 + 1 = 5 passes, while five others plus this one gives
        // 6 and fails.
        int activeClients = documents.getDocumentCount();

        if( clients.contains( currentClient ) )
          activeClients--;

        if( document.booleanValue( allowLoginField ) )
          activeClients++;

        if( activeClients > maxClients ) {
          if( validity == null )
            validity = new DocumentValidity( document, (byte) 2, null );
          validity.invalidateField(  allowLoginField, (byte) 2, "The number of active clients exceeds the number of licenses" );
          // Besides the field error, the login flag that overflows the limit is switched off on
          // the document itself.
          if( document.booleanValue( allowLoginField ) )
            document.setValue( allowLoginField, false );
        }
      }
    }


    // A problem from the validator, the id check or the licence check all block the action the
    // same way.
    if( validity != null ) {
      document.setValidity( validity );
      return false;
    }

    return true;
  }

}
