/*
 * Decides whether one login may act as another. It looks up the guest user's LoginAs document in
 * the Rights datastore and checks whether any of its linked users has the host login. getInstance
 * caches the server component statically, and reload clears that cache so the next call fetches it
 * again.
 */
package com.cyteto.v20.access.password;

import com.cyteto.v20.application.ComponentApplication;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

/**
 * Server component
 */
public class LoginAs
  implements ServerComponent {

  private static LoginAs instance = null;

  private ComponentApplication application = new ComponentApplication( "0" );
  
  
  public static LoginAs getInstance() {
    if( instance == null ) {
      instance = Server.getServer().getComponentOfType( LoginAs.class );
    }
    
    return instance;
  }
  
  
  public boolean hasAccess( String clientId, String guestLogin, String hostLogin ) {
    
    Query query = Query.create( false, "LoginAs" );
    query.setClientId( clientId );
    query.setDatastore( "Rights" );
    
    query.add( Query.exp( "User", "->", "User" ) );
    query.add( Query.exp( "User.Login", "=", new Value( guestLogin ) ) );
    
    CollectionDocument result = application.perform( query );
    
    // Exactly one match is required; zero or several matching documents give false.
    if( result.getDocumentCount() == 1 ) {
      Document document = result.getDocument( 0 );
      
      for( Value hostLink : document.collectionValue( "LoginAs" ) ) {
        try {
          Document hostUser = application.load( clientId, hostLink.documentLinkValue() );
          // Links that no longer load are skipped, and the login must match exactly, including
          // case.
          if( ! hostUser.stringValue( "Login" ).equals( hostLogin ) ) {
            continue;
          }
          
          return true;
          
        } catch( DataNotFoundException ex ) {
          // try next one
        }
      }
    }
    
    return false;
  }

  
  @Override
  public void reload() {
    instance = null;
  }

}
