/*
 * Refreshes the stored caption columns that other documents keep for links to one document type.
 * execute asks DocumentStructure for every template with a persistent link or list field aimed at
 * the link's datastore and type. It then calls update for each one, and finally for the fixed
 * "Document" field of the History "Entry" and EventLog "Event" templates. update acts only on SQL
 * datastores. It works field by field, so a failing column is logged and does not stop the others.
 */
package com.cyteto.v20.document.util;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;

import java.util.ArrayList;
import java.util.List;

/**
 * Static methods to manage document link captions.
 */

public class DocumentLinkCaptionCleanup {


  /**
   * Picks between clearCapColumn and updateCapColumn in update; while it stays false,
   * updateCapColumn is the branch taken.
   */
  private static boolean clearCaption = false;
  
  
  /**
   * Updates the caption columns of all fields in other documents which
   * link to the document type of the given link.
   * 
   * @param link The DocumentLink value of the referenced document. Only 
   *             datastore and type are used for the lookup.
   */
  
  public static void execute( Application application, DocumentLink link ) {

    DocumentStructure.StructureObject structure =
      DocumentStructure
        .getInstance()
        .getLinksInOtherDocuments(
          link.getDatastore(),
          link.getType()
        );

    // A null result means no template links to this type, and the method returns before the
    // History and EventLog updates as well.
    if( structure == null ) return;
    
    for( DocumentStructure.StructureTarget target : structure.getTargets() ) {
      
      // getFields((byte) 8) keeps only link fields, so document list fields (type 7) of the same
      // target are passed over; a target with only list fields gets an empty list and no update.
      update(
        target.getDatastore(),
        target.getDocumentType(),
        target.getFields( (byte) 8 ),
        link, 
        application
      );
      
    }

    // The same single-entry list is reused for both History and EventLog, which are not looked up
    // through DocumentStructure.
    List<String> fields = new ArrayList<String>();
    
    fields.add( "Document" );
    update( "History", "Entry", fields, link, application );
    update( "EventLog", "Event", fields, link, application );
    
  }
  
  
  private static void update(
    String          datastoreName, 
    String          documentType,
    List<String>    fields, 
    DocumentLink    link, 
    Application     application
  ) {
    
    Datastore datastore = application.getDatastore( datastoreName );
    // Datastores that are not SQLDatastore instances are skipped without any log entry.
    if( datastore instanceof SQLDatastore ) {

      SQLDatastore ds = (SQLDatastore) datastore;
      DocumentTemplate template = 
        Templates.getGlobalTemplate( 
          datastoreName,
          documentType
        );

      // A missing property lets the update run; only an explicit false value turns it off for this
      // template.
      Value property = template.getProperty( "UpdateDocumentLinkCaptions" );
      if( property != null ) {
        if( !property.booleanValue() ) {
          return;
        }
      }

      for( String field: fields ) {
        
        try {

          if( clearCaption )
            ds.clearCapColumn( template, template.getField( field ), link );
          else
            ds.updateCapColumn( template, template.getField( field ), link );

        }
        
        catch( DatastoreException ex ) {
          // The exception is logged and the loop moves on to the next field.
          application.log( ex );
        }
        
      }
      
    }
    
  }
  
  
}
