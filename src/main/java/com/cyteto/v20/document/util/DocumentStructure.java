/*
 * Maps which templates link to which document types, in both directions. loadStructure scans every
 * global template of every datastore. For each persistent link (8) or list (7) field with an
 * allowed document type, it records the field twice: under the owning template's (datastore, type)
 * key in linksInThisDocument, and under the target's key in linksInOtherDocuments. Callers look up
 * a key to get a StructureObject, whose StructureTargets list the field names and types on the
 * other side. reload rebuilds both maps after template changes.
 */
package com.cyteto.v20.document.util;

import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.util.SimpleCompoundKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Singleton that analyzes the template structure.
 * 
 * Which documents are linked from where?
 */

public class DocumentStructure {

  
  /**
   * Created lazily by the first getInstance call, which also runs the first structure scan.
   */
  private static DocumentStructure instance;


  public static DocumentStructure getInstance() {

    if( instance == null ) {

      instance = new DocumentStructure();
      instance.loadStructure();

    }

    return instance;

  }


  /**
   * Returns the templates this one links to, or null when it has no qualifying link fields.
   */
  public StructureObject getLinksInThisDocument(
    String datastore,
    String type
  ) {

    SimpleCompoundKey key = new SimpleCompoundKey( datastore, type );
    return linksInThisDocument.get( key );

  }


  /**
   * Returns the templates that link to this type, or null when none does.
   */
  public StructureObject getLinksInOtherDocuments(
    String datastore,
    String type
  ) {
    
    SimpleCompoundKey key = new SimpleCompoundKey( datastore, type );
    return linksInOtherDocuments.get( key );

  }


  public void reload() {
    loadStructure();
  }
  

  private Map<SimpleCompoundKey,StructureObject> linksInThisDocument =
    new HashMap();


  private Map<SimpleCompoundKey,StructureObject> linksInOtherDocuments =
    new HashMap();


  /**
   * Builds into fresh maps and assigns both fields only at the end, so an exception during the
   * scan leaves the previous maps in place.
   */
  private void loadStructure() {

    Map<SimpleCompoundKey,StructureObject> newLinksInThisDocument = new HashMap();
    Map<SimpleCompoundKey,StructureObject> newLinksInOtherDocuments = new HashMap();
    
    for( String datastore: Templates.getDatastoreNames() ) {
      
      for( DocumentTemplate template : Templates.getGlobalTemplates( datastore ) ) {

        SimpleCompoundKey thisKey =
          new SimpleCompoundKey(
            template.getDatastore(),
            template.getType()
          );

        // Because && binds tighter than ||, a field is skipped when it is not persistent or when
        // its type is neither 8 nor 7.
        for( DocumentField field : template ) {

          // Only persistent document link (8) and document list (7) fields
          if( !field.isPersistent() ||
            (field.getType() != 8) && 
            (field.getType() != 7) ) continue;

          String allowedDocumentType = field.getAllowedDocumentType();
          // Fields without an allowed document type are left out of both maps.
          if( allowedDocumentType != null ) {
          
            String datastoreName = datastore;
            String documentType = allowedDocumentType;

            // Optional datastore name defined in template?
            int sep = allowedDocumentType.indexOf( '.' );
            // Only the first dot splits: "Sales.Order" becomes datastore "Sales" and type "Order",
            // and without a dot the datastore being scanned is used.
            if( sep != -1 ) {

              datastoreName = allowedDocumentType.substring( 0, sep );
              documentType = allowedDocumentType.substring( sep + 1 );

            }

            SimpleCompoundKey otherKey =
              new SimpleCompoundKey( datastoreName, documentType );

            StructureObject thisObject = newLinksInThisDocument.get( thisKey );
            if( thisObject == null ) {

              thisObject = new StructureObject();
              newLinksInThisDocument.put( thisKey, thisObject );

            }

            StructureTarget thisTarget = thisObject.getTarget( otherKey );
            if( thisTarget == null ) {

              thisTarget = new StructureTarget( otherKey );
              thisObject.addTarget( thisTarget );

            }

            // addField appends without checking, so a template with two fields pointing at the
            // same target gets both names in one StructureTarget.
            thisTarget.addField( field.getName(), field.getType() );

            // All this for the other direction: linkedFromOtherDocument

            StructureObject otherObject =
              newLinksInOtherDocuments.get( otherKey );

            if( otherObject == null ) {

              otherObject = new StructureObject();
              newLinksInOtherDocuments.put( otherKey, otherObject );

            }

            StructureTarget otherTarget = otherObject.getTarget( thisKey );
            if( otherTarget == null ) {

              otherTarget = new StructureTarget( thisKey );
              otherObject.addTarget( otherTarget );

            }

            // Mirror entry: the target type's object gets a target for the linking template
            // holding the same field name and type.
            otherTarget.addField( field.getName(), field.getType() );
        
          }
          
        } // Fields
        
      } // Documents
      
    } // Datastores
    
    linksInThisDocument = newLinksInThisDocument;
    linksInOtherDocuments = newLinksInOtherDocuments;
    
  }

  
  /**
   * Groups the StructureTargets for one (datastore, type) key, one target per other template key.
   */
  public class StructureObject {
    
    private Map<SimpleCompoundKey,StructureTarget> targets = new HashMap();
    
    public void addTarget( StructureTarget target ) {
      targets.put( target.getKey(), target );
    }

    
    public Collection<StructureTarget> getTargets() {
      // Returns the live values view of the internal map, not a copy.
      return targets.values();
    }
    

    public StructureTarget getTarget( SimpleCompoundKey key ) {
      return targets.get( key );
    }

    
    public String toString() {
      return targets.values().toString();
    }
    
    
  }
  
  
  /**
   * One template on the other side of a link, with the fields that connect the two; the key holds
   * the datastore at index 0 and the type at index 1.
   */
  public class StructureTarget {
    
    
    private SimpleCompoundKey key;
    private List<StructureField> fields = new ArrayList();
    
    public StructureTarget( SimpleCompoundKey key ) {
      this.key = key;
    }
    
    
    public SimpleCompoundKey getKey() {
      return key;
    }
    
    
    public String getDatastore() {
      return (String) key.get( 0 );
    }

    
    public String getDocumentType() {
      return (String) key.get( 1 );
    }
    

    public void addField( String field, byte type ) {
      fields.add( new StructureField( field, type ) );
    }
    
    
    /**
     * Returns the internal list itself, so changes by the caller alter this target.
     */
    public List<StructureField> getFields() {
      return fields;
    }

    
    /**
     * Builds a new list of names of fields of the given type, e.g. (byte) 8 for link fields; it is
     * empty when none match.
     */
    public List<String> getFields( byte type ) {
      
      List<String> result = new ArrayList();
      
      for( StructureField field : fields ) {

        if( field.getType() == type ) {
          result.add( field.getName() );
        }
        
      }
      
      return result;
      
    }
    
    
    public String toString() {
      return key + "=" + fields;
    }
    
    
  }
  
  
  /**
   * Name and type byte of one link or list field.
   */
  public class StructureField {
    
    
    private String name;
    private byte type;
    
    public StructureField( String name, byte type ) {
      
      this.name = name;
      this.type = type;
      
    }
    
    public String getName() {
      return name;
    }

    
    public byte getType() {
      return type;
    }
    

    public String toString() {
      return name;
    }
    
    
  }
  
  
}
