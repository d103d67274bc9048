package com.cyteto.v20.document;

import com.cyteto.v20.J;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.document.link.LinkDataHelper;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.util.DataTokenizer;
import com.cyteto.v20.util.StringUtils;

import java.io.Serializable;
import java.util.List;

/**
 * An identifier for documents. Consists of one or more keys. 
 * This can be an old style BSM link or a document link
 * from the next generation.
 */
public class DocumentId implements Serializable {

  
  private static final long serialVersionUID = 1L;
  
  
  private final static String SEP = "|";
  
  
  /**
   * Null for ids built from the "=" form or from a Long only; isStandardLink() tells the forms
   * apart.
   */
  private String[] keys;
  private Long primaryKey;
  
  
  /**
   * Copies both keys and primary key. If the primary key is set, equality and format() use only
   * the primary key.
   */
  public DocumentId( DocumentLink link ) {
    keys = new String[ link.getKeyCount() ];
    for ( int i = 0; i < keys.length; i++ ) {
      keys[i] = link.getKey( i );
    }
    primaryKey = link.getPrimaryKey();
  }
  
  
  /**
   * String-constructor. The id can either be a standard
   * BSM link id in the form 
   * <code>=[bsm id]</code>,
   * or old style, containing individual keys,
   * in the form <code>key1|key2|...</code>
   */
  public DocumentId( String format ) {
    // The "=" form sets only the primary key and leaves keys null.
    if ( format.startsWith( "=" ) ) {
      primaryKey = Value.toLong( format.substring( 1 ) );
    }
    else {
      DataTokenizer tokens = new DataTokenizer( format, SEP );
      keys = new String[ tokens.countTokens() ];
      int i = 0;
      while ( tokens.hasMoreTokens() ) {
        // Each token is decoded because format() encodes it, so a "|" inside a key does not split
        // it.
        keys[i] = StringUtils.decodeQP( tokens.nextToken() );
        i++;
      }
    }
  }
  
  
  public DocumentId( String[] keys ) {
    // Copies the array, so later changes to the caller's array do not affect this id.
    this.keys = new String[ keys.length ];
    for ( int i = 0; i < keys.length; i++ ) {
      this.keys[i] = keys[i];
    }
  }
  
  
  public DocumentId( DocumentId id ) {
    // a standard link id has no individual keys
    if ( id.keys != null ) {
      keys = new String[ id.size() ];
      for ( int i = 0; i < keys.length; i++ ) {
        keys[i] = id.get( i );
      }
    }
    primaryKey = id.primaryKey;
  }
  
  
  public DocumentId( Long primaryKey ) {
    this.primaryKey = primaryKey;
  }
  
  
  public int size() {
    return keys.length;
  }
  
  
  public String get( int index ) {
    return keys[index];
  }
  
  
  /**
   * Compares the primary keys of standard links, or else
   * the individual keys.
   */
  public boolean equalId( DocumentId other ) {
    
    // Mixing the two forms is logged and treated as unequal rather than thrown.
    if ( isStandardLink() != other.isStandardLink() ) {
      BsmLogger.logger.fatal( 
        new RuntimeException( "Links with bsm id and old style should not be compared" )
      );
      return false;
    }
    
    if ( isStandardLink() ) {
      return primaryKey.equals( other.primaryKey );
    }
    
    if ( keys.length != other.size() ) {
      return false;
    }
    
    for ( int i = 0; i < keys.length; i++ ) {
      if ( !StringUtils.equal( keys[i], other.get( i ), true, true, false ) ) {
        return false;
      }
    }
    
    return true;
  }
  
  
  public boolean isStandardLink() {
    return primaryKey != null;
  }
  
  
  @Override
  public int hashCode() {
    // Standard links hash by primary key, consistent with equalId() comparing only that.
    if ( primaryKey != null ) { 
      return primaryKey.hashCode();
    }
    // Key hashes are joined with ':' and the result is hashed. For example {"a", null} gives "97:"
    // because a null key adds nothing but keeps its separator.
    StringBuffer result = new StringBuffer();
    for ( int i = 0; i < keys.length; i++ ) {
      if ( i > 0 ) {
        result.append( ':' );
      }
      String key = keys[i];
      if ( key != null ) {
        result.append( "" + key.hashCode() );
      }
    }
    return result.toString().hashCode();
  }
  
  
  @Override
  public boolean equals( Object obj ) {
    if ( !( obj instanceof DocumentId ) ) {
      return false;
    }
    return equalId( (DocumentId)obj );
  }
  
  
  public String format() {
    if ( isStandardLink() ) {
      return "=" + primaryKey;
    }
    StringBuffer result = new StringBuffer();
    for ( int i = 0; i < keys.length; i++ ) {
      if ( i > 0 ) {
        result.append( SEP );
      }
      // A null key is written as an empty string and parses back as "", not null.
      result.append( StringUtils.encodeQP( keys[i] == null ? "" : keys[i], SEP ) );
    }
    return result.toString();
  }
  
  
  @Override
  public String toString() {
    return format();
  }
  
  
  public Long getPrimaryKey() {
    return primaryKey;
  }
  
  
  /**
   * Creates a flat id: Like DocumentId( DocumentLink ), but
   * if a key points to a linked document, the key will be
   * another flat id. If it is a BSM link id, it will be a 
   * non-flat format (=12345).
   */
  public static DocumentId createFlatId( DocumentLink link, DocumentTemplate template ) {

    // Key positions in the link follow the order of the template's key indexes.
    List<Integer> keyIndexes = template.getKeyIndexes();
    String[] keys = new String[ keyIndexes.size() ];

    for ( int i = 0; i < keyIndexes.size(); i++ ) {
      Integer keyIndex = keyIndexes.get( i );
      DocumentField field = template.getField( keyIndex );
      // key field linking to another document
      if ( field.getType() == 8 ) {
        try {
          keys[i] = new DocumentId( new DocumentLink( link.getKey( i ) ) ).toString();
        }
        catch ( MalformedDocumentLinkException ex ) {
          // On failure keys[i] stays null and is formatted as an empty key.
          BsmLogger.log( ex );
        }
      }
      else {
        keys[i] = link.getKey( i );
      }
    }
    DocumentId id = new DocumentId( keys );
    // Set directly so that a link with a primary key gives a standard id, whose format() ignores
    // the keys.
    id.primaryKey = link.getPrimaryKey();
    return id;

  }
  
  
  /**
   * Creates a document link from a flat id, using the template
   * of the document type to resolve keys which link to other
   * documents.
   */
  public static DocumentLink fromFlatId( DocumentId id, DocumentTemplate template ) {
    
    List<Integer> keyIndexes = template.getKeyIndexes();
    // id must carry individual keys and have no more of them than the template has key fields.
    Value[] keys = new Value[ id.size() ];
    
    for ( int i = 0; i < id.size(); i++ ) {
      String key = id.get( i );
      
      Integer keyIndex = keyIndexes.get( i );
      DocumentField field = template.getField( keyIndex );
      
      // key field linking to another document
      if ( field.getType() == 8 ) {
        // the type of the linked document
        String allowedDocumentType = field.getAllowedDocumentType();
        String datastore = template.getDatastore();
        // If the allowed type contains a dot, both datastore and type are taken from it; otherwise
        // the template's datastore is used.
        if ( allowedDocumentType.indexOf( '.' ) != -1 ) {
          datastore = J.beforeFirst( allowedDocumentType, "." );
          allowedDocumentType = J.afterFirst( allowedDocumentType, "." );
        }
        
        DocumentId linkedId = new DocumentId( key );
        
        keys[i] = new Value( new DocumentLink( datastore, allowedDocumentType, linkedId ) );
      }
      else {
        keys[i] = new Value( LinkDataHelper.prepare( key, false ) );
      }
    }
    DocumentLink link = new DocumentLink( template.getDatastore(), template.getType(), keys );
    return link;
  }
  
}
