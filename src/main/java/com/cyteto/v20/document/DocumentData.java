/*
 * Base class for a document's field data, kept in serializable form. It holds the individual
 * access rights, a client id and a flag that tracks whether the rights were changed after they
 * were first set. Subclasses implement the abstract operations: reaching fields by name or by
 * index, reading their types, key and persistence flags and per-field properties, copying data
 * between instances, and linking to a template. Iterating over an instance yields field names
 * through getNames. The template reference is transient, so serialization does not carry it.
 */
package com.cyteto.v20.document;

import com.cyteto.v20.access.model.CreateAccessRights;
import com.cyteto.v20.access.model.GeneralAccessRights;
import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.document.data.DocumentEntry;
import com.cyteto.v20.document.properties.FieldProperties;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.util.ObjectUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class DocumentData implements Serializable, Iterable<String> {

  private static final long serialVersionUID = 1L;


  /**
   * Mode values for the byte mode argument of duplicate; which fields each mode copies is decided
   * by the subclass that implements duplicate.
   */
  public final static byte COPY_DEFAULT = 0;
  public final static byte COPY_KEYS = 1;
  public final static byte COPY_ALL = 2;
  public final static byte COPY_NONE = 3;
  public final static byte COPY_ALL_PERSISTENT = 4;

  /**
   * Like COPY_DEFAULT, but only persistent fields are copied.
   */
  public final static byte COPY_DEFAULT_PERSISTENT = 5;


  /**
   * Transient, so it is not written when serialized and is null after deserialization until it is
   * assigned again.
   */
  protected transient DocumentTemplate template;


  private IndividualAccessRights accessRights;



  /**
   * Field initializers run before this body whatever their position in the class, so
   * rightsHaveChanged is false for a newly built instance.
   */
  public DocumentData( IndividualAccessRights accessRights, String clientId ) {
    this.accessRights = accessRights;
    this.clientId = clientId;
  }


  /**
   * Set to true by setAccessRights only when the new rights differ from the current ones, or
   * directly by setRightsHaveChanged(true); setInitialAccessRights and setAccessRightsUnchanged
   * clear it.
   */
  private boolean rightsHaveChanged = false;

  
  private String clientId;



  public IndividualAccessRights getAccessRights() {
    return accessRights;
  }



  public void setAccessRights( IndividualAccessRights accessRights ) {
    // Assigning rights that ObjectUtils.equal reports as equal leaves both the rights and the flag
    // untouched, so setting the same rights again does not mark them as changed.
    if ( !ObjectUtils.equal( this.accessRights, accessRights, true ) ) {
      this.accessRights = accessRights;
      rightsHaveChanged = true;
    }
  }



  /**
   * Replaces the rights without comparing them and clears the flag, so these rights become the
   * unchanged starting point for later setAccessRights calls.
   */
  public void setInitialAccessRights( IndividualAccessRights accessRights ) {
    this.accessRights = accessRights;
    rightsHaveChanged = false;
  }



  public boolean rightsHaveChanged() {
    return rightsHaveChanged;
  }



  public void setRightsHaveChanged( boolean rightsHaveChanged ) {
    this.rightsHaveChanged = rightsHaveChanged;
  }



  public void setAccessRightsUnchanged() {
    rightsHaveChanged = false;
  }



  public String getClientId() {
    return clientId;
  }



  public void setClientId( String clientId ) {
    this.clientId = clientId;
  }



  public abstract boolean isEarlyLoad();

  public abstract boolean isEarlyLoad( int index );

  public abstract 
  int size();

  public abstract
  CreateAccessRights getCreateAccessRights();

  public abstract
  void add( String name, Value value, boolean isKey, boolean isPersistent );

  /**
   * mode is meant to be one of the COPY_* constants above.
   */
  public abstract 
  DocumentData duplicate( byte mode, DocumentData source, boolean isEarlyLoad )
  throws EarlyLoadException;

  public abstract 
  void expand( DocumentData source );

  public abstract
  GeneralAccessRights getGeneralAccessRights();

  public abstract
  Value getI( int index )
  throws EarlyLoadException;

  public abstract
  DocumentTemplate getTemplate();

  public abstract 
  Iterator<DocumentEntry> getEntries()
  throws EarlyLoadException;

  public abstract
  DocumentEntry getEntry( String name )
  throws EarlyLoadException;

  public abstract 
  int getIndex( String name );

  public abstract 
  FieldProperties getFieldProperties( int index );

  public abstract
  Map<String, Value> getSProperties( String name );

  public abstract
  Map<String, Value> getIProperties( int index );

  public abstract 
  byte getIType( int index );

  public abstract 
  List<Integer> getKeyIndexes();

  public abstract 
  String getName( int index );

  public abstract 
  Iterator<String> getNames();

  public abstract 
  Map<String, Value> getProperties();

  public abstract 
  Value getProperty( int index, String name );

  public abstract 
  Value getProperty( String name, String propertyName );

  public abstract 
  Value getS( String name )
  throws EarlyLoadException;

  public abstract 
  Value getProperty( String name );

  public abstract 
  byte getSType( String name );

  public abstract 
  boolean getUseAccessRights();

  public abstract 
  boolean has( int index );

  public abstract 
  boolean has( String name );

  public abstract 
  boolean isIKey( int index );

  public abstract 
  boolean isSKey( String name );

  public abstract
  boolean isPersistent( int index );

  public abstract
  void link( DocumentTemplate template );

  public abstract 
  void unlink();

  public abstract 
  void move( String from, String to );

  public abstract 
  void remove( int index );

  public abstract 
  void removeProperty( int index, String name );

  public abstract 
  void removeProperty( String name, String name2 );

  public abstract 
  void removeProperty( String name );

  public abstract 
  void setIProperty( int index, String name, Value template );

  public abstract 
  void setSProperty( String name, String name2, Value template );

  public abstract
  void setProperties( Map<String, Value> properties );

  public abstract 
  void setProperty( String name, Value propertyName );

  public abstract 
  void setTemplate( DocumentTemplate template );


  /**
   * Restores only the non-transient fields (rights, change flag, client id); template stays null
   * here.
   */
  private void readObject( ObjectInputStream in )
  throws IOException, ClassNotFoundException {
    in.defaultReadObject();
  }


  /**
   * A for-each loop over an instance visits field names in the order the subclass's getNames
   * returns them.
   */
  public Iterator<String> iterator() {
    return getNames();
  }

}
