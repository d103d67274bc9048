/*
 * Builds one Document from the SAX events of a document XML file, using treeLevel as the element
 * depth. The root element creates the Document with its access rights and properties, each
 * second-level element becomes a field typed by its Type attribute, and deeper elements become
 * entries of the current collection field. Text is gathered into currentValue only while
 * parsingValue is set and becomes a typed Value when the element closes; collection entries are
 * added first as typed placeholders and replaced on close. Notifications stay off while parsing
 * and are switched back on in endDocument, after which getDocument returns the result.
 */
package com.cyteto.v20.datastore.xml;

import com.cyteto.v20.access.model.CreateAccessRights;
import com.cyteto.v20.access.model.GeneralAccessRights;
import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.util.StringUtils;

import java.text.ParseException;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Callback calls made by SAX parser.
 */
public class SaxCallback
   extends DefaultHandler {
   
   private static Logger logger = Logger.getLogger( "bsm" );
   
   /**
    * Parsing a single value.
    */
   private boolean parsingValue = false;
   
   /**
    * Holds the text gathered since the current value element opened; null means no text arrived,
    * which yields a null value.
    */
   private String currentValue;
   
   /**
    * Taken from the ___cap attribute and applied to a document-link field when that field closes.
    */
   private String currentLinkCaption;
   
   /**
    * The name of the field that is currently parsed.
    */
   private String currentFieldName;
   
   /**
    * Type of the current [Collection]Entry.
    */
   private byte currentType;
   
   /**
    * Level within the XML tree that we parse.
    * Level 1: document
    * Level 2: field
    * Level 3: collection entry
    */
   private byte treeLevel = 0;
   
   private Document document;
   
   /**
    * Passed to every Document created at the root element.
    */
   private String clientId;
   
   public SaxCallback( String clientId ) {
      this.clientId = clientId;
   }

   @Override
   public void startDocument() {
   }

   @Override
   public void endDocument() {
      // Turns on the notifications that the root element switched off, once every field has been
      // loaded.
      document.setNotifyOn( true );
   }
   
   public Document getDocument() {
      return document;
   }

   @Override
   public void startElement( String uri, String localName, String qName,
                             Attributes attributes )
      throws SAXException {
      
      try {
         // Incremented on every start and decremented on every end, so it equals the depth; any
         // depth above 2 takes the collection-entry branch.
         treeLevel++;

         if( treeLevel == 1 ) {
            String value;
            boolean useAccessRights = false;
            value = attributes.getValue( "UseAccessRights" );
            // Document file version 1, backwards compatibility:
            if( value == null ) {
               value = attributes.getValue( "AccessRights" );
               if( value != null ) {
                  useAccessRights = true;
               }
            }
            else {
               useAccessRights = Value.toBoolean( value );
            }

            value = attributes.getValue( "CreateAccessRights" );
            CreateAccessRights createAccessRights = null;
            try {
               // A rights string that fails to parse is logged and leaves the rights null; the
               // Document is still created.
               createAccessRights = value != null ? new CreateAccessRights( value ) : null;
            }
            catch( ParseException ex ) {
               logger.error( ex.getMessage(), ex );
            }
            
            value = attributes.getValue( "GeneralAccessRights" );
            GeneralAccessRights generalAccessRights = null;
            try {
               generalAccessRights = value != null ? new GeneralAccessRights( value ) : null;
            }
            catch( ParseException ex ) {
               logger.error( ex.getMessage(), ex );
            }
            
            document = new Document( useAccessRights, generalAccessRights,
                                     createAccessRights, clientId );
            
            document.setType( qName );
            
            document.setNotifyOn( false );
            
            // Every root attribute except AccessRights also becomes a document property, including
            // UseAccessRights and the two rights attributes read above.
            for( int i = 0; i < attributes.getLength(); i++ ) {
               String propertyName = attributes.getQName( i );
               String propertyValue = attributes.getValue( i );
               if( propertyName.equals( "AccessRights" ) ) {
                  try {
                     document.setInitialAccessRights( new IndividualAccessRights( propertyValue ) );
                  }
                  catch( ParseException ex ) {
                     logger.error( ex.getMessage(), ex );
                  }
               }
               else {
                  document.setProperty( propertyName, new Value( propertyValue ) );
               }
            }
         }
         else if( treeLevel == 2 ) {
            this.currentFieldName = qName;
            this.currentValue = null;
            this.currentLinkCaption = null;
            
            // Only the exact string "1" counts as true; IsKey defaults to false and IsPersistent
            // to true when absent.
            boolean isKey = false;
            String key = attributes.getValue( "IsKey" );
            if( key != null ) {
               isKey = key.equals( "1" );
            }
            
            boolean isPersistent = true;
            String persistent = attributes.getValue( "IsPersistent" );
            if( persistent != null ) {
               isPersistent = persistent.equals( "1" );
            }
            
            String typeName = attributes.getValue( "Type" );
            if( typeName == null ) {
               // for upward compatibility
               typeName = "STRING";
            }
            this.currentType = Value.type( typeName );
            
            Value value = null;

            // type 7: collection
            if( this.currentType == 7 ) {
               value =
                  new Value(
                     new ValueList( document )
                  );
               this.parsingValue = false;
            }
            else {
               value = new Value( this.currentType );
               this.parsingValue = true;
            }
            
            // The previous notification setting is restored afterwards, so building the field
            // never triggers notifications.
            boolean oldNotifyOn = document.isNotifyOn();
            document.setNotifyOn( false );
            // A field name that appears twice replaces the earlier value instead of raising
            // DuplicateValueException.
            if( document.hasValue( qName ) ) {
               document.setValue( qName, value );
            }
            else {
               try {
                  document.addValue( qName, value, isKey, isPersistent );
               }
               catch( DuplicateValueException ex ) {
                  logger.error( ex.getMessage(), ex );
               }
            }
            
            // check if there is a caption to be reset
            for( int i = 0; i < attributes.getLength(); i++ ) {
               String attributeName = attributes.getQName( i );
               if( attributeName.equals( "___cap" ) ) {
                  currentLinkCaption = attributes.getValue( i );
               }
               else {
                  document.setProperty( qName,
                                        attributeName,
                                        new Value( attributes.getValue( i ) ) 
                  );
               }
            }
            
            document.setNotifyOn( oldNotifyOn );
         }
         else {
            this.currentValue = null;
            this.currentLinkCaption = null;
            this.parsingValue = true;

            // When the field holds no collection, a new empty one is stored under the field name
            // before the entry is added.
            ValueList collection = document.collectionValue( currentFieldName );
            
            if( collection == null ) {
               collection = new ValueList( document );
               
               document.setValue( currentFieldName,
                                   new Value( collection ) );
            }
            
            String type = attributes.getValue( "Type" );
            
            // Unlike fields, which default to STRING, a collection entry without Type is rejected,
            // and the catch below rethrows it.
            if( type == null ) {
               throw new RuntimeException(
                  "Entry in collection " + currentFieldName + " is missing the Type attribute"
               );
            }
            
            // The placeholder carries only the type; endElement reads that type back and replaces
            // the placeholder with the parsed text.
            collection.add(
               new Value( Value.type( type ) )
            );
         }
      }
      catch( Exception ex ) {
         // Every failure is logged and rethrown unchecked, which stops the parse.
         logger.error( ex.getMessage(), ex );
         throw new RuntimeException( ex );
      }
   }

   @Override
   public void endElement( String uri, String localName, String qName )
      throws SAXException {

      if( treeLevel == 2 ) {
         // type 7: collection
         if( currentType != 7 ) {
            boolean oldNotifyOn = document.isNotifyOn();
            document.setNotifyOn( false );
            // Text that never arrived trims to null, giving a value of the field's type with null
            // content.
            document.setValue( currentFieldName,
                               new Value( trim( currentValue ),
                                          currentType ) );
            document.setNotifyOn( oldNotifyOn );
            
            // type 8: document link
            if( currentType == 8 ) {
               DocumentLink link = document.documentLinkValue( currentFieldName );
               if( link != null && currentLinkCaption != null ) {
                  // is this trick required ???
                  link.setTempCaption( currentLinkCaption );
                  // Setting the field to null and then back to the link stores the link again
                  // after its caption was set; this runs with notifications as they were before,
                  // which stay off until endDocument.
                  document.setValue( currentFieldName, (DocumentLink)null );
                  document.setValue( currentFieldName, link );
               }
            }
         }
         
         currentFieldName = null;
         currentValue = null;
         parsingValue = false;
      }
      else if( treeLevel == 3 ) {
         // The last entry is the placeholder added at the entry's start; for example, entries [a,
         // placeholder of type T] become [a, trimmed text as type T], keeping the order.
         ValueList collection = document.getValue( currentFieldName ).collectionValue();
         byte type = collection.get( collection.size() - 1 ).getType();
         collection.remove( collection.size() - 1 );
         
         collection.add(
                 new Value( trim( currentValue ), type ) );
         
         currentValue = null;
         parsingValue = false;
      }
      treeLevel--;
   }
   
   private String trim( String text ) {
      // Null passes through so that fields without text keep a null value.
      return text != null ? text.trim() : null;
   }

   @Override
   public void characters( char[] ch, int start, int length ) {
      try {
         // Ignores text outside value elements, such as whitespace at the root level or between
         // collection entries.
         if( !parsingValue || length == 0 || treeLevel == 1 ) return;
         
         String value = StringUtils.decodeXML( new String( ch, start, length ) );
         // SAX can deliver one text node in several chunks, so chunks are appended in arrival
         // order.
         if( currentValue == null ) {
            currentValue = value;
         }
         else {
            if( value != null ) {
               currentValue += value;
            }
         }
      }
      catch( Exception ex ) {
         logger.error( "XML problem", ex );
         throw new RuntimeException( ex );
      }
   }
   
   public void clear() {
      // Drops the reference to the built Document; a later root element creates a new one.
      document = null;
   }
}
