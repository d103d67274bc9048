/*
 * Handles a client record's view actions for initializing its data from a template client and for
 * deleting its data. Initialization runs in steps: initializeClient shows each datastore's state
 * and asks for confirmation, initializeClientNow opens a select dialog of template clients, and
 * initialize hands the target and the chosen template to the ClientManager, offering a forced
 * retry when the log has errors. Deletion first asks for the user's password and then calls the
 * ClientManager's deleteClientData. Between steps the target Client travels as the view's or
 * dialog's data object, so the class holds no state of its own.
 */
package com.cyteto.v20.multiclient.actions;

import com.cyteto.bsmcommons.StringList;
import com.cyteto.v20.BSM;
import com.cyteto.v20.access.password.PasswordManager;
import com.cyteto.v20.action.listener.DefaultViewActionListener;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.gui.SimpleInputDialog;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.dialog.AnswerListener;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.multiclient.Client;
import com.cyteto.v20.multiclient.ClientManager;

import java.awt.event.ActionEvent;
import java.util.Iterator;

public class ClientViewActions extends DefaultViewActionListener {

  /**
   * Builds an HTML summary from the client's id, description and overall initialization state in
   * bold, then adds one line per relevant datastore and asks Yes/Cancel. Only Yes goes on to
   * initializeClientNow with the same event and view.
   */
  public void initializeClient( final ActionEvent actionEvent, final View view ) {

    Document document = view.getDocument();
    Application application = view.getApplication();

    ClientManager clientManager = ClientManager.getInstance();

    // A miss triggers one reload of the manager and a second lookup, and only a second miss is
    // reported as an error.
    Client client = clientManager.get( document.stringValue( "ClientId" ) );
    if( client == null ) {
      clientManager.reload();
      client = clientManager.get( document.stringValue( "ClientId" ) );
    }
    if( client == null ) {
      view.showError( new LocalizedString( "Error", "Client not registered" ) );
      return;
    }

    // Entries are joined with <br>, so each added string becomes its own line in the dialog text.
    StringList message = new StringList( "<br>" );

    message.add(
        "<b>" +
        Loc.name( "SystemClient" )
            .append( client.getId() + " " + client.getDescription() ).append( ":" )
            .append( Loc.local( "MultiClient", (client.isInitialized() ? "Already initialized" : "Not initialized" ) ) )
            .toString( application ) +
        "</b><br>"
    );


    Iterator<Datastore> i = clientManager.getMultiClientDatastores( true );
    while( i.hasNext() ) {
      Datastore datastore = i.next();
      String datastoreName = datastore.getName();
      // Virtual datastores, and those whose configuration does not ask for client initialization,
      // are left out. Datastores not yet initialized are shown in bold.
      if( !ClientManager.VIRTUAL_DATASTORES.contains( datastoreName ) && datastore.getConfig().getInitClient() ) {
        boolean isInitialized = datastore.isInitializedForClient( client, false );
        message.add( (isInitialized ? "" : "<b>") + "Datastore " + datastoreName + ": " + Loc.local( "MultiClient", ( isInitialized ? "Already initialized" : "Not initialized" ) ).toString( application ) + (isInitialized ? "" : "</b>") );
      }
    }

    message.add( "<br>" );
    message.add( Phrase.reallyContinue().toString( application ) );

    BSM.Answer[] options = new BSM.Answer[] {
        BSM.Answer.YES,
        BSM.Answer.CANCEL
    };

    BSM.answer(application, Loc.untranslated( message.toString() ), new AnswerListener() {

      @Override
      public void afterAnswer( BSM.Answer answer ) {
        if( answer == BSM.Answer.YES ) {
          initializeClientNow( actionEvent, view );
        }
      }

    }, options );
  }

  /**
   * Refuses the standard client and the client the application is currently running as, before any
   * template query is made.
   */
  public void initializeClientNow( ActionEvent actionEvent, View view ) {

    Document document = view.getDocument();
    Application application = view.getApplication();

    ClientManager clientManager = ClientManager.getInstance();

    Client client = clientManager.get( document.stringValue( "ClientId" ) );
    if( client == null ) {
      view.showError( new LocalizedString( "Error", "Client not registered" ) );
    }
    else if( client.isStandardClient() ) {
      view.showError( new LocalizedString( "MultiClient", "Cannot initialize standard client" ) );
    }
    else if( client.getId().equals( application.getClientId() ) ) {
      view.showError( new LocalizedString( "MultiClient", "Cannot initialize current client" ) );
    }
    else {

      // This selects every SystemClient flagged IsTemplate other than the target, sorted by Name.
      // The same string is set as the field's Query so the select box offers these documents.
      String query = "idql:Default.SystemClient: ClientId != \"" + client.getId() + "\" AND IsTemplate = 1 SORT Name";

      CollectionDocument templates = application.getQueryCache().get( query, false, view.getDocument() );

      // With no template candidate the user only gets a message and no dialog opens.
      if( templates.getDocumentCount() == 0 ) {
        view.showMessage( application.getCaption( "MultiClient", "No client available with IsTemplate flag" ) );
      }
      else {

        Document dialogData = new Document( application );
        // The first template is preselected so the field starts with a choice, and the new, remove
        // and find buttons are turned off so the field only picks from the list.
        dialogData.addValue( "Template", new Value( templates.getDocument( 0 ).createDocumentLink() ), false );
        dialogData.setProperty( "Template", "Query", query );

        dialogData.setProperty( "Template", "ShowNew", false );
        dialogData.setProperty( "Template", "ShowRemove", false );
        dialogData.setProperty( "Template", "IsSelectBox", true );
        dialogData.setProperty( "Template", "ShowFind", false );
        dialogData.setProperty( "Template", "AllowedDocumentType", "SystemClient" );

        SimpleInputDialog dialog = new SimpleInputDialog(
            application.getCaption( "MultiClient", "Please select a template client" ),
            dialogData, this, "TemplateSelect", "TemplateSelect"
        );

        // The target client is attached to the dialog so that initialize can read it back from the
        // dialog's data.
        dialog.setData( client );
        application.show( dialog );
      }

    }
  }

  /**
   * Runs without the force flag; a forced run happens only through forceInitializationYes.
   */
  public void templateSelectOK( ActionEvent actionEvent, View view ) {
    initialize( view, false );
  }

  public void forceInitializationYes( ActionEvent actionEvent, View view ) {
    initialize( view, true );
  }

  public void forceInitializationNo( ActionEvent actionEvent, View view ) {
    view.getApplication().close( view );
  }

  /**
   * Expects the view to be the SimpleInputDialog from initializeClientNow, since it casts it and
   * reads the target Client from its data. The selected template is resolved with the same
   * reload-and-retry lookup used above, and a DataNotFoundException counts as not found.
   */
  private void initialize( View view, boolean force ) {

    Application application = view.getApplication();

    ClientManager clientManager = ClientManager.getInstance();

    SimpleInputDialog dialog = (SimpleInputDialog)view;
    Client client = (Client)dialog.getData();

    DocumentLink templateLink = view.getDocument().documentLinkValue( "Template" );
    // If no template link is set, nothing happens and no message is shown.
    if( templateLink != null ) {

      Client template = null;

      try {
        template = clientManager.get( Links.getFirstKey( application, templateLink ) );
      }
      catch( DataNotFoundException ex ) {}

      if( template == null ) {
        clientManager.reload();
        try {
          template = clientManager.get( Links.getFirstKey( application, templateLink ) );
        }
        catch( DataNotFoundException ex ) {}
      }

      if( template == null ) {
        view.showError( new LocalizedString( "Error", "Client not registered" ) );
      }
      else if( client.getId().equals( template.getId() ) ) {
        view.showError( new LocalizedString( "MultiClient", "Cannot initialize client with itself" ) );
      }
      else if( !template.isInitialized() ) {
        view.showError( new LocalizedString( "MultiClient", "Template is not initialized" ) );
      }
      else {

        MemoryLog log = new MemoryLog( application );
        clientManager.initializeClient( client, template, log, force );

        // An empty log leaves the dialog open and shows nothing more.
        if( log.size() > 0 ) {

          if( log.hasErrors() ) {

            // On errors the log is shown on the current view, and a yes/no dialog on this view
            // asks whether to try again. Its answer is sent under the forceInitialization action.
            application.getCurrentView().showLog( log, true, true );

            ViewDialog viewDialog = new ViewDialog(
                (byte) 4,
                application.getCaption( "MultiClient", "Try again and do not overwrite exisiting data?" ),
                "actionEvent:forceInitialization",
                ViewDialog.yesNoOptions(),
                ViewDialog.yesNoCaptions( application )
            );
            view.showDialog( viewDialog );

          }
          else {
            // The dialog is closed before the log is shown, so the log goes to whichever view is
            // current once the dialog is gone.
            application.close( view );
            application.getCurrentView().showLog( log, true, true );
          }
        }
      }
    }
  }

  public void templateSelectCancel( ActionEvent actionEvent, View view ) {
    Application application = view.getApplication();
    application.close( view );
  }

  /**
   * Uses the same lookup and the same refusals as initialization, but asks for a password instead
   * of deleting at once. The client is stored on the view so passwordEntered can take it back.
   */
  public void deleteClientData( ActionEvent actionEvent, View view ) {

    Application application = view.getApplication();
    Document document = view.getDocument();

    ClientManager clientManager = ClientManager.getInstance();

    Client client = clientManager.get( document.stringValue( "ClientId" ) );
    if( client == null ) {
      clientManager.reload();
      client = clientManager.get( document.stringValue( "ClientId" ) );
    }
    if( client == null ) {
      view.showError( new LocalizedString( "Error", "Client not registered" ) );
    }
    else if( client.isStandardClient() ) {
      view.showError( new LocalizedString( "MultiClient", "Cannot delete standard client" ) );
    }
    else if( client.getId().equals( application.getClientId() ) ) {
      view.showError( new LocalizedString( "MultiClient", "Cannot delete current client" ) );
    }
    else {

      LocalizedString message = new LocalizedString( "MultiClient", "This action will delete all data of client '$0'. Please enter your password to continue deleting.", client.getDescription() );

      ViewDialog dialog = new ViewDialog(
          message.toString( application ),
          "actionEvent:PasswordEntered",
          null,
          true
      );

      view.setData( client );
      view.showDialog( dialog );
    }
  }

  public void passwordEntered( ActionEvent actionEvent, View view ) {

    Application application = view.getApplication();
    PasswordManager passwordManager = application.getComponentOfType( PasswordManager.class );

    // A missing dialog value is checked as an empty password. A wrong password only shows an error
    // and deletes nothing.
    String password = view.getDialogValue() == null ? "" : view.getDialogValue().stringValue(); 
    if( !passwordManager.passwordOK( application.getUser(), password ) ) {
      view.showError( new LocalizedString( "Password", "Wrong password" ) );
    }
    else {

      ClientManager clientManager = ClientManager.getInstance();

      Client client = (Client)view.getData();
      MemoryLog log = new MemoryLog( application );
      clientManager.deleteClientData( client, log );

      // The deletion log is shown only when deleteClientData wrote entries to it.
      if( log.size() > 0 ) {
        view.showLog( log, true, true );
      }
    }
  }


}
