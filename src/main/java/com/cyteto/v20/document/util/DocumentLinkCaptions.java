/*
 * Rewrites every document of the named templates in the default datastore. Each non-key document
 * link gets its caption cleared, is set to an empty link and then set again, and the document is
 * saved. The work starts in the constructor: executeUpdate turns off datastore actions and time
 * tracking, queries each template and feeds every document through DocumentIterator into fix. It
 * logs a duration per template and a total in minutes.
 */
package com.cyteto.v20.document.util;

import com.cyteto.v20.BSM;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryIterator;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;

import java.util.List;

/**
 * Repairs the document links of the given templates in the default
 * datastore: Replaces the links with fresh instances so that the captions
 * are in sync.
 */

public class DocumentLinkCaptions {
  
  
  /**
   * All work happens during construction; the object keeps no state afterwards. The raw List is
   * treated as a list of template names.
   */
  public DocumentLinkCaptions( Application application, List templates ) {

    executeUpdate( application, templates );
    
  }
  
  
  private void executeUpdate( Application application, List<String> templates ) {
    
    Datastore datastore = application.getDefaultDatastore();

    try {
      
      application.log( 
        "Fixing document link captions" 
      );

      // These two calls are reversed in the finally block, so actions and time tracking are
      // restored even when a query throws.
      datastore.activateActions( false );
      BSM.deactivateTimeTracking( false );
      long time = 0;
      
      for( String template: templates ) {

      long start = System.currentTimeMillis();
      // Queries every document of the template type; loadAll marks the query so the whole
      // documents are loaded.
      Query query = Query.create( false, template );
      SQLDatastore.loadAll( query );  
      datastore.query(
        query,
        new DocumentIterator()
      );
        
        // Integer division truncates to whole seconds, so a template finishing in 900 ms adds 0 to
        // the total.
        long duration = ( System.currentTimeMillis() - start ) / 1000;
        application.log(
          "All document link captions fixed in " + template + " (" + duration + "s)"
        );
        time += duration;
      }

      // The total is also truncated, e.g. 150 s logs as 2m.
      application.log( 
        "Document link captions fixed (" + ( time / 60 ) + "m)" 
      );

    }
    
    finally {
      
      BSM.deactivateTimeTracking( true );
      datastore.activateActions( true );

    }
    
  }
  
  
  /**
   * Refreshes the document links in this document.
   */
  
  private void fix( Document document ) {

    // One empty link Value is shared across all fields and is never changed here.
    Value nullLink = new Value( (byte) 8 );
  
    for( int i = 0; i < document.size(); i++ ) {
    
      // Key fields are left alone so the document's identity is not touched.
      if( !document.isKey( i ) ) {
        
        byte type = document.getType( i );
        
        if( type == 8 && !document.getValue( i ).isNull() ) {
            
          DocumentLink link = document.documentLinkValue( i );          
          // Links to TimeTracking documents keep their caption and are not reset.
          if( !link.getDocumentType().equals( "TimeTracking" ) ) {
            link.setCaption( null );
            document.setValue( i, nullLink ); // Set an empty link first, then the link anew
            document.setValue( i, link );          
          }
          
        }        

      }
      
    }
    
    // Save errors are swallowed so one bad document does not abort the query iteration over the
    // rest.
    try {
      document.saveQuietly( false );
    }
    catch( Exception ignore ) {
    }
    
  }
  

  private class DocumentIterator implements QueryIterator {
    
    
    @Override
    public boolean iterate( Document document, boolean useAccessControl ) {

      // Each document is fixed and true is returned for every one of them.
      fix( document );
      return true;

    }
    
    
  }
  

}
