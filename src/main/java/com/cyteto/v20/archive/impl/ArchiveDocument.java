package com.cyteto.v20.archive.impl;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.history.AtticTemplates;
import com.cyteto.v20.util.DateTime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * An archived document (an AtticDocument, see ArchiveManager): the Attic_ fields tell where and
 * when the original was deleted, all other fields are the original's values. All documents deleted
 * in one sub-transaction by one user form a batch, which is copied and recreated as a whole.
 */
public class ArchiveDocument {

   private static final byte LINK = 8;
   private static final byte COLLECTION = 7;

   private final Document document;


   public ArchiveDocument( Document document ) {
      this.document = document;
   }


   /**
    * The archived documents of one batch: those deleted at the same instant, in the same
    * sub-transaction and by the same user. The links are in the collection "Entries".
    */
   public static CollectionDocument findBatch( Datastore datastore, DateTime deleted, int millis,
                                               int subTransaction, String user ) {
      Query query = Query.create( false, AtticTemplates.DOCUMENT_TYPE );
      query.add( "Attic_Deleted", "=", new Value( deleted ) );
      query.add( "Attic_Millis", "=", new Value( millis ) );
      query.add( "Attic_SubTransaction", "=", new Value( subTransaction ) );
      if( user != null ) {
         query.add( "Attic_User", "=", new Value( user ) );
      }
      return datastore.query( query );
   }


   /**
    * The archived documents of this document's batch, this one included, in the order they were
    * deleted.
    */
   private List< Document > getBatch() {
      List< Document > batch = new ArrayList<>();
      Datastore datastore = document.getDatastore();
      if( datastore != null ) {
         CollectionDocument found = findBatch( datastore,
               document.dateTimeValue( "Attic_Deleted" ),
               document.intValue( "Attic_Millis" ),
               document.intValue( "Attic_SubTransaction" ),
               document.stringValue( "Attic_User" ) );
         for( int i = 0; i < found.getDocumentCount(); i++ ) {
            Document entry = found.getDocument( i, true, false );
            if( entry != null ) {
               batch.add( entry );
            }
         }
      }
      DocumentLink own = new DocumentLink( document );
      boolean contained = false;
      for( Document entry : batch ) {
         contained |= new DocumentLink( entry ).equals( own );
      }
      if( !contained ) {
         batch.add( document );
      }
      batch.sort( Comparator.comparingInt( d -> d.intValue( "Attic_Order" ) ) );
      return batch;
   }


   /**
    * A new, unsaved document with the original's type, datastore, keys and values. No create
    * actions run on it.
    */
   public Document createCopy( Application application ) {
      if( application == null ) {
         application = document.getApplication();
      }
      String datastoreName = document.stringValue( "Attic_Datastore" );
      String documentType = document.stringValue( "Attic_DocumentType" );
      Datastore datastore = application.getDatastore( datastoreName );
      DocumentTemplate template = Templates.getTemplate( application, datastoreName, documentType );

      Document copy;
      if( template != null ) {
         copy = new Document( template, application, datastore, false, true, document.getClientId() );
      }
      else {
         copy = new Document( application );
         copy.setType( documentType );
         copy.setDatastore( datastoreName );
      }

      for( int i = 0; i < document.size(); i++ ) {
         String name = document.getName( i );
         if( name.startsWith( "Attic_" ) ) {
            continue;
         }
         Value value = new Value( document.getValue( i ) );
         if( copy.has( name ) ) {
            copy.setValue( name, value );
         }
         else {
            copy.addValue( name, value, document.isKey( i ) );
         }
      }
      return copy;
   }


   /**
    * Unsaved copies of all documents of the batch, with their key fields emptied, so that they
    * can be saved as new documents.
    */
   public CollectionDocument createAllCopies( Application application ) {
      CollectionDocument result = new CollectionDocument( application );
      for( Document entry : getBatch() ) {
         Document copy = new ArchiveDocument( entry ).createCopy( application );
         for( int i = 0; i < copy.size(); i++ ) {
            if( copy.isKey( i ) ) {
               copy.setValue( i, new Value( copy.getValue( i ).getType() ) );
            }
         }
         result.addDocument( copy );
      }
      return result;
   }


   /**
    * The links of the batch's documents whose targets neither exist nor belong to the batch.
    */
   public Collection< BrokenLink > getBrokenLinks() {
      return getBrokenLinks( getBatch() );
   }


   private static List< BrokenLink > getBrokenLinks( List< Document > batch ) {
      List< DocumentLink > recreated = new ArrayList<>();
      for( Document entry : batch ) {
         recreated.add( entry.documentLinkValue( "Attic_Document" ) );
      }

      List< BrokenLink > result = new ArrayList<>();
      for( Document entry : batch ) {
         for( int i = 0; i < entry.size(); i++ ) {
            String name = entry.getName( i );
            Value value = entry.getValue( i );
            if( name.startsWith( "Attic_" ) || value == null || value.isNull() ) {
               continue;
            }
            if( value.getType() == LINK ) {
               checkLink( entry, name, value.documentLinkValue(), recreated, result );
            }
            else if( value.getType() == COLLECTION ) {
               for( Value element : value.collectionValue() ) {
                  if( element.getType() == LINK ) {
                     checkLink( entry, name, element.documentLinkValue(), recreated, result );
                  }
               }
            }
         }
      }
      return result;
   }


   private static void checkLink( Document entry, String name, DocumentLink link,
                                  List< DocumentLink > recreated, List< BrokenLink > result ) {
      if( link == null || link.isNull() || recreated.contains( link ) ) {
         return;
      }
      Application application = entry.getApplication();
      Datastore datastore = link.getDatastore() == null ? null : application.getDatastore( link.getDatastore() );
      if( datastore == null || !datastore.exists( entry.getClientId(), link ) ) {
         result.add( new BrokenLink( entry, name, link ) );
      }
   }


   /**
    * Saves all documents of the batch again with their original keys, the last deleted first.
    * Broken links are removed. Each document needs access level 3.
    */
   public CollectionDocument recreateAll( Application application ) throws AccessException, DatastoreException {
      List< Document > batch = getBatch();
      List< BrokenLink > brokenLinks = getBrokenLinks( batch );

      CollectionDocument result = new CollectionDocument( application );
      for( int b = batch.size() - 1; b >= 0; b-- ) {
         Document entry = batch.get( b );
         Document copy = new ArchiveDocument( entry ).createCopy( application );

         for( BrokenLink brokenLink : brokenLinks ) {
            if( brokenLink.getArchiveDocument() != entry ) {
               continue;
            }
            Value value = copy.getValue( brokenLink.getFieldName() );
            if( value == null ) {
               continue;
            }
            if( value.getType() == COLLECTION ) {
               ValueList remaining = new ValueList();
               for( Value element : value.collectionValue() ) {
                  if( !( element.getType() == LINK && brokenLink.getLink().equals( element.documentLinkValue() ) ) ) {
                     remaining.add( element );
                  }
               }
               copy.setValue( brokenLink.getFieldName(), remaining );
            }
            else {
               copy.setValue( brokenLink.getFieldName(), new Value( LINK ) );
            }
         }

         if( application.getAccessManager() != null && application.getAccessManager().getAccess( copy ) < 3 ) {
            throw new AccessException( copy );
         }
         copy.getDatastore().insert( copy );
         result.addDocument( copy );
      }
      return result;
   }

}
